package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.model.VerseItem
import app.bible.ui.IconArrayAdapter
import utils.BibleUtils
import r8.AdManager
import r9.ActivityAdHelper
import app.main.MainCardAdapter
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class NewPlanoTexto : AppCompatActivity() {
    // region Views
    lateinit var fabava: FloatingActionButton
    lateinit var fabvol: FloatingActionButton
    lateinit var fabvideo: FloatingActionButton
    lateinit var modeMenuItem: MenuItem
    lateinit var hscrollcores: LinearLayout
    lateinit var progressBar: ProgressBar
    private lateinit var textnotas: TextView
    private var appContext: Context? = null
    // endregion

    // region Data
    var database: BibleDatabaseHelper? = null
    private var apostolicaDatabase: ApostolicaDatabaseHelper? = null
    var cursor: Cursor? = null
    var notesCursor: Cursor? = null

    lateinit var livros: Array<String>
    lateinit var aponote: Array<String>
    lateinit var colorValues: IntArray
    lateinit var livroP: Array<String>
    lateinit var capP: Array<Int>
    lateinit var verP: Array<Int>
    lateinit var verfP: Array<Int>
    lateinit var readkey: String
    lateinit var readtotalkey: String
    lateinit var callbackManager: AdManager
    lateinit var shareDialog: ActivityAdHelper

    private var verseTexts: List<String> = ArrayList()
    var readingList: ArrayList<String>? = null
    private var audioFiles: List<String>? = null
    private var verseItems: List<VerseItem>? = null
    private var verseAdapter: MainCardAdapter? = null
    private var playbackState: PlaybackStateCompat? = null
    private var bookmarks: ArrayList<Int>? = null
    var typefaces: Array<Typeface> = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
        private set
    // endregion

    // region State
    private var bookCode = "01O"
    var linguaBan = "acf"
    private var versionLabel: String? = null
    private var planTitle: String? = null
    private var planImage: String? = null
    var chapterKey: String? = null

    var chapter = 1
    var verse = 1
    var lastVerse = 1
    var position = 0
    var currentChapter = 0
    var fontIndex = 0
    var audioMode = 0
    var accentColor = 0
        private set

    var fontColor: Int? = null
    var fontSize: Int? = null
    var lineSpacing: Int? = null
    var backgroundColor: Int? = null
    private var textColor: Int? = null
    private var highlightColor: Int? = null
    private var themeMode: Int? = null
    private var nightMode: Int? = null
    var fontStyle: Int? = null
    var marginSize: Int? = null
    var selectedVerse: Int? = null

    var textSize: Float? = null
    private var playbackSpeed: Float? = null

    private var loaded = false
    var playing = false
    var firstLoad = true
    var audioPrepared = false
    var editMode = false
    var speedRequested: Boolean? = null
    private var seeking = false
    private var autoScroll = false
    private var repeatMode = false

    private val executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val browserCallback = BrowserCallback()
    private var mediaCallback: MediaCallback? = null
    private val fontSizeListener = View.OnClickListener { }
    // endregion

    private fun setupListeners() {
        try {
            // Falls back to a label derived from linguaBan when no versionLabel has been set.
            val verseNumber = if (versionLabel != null) versionLabel.toString() else BibleUtils.convertSQL(linguaBan)
            val tvLivroCap = findViewById<TextView>(R.id.livrocap)
            // Builds the header as "<book> <chapter> - <label>", e.g. chapter 3 gives "<book> 3 -
            // <label>". The book name comes from livros at the index that BibleUtils.getBookIndex
            // returns for bookCode.
            tvLivroCap.text = String.format("%s %d - %s", livros[BibleUtils.getBookIndex(bookCode)], chapter, verseNumber)
            // Toggles between two control layouts, using the visibility of buttonPlanel1 as the
            // current state. Every view listed must be flipped in both branches, or the two
            // layouts end up mixed.
            findViewById<ImageButton>(R.id.btnoptions).setOnClickListener { view ->
                if (findViewById<LinearLayout>(R.id.buttonPlanel1).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.buttonPlanel1).visibility = View.GONE
                    findViewById<TextView>(R.id.pro).visibility = View.GONE
                    findViewById<Button>(R.id.button_reproduction_speed_step).visibility = View.GONE
                    findViewById<TextView>(R.id.realcap).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSMDB).visibility = View.GONE
                    findViewById<Button>(R.id.button_played_large).visibility = View.VISIBLE
                    findViewById<Button>(R.id.button_played).visibility = View.GONE
                    findViewById<ImageButton>(R.id.leituraf).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.button_verse_prev).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.button_timefinalize).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.buttonPlanel1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.pro).visibility = View.VISIBLE
                    findViewById<Button>(R.id.button_reproduction_speed_step).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.realcap).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSMDB).visibility = View.VISIBLE
                    // INVISIBLE rather than GONE, so the large play button keeps its layout space
                    // while the compact panel is shown.
                    findViewById<Button>(R.id.button_played_large).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.button_played).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.leituraf).visibility = View.GONE
                    findViewById<ImageButton>(R.id.button_verse_prev).visibility = View.GONE
                    findViewById<ImageButton>(R.id.button_timefinalize).visibility = View.GONE
                }
            }
            findViewById<Switch>(R.id.verse_switch).setOnCheckedChangeListener { button, b ->
                onVerseSwitchChanged(button, b)
            }
            findViewById<Button>(R.id.button_played).setOnClickListener { view ->
                onPlayedClick(view)
            }
            findViewById<Button>(R.id.button_played_large).setOnClickListener { view ->
                onPlayedLargeClick(view)
            }
        } catch (e: NullPointerException) {
            Log.v("score error", e.toString())
            // Leaving here means the seek bar, verse buttons and speed button never get their
            // listeners when any of the header views is missing.
            return
        }

        try {
            findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags seek. Progress set by code while updating the bar is ignored
                    // here, which avoids a seek feedback loop.
                    if (fromUser) {
                        val mediaController = MediaControllerCompat.getMediaController(this@NewPlanoTexto)
                        // Seeking is sent to the player only while it is playing. A drag while
                        // paused only moves the bar.
                        if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                            seeking = true
                            mediaController.transportControls.seekTo(progress.toLong())
                        }
                    }
                }

                // Periodic bar updates are stopped during a drag, so they don't pull the thumb
                // back under the user's finger.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                    stopSeekbarUpdate()
                }

                // Updates restart only after the drag ends, once seeking is cleared.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seeking = false
                    scheduleSeekbarUpdate()
                }
            })
        } catch (e: Exception) {
        }

        try {
            findViewById<ImageButton>(R.id.button_verse_next).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.button_verse_next).setOnClickListener { view ->
                onVerseNextClick(view)
            }
            findViewById<ImageButton>(R.id.button_verse_prev).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.button_verse_prev).setOnClickListener { view ->
                onVersePrevClick(view)
            }
            findViewById<ImageButton>(R.id.btcyje).setOnClickListener { view ->
                onBtcyjeClick(view)
            }
            findViewById<ImageButton>(R.id.leituraf).setOnClickListener { view ->
                onLeiturafClick(view)
            }
            findViewById<ImageButton>(R.id.editverse).setOnClickListener { view ->
                onEditVerseClick(view)
            }
            findViewById<ImageButton>(R.id.button_timefinalize).setOnClickListener { view ->
                onTimeFinalizeClick(view)
            }
            // playbackSpeed must be set before this runs. If it is null, the NPE is caught below
            // and the speed button keeps no click listener.
            findViewById<Button>(R.id.button_reproduction_speed_step).text = formatPlaybackSpeed(playbackSpeed!!)
            findViewById<Button>(R.id.button_reproduction_speed_step).setOnClickListener { view ->
                onSpeedStepClick(view)
            }
        } catch (e: NullPointerException) {
            Log.v("score error", e.toString())
        }
    }

    protected fun cancelNotification(
            cod_Plano: String,
            titPlano: String?,
            imgPlano: String?,
            final: Boolean,
    ) {
        val calSet = Calendar.getInstance()

        // cancel already scheduled reminders
        val cancelIntent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
        // The notification id and the PendingIntent request code both come from
        // cod_Plano.hashCode(). Scheduling must use the same request code, or cancel will not
        // match the alarm.
        cancelIntent.putExtra("notId", cod_Plano.hashCode())
        cancelIntent.putExtra("titPlano", titPlano)
        cancelIntent.putExtra("imgPlano", imgPlano)
        //For Android 12 and above update the flag used for PendingIntent
        val flagUpdateCurrent: Int
        // Android 12 (S) and above reject a PendingIntent that has no mutability flag, so
        // FLAG_IMMUTABLE is added there.
        flagUpdateCurrent = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }
            else -> {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }
        // AlarmManager matches on request code and Intent.filterEquals, which ignores extras. The
        // extras set above do not affect which alarm is cancelled.
        val cancelNotification = PendingIntent.getBroadcast(applicationContext, cod_Plano.hashCode(), cancelIntent, flagUpdateCurrent)
        val aManager = getSystemService(ALARM_SERVICE) as AlarmManager
        aManager.cancel(cancelNotification)
    }

    fun updateAccentColor() {
        accentColor = BibleUtils.getColorFromAttr(appContext!!, R.attr.colorAccent)
    }

    fun shareVerse(msg: String, livro: String?, cap: Int, ver: Int, svver: String, msg2: String, asImage: Boolean) {
        val cccap = cap.toString()
        // ver is zero-based and shown one-based: ver 0 becomes "1". The result, with cap 3, gives
        // an item_id of "<livro>_3_1".
        val vvver = (ver + 1).toString()
        val sendIntent = Intent("android.intent.action.SEND")
        sendIntent.type = "text/plain"
        val resolveInfos: List<ResolveInfo> = packageManager.queryIntentActivities(sendIntent, 0)
        Collections.reverse(resolveInfos)
        val items = arrayOf(
                "Facebook",
                "WhatsApp",
                getString(R.string.shareimagetext),
                getString(R.string.shareimageapps)
        )
        val icons = arrayOf(
                R.drawable.facebook48,
                R.drawable.whatsapp48,
                R.drawable.photos,
                R.drawable.more
        )
        val adapter = IconArrayAdapter(this, items, icons)
        // Image sharing goes straight to ShareImageActivity and returns before the chooser dialog
        // is built.
        if (asImage) {
            val bundle = Bundle()
            bundle.putString("item_id", livro + "_" + cccap + "_" + vvver)
            bundle.putString("content_type", "versiculomain")
            bundle.putString("versionsid", linguaBan)
            bundle.putString("method", "Image")
            val imageIntent = Intent(this, ShareImageActivity::class.java)
            imageIntent.putExtra("livrod", livro)
            imageIntent.putExtra("capd", cccap)
            imageIntent.putExtra("verd", vvver)
            imageIntent.putExtra("sver", svver)
            startActivity(imageIntent)
            return
        }
        // Each list position maps to the same index in items and icons, so both arrays must keep
        // the same order and length.
        val dialog: Dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.share))
                .setAdapter(adapter) { di, which ->
                    onShareItemSelected(livro, cccap, vvver, msg, msg2, svver, di, which)
                }
                .show()
        dialog.setOnCancelListener { di -> onShareDialogCanceled(di) }
        dialog.setOnDismissListener { di -> onShareDialogDismissed(di) }
    }

    fun shareExplanation() {
        val notes = textnotas.text.toString()
        val appName = getString(R.string.apo_biblia_menu)
        // The notes have that surrogate pair (one character outside the BMP) removed before
        // sharing. The book name comes from livros, the same way as in the header.
        val shareText = "Explica\u00e7\u00e3o da passagem " + livros[BibleUtils.getBookIndex(bookCode)] + " " + chapter + ":" +
                notes.replace("\ud83d\udcac", "") + " - " + appName
        val intent = Intent("android.intent.action.SEND")
        intent.type = "text/plain"
        intent.putExtra("android.intent.extra.TEXT", shareText)
        // Any failure to start the chooser is swallowed, so sharing silently does nothing.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        } catch (e: Exception) {
        }
    }

    // Smoothly scrolls so that the item at the given position snaps using the given snap preference
    fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int) {
        val smoothScroller = object : LinearSmoothScroller(this.context) {
            override fun getVerticalSnapPreference(): Int = snapMode
            override fun getHorizontalSnapPreference(): Int = snapMode
        }
        smoothScroller.targetPosition = position
        // Does nothing when the RecyclerView has no layout manager.
        layoutManager?.startSmoothScroll(smoothScroller)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            Log.v("Vou apagar", "Entrei Result")
            // A successful edit reloads the verses. Every other result, including a cancelled
            // edit, goes to callbackManager.
            if (requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
                if (audioMode == 0) {
                    fabvol.l()
                }
                // Defaults to verse 1 when no data or no "veredit" extra comes back. It is
                // assigned before the reload task is started.
                verse = data?.getIntExtra("veredit", 1) ?: 1
                CarregaBancoTask().execute()
            } else {
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
        }
    }
}
