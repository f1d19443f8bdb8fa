package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.facebook.FacebookSdk
import com.pelnevio.bibleoffline_pt_ra.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextoBiblicoActivityTest {

    /** What the manifest's FacebookInitProvider does on a device (Robolectric starts no providers). */
    @Before
    fun initFacebook() {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
    }

    /** Opens the reader as its callers do and waits until the chapter task has filled the list. */
    private fun open(book: String, chapter: String): TextoBiblicoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TextoBiblicoActivity::class.java)
            .putExtra("bibleoffline.sal.LIVRO", book).putExtra("bibleoffline.sal.CAP", chapter)
        val activity = Robolectric.buildActivity(TextoBiblicoActivity::class.java, intent).setup().get()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE &&
                activity.findViewById<RecyclerView>(R.id.verses).adapter!!.itemCount > 0) break
            Thread.sleep(20)
        }
        val list = activity.findViewById<RecyclerView>(R.id.verses)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return activity
    }

    /** Texts of the verse rows (the adapter gives each verse view its position as id) or of their titles. */
    private fun texts(activity: TextoBiblicoActivity, id: Int?): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.verses)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .mapNotNull { it.findViewById<TextView>(id ?: list.getChildAdapterPosition(it)) }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    }

    private fun swipe(activity: TextoBiblicoActivity, fromX: Float, toX: Float) {
        val row = activity.findViewById<RecyclerView>(R.id.verses).getChildAt(0)
        val t = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100f, 0))
    }

    @Test
    fun readsAChapterWithNumbersAndTitlesAndCrossesBooks() {
        val john = open("43N", "3")
        val verses = texts(john, null)
        assertTrue(verses[0], verses[0].trim().startsWith("1 E havia entre os fariseus um homem chamado Nicodemos"))
        assertTrue(verses.any { it.trim().startsWith("16 Porque Deus amou o mundo") })
        assertEquals(listOf("Jesus e Nicodemos", "O amor de Deus"), texts(john, R.id.mainnewtitulo))

        // Filemom has one chapter: swiping to the next chapter opens Hebreus 1, and back again.
        val philemon = open("57N", "1")
        swipe(philemon, 900f, 100f)
        val next = shadowOf(philemon).nextStartedActivity
        assertEquals("58N", next.getStringExtra("bibleoffline.sal.LIVRO"))
        assertEquals("1", next.getStringExtra("bibleoffline.sal.CAP"))
        val hebrews = open("58N", "1")
        assertTrue(texts(hebrews, null)[0].trim().startsWith("1 Havendo Deus, antigamente"))
        swipe(hebrews, 100f, 900f)
        val previous = shadowOf(hebrews).nextStartedActivity
        assertEquals("57N", previous.getStringExtra("bibleoffline.sal.LIVRO"))
        assertEquals("1", previous.getStringExtra("bibleoffline.sal.CAP"))
    }
}
