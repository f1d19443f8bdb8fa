package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import adhelper.ActivityAdHelper
import ads.AdManager
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Typeface
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.main.MainCardAdapter
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import app.model.RowItem
import verses.VerseAdapter
import app.model.VerseItem

class NewPlanoTexto : AppCompatActivity() {

    companion object {
        private val OPTIONS_TAG = "Options"
        private val TAG = "MyActivity"
        private val TEXT_FRAGMENT_TAG = "TEXT_FRAGMENT"
        /**
         * Upper bound on the item count, exposed through getMaxItems().
         */
        private val MAX_VERSES = 200

        fun getMaxItems(): Int = MAX_VERSES

        /**
         * Companion handlers take the activity as a parameter because the companion has no
         * instance; they reach playback through the controller registered on that activity.
         */
        private fun onBgMusicToggled(texto: NewPlanoTexto, button: CompoundButton?, isChecked: Boolean) {
            try {
                // The preference is written and committed before the transport call, so the choice
                // is saved even if a later step throws. Both play and pause buttons are then reset
                // to the play icon, and any exception is swallowed.
                texto.preferencesEditor?.putBoolean("bgmusicpref", isChecked)
                texto.preferencesEditor?.commit()
                texto.bgMusicOn = isChecked
                MediaControllerCompat.getMediaController(texto).transportControls.j()
                (texto.findViewById<ImageButton>(R.id.btn_play)).setImageResource(R.drawable.ic_play_arrow_black_24dp)
                (texto.findViewById<ImageButton>(R.id.btn_pause)).setImageResource(R.drawable.ic_play_arrow_black_24dp)
                // "sfundo" selects the audio track without background music
                texto.backgroundId = if (!texto.bgMusicOn) {
                    "sfundo"
                } else {
                    "16"
                }
            } catch (e: Exception) {
            }
        }

        private fun onPlayClicked(texto: NewPlanoTexto, it: View?) {
            // Only closing the panel and refreshing the verses sit inside the try; an exception
            // from the transport call reaches the caller.
            MediaControllerCompat.getMediaController(texto).transportControls.j()
            try {
                texto.closeAudioPanel()
                texto.refreshVerses()
            } catch (e: Exception) {
            }
        }

        private fun onPauseClicked(texto: NewPlanoTexto, it: View?) {
            MediaControllerCompat.getMediaController(texto).transportControls.j()
            try {
                texto.closeAudioPanel()
                texto.refreshVerses()
            } catch (e: Exception) {
            }
        }

        private fun onNextClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToNextVerse()
        }

