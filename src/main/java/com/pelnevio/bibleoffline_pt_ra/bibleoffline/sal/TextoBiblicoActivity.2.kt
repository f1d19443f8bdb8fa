package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro.LivroActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import app.db.BibleDatabaseHelper
import java.io.File
import app.main.MainCardAdapter
import app.model.VerseItem
import views.ViewIds
import utils.BibleUtils

/**
 * Each selection-driven method walks indices 0 until verseCount and expects selectionArray, verses
 * and noteColors to hold at least verseCount entries.
 */
class TextoBiblicoActivity : AppCompatActivity() {
    private var context: Context? = null
    lateinit var bookNames: Array<String>
    lateinit var fab: FloatingActionButton
    lateinit var noteColors: Array<Int?>
    private lateinit var audioHelper: BibleDatabaseHelper
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private lateinit var notesScroll: ScrollView
    private var backupManager: BackupManager? = null
    private var versionId: String? = "acf"
    private var chapterTitle: String? = null
    private var book: String? = null
    private var chapter: Int? = null
    private var cursor2: Cursor? = null
    private lateinit var firstToken: String
    private var verseCount = 0
    private var menuFlag: Boolean? = null
    private var fontIndex = 1
    private var audioVerseLimit = 0
    private var alternateMode = 2
    private var notesVisible = false
    private var bookAbbrev: String? = null
    private var language: String? = null
    private var chapter2: Int? = null
    private var selectedText: String? = null
    private var analytics: FirebaseAnalytics? = null
    private var bannerRect: Boolean = false
    private var typefaces: Array<Typeface> = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private var audioEnabled = false
    private var highlightColors: String? = null
    private var audioBought: Boolean? = null
    private lateinit var clickListener: View.OnClickListener
    private lateinit var langClickListener: View.OnClickListener

