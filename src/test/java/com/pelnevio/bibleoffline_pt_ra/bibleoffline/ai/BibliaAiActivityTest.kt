package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai

import android.content.Context
import android.os.Looper
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BibliaAiActivityTest {
    private val options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
    private lateinit var uid: String

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("leitor@local.example", "")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
    }

    @After
    fun close() = ComposeScreen.closeAll()

    private fun open() = ComposeScreen.open(BibliaAiActivity::class.java)

    private fun ask(screen: ComposeScreen, question: String) {
        screen.type(question)
        screen.click(null)
    }

    /** The documents of the user's chat collection, as the backend sees them. */
    private fun stored(): List<DocumentSnapshot> {
        val docs = mutableListOf<DocumentSnapshot>()
        FirebaseFirestore.getInstance().collection("genesysai").document(uid).collection("mensagens")
            .addSnapshotListener { value, _ -> docs.clear(); value!!.forEach { docs.add(it) } }.also {
                shadowOf(Looper.getMainLooper()).idle()
                it.remove()
            }
        return docs
    }

    @Test
    fun questionIsStoredAnsweredAndCounted() {
        options.edit().putInt("totalai", 3).commit()
        val screen = open()
        assertTrue(screen.texts().contains("3"))

        val greeting = RuntimeEnvironment.getApplication().getString(com.pelnevio.bibleoffline_pt_ra.R.string.ai_help)
        assertEquals(1, screen.texts().count { it == greeting })

        ask(screen, "Quem foi Moisés?")
        // The question (not yet answered) lies outside the chat's query: the greeting is not added again
        assertEquals(1, screen.texts().count { it == greeting })

        val question = stored().single()
        assertEquals("Quem foi Moisés?", question.getString("prompt"))
        assertTrue(screen.texts().contains("2"))
        assertEquals(2, options.getInt("totalai", 0))

        // The backend's answer to the question
        question.reference.set(
            mapOf("response" to "Moisés foi um **profeta**.", "createTime" to Date(), "status" to mapOf("state" to "COMPLETED")),
            SetOptions.merge()
        )
        screen.idle()
        assertTrue(screen.texts().containsAll(listOf("Moisés foi um profeta.", "Quem foi Moisés?")))
    }

    @Test
    fun atZeroTheLimitDialogShowsAndOnlyARewardRefills() {
        options.edit().putInt("totalai", 0).commit()
        var screen = open()
        ask(screen, "Pergunta sem saldo")
        assertTrue(screen.texts().contains("Limite de perguntas"))
        assertTrue(stored().isEmpty())
        // No ad was delivered: "Sim" closes the dialog and the counter stays at zero
        screen.click("Sim")
        assertFalse(screen.texts().contains("Limite de perguntas"))
        assertTrue(screen.texts().contains("0"))

        // A delivered reward refills the counter with the Remote Config total (5)
        RewardedAd.deliverNextLoad(1)
        screen = open()
        ask(screen, "Pergunta sem saldo")
        screen.click("Sim")
        assertTrue(screen.texts().contains("5"))
        assertEquals(5, options.getInt("totalai", 0))

        // No ads bought: no limit and no counter
        options.edit().putInt("totalai", 0).putBoolean("compra_noads", true).commit()
        screen = open()
        ask(screen, "Pergunta paga")
        assertFalse(screen.texts().contains("Limite de perguntas"))
        assertEquals("Pergunta paga", stored().single().getString("prompt"))
    }
}