        private fun onNextPanelClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToNextVerse()
        }

        private fun onAudioClicked(texto: NewPlanoTexto, view: View?) {
            texto.playAudio()
        }

        private fun onAudioPanelClicked(texto: NewPlanoTexto, view: View?) {
            texto.playAudio()
        }

        private fun onPreviousClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToPreviousVerse()
        }

        private fun onPreviousPanelClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToPreviousVerse()
        }

        // Cycles the playback speed: 0.75 -> 0.9 -> 1.0 -> 1.25 -> 1.5 -> 1.75 -> 2.0 -> 0.75
        private fun onSpeedStepClicked(texto: NewPlanoTexto, view: View?) {

            // Speeds are compared exactly, so a value that is not one of the seven steps matches
            // no branch and is sent to the controller unchanged.
            if (texto.playbackSpeed == 1.0f) {
                texto.playbackSpeed = 1.25f
            } else if (texto.playbackSpeed == 0.75f) {
                texto.playbackSpeed = 0.9f
            } else if (texto.playbackSpeed == 0.9f) {
                texto.playbackSpeed = 1.0f
            } else if (texto.playbackSpeed == 1.25f) {
                texto.playbackSpeed = 1.5f
            } else if (texto.playbackSpeed == 1.5f) {
                texto.playbackSpeed = 1.75f
            } else if (texto.playbackSpeed == 1.75f) {
                texto.playbackSpeed = 2f
            } else if (texto.playbackSpeed == 2f) {
                texto.playbackSpeed = 0.75f
            }

            MediaControllerCompat.getMediaController(texto).transportControls.setPlaybackSpeed(
                    texto.playbackSpeed ?: 1f)

            // commit() writes synchronously, so the saved speed is on disk before the button label
            // changes.
            texto.preferencesEditor!!.putFloat("speed_tipo", texto.playbackSpeed!!)

            texto.preferencesEditor!!.commit()
            (texto.findViewById<Button>(R.id.btn_speedplano)).text = texto.formatPlaybackSpeed(texto.playbackSpeed!!)

        }
    }

    private var bookId: Int? = null
    private var audioPrepared: Boolean = false
    private var chapterId: Int? = null
    private var autoScroll: Boolean = false
    private var audioReady: Boolean = false
    private var currentBook = 0
    private var bookTitle: String? = null
    private var verseId: Int? = null
    private var bannerRect: Int = 0
    private var versionId: Int? = null
    private var extraStart: Int = 0
    private var jesusRed: Boolean = false
    private var selectedIndex: Int = 0
    private var fullscreen: Boolean? = null
    private var lastIndex: Int = 0
    private var nightMode: Boolean? = null
    private var fontScale: Float? = null
    private var playbackSpeed: Float? = null
    lateinit var contentLayout: LinearLayout
    lateinit var bookNames: Array<String>
    lateinit var bookTitles: Array<String>
    lateinit var bookCodes: Array<String>
    lateinit var noteFlags: Array<Int>
    lateinit var highlightColors: IntArray
    private var context: Context? = null
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var readingList: ArrayList<String>? = null
    lateinit var mainMenuItem: MenuItem
    private var extraMenuItem: MenuItem? = null
    private var toggleMenuItem: MenuItem? = null
    private var configFirst: Boolean = false
    lateinit var progressBar: ProgressBar
    private var database: BibleDatabaseHelper? = null
    private var cursor: Cursor? = null
    private var chapterStore: ApostolicaDatabaseHelper? = null
    private var bibleCursor: Cursor? = null
    lateinit var verseTexts: Array<String>
    private var nivPurchased: Boolean? = null
    private var pendingLoad: Boolean? = null
    private var chapterText: String? = null
    lateinit var floatingButton: FloatingActionButton
    private var versionName: String? = null
    lateinit var pauseFab: FloatingActionButton
    lateinit var playFab: FloatingActionButton
    private var planName: String? = null
    private var notesScrollView: ScrollView? = null
    lateinit var verseNames: Array<String>
    private var languageName: String? = null
    private var notesTextView: TextView? = null
    lateinit var noteCounts: Array<Int>
    private var dayTitle: String? = null
    private var showTitles: Boolean = false
    lateinit var bookmarkFlags: Array<Int>
    lateinit var chapterTitle: String
    lateinit var fontSizes: Array<Int>
    private var fontColorId: Int? = null
    lateinit var planTitle: String
    private var adView: AdView? = null
    private var backgroundColorId: Int? = null
    lateinit var adManager: AdManager
    private var adLoaded: Boolean = false
    private var currentChapter = 0
    lateinit var adHelper: ActivityAdHelper
    private var verseCount: Int = 0
    private var rowItems: ArrayList<RowItem>? = null
    private var highlightColorId: Int? = null
    private var planItems: List<String>? = null
    private var fontIndex = 0
    private lateinit var mediaBrowser: MediaBrowserCompat
    private var titleColorId: Int? = null
    private var verseNumberColorId: Int? = null
    private var saveAds: Boolean = false
    private var planDay: Int? = null
    private var extraFlag: Boolean = false
    private var planId: Int? = null
    private var analytics: FirebaseAnalytics? = null
    private var scheduledTask: ScheduledFuture<*>? = null
    private var dayCount: Int? = null
    private var verseItems: List<VerseItem>? = null
    private var playbackState: PlaybackStateCompat? = null
    private var inviteCount: Int? = null
    private var verseAdapter: MainCardAdapter? = null
    private var paused: Boolean = false
    private var texts: List<String> = ArrayList()
    private var typefaces = arrayOf(
            Typeface.DEFAULT,
            Typeface.MONOSPACE,
            Typeface.SANS_SERIF,
            Typeface.SERIF
    )
    private var bookCode: String = "01O"
    private var bookAbbrev: String = "acf"
    private var chapter = 1
    private var chapterKey = 1
    private var languageCode = 1
    private var firstLoad: Boolean = true
    private var notesVisible: Boolean? = false
    private val mainTag = "maintag"
    private var bookName: String = ""
    private var audioBaseUrl: String = "https://storage.example/audio/"
    private var backgroundId: String = "16"
    private var bgMusicOn: Boolean = true
    /**
     * Property initializers run in declaration order, so this copies notesVisible's value at
     * construction, false. Later changes to notesVisible don't reach it.
     */
    private var audioVisible: Boolean? = notesVisible
    private var keepScreenOn: Boolean = true
    private var colorButtonsList = ArrayList<VerseAdapter>()
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, which
     * is the main thread, so positionUpdater runs where views may be touched.
     */
    private val handler = Handler()
    private val positionUpdater = Runnable { refreshAudioPanel(this) }
    /**
     * One worker thread, so scheduled tasks run one at a time and off the main thread.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var bookmarks = ArrayList<Int>()

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            val token = mediaBrowser.sessionToken
            MediaControllerCompat.setMediaController(
                    this@NewPlanoTexto,
                    MediaControllerCompat(this@NewPlanoTexto.applicationContext, token)
            )
            // The controller is registered on the activity before progress updates start, because
            // the handlers fetch it with getMediaController.
            startProgressUpdates()
        }

        // Suspension and failure do nothing, so any controller registered earlier stays in place.
        override fun onConnectionSuspended() {}

        override fun onConnectionFailed() {}
    }

    private var controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            // Null metadata is dropped here, while a null playback state is still passed on to
            // updatePlaybackState.
            if (metadata != null) {
                updateMetadata(metadata)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            updatePlaybackState(state)
        }

        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
        }

        override fun onSessionReady() {
            super.onSessionReady()
        }
    }

    /**
     * A single listener that forwards the clicked view, together with this activity, to
     * onViewClicked.
     */
    private val clickListener = View.OnClickListener { view -> onViewClicked(this, view) }

    /**
     * Renders milliseconds as minutes and seconds, each padded to two digits: 125000 ms gives
     * "02:05". Minutes are not wrapped at the hour, so 3725000 ms gives "62:05". Locale.ENGLISH
     * keeps the digits ASCII whatever the device locale.
     */
    private fun formatTime(millis: Int): String {
        return String.format(
                Locale.ENGLISH,
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(millis.toLong())
                        - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS
                                .toMinutes(millis.toLong())
                )
        )
    }

}
