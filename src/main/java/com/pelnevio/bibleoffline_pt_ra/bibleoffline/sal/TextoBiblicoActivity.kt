package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import views.ViewIds
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.model.ColorButton
import app.model.VerseItem
import utils.BibleUtils
import r8.AdManager
import r9.ActivityAdHelper
import app.main.ReadingSession
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class TextoBiblicoActivity : AppCompatActivity() {

    private var lineSpacing: Int? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var fontIndex: Int? = null
    private var verses: List<VerseItem>? = null
    private var marginSize: Int? = null
    private var readingSession: ReadingSession? = null
    private var titleSize: Int? = null
    private var verseCount: Int = 0
    private var isSubscribed: Boolean = false
    private var scrollPosition: Int? = null
    private lateinit var adView: AdView
    private var selectedVerse: Int? = null
    private var adLoaded: Boolean = false
    private var nightMode: Boolean = false
    private var showVerseNumbers: Boolean? = null
    private var justifyText: Boolean? = null
    private var textSize: Float? = null
    private var speed: Float? = null
    lateinit var coresScrollLayout: LinearLayout
    lateinit var apoNotes: Array<String>
    lateinit var chapterTitles: Array<String>
    lateinit var verseTimes: Array<String>
    lateinit var verseIds: Array<Int>
    lateinit var colorValues: IntArray
    private var context: Context? = null
    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var selectedVerses: ArrayList<String>? = null
    private var hasNotes: Boolean = false
    lateinit var bookmarkItem: MenuItem
    private var bibleDb: BibleDatabaseHelper? = null
    private var copyItem: MenuItem? = null
    private var apostolicaDb: ApostolicaDatabaseHelper? = null
    private var shareItem: MenuItem? = null
    lateinit var books: Array<String>
    lateinit var progressBar: ProgressBar
    private lateinit var timeversesarray: Array<String>
    private var cursor: Cursor? = null
    private var notesCursor: Cursor? = null
    private var book: String? = null
    private var keepScreenOn: Boolean? = null
    private var bookName: String? = null
    private var autoScroll: Boolean? = null
    private var verseText: String? = null
    private var notes: String? = null
    private var fontName: String? = null
    lateinit var fabAva: FloatingActionButton
    private var playingVerse: Int = 0
    lateinit var fabVol: FloatingActionButton
    private var versionName: String? = null
    private lateinit var scrollnotas: ScrollView
    private var shareText: String? = null
    private var notesText: TextView? = null
    private var lastRead: String? = null
    lateinit var playbackService: AudioPlaybackService
    private var chapter: Int? = null
    var serviceBound: Boolean = false
    private var themeMode: Int? = null
    private var isPaused: Boolean = false
    private var verse: Int? = null
    lateinit var chapterTitle: String
    private var versePosition: Int = 0
    lateinit var shareSubject: String
    lateinit var adManager: AdManager
    lateinit var adHelper: ActivityAdHelper
    private var chapterCount: Int? = null
    private var typefaceIndex: Int = 0
    private var bookCount: Int? = null
    private var backgroundColor: Int? = null
    private var fontColor: Int? = null
    private var selectionMode: Boolean = false
    private var fontSize: Int? = null
    private var audioVisible: Boolean = false
    /**
     * `typefaceIndex` selects from this array, so valid values are 0 to 3.
     */
    private var typefaces: Array<Typeface> = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private var versionId: String = "acf"
    private var startVerse: Int = 1
    private var textStyle: Int = 2
    private var showNumbers: Boolean = true
    /**
     * The handler is bound to the looper of the thread that constructs the activity, which is the
     * main thread.
     */
    private val handler: Handler = Handler()
    private var isDownloading: Boolean? = false
    private val mainTag: String = "maintag"
    private var audioBaseUrl: String = "https://cdn.example/audio/"
    /**
     * This must equal the composer tag of downloaded files. Otherwise `playAudio` deletes them and
     * downloads them again.
     */
    private var audioVersion: String = "16"
    private var firstTime: Boolean = true
    private var adsRemoved: Boolean? = false
    private var colorButtons: ArrayList<ColorButton> = ArrayList()

    private val playClickListener: View.OnClickListener = View.OnClickListener { view -> onPlayClick(view) }
    private val playVersesClickListener: View.OnClickListener = View.OnClickListener { view -> onPlayVersesClick(view) }
    private val notesClickListener: View.OnClickListener = View.OnClickListener { view -> onNotesClick(view) }

    /**
     * `playbackService` is lateinit, so it may be used only after `onServiceConnected` has run.
     * Before that, access throws.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as AudioPlaybackService.LocalBinder
            this@TextoBiblicoActivity.playbackService = binder.service
            this@TextoBiblicoActivity.serviceBound = true
        }

        // Only the flag is cleared. The old service reference stays assigned, so callers must
        // check `serviceBound`.
        override fun onServiceDisconnected(arg0: ComponentName) {
            this@TextoBiblicoActivity.serviceBound = false
        }
    }

    private fun onAddBookmarksClick(view: View) {
        addBookmarks()
    }

    private fun onPreviousVerseClick(view: View) {
        seekToPreviousVerse(timeversesarray)
    }

    private fun onCopyClick(view: View) {
        copyVerses()
    }

    private fun onPreviousVerseButtonClick(view: View) {
        seekToPreviousVerse(timeversesarray)
    }

    private fun onSubscribeClick(dialog: DialogInterface, which: Int) {
        startActivity(Intent(this, SubApostolicaActivity::class.java))
    }

    private fun onShareClick(view: View) {
        shareVerses()
    }

    private fun onNextVerseClick(view: View) {
        seekToNextVerse(timeversesarray)
    }

    private fun onCancelClick(dialog: DialogInterface, which: Int) {}

    private fun onRefreshClick(view: View) {
        refreshVerses(true)
    }

    private fun onNextVerseButtonClick(view: View) {
        seekToNextVerse(timeversesarray)
    }

    private fun onTogglePlaybackClick(view: View) {
        togglePlayback()
    }

    /**
     * Each tap moves one step through the cycle 0.75 → 0.9 → 1.0 → 1.25 → 1.5 → 0.75. Any other
     * stored value is left unchanged but still re-applied, and a null speed throws at the first
     * `speed!!`.
     */
    private fun onSpeedClick(view: View) {
        // Cycle through the playback speeds
        if (speed == 1.0f) {
            speed = 1.25f
        } else if (speed == 0.75f) {
            speed = 0.9f
        } else if (speed == 0.9f) {
            speed = 1.0f
        } else if (speed == 1.25f) {
            speed = 1.5f
        } else if (speed == 1.5f) {
            speed = 0.75f
        }
        playbackService.setSpeed(speed!!)
        // The key "speed_tipo" holds the value that `playAudio` hands to the service through the
        // "speed" extra. `commit()` writes synchronously, so the choice is on disk before the
        // label changes.
        editor!!.putFloat("speed_tipo", speed!!)
        editor!!.commit()
        findViewById<Button>(ViewIds.speedButton).text = formatSpeed(speed!!)
    }

    /**
     * "transparent" means no highlight, so its preference key is removed rather than stored. The
     * key is "cores_<bookIndex>_<chapter>_<verse>", for example index 0, chapter 3, verse 16 gives
     * "cores_0_3_16".
     */
    private fun setVerseColor(cores: String, position: Int) {
        if (cores.contentEquals("transparent")) {
            verses!![position].cores = "transparent"
            verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(verses!![position].cores, context)
            verses!![position].getTextColor = BibleUtils.textColor(verses!![position].cores, context, themeMode)
            editor!!.remove("cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + verses!![position].versiculo)
            editor!!.commit()
        } else {
            verses!![position].cores = cores
            verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(verses!![position].cores, context)
            verses!![position].getTextColor = BibleUtils.textColor(verses!![position].cores, context, themeMode)
            editor!!.putString("cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + verses!![position].versiculo, cores)
            editor!!.commit()
            // Only real highlights are logged to analytics. A failure here is swallowed so that
            // the saved colour is kept.
            try {
                val bundle = Bundle()
                bundle.putString("color", cores)
                bundle.putString("item_id", book + "_" + chapter + "_" + verses!![position].versiculo)
                bundle.putString("versionsid", versionId)
                firebaseAnalytics!!.logEvent("highlightverse", bundle)
            } catch (e: Exception) {
            }
        }
    }

    private fun loadBanner() {
        // 0 is `View.VISIBLE`. The ad unit and size must be set before `loadAd`.
        findViewById<FrameLayout>(ViewIds.adContainer).visibility = 0
        adView.setAdUnitId(getString(R.string.banner_principal))
        adView.setAdSize(getAdSize())
        val request = AdRequest.Builder().build()
        adView.loadAd(request)
    }

    private fun seekToSeekBarPosition(view: View) {
        // Seeking is ignored while paused or stopped. The bar's progress uses the same millisecond
        // units that `showPlaybackPosition` writes.
        if (playbackService.isPlaying()) {
            val bar = view as SeekBar
            playbackService.seekTo(bar.progress)
        }
    }

    private fun showAudioBibleSnackbar() {
        // The snackbar appears only for the "ara" version. Any error while building or opening it
        // is ignored.
        if (versionId.contentEquals("ara")) {
            try {
                Snackbar.make(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), R.string.audio_biblia_falada, 0).j0(-1)
                    .setAction(R.string.conhecer) {
                        try {
                            val intent = Intent("android.intent.action.VIEW")
                            intent.data = Uri.parse("https://shop.example")
                            startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }.R()
            } catch (e: Exception) {
            }
        }
    }

    private fun downloadAudio(version: String, suffix: String) {
        if (isNetworkAvailable()) {
            audioBaseUrl = BibleUtils.getBaseUrl() + "/audio/"
            // The URL looks like "<host>/audio/<versionId>/<audioVersion>/<book>_<chapter>.mp3",
            // for example ".../audio/acf/16/<book>_3.mp3" for chapter 3. The base is rebuilt from
            // `BibleUtils.getBaseUrl()` on every call.
            val url = audioBaseUrl + versionId + "/" + audioVersion + "/" + book + "_" + chapter + ".mp3"
            Log.d("Pergunta:", url)
            DownloadAudioTask().execute(url)
        } else {
            Log.d("Pergunta", "11")
            val builder = AlertDialog.Builder(context!!)
            builder.h(getString(R.string.isdownload)).b(false)
                .j(getString(R.string.close)) { dialog, _ -> dialog.cancel() }
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun playAudio() {
        try {
            if (playbackService.isPlaying()) {
                playbackService.pause()
                playbackService.stop()
                // Any current playback is stopped before the new chapter starts, so two streams
                // never run at once.
                updatePlayerState()
            }
            val externalFilesDir = getExternalFilesDir(null)
            // This path is relative to the app's external files directory. The same string is
            // passed to the service as "audio_url", so the two must stay identical.
            val path = "/" + packageName + "/" + versionId + "/mp3/" + book + "_" + chapter + ".mp3"
            val file = File(externalFilesDir, path)
            if (file.exists()) {
                var play = true
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(this, Uri.fromFile(file))
                // Metadata key 1 is the album field, which carries the verse timing list. Key 4 is
                // the composer field, which carries the audio version tag.
                val timeverses = retriever.extractMetadata(1)
                val fileVersion = retriever.extractMetadata(4)
                // A file whose version tag does not match is deleted and downloaded again
                if (audioVersion.contentEquals("16") && fileVersion.isNullOrEmpty()) {
                    Log.d("Entrei", "Entrei aqui no 16")
                } else if (!audioVersion.contentEquals(fileVersion)) {
                    file.delete()
                    downloadAudio(versionId, "")
                    play = false
                }
                if (play) {
                    val intent = Intent(context, AudioPlaybackService::class.java)
                    intent.putExtra("audio_url", "/" + packageName + "/" + versionId + "/mp3/" + book + "_" + chapter + ".mp3")
                    intent.putExtra("title_url", books[BibleUtils.getBookIndex(book)] + " - " + chapter)
                    intent.putExtra("01O", book)
                    intent.putExtra("1", chapter)
                    intent.putExtra("speed", speed)
                    intent.action = "action_play"
                    // From API 26 a background service must be started with
                    // `startForegroundService`.
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(intent)
                    } else {
                        startService(intent)
                    }
                    // Files without timing data still play, but verse highlighting is not synced.
                    if (timeverses != null) {
                        startVerseSync(timeverses)
                    }
                }
            } else {
                val builder = AlertDialog.Builder(context!!)
                builder.h(getString(R.string.audio_error)).b(true)
                    .j(getString(R.string.close)) { dialog, _ -> dialog.cancel() }
                val dialog = builder.create()
                dialog.show()
            }
        } catch (e: Exception) {
        }
    }

    private fun showPlaybackPosition(timesa: Array<String>, position: Int) {
        highlightPlayingVerse(timesa)
        findViewById<SeekBar>(ViewIds.seekBar).progress = position
        val currentTime = findViewById<TextView>(ViewIds.currentTime)
        val millis = position.toLong()
        // Milliseconds are shown as mm:ss, so 125000 gives "02:05". Minutes are not wrapped at 60,
        // so 3725000 gives "62:05".
        currentTime.text = String.format(
            Locale.ENGLISH, "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        )
    }

    private fun showAudioPlayer(index: Int) {
        // 8 is `View.GONE` and 0 is `View.VISIBLE`. The notes panel is shown only for the
        // "apostolica" version, and only when this verse has a note. The index must be within
        // `apoNotes`.
        if (coresScrollLayout.visibility == 8) {
            coresScrollLayout.visibility = 0
            if (versionId.contentEquals("apostolica") && apoNotes[index] != null) {
                scrollnotas.visibility = 0
            }
        }
        // The floating buttons are hidden and made unclickable while the player is showing.
        if (fabVol.visibility == 0) {
            fabVol.l()
            fabVol.isClickable = false
        }
        if (fabAva.visibility == 0) {
            fabAva.l()
            fabAva.isClickable = false
        }
    }

    private fun onEmptyHook() {}

    private fun restartVerseSync(timeverses: String) {
        startVerseSync(timeverses)
    }

    companion object {
        private val OPTIONS = "Options"
        private val TAG = "MyActivity"
        private val TEXT_FRAGMENT = "TEXT_FRAGMENT"
    }
}
