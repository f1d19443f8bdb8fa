package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import views.ViewIds
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.model.ColorButton
import app.model.VerseItem
import utils.BibleUtils
import app.main.MainCardAdapter
import kotlin.math.abs

class TextoBiblicoActivity : AppCompatActivity() {

    private var sharingMode = false
    private var speed: Float? = null
    private var verses: List<VerseItem>? = null // Lista dos versículos
    private var adapter: MainCardAdapter? = null // Adaptador para listar versículos
    private var context: Context? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var preferences: SharedPreferences? = null
    private var loader: BibleDatabaseHelper? = null
    private var loaderC: ApostolicaDatabaseHelper? = null
    lateinit var noteColors: Array<Int?>
    lateinit var bookNames: Array<String>
    private lateinit var timeversesarray: Array<String>
    private lateinit var textnotas: TextView
    private lateinit var scrollnotas: ScrollView
    private var book: String? = null
    private var audioEnabled = false
    private var menuFlag = false
    private var book2: String? = null
    private var bookNumber2: Int? = null
    private var apostolicaPurchased: Boolean? = null
    private var language: String? = null
    private var chapterTitle: String? = null
    private var bookNumber: Int? = null
    private var chapter: Int? = null
    private var chapter2: Int? = null
    private var typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private var spacingFlag: Boolean? = null
    private var verseCount = 0
    private var audioVerseLimit = 0
    /**
     * This is the default text code. "niv" and "apostolica" switch on the note handling in
     * toggleVerseSelection.
     */
    private var linguaBan: String? = "acf"
    private var alternateMode = 2
    private var notesVisible = false
    private var highlightColors: String? = null
    private var fullScreen: Int? = null
    private var backgroundKey: String? = null
    private var bgMusic: Boolean = false
    private var colorItems: ArrayList<ColorButton?> = ArrayList()
    private var bookAbbrev: String? = null
    /**
     * These listeners capture the activity and forward to the static handlers in the companion
     * object.
     */
    private val copyExplanationListener = View.OnClickListener { view -> onCopyExplanationClick(this, view) }
    private val noOpListener = View.OnClickListener { view -> onNoOpClick(this, view) }


