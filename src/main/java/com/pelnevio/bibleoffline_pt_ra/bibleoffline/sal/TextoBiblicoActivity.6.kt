package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.bible.ui.IconArrayAdapter
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.main.MainCardAdapter
import app.model.VerseItem
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.google.android.gms.ads.AdSize
import com.google.android.material.floatingactionbutton.FloatingActionButton
import views.ViewIds
import java.util.Collections
import callbacks.AdManager
import dialogs.ActivityAdHelper

class TextoBiblicoActivity : AppCompatActivity() {

    lateinit var readkey: String
    var cursor: Cursor? = null
    var cursor2: Cursor? = null
    var chapterStart: Int? = null
    var chapterNumber: Int? = null
    var bookNumber: Int? = null
    var bookAbbrev: String? = null
    var chapterTitle: String? = null
    var language: String? = null
    var chapter: Int? = null
    var bookIndex: Int? = null
    private var book: String? = null
    var versionId = "acf"
    private var book2: String? = null
    private var finished = false
    lateinit var verseNotes: Array<String>
    private var verses: List<VerseItem>? = null
    var alreadyRead: Boolean? = null

    var audioHelper: BibleDatabaseHelper? = null
    lateinit var livros: Array<String>
    private lateinit var timeversesarray: Array<String>

    lateinit var notc: Array<Int>

    lateinit var noti: Array<String>
    lateinit var note: Array<String>

    lateinit var fabava: FloatingActionButton
    lateinit var fabvol: FloatingActionButton
    lateinit var readtotalkey: String
    lateinit var radif: IntArray
    var verseCount = 0

    var fontScale: Float? = null
    var cachedCount: Int? = null
    private var highlightColors: String? = null
    var accentColor = 0

    var history: ArrayList<String>? = null

    var typefaces: Array<Typeface> = arrayOf(
            Typeface.DEFAULT,
            Typeface.MONOSPACE,
            Typeface.SANS_SERIF,
            Typeface.SERIF
    )

    var fontIndex: Int = 1

    var adsDisabled: Boolean = false

    var audioEnabled = false
    var audioVerseLimit = 0

    var autoScroll = true

    var alternateMode = 2

    private val handler = Handler()

    lateinit var modeMenuItem: MenuItem

    // set once the banner ad has been requested
    private var adLoaded: Boolean = false

    var bound = false

    private var position: Int = 0

    var loaderC: ApostolicaDatabaseHelper? = null

    var sharingMode = false
    private lateinit var scrollnotas: ScrollView

    var verseSize: Int? = null
    var noteTextSize: Int? = null

    lateinit var hscrollcores: LinearLayout

    lateinit var callbackManager: AdManager
    lateinit var shareDialog: ActivityAdHelper

    lateinit var pDialog: ProgressBar
    lateinit var mService: AudioPlaybackService

    private var adapter: MainCardAdapter? = null

    private fun initOnce(activity: TextoBiblicoActivity) {
        // The flag is set before loadBanner so a repeated call never requests a second banner.
        if (!activity.adLoaded) {
            activity.adLoaded = true
            activity.loadBanner()
        }
    }

    private fun onStopClick(activity: TextoBiblicoActivity, v: View) {
        activity.mService.stopPlayback()
        // Playback is stopped before this block, so a failure while hiding the panel or redrawing
        // still leaves audio stopped.
        try {
            activity.hideAudioPanel()
            activity.refreshVerses()
        } catch (t: Exception) {
            // ignore
        }
    }

    private fun hideControls() {
        hscrollcores.visibility = View.GONE
        // The notes scroll is hidden only for the "apostolica" version.
        if (versionId.contentEquals("apostolica")) {
            scrollnotas.visibility = View.GONE
        }

        // The buttons are touched only when they are GONE, so buttons that are already visible
        // keep their state.
        if (fabvol.visibility == View.GONE) {
            fabvol.l()
            fabvol.isClickable = true
        }

        if (fabava.visibility == View.GONE) {
            fabava.l()
            fabava.isClickable = true
        }
        refreshVerses()
    }

    private fun onHideClick(activity: TextoBiblicoActivity, v: View) {
        activity.hideControls()
    }

    private fun onStopRefreshClick(activity: TextoBiblicoActivity, v: View) {
        activity.mService.stopPlayback()
        try {
            activity.hideAudioPanel()
            activity.refreshVerses()
        } catch (t: Exception) {
            // ignore
        }
    }

    private fun getAdSize(): AdSize {

        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(ViewIds.adViewContainer).width.toFloat()

        // The container reports width 0 until it has been laid out, so the full screen width is
        // used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Pixels are converted to dp, e.g. 1080 px at density 2.75 gives 392.
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.a(this, adWidth)
    }

    private fun onReadClick(activity: TextoBiblicoActivity, v: View) {
        activity.shareExplanation()
    }

    private fun onNoteTouch(activity: TextoBiblicoActivity, view: View, event: MotionEvent): Boolean {
        // Returning false leaves the touch unconsumed, so the view still handles it normally.
        activity.onSeekBarChanged(view)

        return false
    }

