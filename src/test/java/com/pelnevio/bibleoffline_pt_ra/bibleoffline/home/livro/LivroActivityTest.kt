package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bible.ui.BookListAdapter
import app.bible.ui.ChapterGridAdapter
import app.db.ApostolicaDatabaseHelper
import androidx.appcompat.app.AlertDialog
import com.facebook.FacebookSdk
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo.IntroCapituloAPOActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history.HistoryActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LivroActivityTest {

    private fun layout(root: View) {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 20000)
    }

    private fun lists(root: View): List<RecyclerView> =
        if (root is RecyclerView) listOf(root)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } } ?: listOf()

    /** The row or cell of a picker page whose text is [label]. */
    private fun tap(activity: LivroActivity, pageOf: (RecyclerView.Adapter<*>) -> Boolean, label: String) {
        layout(activity.window.decorView)
        val list = lists(activity.window.decorView).first { it.adapter != null && pageOf(it.adapter!!) }
        val cell = (0 until list.childCount).map { list.getChildAt(it) }
            .first { row -> lists(row).isEmpty() && texts(row).contains(label) }
        (if (cell.hasOnClickListeners()) cell else cell.findViewById<View>(R.id.text)).performClick()
    }

    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: listOf()

    /** The reader intent that the home starts for its Bible tab. */
    private fun readerOf(home: Intent): Intent {
        val activity = Robolectric.buildActivity(YourAppMainActivity::class.java, home).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component!!.className == TextoBiblicoActivity::class.java.name }
    }

    @Test
    fun picksBookChapterAndVerseAndKeepsTheHistory() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("Options", 0)
        FacebookSdk.sdkInitialize(app)
        com.google.firebase.FirebaseApp.clearInstancesForTest()
        com.google.firebase.FirebaseApp.initializeApp(app)
        // read Sl 23, then the reader's book button opens the picker
        val reader = Robolectric.buildActivity(TextoBiblicoActivity::class.java, Intent(app, TextoBiblicoActivity::class.java)
            .putExtra("bibleoffline.sal.LIVRO", "19O").putExtra("bibleoffline.sal.CAP", "23")).setup().get()
        layout(reader.window.decorView)
        reader.window.decorView.findViewById<View>(R.id.bible_mode_livro).performClick()
        val open = shadowOf(reader).nextStartedActivityForResult
        assertEquals(500, open.requestCode)

        val picker = Robolectric.buildActivity(LivroActivity::class.java, open.intent).setup().get()
        picker.window.decorView.findViewById<View>(R.id.sliding_tabs).let { tabs ->
            ((tabs as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        }
        tap(picker, { it is BookListAdapter }, "Filipenses")
        assertEquals("50N", prefs.getString("livro", null))
        tap(picker, { it is ChapterGridAdapter && it.itemCount == 4 }, "3")
        tap(picker, { it is ChapterGridAdapter && it.itemCount == 1 }, "1")
        assertEquals(3, prefs.getInt("cap", 0))
        assertEquals(1, prefs.getInt("ver", 0))
        val home = shadowOf(picker).nextStartedActivity
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity", home.component!!.className)

        // the home opens the reader at Fp 3:1; swiping on opens Fp 4, which a relaunch reopens
        val fp3 = Robolectric.buildActivity(TextoBiblicoActivity::class.java, readerOf(home)).setup().get()
        testing.Wait.until { fp3.findViewById<RecyclerView>(R.id.verses).adapter!!.itemCount > 0 }
        layout(fp3.window.decorView)
        val row = fp3.findViewById<RecyclerView>(R.id.verses).getChildAt(0)
        val t = SystemClock.uptimeMillis()
        for ((dt, action, x) in listOf(Triple(0, MotionEvent.ACTION_DOWN, 900f), Triple(20, MotionEvent.ACTION_MOVE, 500f), Triple(40, MotionEvent.ACTION_UP, 100f)))
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, 100f, 0))
        Robolectric.buildActivity(TextoBiblicoActivity::class.java, shadowOf(fp3).nextStartedActivity).setup()
        val relaunch = readerOf(Intent(app, YourAppMainActivity::class.java))
        assertEquals(listOf("50N", "4"), listOf(relaunch.getStringExtra("bibleoffline.sal.LIVRO"), relaunch.getStringExtra("bibleoffline.sal.CAP")))

        // the history the reader keeps ("book@chapter@verse@seconds"), newest first, opened and erased
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById<ListView>(R.id.listView)
        val today = DateFormat.format("dd-MM-yyyy", System.currentTimeMillis()).toString()
        assertEquals(listOf("$today - Filipenses 4.1", "$today - Filipenses 3.1", "$today - Salmos 23.1"),
            (0 until 3).map { list.adapter.getItem(it) })
        list.performItemClick(null, 1, 1)
        assertEquals(3, prefs.getInt("cap", 0))
        shadowOf(history).clickMenuItem(R.id.erasehistory)
        // erased entries carry a fifth field and list as blank rows
        assertEquals("", history.findViewById<ListView>(R.id.listView).adapter.getItem(0))
        assertTrue(prefs.getString("history", "")!!.startsWith("[\"01O@1@1@1434724751@1\""))
    }

    @Test
    fun apostolicaIntroductionOpensForBuyersOnly() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("Options", 0)
        ApostolicaDatabaseHelper(app).createDatabase()  // the edition installed: versaob "apostolica"
        prefs.edit().putString("livro", "43N").commit()
        val picker = Robolectric.buildActivity(LivroActivity::class.java,
            Intent(app, LivroActivity::class.java).putExtra("tabcap", "tabcap")).setup().get()
        layout(picker.window.decorView)
        val pages = picker.findViewById<ViewGroup>(R.id.viewpager)
        val intro = (0 until pages.childCount).map { pages.getChildAt(it).findViewById<View>(R.id.button) }
            .first { it.visibility == View.VISIBLE }

        intro.performClick()
        assertEquals(app.getString(R.string.apobuydialogtitle),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertNull(shadowOf(picker).nextStartedActivity)

        prefs.edit().putBoolean("compra_apostolica", true).commit()  // a purchase set by the test
        intro.performClick()
        val open = shadowOf(picker).nextStartedActivity
        assertEquals(IntroCapituloAPOActivity::class.java.name, open.component!!.className)
        assertEquals("43N", open.getStringExtra("livro"))
        val screen = Robolectric.buildActivity(IntroCapituloAPOActivity::class.java, open).setup().get()
        assertEquals("João", screen.title.toString())
        assertTrue(screen.findViewById<TextView>(R.id.apo_texto).text.toString().startsWith("João\nIntrodução da edição apostólica"))
    }

    @Test
    fun pickingABookCountsTheVersesOfItsFirstChapter() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("Options", 0).edit().putString("livro", "19O").putInt("cap", 23).commit()
        val picker = Robolectric.buildActivity(LivroActivity::class.java).setup().get()
        tap(picker, { it is BookListAdapter }, "Filipenses")
        layout(picker.window.decorView)
        // chapter page: Fp has 4 chapters; verse page: Fp 1 has 1 verse (Sl 23 has 6)
        assertEquals(listOf(1, 4), lists(picker.window.decorView)
            .mapNotNull { (it.adapter as? ChapterGridAdapter)?.itemCount }.sorted())
    }

    @Test
    fun aBlankErasedHistoryRowKeepsTheBook() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("Options", 0)
        prefs.edit().putString("livro", "50N").putInt("cap", 3).putInt("ver", 1)
            .putString("history", "[\"50N@3@1@1434724751\"]").commit()
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        shadowOf(history).clickMenuItem(R.id.erasehistory)
        val list = history.findViewById<ListView>(R.id.listView)
        assertEquals("", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        assertEquals("50N", prefs.getString("livro", null))
        assertEquals(3, prefs.getInt("cap", 0))
        assertEquals(YourAppMainActivity::class.java.name, shadowOf(history).nextStartedActivity.component!!.className)
    }
}
