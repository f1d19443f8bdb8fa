/*
 * Mirrors a user's stored AI chat exchanges into a Compose-observable message list, newest first.
 * loadMessages attaches one Firestore snapshot listener that rebuilds the whole list on every
 * snapshot, turning each exchange document into a response message and a prompt message with
 * derived delivery status and a formatted timestamp. The same listener deletes documents beyond
 * the five newest, and shows a help greeting when the collection is empty. The listener
 * registration is shared state: it is replaced on each load and removed in onCleared.
 */
package app.ai

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.compose.MessageStatus
import com.pelnevio.bibleoffline_pt_ra.android.models.BibleAiModel.ChatExchange
import com.pelnevio.bibleoffline_pt_ra.android.models.BibleAiModel.ChatMessage
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class ChatbotViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Kept newest first, with index 0 the most recent message, to match the descending query;
     * being a snapshot state list, changes to it reach Compose readers.
     */
    private val messages = mutableStateListOf<ChatMessage>()
    /**
     * Kept so a later loadMessages call and onCleared can detach the active listener.
     */
    private var listenerRegistration: ListenerRegistration? = null

    /**
     * Maps an exchange's state to an icon status for one side of the pair: COMPLETED gives Read
     * for both sides, PROCESSING gives Read for the prompt and Sent for the response, ERROR gives
     * Sent for the prompt and Error for the response, and any other state gives Delivered.
     */
    private fun resolveDeliveryStatus(exchange: ChatExchange, isPrompt: Boolean): MessageStatus {
        // An exchange with no status object counts as Sent for both prompt and response.
        val status = exchange.status ?: return MessageStatus.Sent
        return when (status.state) {
            "COMPLETED" -> MessageStatus.Read
            "PROCESSING" -> {
                if (isPrompt) {
                    MessageStatus.Read
                } else {
                    MessageStatus.Sent
                }
            }
            "ERROR" -> {
                if (isPrompt) {
                    MessageStatus.Sent
                } else {
                    MessageStatus.Error
                }
            }
            else -> MessageStatus.Delivered
        }
    }

    /**
     * Formats a message time relative to now, using the default locale and time zone; any
     * exception yields the literal text error instead of throwing.
     */
    private fun formatTimestamp(date: Date?): String {
        return try {
            val currentDate = Calendar.getInstance().time
            // A null date is treated as the current moment, so it always formats as a same-day
            // time.
            val timestamp = date ?: Date()

            val sameDay = isSameDay(currentDate, timestamp)
            val sameWeek = isSameWeek(currentDate, timestamp)

            // The most specific match wins: a time earlier today at 14:05 prints 14:05, an earlier
            // day of this week adds the day number and short weekday name, and anything older adds
            // the day and short month name.
            val dateFormat = when {
                sameDay -> SimpleDateFormat("HH:mm", Locale.getDefault())
                sameWeek -> SimpleDateFormat("d-E HH:mm", Locale.getDefault())
                else -> SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
            }

            dateFormat.format(timestamp)
        } catch (e: Exception) {
            "error"
        }
    }

    /**
     * Compares day of year and year in the default calendar, so two instants match only when they
     * fall on the same local date.
     */
    private fun isSameDay(date1: Date, date2: Date): Boolean {
        val cal1 = Calendar.getInstance().apply { time = date1 }
        val cal2 = Calendar.getInstance().apply { time = date2 }
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }

    /**
     * Week boundaries follow the default locale's calendar rules for WEEK_OF_YEAR.
     */
    private fun isSameWeek(date1: Date, date2: Date): Boolean {
        val cal1 = Calendar.getInstance().apply { time = date1 }
        val cal2 = Calendar.getInstance().apply { time = date2 }
        return cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }

    fun addMessage(message: ChatMessage) {
        Log.v("BibliaAiActivity", "add message 1 ${messages.size}")
        // Inserting at index 0 keeps the newest-first order, but the next snapshot clears and
        // rebuilds the list, so a message added here lasts only until then unless it is also
        // stored.
        messages.add(0, message)
        Log.v("BibliaAiActivity", "add message 2 ${messages.size}")
    }

    /**
     * Returns the live state list itself, so callers see later updates.
     */
    fun getMessages(): List<ChatMessage> = messages

    fun loadMessages(user: FirebaseUser) {
        // Each call replaces the previous snapshot listener.
        viewModelScope.launch {
            val db = FirebaseFirestore.getInstance()

            // Reads the signed-in user's exchanges under genesysai, then the user id, then
            // mensagens, newest createTime first.
            val aiDocument = db.collection("genesysai")
                .document(user.uid)
                .collection("mensagens")
                .orderBy("createTime", Query.Direction.DESCENDING)

            // Removed before the new listener is registered so only one listener writes into
            // messages.
            listenerRegistration?.remove()
            listenerRegistration = aiDocument.addSnapshotListener { value, error ->
                if (error != null) {
                    // A failed listen leaves the current messages untouched.
                    Log.w("BibliaAiActivity", "Listen failed.", error)
                    return@addSnapshotListener
                }

                if (value != null) {
                    if (value.size() > 0) {
                        // Every non-empty snapshot rebuilds the list from scratch rather than
                        // merging changes.
                        messages.clear()

                        val documentsToDelete = mutableListOf<DocumentSnapshot>()

                        // Each document is one exchange and becomes two messages; the index counts
                        // documents, not messages.
                        value.forEachIndexed { index, doc: DocumentSnapshot ->
                            val exchange = doc.toObject(ChatExchange::class.java)
                            // A document that fails to convert adds no messages, but it still
                            // takes an index and can still be queued for deletion.
                            exchange?.let {
                                Log.d("BibliaAiActivity", "Atualizei mais uma mensagem")

                                // The response goes in before the prompt, so in the newest-first
                                // list the prompt appears above its answer once the list is shown
                                // oldest to newest.
                                messages.add(
                                    ChatMessage(
                                        it.response,
                                        isUser = false,
                                        status = resolveDeliveryStatus(it, false),
                                    )
                                )

                                // Only the prompt carries a timestamp; the response message gets
                                // none.
                                messages.add(
                                    ChatMessage(
                                        it.prompt,
                                        isUser = true,
                                        status = resolveDeliveryStatus(it, true),
                                        timestamp = formatTimestamp(it.createTime)
                                    )
                                )
                            }

                            // Indices 0 to 4 are kept; with eight documents, indices 5, 6 and 7
                            // are queued. These are still shown in this pass, before the deletion
                            // lands.
                            if (index > 4) //deleting all messages after a certain limit
                                documentsToDelete.add(doc)
                        }

                        if(documentsToDelete.isNotEmpty())
                        {
                            // A Firestore batch applies all deletions together or none; a
                            // successful delete triggers a new snapshot, which rebuilds the list
                            // from the remaining documents.
                            db.runBatch { batch ->
                                for (doc in documentsToDelete) {
                                    batch.delete(doc.reference)
                                }
                            }.addOnSuccessListener {
                                Log.d("BibliaAiActivity", "Deleted excess documents successfully.")
                            }.addOnFailureListener { e ->
                                Log.w("BibliaAiActivity", "Error deleting documents", e)
                            }
                        }
                    }
                    else
                    {
                        // With no stored exchanges, the list holds only the help greeting,
                        // timestamped now.
                        messages.clear()
                        messages.add(
                            ChatMessage(
                                getStringResource(R.string.ai_help),
                                isUser = false,
                                status = MessageStatus.Delivered,
                                timestamp = formatTimestamp(Date())
                            )
                        )
                    }
                } else {
                    // A null snapshot without an error is only logged, and the list stays as it
                    // was.
                    Log.d("BibliaAiActivity", "Snapashot null")
                }
            }
        }
    }

    override fun onCleared() {
        // Detaches the listener so Firestore stops calling into the cleared ViewModel.
        listenerRegistration?.remove()
        listenerRegistration = null
        super.onCleared()
    }

    fun getStringResource(id: Int): String {
        // Resolved through the application's resources, so the text follows the app's current
        // configuration.
        return getApplication<Application>().resources.getString(id)
    }

}