    // Opens the book list
    private val bookClickListener = View.OnClickListener {
        preferencesEditor!!.putInt("tabcapo", 1)
        preferencesEditor!!.commit()
        try {
            startActivityForResult(Intent(this, LivroActivity::class.java), 500)
            overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down)
        } catch (_: Exception) {
        }
    }
    private var verses: List<VerseItem>? = null
    private var adapter: MainCardAdapter? = null

    private fun showAudioPanel() {
        Log.v("Anselm", "audioBIGAnimation")
        findViewById<LinearLayout>(ViewIds.audioPanel).visibility = LinearLayout.VISIBLE
        findViewById<LinearLayout>(ViewIds.audioHeader).visibility = LinearLayout.VISIBLE
        findViewById<TextView>(ViewIds.audioTitle).visibility = TextView.VISIBLE
        findViewById<Button>(ViewIds.audioOptionsButton).visibility = Button.VISIBLE
        findViewById<TextView>(ViewIds.audioInfo).visibility = TextView.VISIBLE
        findViewById<ImageButton>(ViewIds.compactPlayButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.compactForwardButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.compactBackButton).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.audioControls).visibility = ConstraintLayout.VISIBLE
        findViewById<Button>(ViewIds.audioPlayButton).visibility = Button.VISIBLE
        findViewById<Button>(ViewIds.audioPauseButton).visibility = Button.INVISIBLE
        if (fabAva.visibility == View.VISIBLE) fabAva.l()
        if (fabVol.visibility == View.VISIBLE) fabVol.l()
    }

    /**
     * Unlike showAudioPanel, only the outer audio panel is hidden; the header, controls and
     * compact buttons get the same visibility as when shown.
     */
    private fun hideAudioPanel() {
        Log.v("Anselm", "audioCLOSEAnimation")
        Log.v("Anselm", findViewById<LinearLayout>(ViewIds.audioPanel).visibility.toString())
        findViewById<LinearLayout>(ViewIds.audioPanel).visibility = LinearLayout.GONE
        Log.v("Anselm", "audioCLOSEAnimation GONE")
        Log.v("Anselm", findViewById<LinearLayout>(ViewIds.audioPanel).visibility.toString())
        findViewById<LinearLayout>(ViewIds.audioHeader).visibility = LinearLayout.VISIBLE
        findViewById<TextView>(ViewIds.audioTitle).visibility = TextView.VISIBLE
        findViewById<Button>(ViewIds.audioOptionsButton).visibility = Button.VISIBLE
        findViewById<TextView>(ViewIds.audioInfo).visibility = TextView.VISIBLE
        findViewById<ImageButton>(ViewIds.compactPlayButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.compactForwardButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.compactBackButton).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.audioControls).visibility = ConstraintLayout.VISIBLE
        findViewById<Button>(ViewIds.audioPlayButton).visibility = Button.VISIBLE
        findViewById<Button>(ViewIds.audioPauseButton).visibility = Button.INVISIBLE
        if (fabAva.visibility == View.VISIBLE) fabAva.l()
        if (fabVol.visibility == View.VISIBLE) fabVol.l()
    }

    private fun addBookmarks() {
        // Remembers which indices were written here, so Undo removes exactly these keys after
        // refreshVerses has cleared selectionArray.
        val bookmarked = IntArray(selectionArray.size)
        val i = verseCount
        for (j in 0 until i) {
            bookmarked[j] = 0
            if (selectionArray[j] == 1) {
                // Markup is stripped first, so the key comes from the plain verse text.
                val ver2 = Html.fromHtml(verses!![j].noti).toString()
                val sNoti = ver2
                val sBookmarkk = sNoti.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // The first space-separated token is the verse label.
                val sBookmarkk17 = sBookmarkk[0]
                val sBookmark15 = sBookmarkk17
                val sBookmark17 = sBookmark15
                // The stored value reads "<book name> <chapter>: <verse text>".
                val sBookmark16 = bookNames[BibleUtils.getBookIndex(book)] + " " + chapter + ": " + sNoti
                val sBookmarkk66 = sBookmarkk[0]
                // A range label keeps only its start: "3-5 In the..." gives the key
                // bookmark_<bookIndex>_<chapter>_3.
                val sBookmark34 = sBookmarkk66.trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val sBookmark54 = sBookmark34[0]
                val sBookmark56 = sBookmark54
                val selectedText1 = BibleUtils.getBookIndex(book).toString() + "_" + chapter + "_" + sBookmark56
                preferencesEditor!!.putString("bookmark_$selectedText1", sBookmark16); preferencesEditor!!.commit()
                // dataChanged follows each commit so Android backup picks up the new entry.
                backupManager!!.dataChanged()
                bookmarked[j] = 1
                try {
                    val bundle = Bundle()
                    // Analytics uses the raw book string, while the preference key uses
                    // BibleUtils.getBookIndex(book).
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book + "_" + chapter + "_" + sBookmark17)
                    bundle.putString("versionsid", versionId)
                    analytics!!.logEvent("bookmark", bundle)
                } catch (e: Exception) {
                }
            }
        }

        Snackbar.make(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), getString(R.string.bookmarkm), Snackbar.LENGTH_LONG)
            .j0(-1)
            .setAction(getString(R.string.undo)) {
                // Rebuilds each key from the verse text the same way as when it was saved. A verse
                // whose text changed in between gives a different key, and its bookmark stays.
                val limit = verseCount
                for (k in 0 until limit) {
                    if (bookmarked[k] == 1) {
                        val verUndo1 = Html.fromHtml(verses!![k].noti).toString().trim()
                        val sBookUndo = verUndo1
                        val sVerUndo = sBookUndo
                        val splitString = sVerUndo.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val splitStirng = splitString[0]
                        val sBookUndoo88 = splitStirng
                        val sBookUndoo90 = sBookUndoo88.trim()
                        val sBookKey = sBookUndoo90.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val sBookUndoo789 = sBookKey[0]
                        val sBookKeyy = sBookUndoo789
                        preferencesEditor!!.remove("bookmark_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + sBookKeyy)
                        preferencesEditor!!.commit()
                        backupManager!!.dataChanged()
                        bookmarked[k] = 0
                    }
                }
            }.show()
        hideControls()
        refreshVerses()
    }

    private fun openNoteEditor() {
        firstToken = ""
        val limit = verseCount
        var idx = 0
        var currentStringg = ""
        var currentString = ""
        var shareText = ""
        for (k in 0 until limit) {
            if (selectionArray[k] == 1) {
                if (idx == 0) {
                    // The first selected verse fixes the start, and each later one replaces the
                    // end. Selecting verses 2, 3 and 5 gives "2-5", even with 4 unselected.
                    currentString = (k + 1).toString()
                    currentStringg = (k + 1).toString()
                    idx++
                } else currentString = "$currentStringg-${k + 1}"
                val ver = Html.fromHtml(verses!![k].noti)
                shareText = ver.trim().toString()
                val splitString = shareText.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val firstToken1 = splitString[0]
                // Overwritten on every selected verse, so the note key and extras use the last
                // selected verse's label. With nothing selected it stays "" and shareText stays
                // empty.
                firstToken = firstToken1
                try {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book + "_" + chapter + "_" + firstToken)
                    bundle.putString("versionsid", versionId)
                    analytics!!.logEvent("notes", bundle)
                } catch (_: Exception) {
                }
            }
        }
        // Reads the existing note before refreshVerses clears the selection flags.
        val noteRaw = preferences!!.getString("anotacoes_${BibleUtils.getBookIndex(book)}_${chapter}_$firstToken", "")
        Log.v("Anselm", firstToken)
        hideControls()
        refreshVerses()
        val intent = Intent(this, AnotacoesNew::class.java)
        intent.putExtra("livrod", book)
        intent.putExtra("capd", chapter)
        intent.putExtra("verd", firstToken)
        intent.putExtra("shareText", shareText)
        intent.putExtra("shareText1", currentString)
        intent.putExtra("shareText3", noteRaw)
        intent.putExtra("bibleoffline.sal.LIVRO", book)
        intent.putExtra("bibleoffline.sal.CAP", bookAbbrev)
        intent.putExtra("bibleoffline.sal.VER", language)
        intent.putExtra("bibleoffline.sal.BOL", true)
        startActivity(intent)
    }

    private fun handleAudio(b: Boolean) {
        try {
            // While audio is playing, a second tap only toggles the panel and returns, so no
            // analytics event is logged and nothing is downloaded.
            if (b && (playbackService != null) && playbackService.isPlaying()) {
                if (findViewById<LinearLayout>(ViewIds.audioPanel).visibility == LinearLayout.VISIBLE) {
                    hideAudioPanel()
                } else {
                    Log.v("Anselm", "Entrei aqui no true")
                    showAudioPanel()
                }
                return
            }
        } catch (e: Exception) {
            System.out.print("Anselm " + e.localizedMessage)
        }
        try {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book + "_" + chapter)
            bundle.putString("versionsid", versionId)
            analytics!!.logEvent("audioverse", bundle)
        } catch (_: Exception) {
        }
        var selVerse = ""
        if (b) {
            try {
                val limit = verseCount
                // Verse texts are joined, each with a leading space, and passed to the download
                // only when b is true. Otherwise an empty string is passed.
                for (j in 0 until limit) selVerse += " " + verses!![j].noti
            } catch (e: Exception) {
            }
        }
        Log.i(logTag, "STORAGE permission has already been granted. Displaying Storage preview.")
        Log.i(logTag, "$versionId $book $audioBought")
        // Books "01O" and "40N" skip the NIV purchase prompt. audioBought == false is not true for
        // null, so an unknown purchase state also skips it.
        if (versionId!!.contentEquals("niv") && !book!!.contentEquals("01O") && !book!!.contentEquals("40N") && (audioBought == false)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.nivbuydialogtext))
                .setTitle(getString(R.string.nivbuydialogtitle))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.nivbuydialogviewprice)) { _, _ ->
                    startActivity(Intent(this, NivLiveBuyActivity::class.java))
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .show()
            hideControls()
            refreshVerses()
            return
        } else Log.i(logTag, "Audio comprado")
        // The file is <external files dir>/<packageName>/<versionId>/mp3/<book>_<chapter>.mp3. If
        // it is missing, it is downloaded. Otherwise it plays at once.
        val path = File(
            getExternalFilesDir(null), "/" +
                    packageName + "/" +
                    versionId + "/mp3/" +
                    book + "_" +
                    chapter + ".mp3")
        if (!path.exists()) {
            downloadAudio(versionId, selVerse)
        } else {
            showAudioSnackbar()
            playAudio()
        }
        hideControls()
        refreshVerses()
    }

    private fun onEmptyHook() {
    }

    private fun refreshVerses() {
        try {
            val limit = verseCount
            for (i in 0 until limit) {
                if (selectionArray[i] == 1) {
                    // For NIV, a verse whose noteColors entry is above zero gets its text and HTML
                    // replaced by verseNotes. A null entry throws and ends the whole loop.
                    if (versionId!!.contentEquals("niv")) {
                        if (noteColors[i]!! > 0) {
                            verses!![i].noti = verseNotes[i]
                            verses!![i].notiHTML = HtmlCompat.fromHtml(verseNotes[i].toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    // Highlights use key cores_<bookIndex>_<chapter>_<verse number>. A missing
                    // entry yields "".
                    highlightColors = preferences!!.getString("cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + (i + 1), "")
                    verses!![i].cores = highlightColors
                    verses!![i].getBookmarkBack = BibleUtils.bookmarkBackground(verses!![i].cores, context)
                    verses!![i].getTextColor = BibleUtils.textColor(verses!![i].cores, context, chapter2)
                    // The audio bar shows for fontIndex - 1 <= i < alternateMode. With the
                    // defaults 1 and 2, these are indices 0 and 1.
                    if ((i < alternateMode) && (fontIndex - 1 <= i)) {
                        verses!![i].audiobar = View.VISIBLE
                    } else {
                        verses!![i].audiobar = View.INVISIBLE
                    }
                    // Clearing the flag here is what ends the selection. An exception earlier in
                    // the loop leaves later flags set and skips notifyDataSetChanged.
                    selectionArray[i] = 0
                }
            }
            adapter!!.notifyDataSetChanged()
        } catch (_: Exception) {
        }
        try {
            if (coresScrollLayout.visibility == LinearLayout.VISIBLE) {
                coresScrollLayout.visibility = LinearLayout.GONE
                // Only the "apostolica" version also hides the notes scroll with the colour panel.
                if (versionId!!.contentEquals("apostolica")) notesScroll.visibility = ScrollView.GONE
            }
            // The floating buttons come back only when both the colour panel and the audio panel
            // are gone.
            if ((coresScrollLayout.visibility == LinearLayout.GONE) && (findViewById<LinearLayout>(ViewIds.audioPanel).visibility == LinearLayout.GONE)
            ) {
                if ((fabVol.visibility == FloatingActionButton.GONE)) {
                    fabVol.l()
                    fabVol.isClickable = true
                }
                if ((fabAva.visibility == FloatingActionButton.GONE)) {
                    fabAva.l()
                    fabAva.isClickable = true
                }
            }
            invalidateOptionsMenu()
        } catch (_: Exception) {
        }
    }

    companion object {
        private val logTag: String = TextoBiblicoActivity::class.java.simpleName
    }
}
