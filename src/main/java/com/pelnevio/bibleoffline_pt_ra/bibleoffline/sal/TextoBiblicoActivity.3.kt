package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro.LivroActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import app.main.MainCardAdapter
import app.model.VerseItem
import util.bookNumber
import java.io.File
import java.io.FileInputStream
import org.json.JSONArray

class TextoBiblicoActivity : AppCompatActivity()  {
    lateinit var bookNames: Array<String?>
    private lateinit var book: String
    private lateinit var language: String
    private var chapter: Int? = null
    private var chapterNames: Array<String?>? = null
    lateinit var noteColors: Array<Int?>
    private var pageIndex: Int? = null

    private var adapter: MainCardAdapter? = null

    private var verses: MutableList<VerseItem>? = null

    private var cursor: Cursor? = null
    private var analytics: FirebaseAnalytics? = null

    private var versionId: String = "acf"
    private var bookNumber: Int? = null

    private var verseCount = 0
    private var audioEnabled: Boolean = false
    private lateinit var notesText: TextView
    private var fontIndex = 1
    private var typefaces: Array<Typeface> = arrayOf(
        Typeface.DEFAULT,
        Typeface.MONOSPACE,
        Typeface.SANS_SERIF,
        Typeface.SERIF
    )
    private var accentColor: Int = 0

    private fun copyVerses() {

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        var text = ""
        val language = getString(R.string.app_name)
        var ss = "1"
        var isFirst = true
        var index = 0
        // selectionArray uses 1 for a selected verse. ss ends up as the 1-based number of the
        // first selected verse, for example "3" when verses 3 and 4 are selected, and stays "1"
        // when nothing is selected.
        while (index < verseCount) {
            if (selectionArray[index] == 1) {
                text = text + " " + Html.fromHtml(verses!![index].noti).toString().trim()
                if (isFirst) {
                    ss = "" + (index + 1)
                    isFirst = false
                }
                if (versionId.contentEquals("niv")) {
                    if (noteColors[index]!! > 0) {
                        // These three steps act on the whole text built so far, not just this
                        // verse. For "a {x} b" they give "a {} b", then "a  b", then "a b".
                        text = """(?<=\{).*?(?=\})""".toRegex().replace(text, "")
                        text = """\{\}""".toRegex().replace(text, "")
                        text = """  """.toRegex().replace(text, " ")
                    }
                }

                // One analytics event is logged per selected verse, and any failure is swallowed
                // so copying still goes ahead.
                try {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "${book}_${chapter}_${index+1}")
                    bundle.putString("versionsid", versionId)
                    analytics!!.logEvent("copyverse", bundle)
                }catch (e: Exception){}
            }

            index++
        }

        if (versionId.contentEquals("kja")) {
            getString(R.string.app_name)
        }
        if (versionId.contentEquals("apostolica")) {
            getString(R.string.apo_biblia_menu)
        }
        // The link ends with the first selected verse only (ss), and the two-char marker is
        // removed from the copied text.
        val clip = ClipData.newPlainText(getString(R.string.versiculo), books[book.bookNumber()]+" "+chapter+":"+text.replace("\ud83d\udcac", "").trim()+"\n https://bible-app.example/app/"+versionId+"/"+book+"/"+chapter+"/"+ss)
        clipboard.setPrimaryClip(clip)
        val snackbar = Snackbar
            .make(
                findViewById<CoordinatorLayout>(R.id.coordinator),
                getString(R.string.copiarm),
                Snackbar.LENGTH_LONG
            )
        snackbar.show()