    fun showBuyDialog() {
        val activity = this

        val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.apobuydialogtext))
                .setTitle(getString(R.string.apobuydialogtitle))
                .b(true)
                .o(this.getString(R.string.nivbuydialogviewprice)) { dialog, which ->
                    activity.onSubscribeClick(activity, dialog, which)
                }
                .j(this.getString(R.string.cancel)) { dialog, which ->
                    activity.onDialogDismiss(dialog, which)
                }
        builder.s()
    }

    private fun onBuyClick(activity: TextoBiblicoActivity, view: View) {
        activity.showBuyDialog()
    }

    private fun onTimeVersesClick(activity: TextoBiblicoActivity, v: View) {
        val timeverses = activity.timeversesarray
        activity.togglePlayback(timeverses)
    }

    private fun onPlayToggleClick(activity: TextoBiblicoActivity, v: View) {
        activity.refreshVerses(false)
    }

    private fun onTimeVersesLongClick(activity: TextoBiblicoActivity, v: View) {
        val timeverses = activity.timeversesarray
        activity.togglePlayback(timeverses)
    }

    fun playTimes(timesa: Array<String>) {
        // Any exception ends the polling loop without a repost, because the catch below does
        // nothing.
        try {
            val currentPosition = mService.getCurrentPosition()

            // keeps polling every 50 ms until less than 0.4 s of audio is left
            if (currentPosition * 0.001 < mService.getDuration() * 0.001 - 0.4) {
                if (mService.isPlaying) {
                    val activity = this

                    val runnable = Runnable { updateSeekProgress(activity, timesa, currentPosition) }

                    if ((timesa.count() >= 1) && (timesa[0] !== "naotem")) {
                        activity.highlightVerseAt(timesa, currentPosition)
                    }

                    handler.postDelayed(runnable, 50)
                    return
                }

                // Time remains but playback is not running, so the loop stops here instead of
                // rescheduling.
                mService.pause()
                refreshVerses()
                return
            }

            Log.v("Media", "Entrei final ")
            Log.v("Media", "Entrei final 2")

            // Near the end of the track, playback is paused and then stopped, and the verse list
            // is redrawn.
            mService.pause()
            mService.stopPlayback()

            refreshVerses()

        } catch (e: Exception) {
            // ignored
        }
    }

    fun retryTimeVerses(timeverses: String) {
        // while playback has not started, tries again a second later (at most about ten times)
        if (mService.isPlaying || position > 10) {
            // The counter is reset so the next wait starts with a full set of retries. After the
            // eleventh retry (position 11) playback proceeds even if it has not started.
            position = 0
            playTimeVerses(timeverses)

        } else {
            val activity = this
            val runnable = Runnable { onTimeVersesSelected(activity, timeverses) }
            position++
            handler.postDelayed(runnable, 1000)
        }
    }

    fun shareVerse(msg: String, bookName: String?, chapter: Int, verse: Int, svver: String, msg2: String, shareAsImage: Boolean) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"

        val chapter3 = chapter.toString()
        // Verse indexes are zero-based here, so verse 0 is shown as "1".
        val verse3 = (verse + 1).toString()

        // Get the list of Android apps that handle this action:
        val resInfoList = packageManager.queryIntentActivities(share, 0)

        Collections.reverse(resInfoList)

        // Labels and icons are matched by index, so both arrays must keep the same order and
        // length.
        val actions = arrayOf("Facebook", "WhatsApp",
                getString(R.string.shareimagetext), getString(R.string.shareimageapps))

        val action_options = arrayOf(R.drawable.facebook48, R.drawable.whatsapp48,
                R.drawable.photos, R.drawable.more)

        val icon_adapter = IconArrayAdapter(this, actions, action_options)

        // The image path passes the book, chapter, verse and version as string extras, and no
        // dialog is shown.
        if (shareAsImage) {
            val bundle = Bundle()

            // A null bookName is concatenated as the text "null".
            bundle.putString("item_id", bookName + "_" + chapter3 + "_" + verse3)
            bundle.putString("content_type", "versiculomain")
            bundle.putString("versionsid", versionId)
            bundle.putString("method", "Image")

            val openImage = Intent(this, ShareImageActivity::class.java)

            openImage.putExtra("livrod", bookName)
            openImage.putExtra("capd", chapter3)
            openImage.putExtra("verd", verse3)
            openImage.putExtra("sver", svver)

            startActivity(openImage)
        } else {
            val activity = this
            val dialog: Dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.share))
                    .setAdapter(icon_adapter) { dialogInterface, which ->
                        activity.onShareOptionSelected(bookName, chapter3, verse3, activity, msg, msg2, svver, dialogInterface, which)
                    }
                    .s()

            // Cancelling a dialog also dismisses it, so on cancel both listeners run, cancel
            // first.
            dialog.setOnCancelListener { dialogInterface -> activity.onShareDialogDismiss(activity, dialogInterface) }
            dialog.setOnDismissListener { dialogInterface -> activity.onNotesDialogDismiss(activity, dialogInterface) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // If callbackManager was never assigned, reading the lateinit property throws, and
            // that exception is ignored here.
            callbackManager.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            // ignore
        }
    }
}
