package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai

import android.content.Context
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BookmarkAiActivityTest {
    private val options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)

    @After
    fun close() = ComposeScreen.closeAll()

    private fun open() = ComposeScreen.open(BookmarkAiActivity::class.java)

    private fun stored(uid: String): List<DocumentSnapshot> {
        val docs = mutableListOf<DocumentSnapshot>()
        FirebaseFirestore.getInstance().collection("genesysai").document(uid).collection("mensagens")
            .addSnapshotListener { value, _ -> docs.clear(); value!!.forEach { docs.add(it) } }.also {
                shadowOf(Looper.getMainLooper()).idle()
                it.remove()
            }
        return docs
    }

    @Test
    fun asksAboutTheUsersBookmarksAndShowsTheAnswer() {
        // As the reader stores them: bookmark_<book index>_<chapter>_<verse>
        options.edit().putString("bookmark_42_3_16", "s").putString("bookmark_0_1_1", "s").commit()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("leitor@local.example", "")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val screen = open()
        assertTrue(screen.texts().containsAll(listOf("Gênesis 1:1", "João 3:16")))

        screen.click("Perguntar à IA sobre os marcadores")
        val question = stored(uid).single()
        assertEquals("O que estes versículos ensinam juntos? Gênesis 1:1; João 3:16", question.getString("prompt"))

        question.reference.set(
            mapOf("response" to "Falam do **amor** de Deus.", "createTime" to Date(), "status" to mapOf("state" to "COMPLETED")),
            SetOptions.merge()
        )
        screen.idle()
        assertTrue(screen.texts().contains("Falam do amor de Deus."))
    }

    @Test
    fun errorOffersRetryAndNoUserIsAskedToSignIn() {
        options.edit().putString("bookmark_42_3_16", "s").commit()
        assertTrue(open().texts().contains("Entre na sua conta para usar a IA."))

        FirebaseAuth.getInstance().signInWithEmailAndPassword("leitor@local.example", "")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val screen = open()
        screen.click("Perguntar à IA sobre os marcadores")
        stored(uid).single().reference.set(mapOf("status" to mapOf("state" to "ERROR")), SetOptions.merge())
        screen.idle()
        assertTrue(screen.texts().contains("Não foi possível responder agora. Tente novamente."))

        screen.click("Tentar novamente")
        assertEquals(2, stored(uid).size)
    }
}
