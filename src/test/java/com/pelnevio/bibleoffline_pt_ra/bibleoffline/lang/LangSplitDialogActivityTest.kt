package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang

import android.widget.ListView
import app.db.BibleDatabaseHelper
import app.db.SecondDatabaseHelper
import com.pelnevio.bibleoffline_pt_ra.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LangSplitDialogActivityTest {

    @Test
    fun opensASecondInstalledVersionForTheSplitScreen() {
        val app = RuntimeEnvironment.getApplication()
        // a downloaded version, kept as the app keeps them: <external files>/<package>/versions/<code>.jpg
        val versions = File(app.getExternalFilesDir(null), "/" + app.packageName + "/versions/")
        versions.mkdirs()
        app.assets.open("bible_pt_ra.jpg").use { input -> File(versions, "arc.jpg").outputStream().use { input.copyTo(it) } }

        BibleDatabaseHelper(app).prepareDatabase() // the reader has opened the Bible, so databases/ exists
        val dialog = Robolectric.buildActivity(LangSplitDialogActivity::class.java).setup().get()
        val list = dialog.findViewById<ListView>(R.id.listview)
        assertEquals(listOf("Almeida Corrigida Fiel - ACF", "Almeida Revista e Corrigida - ARC"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 1, 1)

        val prefs = app.getSharedPreferences("Options", 0)
        assertEquals(true, prefs.getBoolean("split", false))
        assertEquals("arc", prefs.getString("versaosplitCOD", null))
        assertEquals("ARC", prefs.getString("versaosplitNAME", null))
        val home = shadowOf(dialog).nextStartedActivity
        assertEquals("splitscreen", home.getStringExtra("classw"))
        SecondDatabaseHelper(app).readableDatabase.rawQuery(
            "select texto from bible where livro = ? and capitulo = ? and versiculo = ?", arrayOf("43N", "3", "16")).use {
            it.moveToFirst()
            assertEquals("Porque Deus amou o mundo", it.getString(0).substring(0, 24))
        }
    }
}
