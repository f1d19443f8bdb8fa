package com.pelnevio.bibleoffline_pt_ra.bibleoffline.estudoai

import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.pelnevio.bibleoffline_pt_ra.R
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EstudoAIActivityTest {
    /** Where the study of John 3:16 in the default version (acf, Portuguese) is asked for and answered. */
    private val study: DocumentReference = FirebaseFirestore.getInstance().collection("estudoaiv3").document("pt")
        .collection("acf").document("43N").collection("3").document("16")

    private fun open(): EstudoAIActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EstudoAIActivity::class.java)
            .putExtra("livrod", "43N").putExtra("capd", 3).putExtra("verd", 16)
            .putExtra("vtext", "Porque Deus amou o mundo de tal maneira")
        val activity = Robolectric.buildActivity(EstudoAIActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun stored(): DocumentSnapshot {
        var snapshot: DocumentSnapshot? = null
        study.get().addOnSuccessListener { snapshot = it }
        shadowOf(Looper.getMainLooper()).idle()
        return snapshot!!
    }

    private fun text(activity: EstudoAIActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun requestIsWrittenOnceAndTheResponseShowsFormatted() {
        val activity = open()
        val request = stored()
        assertEquals(
            mapOf("book" to "João", "chapter" to "3", "lang" to "pt", "verse" to "16", "version" to "ACF",
                "vtext" to "Porque Deus amou o mundo de tal maneira", "ctext" to ""),
            request.data
        )
        assertEquals("Bíblia IA: João 3:16", text(activity, R.id.titleText))

        // The backend answers in Markdown
        study.set(mapOf("response" to "Deus **amou** o mundo."), SetOptions.merge())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Deus amou o mundo.", text(activity, R.id.studyText).trim())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        // Written once: the screen's own snapshots did not write the request again over the answer
        assertEquals("Deus **amou** o mundo.", stored().getString("response"))
    }

    @Test
    fun anErrorOffersRetryWhichAsksAgain() {
        val activity = open()
        study.set(mapOf("status" to mapOf("state" to "ERROR", "error" to "O estudo falhou.")), SetOptions.merge())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("O estudo falhou.", text(activity, R.id.studyText))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retryButton).visibility)

        activity.findViewById<View>(R.id.retryButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retryButton).visibility)
        assertNull(stored().get("status"))
        assertEquals("16", stored().getString("verse"))
    }
}
