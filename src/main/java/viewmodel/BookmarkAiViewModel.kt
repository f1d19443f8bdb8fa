package viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.models.BibleAiModel.ChatExchange
import com.pelnevio.bibleoffline_pt_ra.android.models.BibleAiModel.MessageDocument
import utils.BibleUtils

/**
 * Asks the Genesys AI about the user's bookmarks (Options keys "bookmark_<book index>_<chapter>_<verse>"): the
 * question goes into the user's chat collection, where the backend writes its response and status.
 */
class BookmarkAiViewModel(application: Application) : AndroidViewModel(application) {
    enum class State { NO_USER, IDLE, WAITING, ANSWERED, ERROR }

    /** References of the bookmarks, in book, chapter, verse order ("João 3:16"). */
    val bookmarks: List<String>
    var state by mutableStateOf(State.NO_USER)
        private set
    var answer by mutableStateOf("")
        private set
    private var user: FirebaseUser? = null
    private var registration: ListenerRegistration? = null

    init {
        val prefs = application.getSharedPreferences("Options", Context.MODE_PRIVATE)
        val books = BibleUtils.getBookNames(prefs.getString("versaob", application.getString(R.string.padrao)), application)
        bookmarks = prefs.all.keys.mapNotNull { key ->
            val parts = key.split("_")
            if (parts[0] != "bookmark" || parts.size < 4) return@mapNotNull null
            val book = parts[1].toIntOrNull() ?: return@mapNotNull null
            val chapter = parts[2].toIntOrNull() ?: return@mapNotNull null
            val verse = parts[3].substringBefore("-").toIntOrNull() ?: return@mapNotNull null
            if (book !in books.indices) null else Triple(book, chapter, verse)
        }.sortedWith(compareBy({ it.first }, { it.second }, { it.third }))
            .map { "${books[it.first]} ${it.second}:${it.third}" }
    }

    fun setUser(user: FirebaseUser) {
        this.user = user
        state = State.IDLE
    }

    /** Writes the question about all bookmarks and follows the backend's answer to it. */
    fun ask() {
        val uid = user?.uid ?: return
        if (bookmarks.isEmpty()) return
        val prompt = getApplication<Application>().getString(R.string.bookmarkai_prompt, bookmarks.joinToString("; "))
        val document = FirebaseFirestore.getInstance().collection("genesysai").document(uid)
            .collection("mensagens").document()
        registration?.remove()
        state = State.WAITING
        answer = ""
        document.set(MessageDocument(prompt)).addOnFailureListener {
            if (state == State.WAITING) state = State.ERROR
        }
        registration = document.addSnapshotListener { snapshot, error ->
            val exchange = if (error == null) snapshot?.toObject(ChatExchange::class.java) else null
            when {
                error != null || exchange?.status?.state == "ERROR" -> state = State.ERROR
                exchange != null && exchange.response.isNotEmpty() -> {
                    answer = exchange.response
                    state = State.ANSWERED
                }
            }
        }
    }

    override fun onCleared() {
        registration?.remove()
    }
}
