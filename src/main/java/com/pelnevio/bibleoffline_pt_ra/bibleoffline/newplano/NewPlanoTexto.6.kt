package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Typeface
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.text.Html
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.google.android.gms.ads.AdView
import views.ViewIds
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.concurrent.ScheduledFuture
import app.model.ColorButton
import app.model.RowItem
import app.model.VerseItem
import kotlin.math.abs
import utils.BibleUtils
import org.json.JSONArray
import app.main.MainCardAdapter

class NewPlanoTexto : AppCompatActivity() {

    companion object {
        private val TAG: String = NewPlanoTexto::class.java.simpleName
    }

    private lateinit var mediaBrowser: MediaBrowserCompat
    private var audioPrepared = false
    private var db_apo: ApostolicaDatabaseHelper? = null

    // DB
    private var db: BibleDatabaseHelper? = null
    private var cursor: Cursor? = null
    private var verseItems: List<VerseItem>? = null

    // Preferences
    private var corStyle: Int? = null
    private var sharedPrefs: SharedPreferences? = null
    private var apostolicaPurchased: Boolean? = null

    // Data / adapters
    private var verseAdapter: MainCardAdapter? = null
    private lateinit var planItems: ArrayList<RowItem>
    lateinit var aponote: Array<String?>

    // Current state
    private var selectedBookId = "01O"
    private var translation = "acf"
    private var abrev: String? = null
    private var backgroundColor: Int? = null
    private var chapterNumber = 1
    private var verseCount = 0
    private var firstVersePos: Int? = null
    private var mPositionUpdaterTask: ScheduledFuture<*>? = null
    private var ctx: Context? = null
    private lateinit var mHandler: Handler
    private lateinit var positionUpdater: Runnable
    private var predefinedColor: List<String>? = null
    private var typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)

    // UI / controls
    private var cores: ArrayList<ColorButton?> = ArrayList()

    private var adView: AdView? = null
    private var adStatus = false

    private var posicao = 0

    private fun showNotes(imgFromHere: Boolean = false) {
        firstVersePos = 0
        val maxVerses = verseCount

        var fullNotes = ""
        var verseNumbers = ""
        var notesFound = false

        for (i in 0 until maxVerses) {
            // A value of 1 marks a selected verse. firstVersePos ends up as the first selected
            // index, or 0 when none is selected.
            if (getIndexes()[i] != 1) continue

            if (!notesFound) {
                firstVersePos = i
                notesFound = true
            }

            val verseNumber = i + 1
            val note = Html.fromHtml(verseItems!![i].noti).toString().trim()

            fullNotes += " $note"

            verseNumbers = if (fullNotes.isEmpty()) {
                "$verseNumber"
            } else {
                "$verseNumbers;$verseNumber"
            }

            if (translation == "niv") {
                val punctuationCount = getNotchValues()[i]!!
                if (punctuationCount > 0) {
                    // This removes everything between braces, then the empty braces, then the
                    // doubled space. For example "a {x} b" becomes "a {} b", then "a  b", then "a
                    // b".
                    fullNotes = fullNotes
                        .replace(Regex("(?<=\\{).*?(?=\\})"), "")
                        .replace(Regex("\\{\\}"), "")
                        .replace(Regex("  "), " ")
                }
            }
        }

        val appName = when (translation) {
            "kja" -> "B\u00edblia KJA Offline"
            "apostolica" -> getString(R.string.apo_biblia_menu)
            else -> getString(R.string.app_name)
        }

        val shareTitle =
            "${getLivros()[BibleUtils.getBookIndex(selectedBookId)]} $chapterNumber" +
                    ":${fullNotes.replace("\uD83D\uDCAC", "")}"

        val shareSubject =
            "${getLivros()[BibleUtils.getBookIndex(selectedBookId)]} " +
                    "$chapterNumber:${fullNotes.replace("\uD83D\uDCAC", "")} - $appName"


        // The audio bar is hidden and the menu rebuilt before sharing starts.
        hideAudioBar()
        invalidateOptionsMenu()

        // Share the notes of the selected verses
        shareImage(
            msg = shareSubject,
            s = selectedBookId,
            i1 = chapterNumber,
            i2 = firstVersePos!!,
            svver = verseNumbers,
            msg2 = shareTitle,
            z = imgFromHere
        )

    }

    private var scrollnotas: ScrollView
        get() = scrollnotasView
        set(value) {
            // This only forwards to the lateinit field, so reading it before assignment throws.
            scrollnotasView = value
        }
    private lateinit var scrollnotasView: ScrollView
    private lateinit var textnotas: TextView
    private var cor: Int? = null
    private var firstSelectedIndex: Int? = null
    private var currentPlaybackPosition: Int? = null

    private var corW: Int? = null
    private var isAudioReady = false


    private fun seekToPreviousVerse() {
        val controller = MediaControllerCompat.getMediaController(this@NewPlanoTexto)
        val currentPosition = getCurrentPosition().toDouble()

        try {
            // The controller reports milliseconds while the timings are in seconds.
            val currentAudioSeconds = currentPosition * 0.001
            for (i in allVerses.indices) {
                // A leading byte-order mark would make the number parse fail, so it is stripped
                // first.
                val tnum = java.lang.Double.valueOf(allVerses[i]?.replace("\uFEFF", ""))
                if (currentAudioSeconds < tnum) {
                    if (i >= 1) {
                        // When the playhead is inside the first verse's span there is no earlier
                        // timing to use, so playback goes back to 0. When i is 0 nothing is sent.
                        if (i == 1) {
                            isAudioReady = true
                            controller.transportControls.f(0L)
                            return
                        }
                        isAudioReady = true
                        // Timings hold each verse's start in seconds, so i is the first verse
                        // starting after the playhead, i - 1 is the current verse and i - 2 the
                        // one before it. With timings 0, 5, 12, 20 and the playhead at 13 s, i is
                        // 3 and playback moves to 5 s, sent as 5000 ms.
                        val previousVerseTimeMs =
                            allVerses[i - 2].toString().replace("\uFEFF", "").toDouble() * 1000
                        controller.transportControls.f(previousVerseTimeMs.toLong())
                    }
                    return
                }
            }
        } catch (e: Exception) {
            // Handle exception silently
        }
    }

    private fun seekToNextVerse() {
        val controller = MediaControllerCompat.getMediaController(this)
        val pos = getCurrentPosition().toDouble()

        try {
            val timeSec = pos * 0.001
            for (i in allVerses.indices) {
                // Entries marked "naotem" carry no timing and are skipped before parsing.
                if (!allVerses[i]?.contentEquals("naotem")!!) {
                    val tnum = java.lang.Double.valueOf(allVerses[i]?.replace("\uFEFF", ""))

                    if (timeSec < tnum) {
                        // Próximo versículo, a não ser no último
                        if (i < allVerses.size - 1) {
                            isAudioReady = true
                            val nextVerseTime =
                                java.lang.Double.parseDouble(allVerses[i]?.replace("\uFEFF", "")) * 1000
                            controller.transportControls.f(nextVerseTime.toLong())
                        }
                        return
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun resumeMediaSync() {
        val mediaController = MediaControllerCompat.getMediaController(this)

        try {
            playAudio(mediaController)
        } catch (e: Exception) {
            Log.v(TAG, e.toString())
            mediaController?.transportControls?.b()
        }
    }

    // Verse timings of the chapter audio, in seconds
    private var allVerses: List<String?> = ArrayList()

    // Reads the notes of the current book from its JSON file and joins them per verse
    private fun loadApostolicaNotes() {
        val notasveri = ArrayList<Int>()
        val notasverf = ArrayList<Int>()
        val notastexto = ArrayList<String>()
        var notesJson: String? = null
        try {
            val notesDir = filesDir.toString() + "/unzipFolder/files/notas"
            val stream = FileInputStream(File("$notesDir/$selectedBookId.json"))
            val bytes = ByteArray(stream.available())
            stream.read(bytes)
            stream.close()
            notesJson = String(bytes, Charsets.UTF_8)
            val array = JSONArray(notesJson)
            for (i in 0 until array.length()) {
                // Only notes for the chapter on screen are kept. Their verse ranges are stored in
                // the three parallel lists.
                if (Integer.valueOf(array.getJSONObject(i).getString("cap")) == Integer.valueOf(chapterNumber)) {
                    notasveri.add(Integer.valueOf(array.getJSONObject(i).getString("veri")))
                    notasverf.add(Integer.valueOf(array.getJSONObject(i).getString("verf")))
                    notastexto.add(array.getJSONObject(i).getString("texto"))
                }
            }
        } catch (e: Exception) {
            Log.v("Pergunta Apo:", e.localizedMessage)
        }

        // There is one slot per verse row of the cursor. A slot stays null when no note covers
        // that verse, including when the file could not be read.
        aponote = arrayOfNulls(cursor!!.count)
        for (i in 0 until cursor!!.count) {
            if (notesJson != null) {
                for (apoi in 0 until notasveri.size) {
                    val verse = i + 1
                    if (notasverf[apoi] == notasveri[apoi]) {
                        if (verse == notasveri[apoi]) {
                            if (aponote[i] == null) {
                                aponote[i] = "${notasveri[apoi]} : ${notastexto[apoi]}"
                            } else {
                                // Later notes are put in front of earlier ones, so the last
                                // matching entry in the file is shown first.
                                aponote[i] = "${notasveri[apoi]} : ${notastexto[apoi]}\n${aponote[i]}"
                            }
                        }
                    } else {
                        // A ranged note is attached to every verse it covers. With veri 2 and verf
                        // 4, verses 2, 3 and 4 each get "2-4 : text". If veri is greater than verf
                        // the range is empty and no verse gets the note.
                        for (verseNum in notasveri[apoi]..notasverf[apoi]) {
                            if (verse == verseNum) {
                                if (aponote[i] == null) {
                                    aponote[i] = "${notasveri[apoi]}-${notasverf[apoi]} : ${notastexto[apoi]}"
                                } else {
                                    aponote[i] =
                                        "${notasveri[apoi]}-${notasverf[apoi]} : ${notastexto[apoi]}\n${aponote[i]}"
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private fun setupVerseList() {
        verseAdapter = MainCardAdapter(verseItems, this)
        verseAdapter!!.setListener(object : MainCardAdapter.ItemClickListener {

            private val gestureDetector =
                GestureDetector(getAppContext(this@NewPlanoTexto), SwipeListener())

            override fun onItemClick(position: Int, v: View) {
                Log.d("Pergunta", "Vou clicar -1")
                Log.d("Pergunta", "onItemClick pos = $position")
                Log.d("Pergunta", "Vou clicar 0")
                seekTo(this@NewPlanoTexto, position)
                Log.d("Pergunta", "Vou clicar 1")
            }

            override fun onItemTouch(position: Int, v: View, motionEvent: MotionEvent) {
                // Every touch goes to the detector so that flings over a verse card are
                // recognised.
                gestureDetector.onTouchEvent(motionEvent)
            }

            override fun onItemLongClick(pos: Int, v: View) {

                Log.d("Pergunta", "onItemLongClick pos = $pos")
                seekTo(this@NewPlanoTexto, pos)
            }

            fun onSwipeTop() {
                Log.d("Pergunta", "top 2")
            }

            fun onSwipeBottom() {
                Log.d("Pergunta", "bottom 2")
            }

            fun onSwipeLeft() {
                nextChapter()
                Log.d("Pergunta", "left 2")
            }

            fun onSwipeRight() {
                refreshAudioState(this@NewPlanoTexto)
                Log.d("Pergunta", "right 2")
            }

            inner class SwipeListener : GestureDetector.SimpleOnGestureListener() {

                private val minDistance = 50
                private val minVelocity = 100

                /**
                 * Returning true here is what lets the GestureDetector go on to report the fling.
                 */
                override fun onDown(e: MotionEvent): Boolean {
                    Log.d("Pergunta", "onDown ")
                    return true
                }

                override fun onFling(
                    initialEvent: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float
                ): Boolean {
                    Log.d("Pergunta", "onFling")
                    // The platform may pass a null start event. No swipe can be measured without
                    // it.
                    if (initialEvent == null) return false
                    try {
                        val deltaY = e2.y - initialEvent.y
                        val deltaX = e2.x - initialEvent.x
                        Log.v("Pergunta", "SWIPE " + abs(deltaX) + " Velo: " + abs(velocityX))
                        // The larger axis decides the direction. A swipe also has to pass 50 px in
                        // distance and 100 px/s in speed along that axis.
                        if (abs(deltaX) > abs(deltaY)) {
                            if (abs(deltaX) > minDistance && abs(velocityX) > minVelocity) {
                                // A left swipe moves to the next chapter, while a right swipe
                                // refreshes the audio state.
                                if (deltaX > 0) onSwipeRight() else onSwipeLeft()
                            }
                        } else {
                            if (abs(deltaY) > minDistance && abs(velocityY) > minVelocity) {
                                if (deltaY > 0) onSwipeBottom() else onSwipeTop()
                            }
                        }

                        return true

                    } catch (exception: Exception) {
                    }

                    return false
                }
            }
        })

        val recyclerView = findViewById<RecyclerView>(ViewIds.verseRecycler)
        recyclerView.adapter = verseAdapter

    }


    private fun toggleVerseSelection(pos: Int) {
        Log.d("Pergunta", "Cheguei no inicio 0")

        try {
            Log.d("Pergunta", "Cheguei no inicio")
            invalidateOptionsMenu()

            if (pos <= verseCount) {
                // A selected verse is deselected and gets its saved colour back
                if (getIndexes()[pos] == 1) {
                    if (translation == "niv") {
                        // For NIV, deselecting puts back the notification text, while selecting
                        // shows the note text instead.
                        if (getNotchValues()[pos]!! > 0) {
                            verseItems!![pos].noti = getNotificationTexts()[pos]
                            verseItems!![pos].notiHTML =
                                HtmlCompat.fromHtml(getNotificationTexts()[pos].toString(), 0)
                        }
                    }
                    // Saved colours are keyed as "cores_<book index>_<chapter>_<verse>", where the
                    // verse is the 1-based pos + 1. An empty string is used when no colour was
                    // saved.
                    abrev = sharedPrefs!!.getString(
                        "cores_" + BibleUtils.getBookIndex(selectedBookId) + "_" + chapterNumber + "_" + (pos + 1), ""
                    )
                    verseItems!![pos].cores = abrev
                    verseItems!![pos].getBookmarkBack = BibleUtils.bookmarkBackground(abrev, ctx)
                    verseItems!![pos].getTextColor = BibleUtils.textColor(abrev, ctx, corW)
                    getIndexes()[pos] = 0

                } else {
                    getIndexes()[pos] = 1
                    if (translation == "niv") {
                        if (getNotchValues()[pos]!! > 0) {
                            val textnoti = getNoteTexts()[pos]
                            verseItems!![pos].noti = textnoti
                            verseItems!![pos].notiHTML = HtmlCompat.fromHtml(textnoti.toString(), 0)
                        }
                    }
                    if (translation == "apostolica") {
                        if (BibleUtils.hasApostolicaAccess(selectedBookId, apostolicaPurchased)) {
                            textnotas.text = aponote[pos]
                        } else {
                            textnotas.text = getString(R.string.apobuydialogtext) + "\n"
                        }

                        scrollnotas.scrollTo(0, 0)
                        // The notes panel is hidden when this verse has no note.
                        if (aponote[pos] == null) scrollnotas.visibility = View.INVISIBLE
                    }
                    showControls(pos)

                    abrev = sharedPrefs!!.getString(
                        "cores_" + BibleUtils.getBookIndex(selectedBookId) + "_" + chapterNumber + "_" + (pos + 1).toString(), ""
                    )

                    // Only the colour button that matches the verse's saved colour is marked as
                    // selected.
                    for (i in cores.indices) {
                        cores[i]?.setSelButton(
                            cores[i]?.getIntCor() == BibleUtils.bookmarkBackground(abrev, this)
                        )
                    }
                    val recyclerView = findViewById<RecyclerView>(ViewIds.colorsRecycler)
                    recyclerView.adapter?.notifyDataSetChanged()

                    // While a verse is selected it is drawn grey. Its saved colour is restored
                    // when it is deselected.
                    verseItems!![pos].cores = "cinza"
                    verseItems!![pos].getBookmarkBack = BibleUtils.bookmarkBackground(verseItems!![pos].cores, ctx)
                    verseItems!![pos].getTextColor = BibleUtils.textColor(verseItems!![pos].cores, ctx, corW)

                }
            }
            verseAdapter!!.notifyDataSetChanged()

            // hide the bar when no verse is selected
            var verOk = false
            // The bar is hidden once no verse is left selected.
            for (i in 0 until verseCount) {
                if (getIndexes()[i] == 1) {
                    verOk = true
                }
            }
            if (!verOk) hideAudioBar()

            Log.d("Pergunta", "Cheguei no final")
        } catch (e: java.lang.Exception) {
            Log.d("Pergunta", "Error pos = " + e.localizedMessage)
        }
    }



    /**
     * The parameters match a dialog button callback. Only the context is used.
     */
    private fun openSubscribe(context: NewPlanoTexto, dialog: DialogInterface, i: Int) {
        val intentBuy = Intent(context, SubApostolicaActivity::class.java)
        context.startActivity(intentBuy)
    }

}