        // Hiding the controls and refreshing the list comes after the clip is set.
        hideControls()
        refreshVerses()
    }

    private fun copyExplanation() {
        val text = notesText.text.toString()

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val language = getString(R.string.apo_biblia_menu)

        val clip = ClipData.newPlainText(getString(R.string.apo_biblia_menu), "Explicação da passagem "+books[book.bookNumber()]+" "+chapter+":"+text.replace("\ud83d\udcac", "")+" - "+language)
        clipboard.setPrimaryClip(clip)
        val snackbar = Snackbar
            .make(
                findViewById<CoordinatorLayout>(R.id.coordinator),
                getString(R.string.copiarm),
                Snackbar.LENGTH_LONG
            )
        snackbar.show()

        hideControls()
        refreshVerses()
    }

    // Opens the language picker.
    private val langClickListener = View.OnClickListener { v ->
        try {
            // The language and book pickers both use request code 500, so their results come back
            // with the same code.
            val openWeather = Intent(this@TextoBiblicoActivity, LangNewActivity::class.java)
            startActivityForResult(openWeather, 500)
            overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down)
        } catch (hdf: Exception) {
        }
    }

    private val bookClickListener = View.OnClickListener { v ->
        try {

            val openWeather = Intent(this@TextoBiblicoActivity, LivroActivity::class.java)
            startActivityForResult(openWeather, 500)
            overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down)
        } catch (hdf: Exception) {}
    }

    private fun shareSelectedVerses(scrolldelay: Boolean = false) {
        pageIndex = 0
        var verseNumbers = ""
        var verseText = ""
        var ss = 1
        // verseNumbers joins the 1-based numbers with ';', so verses 3 and 5 give "3;5". pageIndex
        // becomes the 0-based index of the first selected verse and stays 0 if none is selected.
        for (Vs in 0 until verseCount) {
            if (selectionArray[Vs] == 1) {
                verseText = verseText + " " + Html.fromHtml(verses!![Vs].noti).toString().trim()
                val verseNumber = Vs + 1
                if(verseNumbers.contentEquals("")) {
                    verseNumbers = """$verseNumber"""
                }else{
                    verseNumbers = """$verseNumbers;$verseNumber"""
                }

                if (versionId.contentEquals("niv")) {
                    if (noteColors[Vs]!! > 0) {
                        verseText = """(?<=\{).*?(?=\})""".toRegex().replace(verseText, "")
                        verseText = """\{\}""".toRegex().replace(verseText, "")
                        verseText = """  """.toRegex().replace(verseText, " ")
                    }
                }

                if (ss == 1) {
                    ss = 0
                    pageIndex = Vs
                }
            }
        }

        var language = getString(R.string.app_name)
        if (versionId.contentEquals("kja")) {
            language = "Bíblia KJA Offline"
        }
        if (versionId.contentEquals("apostolica")) {
            language = getString(R.string.apo_biblia_menu)
        }
        // versionto has no " - " suffix, while txt ends with the app or version name.
        val versionto = books[book.bookNumber()]+" "+chapter+":"+verseText.replace("\ud83d\udcac", "")
        val txt = books[book.bookNumber()]+" "+chapter+":"+verseText.replace("\ud83d\udcac", "")+" - "+language
        hideControls()
        invalidateOptionsMenu()
        shareVerse(txt, book, chapter!!, pageIndex!!, verseNumbers, versionto, scrolldelay)
    }

    private fun seekToPreviousVerse(tim: Array<String?>) {
        val pos = audioPlaybackService.getCurrentPosition().toDouble()
        try {
            val realtime = pos * .001
            for (i in tim.indices) {
                val beg = tim[i]!!.replace("\ufeff", "").toDouble()
                if (realtime < beg) {
                    // When i is 0 (inside the first verse) nothing happens. Past the last entry
                    // the loop ends with no seek. A non-numeric entry throws, and the catch ends
                    // the search silently.
                    if (i >= 1) {
                        if (i == 1) {
                            audioPlaybackService.seekTo(0)
                        } else {
                            val nextTime =
                                tim[i - 2]!!.replace("\ufeff", "")
                                    .toDouble() * 1000
                            audioPlaybackService.seekTo(nextTime.toInt())
                        }
                    }
                    break
                }
            }
        } catch (ignored: Exception) {}
    }

    private fun seekToNextVerse(tim: Array<String?>) {
        val pos = audioPlaybackService.getCurrentPosition().toDouble()
        try {
            val realtime = pos * .001
            // Entries equal to "naotem" are skipped instead of parsed. At 6000 ms with the tim
            // above, this seeks to 9000 ms, the start of the next verse. Inside the last verse no
            // seek is made.
            for (i in tim.indices) {
                if (tim[i]!!.contentEquals("naotem")) {
                    continue
                }
                val beg = tim[i]!!.replace("\ufeff", "").toDouble()
                if (realtime < beg) {
                    if (i < tim.size - 1) {
                        val nextTime =
                            tim[i]!!.replace("\ufeff", "").toDouble() * 1000
                        audioPlaybackService.seekTo(nextTime.toInt())
                    }
                    break
                }
            }
        } catch (ignored: Exception) {}
    }

    private fun togglePlayback(tim: Array<String?>) {
        audioPlaybackService.getCurrentPosition()
        // Both play buttons, playb and playba, always show the same icon.
        if (audioPlaybackService.isPlaying()) {
            findViewById<ImageButton>(R.id.playb).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            findViewById<ImageButton>(R.id.playba).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            audioPlaybackService.pause()
        } else {
            findViewById<ImageButton>(R.id.playb).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.playba).setImageResource(R.drawable.ic_pause_black_24dp)
            // If start throws IllegalStateException, the player is paused again. The icon has
            // already been switched to pause.
            try {
                audioPlaybackService.start()
                playTimes(tim)
            } catch (e: IllegalStateException) {
                audioPlaybackService.pause()
            }
        }
    }

    /**
     * Reads notas/<book>.json from the unzipped folder and keeps only the entries whose "cap"
     * equals chapter. The "veri", "verf" and "texto" fields are kept as parallel lists. cursor
     * must be set first, because its count gives the number of verses.
     */
    private fun loadNotes() {
        var json: String? =
            null
        val listver: MutableList<Int> =
            ArrayList()
        val vericlVer: MutableList<Int> =
            ArrayList()
        val notasBiblia1: MutableList<String> =
            ArrayList()
        var verseNumber = 1
        try {
            val PathFolder =
                filesDir.toString() + "/unzipFolder/files/notas"
            val file = File(PathFolder + "/" + book + ".json")
            val ins =
                FileInputStream(file)
            val size = ins.available()
            val buffer = ByteArray(size)
            ins.read(buffer)
            ins.close()

            // byte buffer into a string
            json = String(buffer, Charsets.UTF_8)
            val jArray2 = JSONArray(json)
            for (i in 0 until jArray2.length()) {
                val integer =
                    Integer.valueOf(jArray2.getJSONObject(i).getString("cap"))
                if (integer == chapter) {
                    listver.add(Integer.valueOf(jArray2.getJSONObject(i).getString("veri")))
                    vericlVer.add(Integer.valueOf(jArray2.getJSONObject(i).getString("verf")))
                    notasBiblia1.add(jArray2.getJSONObject(i).getString("texto"))
                }
            }
        } catch (err: Exception) {
            // If the file is missing or unreadable, json stays null and no notes are attached. A
            // parse error after reading leaves the lists partly filled.
            Log.v("Pergunta Apo:", err.localizedMessage)
        }
        bookNames = arrayOfNulls(cursor!!.count)
        for (ij in 0 until cursor!!.count) {
            // ij is the 0-based index into apoNotes, and verseNumber is ij + 1.
            if (json == null) {
                continue
            }
            for (i in listver.indices) {
                verseNumber = ij + 1
                // A single-verse note is labelled "v : text". A range note is labelled "veri-verf
                // : text" and goes on every verse in the inclusive range, so 3-5 fills
                // apoNotes[2], [3] and [4]. Later entries are prepended, so a verse's notes appear
                // in reverse file order.
                if (vericlVer[i] == listver[i]) {
                    if (listver[i] != null && verseNumber == listver[i]) {
                        if (apoNotes[ij] == null) {
                            apoNotes[ij] =
                                listver[i].toString() + " : " + notasBiblia1[i]
                        } else {
                            apoNotes[ij] =
                                listver[i].toString() + " : " + notasBiblia1[i] + "\n" + apoNotes[ij]
                        }
                    }
                } else {
                    for (j in listver[i] until vericlVer[i] + 1) {
                        if (verseNumber == j) {
                            if (apoNotes[ij] == null) {
                                apoNotes[ij] =
                                    listver[i].toString() + "-" + vericlVer[i] + " : " + notasBiblia1[i]
                            } else {
                                apoNotes[ij] =
                                    listver[i].toString() + "-" + vericlVer[i] + " : " + notasBiblia1[i] + "\n" + apoNotes[ij]
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * timelin is in milliseconds, and tim has the layout described for seekToPreviousVerse. The
     * playing verse i is marked selected.
     */
    private fun highlightVerseAt(tim: Array<String?>, timelin: Int) {
        try {
            val realtime: Double = timelin * .001
            for (i in tim.indices) {
                val beg = tim[i]!!.replace("\ufeff", "").toDouble()
                if (realtime < beg) {
                    if (i < tim.size) {
                        selectionArray[i] = 1
                        // A verse whose visibilidade is 8 gets its selection set but no bar or
                        // scroll.
                        if (verses!![i].visibilidade != 8) {
                            for (ks in 0 until verseCount) {
                                // Only the playing verse gets audiobar 0, and every other verse
                                // gets 4.
                                if(ks == i){
                                    verses!![ks].audiobar = 0
                                } else {
                                    verses!![ks].audiobar = 4
                                }
                            }
                            adapter!!.notifyDataSetChanged()
                            // The list scrolls only when isVerseHighlighted(i) returns false.
                            // SNAP_TO_START puts the verse at the top of the list.
                            if (!isVerseHighlighted(i)) {
                                val smoothScroller = object : LinearSmoothScroller(this) {
                                    override fun getVerticalSnapPreference(): Int {
                                        return SNAP_TO_START
                                    }
                                }

                                smoothScroller.targetPosition = i

                                val cursor = findViewById<RecyclerView>(R.id.notelist)
                                cursor.layoutManager!!
                                    .startSmoothScroll(smoothScroller)
                            }
                        }
                    }
                    break
                }
            }
        } catch (e: Exception) {
        }
    }

    companion object {

        /**
         * Closing the notes dialog redraws the verses.
         */
        private fun onNotesDialogDismiss(activity: TextoBiblicoActivity, dialog: DialogInterface?) {
            activity.refreshVerses()
        }

        private fun onShareOptionSelected(
            book: String?,
            chapter: String,
            verseNumbers: String,
            activity: TextoBiblicoActivity,
            shareLink: String,
            versionName: String,
            verseList: String,
            dialog: DialogInterface?,
            which: Int
        ) {
            val data = Bundle()
            data.putString(FirebaseAnalytics.Param.ITEM_ID, book + "_" + chapter + "_" + verseNumbers)
            data.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "versiculomain")
            data.putString("versionsid", activity.versionId)
            // which is the chosen option: 0 Facebook, 1 WhatsApp, 2 image, 3 system chooser.
            when (which) {
                0 -> {
                    Log.i("Facebook", "Entrei no log do Facebook")
                    data.putString(FirebaseAnalytics.Param.METHOD, "Facebook")
                    if (r9.a_2.k.d(q9.f_2::class.java)) {
                        Log.i("Facebook", "Entrei no log do Facebook 2")
                        com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.FacebookShareTask().execute(shareLink)
                    }
                }
                1 -> {
                    data.putString(FirebaseAnalytics.Param.METHOD, "WhatsApp")
                    val waIntent = Intent()
                    waIntent.action = Intent.ACTION_SEND
                    waIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        versionName + "\n https://bible-app.example/app/" + activity.versionId + "/" + book + "/" + chapter + "/" + verseNumbers
                    )
                    waIntent.type = "text/plain"
                    // This limits the intent to WhatsApp. If it can't be started, the exception is
                    // swallowed and no message is shown.
                    waIntent.setPackage("com.whatsapp")
                    try {
                        activity.startActivity(waIntent)
                    } catch (e: Exception) {
                    }
                }
                2 -> {
                    data.putString(FirebaseAnalytics.Param.METHOD, "Image")
                    // Unlike the other options, starting this activity is not wrapped in a try.
                    val i = Intent(activity, ShareImageActivity::class.java)
                    i.putExtra("livrod", book)
                    i.putExtra("capd", chapter)
                    i.putExtra("verd", verseNumbers)
                    i.putExtra("sver", verseList)
                    activity.startActivity(i)
                }
                3 -> {
                    data.putString(FirebaseAnalytics.Param.METHOD, "Other")
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
                    try {
                        activity.startActivity(
                            Intent.createChooser(
                                sendIntent,
                                activity.getString(R.string.share)
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
            }
            // The "share" event is logged whichever option ran. The ITEM_ID has the form
            // book_chapter_verseNumbers, for example "<book>_1_3;5". analytics must already be
            // set.
            val analytics = activity.analytics
            analytics!!.logEvent("share", data)
            activity.refreshVerses()
        }

        private fun onShareDialogDismiss(activity: TextoBiblicoActivity, dialog: DialogInterface?) {
            activity.refreshVerses()
        }

        private val logTag = TextoBiblicoActivity::class.java.simpleName
    }
}