    private fun toggleVerseSelection(
        position: Int
    ) {
        Log.d("Pergunta", "Cheguei no inicio 0")
        try {
            Log.d("Pergunta", "Cheguei no inicio")
            invalidateOptionsMenu()
            // Positions above verseCount skip the toggle, but the adapter refresh and the check
            // for remaining selections below still run.
            if (position <= verseCount) {
                // A selection flag of 1 means selected. Deselecting restores the saved highlight,
                // and selecting paints the verse gray.
                if (getSelectionArray()[position] == 1) {
                    if (linguaBan!!.contentEquals("niv")) {
                        // Only verses whose noteColors entry is above zero carry notes.
                        // Deselecting swaps the shown note back from getNoteTexts to
                        // getVerseNotes.
                        if (noteColors[position]!! > 0) {
                            verses!![position].noti = getVerseNotes()[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(
                                getVerseNotes()[position].toString(),
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                        }
                    }

                    // The key uses the 1-based verse number while the arrays use the 0-based
                    // position. If getBookIndex returns 0, chapter is 3 and position is 4, the key
                    // is "cores_0_3_5". An empty string means no saved highlight.
                    highlightColors = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + (position + 1), ""
                    )
                    verses!![position].cores = highlightColors
                    verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(highlightColors, context)
                    verses!![position].getTextColor = BibleUtils.textColor(highlightColors, context, chapter2)
                    getSelectionArray()[position] = 0
                } else {
                    getSelectionArray()[position] = 1
                    if (linguaBan!!.contentEquals("niv")) {
                        if (noteColors[position]!! > 0) {
                            verses!![position].noti = getNoteTexts()[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(
                                getNoteTexts()[position].toString(),
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                        }
                    }
                    if (linguaBan!!.contentEquals("apostolica")) {
                        // Locked books show the purchase prompt instead of the note text.
                        if (BibleUtils.hasApostolicaAccess(book, apostolicaPurchased)) {
                            textnotas.text = getApoNotes()[position]
                        } else {
                            textnotas.text = getString(R.string.apobuydialogtext) + "\n"
                        }
                        // Each new selection starts the notes panel at the top instead of keeping
                        // the previous verse's scroll offset.
                        scrollnotas.scrollTo(0, 0)

                        if (getApoNotes()[position] == null) scrollnotas.visibility = View.INVISIBLE
                    }
                    showControls(position)

                    highlightColors = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + (position + 1), ""
                    )
                    // Marks as selected each color button whose color equals the verse's stored
                    // highlight. If nothing is stored, it is whatever colorOf returns for an empty
                    // string.
                    for (bColor in colorItems.indices) {
                        colorItems[bColor]?.isSelButton =
                            colorItems[bColor]?.intCor == BibleUtils.bookmarkBackground(highlightColors, this)
                    }

                    findViewById<RecyclerView>(ViewIds.colorList).adapter?.notifyDataSetChanged()

                    // The saved color is read into highlightColors before the verse is painted
                    // "cinza". This keeps the color buttons marking the stored highlight rather
                    // than the temporary selection gray.
                    verses!![position].cores = "cinza"
                    verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(
                        verses!![position].cores, context
                    )

                    verses!![position].getTextColor = BibleUtils.textColor(
                        verses!![position].cores, context, chapter2
                    )

                }
            }
            adapter!!.notifyDataSetChanged()
            // Controls stay open while any verse among the first verseCount positions is still
            // selected. They close only when the last selection is cleared.
            var stillSelected = false
            for (v in 0 until verseCount) if (getSelectionArray()[v] == 1) stillSelected = true
            if (!stillSelected) {
                hideControls()
            }
            Log.d("Pergunta", "Cheguei no final")
        } catch (E: Exception) {
            Log.d("Pergunta", "Error pos = " + E.localizedMessage)
        }
    }

    private fun isPositionVisible(position: Int): Boolean {
        try {
            val manager: LinearLayoutManager =
                findViewById<RecyclerView>(ViewIds.verseList).layoutManager as GridLayoutManager
            val top = manager.Z1()
            // Subtracting 5 means the last five positions in the reported range count as not
            // visible.
            val bottom = manager.b2() - 5
            if (top <= position && bottom >= position) {
                return true
            }
        } catch (e: Exception) {
        }
        // A layout manager that is not a GridLayoutManager, or any other failure, is reported as
        // not visible.
        return false
    }





    private fun setupCustomControls(times: String?) {
        try {
            val bookTitle =
                if (book2 != null) book2.toString() else BibleUtils.convertSQL(linguaBan)
            val chapterInfo =
                findViewById<TextView>(ViewIds.BN2)
            chapterInfo.text = String.format(
                "%s %d - %s",
                getBooks()[BibleUtils.getBookIndex(book)], chapter, bookTitle
            )
            Log.v("Davi", "Entrei aqui no showCustom")
            showAudioPanel()
            findViewById<ImageButton>(ViewIds.minimize_button)
                .setOnClickListener { v -> onToggleControlsClick(this, v) }

            //Habilitar o botão bgMusic
            findViewById<Switch>(ViewIds.bgMusic).setOnCheckedChangeListener { button: CompoundButton,
                                                                              isChecked: Boolean ->
                onBgMusicCheckedChange(this, button, isChecked)
            }


            findViewById<Button>(ViewIds.exit).setOnClickListener { v -> onStopClick(this, v) }
            findViewById<Button>(ViewIds.exitLong).setOnClickListener { v -> onStopRefreshClick(this, v) }

            // The seek bar range is the track duration, so progress values share its units.
            findViewById<SeekBar>(ViewIds.audioProgress).max =
                getPlaybackService().getDuration()
            findViewById<TextView>(ViewIds.playRemainingTime).text =
                getPlaybackService().getDurationText()
            findViewById<SeekBar>(ViewIds.audioProgress).setOnTouchListener { view, motionEvent ->
                onNoteTouch(this, view, motionEvent)
            }
            if (times != null) {
                // Trailing empty entries are dropped, so "0,12,30," becomes ["0", "12", "30"].
                // Without times, the single entry "naotem" stands in.
                timeversesarray = times.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                timeversesarray = arrayOf("naotem")
            }
            // An IllegalStateException from playTimes is dropped so the buttons below still get
            // their listeners.
            try {
                playTimes(timeversesarray)
            } catch (ignored: IllegalStateException) {
            }



            //Atribui o botão de Play e Pause dos versos
            findViewById<ImageButton>(ViewIds.playVerses).setImageResource(R.drawable.ic_pause_black_24dp)

            findViewById<ImageButton>(ViewIds.playVerses).setOnClickListener { v ->
                onTimeVersesClick(this, v)
            }
            findViewById<ImageButton>(ViewIds.playVersesLong).setImageResource(R.drawable.ic_pause_black_24dp)

            findViewById<ImageButton>(ViewIds.playVersesLong).setOnClickListener { v ->
                onTimeVersesLongClick(this, v)
            }
            findViewById<ImageButton>(ViewIds.playSomeVerses).setOnClickListener { v ->
                onPlayVersesClick(this, v)
            }
            findViewById<ImageButton>(ViewIds.share_button).setOnClickListener { v ->
                onShareVersesClick(this, v)
            }
//Vai para o próximo versículo
            findViewById<ImageButton>(ViewIds.next_verse).setOnClickListener { v ->
                onNextVerseClick(this, v)
            }
//vai para o versículo anterior
            findViewById<ImageButton>(ViewIds.previous_verse).setOnClickListener { v ->
                onPreviousVerseClick(this, v)
            }
            // If speed is null, the NullPointerException thrown here is caught below. Everything
            // set up before this line stays in place, but the speed button keeps its old label and
            // listener.
            findViewById<Button>(ViewIds.Speed).text = formatSpeedLabel(speed!!)
            findViewById<Button>(ViewIds.Speed).setOnClickListener { v -> onSpeedClick(this, v) }

        } catch (n: NullPointerException) {
            Log.v("score error", n.toString())
        }
    }


    private fun setupVersesAdapter() {
        adapter = MainCardAdapter(verses, this)

        adapter!!.setListener(object : MainCardAdapter.ItemClickListener {
            override fun onItemClick(position: Int, v: View) {
                Log.d("Pergunta","Vou clicar -1")
                Log.d("Pergunta", "onItemClick pos = $position")
                Log.d("Pergunta","Vou clicar 0")
                highlightVerse(this@TextoBiblicoActivity, position)
                Log.d("Pergunta","Vou clicar 1")
            }

            // A long press has the same effect as a tap.
            override fun onItemLongClick(position: Int, v: View) {
                Log.d("Pergunta", "onItemLongClick pos = $position")
                highlightVerse(this@TextoBiblicoActivity, position)
            }

            override fun onItemTouch(position: Int, v: View, motionEvent: MotionEvent) {
                gestureDetector.onTouchEvent(motionEvent)

            }

            // The detector is built once per listener object and shared by every item's touch
            // events.
            private val gestureDetector: GestureDetector = GestureDetector(
                getContextOf(this@TextoBiblicoActivity),
                SwipeGestureListener()
            )

            inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
                private val SWIPE_THRESHOLD = 50
                private val SWIPE_VELOCITY_THRESHOLD = 100
                override fun onDown(e: MotionEvent): Boolean {
                    Log.d("Pergunta", "onDown ")
                    return true
                }

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    Log.d("Pergunta", "onFling")
                    // Without a starting event no distance can be measured, so the fling is not
                    // consumed.
                    if (e1 != null) {
                        try {
                            val diffY: Float = e2.y - e1.y
                            val diffX: Float = e2.x - e1.x
                            Log.v("Pergunta", "SWIPE ${abs(diffX)} Velo: ${abs(velocityX)}")
                            // The larger axis decides the direction. Each swipe must exceed 50 in
                            // distance and 100 in velocity along that axis. For example, dx = -80,
                            // dy = 20 and vx = -300 counts as a left swipe.
                            if (abs(diffX) > abs(diffY)) {
                                if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                                    if (diffX > 0) {
                                        onSwipeRight()
                                    } else {
                                        onSwipeLeft()
                                    }
                                }
                            } else {
                                if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                                    if (diffY > 0) {
                                        onSwipeBottom()
                                    } else {
                                        onSwipeTop()
                                    }
                                }
                            }
                            // The fling is consumed whenever the horizontal and vertical
                            // differences were computed, even if it fell below the thresholds.
                            return true
                        } catch (exception: Exception) {
                        }
                    }
                    return false
                }
            }

            fun onSwipeLeft() {
                reloadVerses(this@TextoBiblicoActivity)
                Log.d("Pergunta", "left 2")
            }

            fun onSwipeRight() {
                clearPlayback(this@TextoBiblicoActivity)
                Log.d("Pergunta", "right 2")
            }

            // Vertical swipes are only logged.
            fun onSwipeBottom() {
                Log.d("Pergunta", "bottom 2")
            }

            fun onSwipeTop() {
                Log.d("Pergunta", "top 2")
            }
        })

        findViewById<RecyclerView>(ViewIds.verseList).setAdapter(
            adapter
        )
    }




    companion object {
        private lateinit var logTagPrimary: String
        private lateinit var logTag: String
        private lateinit var logTagSecondary: String

        private fun onCopyExplanationClick(activity: TextoBiblicoActivity, v: View) {
            activity.copyExplanation()
        }

        /**
         * This switches between the expanded panel and the compact bar, using BP1's visibility as
         * the current state. Each branch must set every view so the two layouts never mix.
         */
        private fun onToggleControlsClick(activity: TextoBiblicoActivity, v: View) {
            if (activity.findViewById<LinearLayout>(ViewIds.BP1).visibility == View.VISIBLE) {
                activity.findViewById<LinearLayout>(ViewIds.BP1).visibility =
                    View.GONE
                activity.findViewById<TextView>(ViewIds.playRemainingTime).visibility =
                    View.GONE
                activity.findViewById<Button>(ViewIds.Speed).visibility =
                    View.GONE
                activity.findViewById<TextView>(ViewIds.AT).visibility =
                    View.GONE
                activity.findViewById<ConstraintLayout>(ViewIds.linearLayout3).visibility =
                    View.GONE
                activity.findViewById<Button>(ViewIds.exitLong).visibility =
                    View.VISIBLE
                activity.findViewById<Button>(ViewIds.exit).visibility =
                    View.GONE
                activity.findViewById<ImageButton>(ViewIds.share_button).visibility =
                    View.VISIBLE
                activity.findViewById<ImageButton>(ViewIds.playVersesLong).visibility =
                    View.VISIBLE
                activity.findViewById<ImageButton>(ViewIds.previous_verse).visibility =
                    View.VISIBLE
            } else {
                activity.findViewById<LinearLayout>(ViewIds.BP1).visibility =
                    View.VISIBLE
                activity.findViewById<TextView>(ViewIds.playRemainingTime).visibility =
                    View.VISIBLE
                activity.findViewById<Button>(ViewIds.Speed).visibility =
                    View.VISIBLE
                activity.findViewById<TextView>(ViewIds.AT).visibility =
                    View.VISIBLE
                activity.findViewById<ConstraintLayout>(ViewIds.linearLayout3).visibility =
                    View.VISIBLE
               // INVISIBLE keeps exitLong's layout space while the panel is expanded, unlike the
               // views set to GONE.
               activity.findViewById<Button>(ViewIds.exitLong).visibility =
                    View.INVISIBLE
                activity.findViewById<Button>(ViewIds.exit).visibility =
                    View.VISIBLE
                activity.findViewById<ImageButton>(ViewIds.share_button).visibility =
                    View.GONE
                activity.findViewById<ImageButton>(ViewIds.playVersesLong).visibility =
                    View.GONE
                activity.findViewById<ImageButton>(ViewIds.previous_verse).visibility =
                    View.GONE
            }
        }

        private fun onNoOpClick(activity: TextoBiblicoActivity, v: View) {
            activity.noOp()
        }

          private fun onBgMusicCheckedChange(
             activity: TextoBiblicoActivity,
             buttonView: CompoundButton, isChecked: Boolean
         ) {
            // commit writes synchronously, so the new preference is stored before the background
            // and audio are rebuilt below.
            activity.preferencesEditor?.putBoolean("bgmusicpref", isChecked)
             activity.preferencesEditor?.commit()
             // bgMusic must be updated before backgroundKey is chosen, which depends on it.
             activity.bgMusic = isChecked
              activity.getPlaybackService().refreshBackground()
              activity.backgroundKey =
                   if (!activity.bgMusic) "sfundo" else "16"
              // The panel is hidden, the verses are reloaded and audio is restarted in that order.
              // A failure in any step skips the rest silently.
              try {
                 activity.hideAudioPanel()
                  activity.refreshVerses()
                  activity.playAudio(true)
              } catch (ignored: Exception) {
              }
          }
}
}
