package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuItemCompat
import androidx.core.view.isGone
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.bible.ui.AssetLineReader
import app.bible.ui.IconArrayAdapter
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.main.MainCardAdapter
import app.main.MarkerAdapter
import app.model.BookVideoList
import app.model.ColorButton
import app.model.PlanInfo
import app.model.RowItem
import app.model.VerseItem
import com.facebook.CallbackManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.android.youtube.player.YouTubeIntents
import com.google.gson.Gson
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.media.MediaPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.AudioPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.properties.Delegates
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import utils.BibleUtils

class NewPlanoTexto : AppCompatActivity() {

    /**
     * Version code read from the "versaob" preference; it is compared with fixed codes such as
     * "niv", "apostolica", "ntlh", "msgpt", "nvt" and "ara" to choose the query columns, the verse
     * formatting and the extra rows, and CarregaBancoTask reads it again from preferences before
     * querying.
     */
    private var versionId: String = "acf"
    /**
     * Number of verse rows in the loaded chapter, set from the cursor count in onPostExecute.
     * Every loop over indexes stops here, so before the first load finishes it is 0 and those
     * loops do nothing.
     */
    private var verseCount: Int = 0
    /**
     * Chapter count of the book at livroId - 1, filled by the grouped query in CarregaBancoTask.
     */
    private var totalChapters: Int = 0
    /**
     * Always returns MAX_VERSES, so starting CoresNew with it as the request code lets
     * onActivityResult recognise that result with its MAX_VERSES check.
     */
    val bookCount: Int get() = MAX_VERSES
    /**
     * Chapter count of bookCode, from the same grouped query as totalChapters.
     */
    private var chapterCount: Int = 0
    /**
     * Plan model from EXTRA_PLANO_MODEL. When present, each entry's namecod chooses the screen for
     * that position and "versiculo" entries carry their reference in nota; when null, the plan is
     * read from the string-array resource named by extraContent.
     */
    private var planItems: ArrayList<RowItem>? = null
    /**
     * Path segment placed between the version and the file name in the audio URL: "16" when
     * background music is on and "sfundo" when it is off, so toggling the switch changes which
     * track the next playFromMediaId requests.
     */
    private var backgroundId: String = "16"
    /**
     * Video id for this chapter from remote config; animateReelButton shows fabVideo only when it
     * has more than one character.
     */
    private var videoId: String = ""
    /**
     * Verse numbers of the current chapter listed in the "biblereels" remote config; each loaded
     * verse gets reels = true when its number is in here.
     */
    private val bookmarks = ArrayList<Int>()
    /**
     * One slot per verse row: 1 marks a verse selected by the user or the verse now playing, 0
     * otherwise. It is reallocated with the cursor count on each load, and the colour, copy,
     * bookmark, notes and share actions all act on the slots set to 1.
     */
    lateinit var indexes: IntArray
    /**
     * Index last marked by highlightVerse, so its slot in indexes can be cleared when playback
     * moves to the next verse.
     */
    private var playingVerse: Int = 0
    /**
     * For niv, the number of <n> footnote tags in each verse's text; a count above 0 means the
     * verse has two renderings to switch between.
     */
    private var notchValues: Array<Int?> = arrayOf()
    /**
     * niv verse HTML with each footnote body replaced by a speech-balloon entity; shown while the
     * verse is not selected.
     */
    private var notificationTexts: Array<String?> = arrayOf()
    /**
     * niv verse HTML with each footnote written out in bold braces; shown while the verse is
     * selected.
     */
    private var noteTexts: Array<String?> = arrayOf()
    /**
     * Cursor over the titulos table for the chapter, only opened when that table exists; closed in
     * onPostExecute.
     */
    private var cursorC: Cursor? = null
    /**
     * True when the database has a titulos table; then section titles come from cursorC instead of
     * titlesList.
     */
    private var hasTitles: Boolean? = null
    /**
     * Asset lines starting with "book@chapter@", read for some versions that have no titulos
     * table.
     */
    private var titlesList: List<String>? = null
    /**
     * Book code of each plan entry, indexed by plan position, parsed in onCreate from memory2.
     */
    lateinit var bookNames2: Array<String?>
    /**
     * Audio button. It is hidden whenever currentPosition is 0, and shown again only when neither
     * the controls panel nor the audio panel is open.
     */
    lateinit var fabVol: FloatingActionButton
    lateinit var fabVideo: FloatingActionButton
    private lateinit var scrollnotas: ScrollView
    lateinit var callbackManager: CallbackManager
    lateinit var shareDialog: ShareDialog

    /**
     * Read in the buffering branch of updatePlaybackState to decide whether to swap the seek bar
     * for the loading spinner.
     */
    private var audioPrepared: Boolean = false
    /**
     * When true at STATE_STOPPED it is reset and the plan moves on to the next entry with audio
     * requested.
     */
    private var autoScroll: Boolean = false
    private var audioReady: Boolean = false
    private lateinit var bookTitle: String
    /**
     * Tab index of the plan from EXTRA_PLANO_TAB. For resource plans it picks the item of the
     * string-array, and it is part of the key saved when an entry is marked read.
     */
    private var extraStart: Int = 0
    /**
     * From the "jesus_red" preference; when true, <J>...</J> spans in verse text are rewritten as
     * coloured font tags.
     */
    private var jesusRed: Boolean = false
    /**
     * onResume sets it to 1 and onPostExecute resets it to 0, so the smooth scroll to ver runs
     * only for a load that finishes after a resume.
     */
    private var lastIndex: Int = 0
    /**
     * Current playback speed, read from "speed_tipo" with 1.0 as default; only the seven values
     * cycled by onSpeedStepClicked have their own label.
     */
    private var playbackSpeed: Float? = null
    lateinit var contentLayout: LinearLayout
    /**
     * The activity itself, assigned first in onCreate because the database helpers and BibleUtils
     * colour calls take it.
     */
    private lateinit var context: Context
    /**
     * The "Options" preferences file, the same name as OPTIONS_TAG; colours, bookmarks, notes,
     * plan progress and settings all live here.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Single editor shared by every write; each change is followed by commit, which writes
     * synchronously before the next step.
     */
    private var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Told that data changed after colour and bookmark edits so the platform backup can pick up
     * the preferences.
     */
    private var backupManager: BackupManager? = null
    /**
     * Spinner shown by onPreExecute and hidden when onPostExecute finishes.
     */
    lateinit var progressBar: ProgressBar
    // endregion

    // region Data
    var database: BibleDatabaseHelper? = null
    /**
     * Verses of the current chapter. Columns are livro, capitulo, versiculo, texto and, for ntlh
     * and msgpt, rver, so index 2 is the verse number, 3 the text and 4 the alternate label;
     * onPostExecute reads its count and closes it.
     */
    private var cursor: Cursor? = null
    /**
     * End time in seconds of each verse of the playing track, split from the comma list in
     * METADATA_KEY_ALBUM; the entry at index i closes verse i. "naotem" at the front marks
     * metadata that had no list.
     */
    private var verseTexts: MutableList<String> = mutableListOf()
    /**
     * Read only by togglePlayback, which treats any value other than false, null included, as
     * permission to play niv audio.
     */
    private var nivPurchased: Boolean? = null
    /**
     * Cleared in onCreateOptionsMenu together with audioReady.
     */
    private var pendingLoad: Boolean? = null
    /**
     * Only created when the no-ads purchase is absent, so every use is guarded by an isInitialized
     * check.
     */
    private lateinit var adView: AdView
    /**
     * Makes loadAdOnce load the banner a single time although the global layout listener fires on
     * every layout pass.
     */
    private var adLoaded: Boolean = false
    /**
     * Built at the end of onCreate for MediaPlaybackService; onStart connects it and onStop
     * disconnects it.
     */
    private lateinit var mediaBrowser: MediaBrowserCompat
    /**
     * EXTRA_PLANO_WITHAUDIO from the starting intent. The first STATE_NONE that sees it starts the
     * chapter audio and clears it, which is how saveAndAdvance(true) keeps audio going across plan
     * entries.
     */
    private var extraFlag: Boolean = false
    private var planId: Int? = null
    private var analytics: FirebaseAnalytics? = null
    // Progress bar
    private var scheduledTask: ScheduledFuture<*>? = null
    private var verseItems: MutableList<VerseItem>? = null
    /**
     * Last state stored by updatePlaybackState; null until the first state arrives, and both
     * updateProgress and getCurrentPosition return early while it is null.
     */
    private var playbackState: PlaybackStateCompat? = null
    // Data / adapters
    private var verseAdapter: MainCardAdapter? = null
    /**
     * Set by onPause and onResume; the ad scroll listener does nothing while the activity is
     * paused.
     */
    private var paused: Boolean = false
    /**
     * Indexed by the fonte_tipo preference, so valid values are 0 to 3.
     */
    private var typefaces: Array<Typeface> = arrayOf(
            Typeface.DEFAULT,
            Typeface.MONOSPACE,
            Typeface.SANS_SERIF,
            Typeface.SERIF
    )
    // endregion

    // region State
    private var bookCode = "01O"
    /**
     * Holds the saved colour name read from a "cores_" preference while a verse is restored or
     * selected; empty when the verse has no colour.
     */
    private var bookAbbrev: String? = null
    /**
     * Chapter number, 1-based; taken from preferences first and then from the plan entry.
     */
    private var chapter: Int = 1
    /**
     * Third ';' field of the pref_lang_new entry whose first field equals versionId; used as the
     * language button label.
     */
    private var chapterKey: String? = null
    private var notesVisible: Boolean? = false
    /**
     * Replaced in playAudio with BibleUtils.getBaseUrl() plus "/audio/", so this starting value is
     * not the one used for playback.
     */
    private var audioBaseUrl: String = "https://storage.example/audio/"
    /**
     * Background-music choice from "bgmusicpref"; decides backgroundId.
     */
    private var bgMusicOn: Boolean = true
    private var keepScreenOn: Boolean = true
    /**
     * Created on the main thread with the activity, so runnables posted to it from the scheduler
     * thread run where views can be touched.
     */
    private val handler = Handler()
    /**
     * Posted each tick to handler; calls updateProgress on the main thread.
     */
    private val positionUpdater = Runnable { onScheduledUpdate(this) }
    /**
     * Background thread that drives the progress ticks; shut down in onDestroy, after which
     * startProgressUpdates schedules nothing.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Connection listener for mediaBrowser; on connect it builds a controller from the session
     * token and brings the screen in line with the service's current state.
     */
    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            val token = mediaBrowser.sessionToken
            MediaControllerCompat.setMediaController(
                    this@NewPlanoTexto,
                    MediaControllerCompat(this@NewPlanoTexto.applicationContext, token)
            )
            // The controller is registered on the activity before the state is read, because
            // the handlers fetch it with getMediaController.
            syncMediaState()
        }

        override fun onConnectionSuspended() {}

        override fun onConnectionFailed() {}
    }
    /**
     * In saveAndAdvance at the end of the plan, the index of the last tab, compared with
     * extraStart to decide whether the plan's reminder is cancelled.
     */
    private var initialVerse = 0
    private var restored = false
    /**
     * Marker buttons in display order: custom colours first, then the seven fixed ones, then
     * "more". toggleVerseSelection sets selButton on the one matching the selected verse's saved
     * colour.
     */
    private val colorButtons = ArrayList<ColorButton>()
    private var highlightColor: Int? = null
    /**
     * Forwards playback state and metadata changes from the controller to this screen; registered
     * in syncMediaState and unregistered in onStop.
     */
    private var mediaCallback =
        object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                updatePlaybackState(state)
            }

            override fun onMetadataChanged(metadata: MediaMetadataCompat) {
                updateMediaMetadata(metadata)
            }

            override fun onSessionDestroyed() {
                super.onSessionDestroyed()
            }

            override fun onSessionReady() {
                super.onSessionReady()
            }
        }
    /**
     * Plan code from EXTRA_PLANO. It names the string-array resource when no plan model is given,
     * prefixes the key that marks an entry read, and its hashCode identifies the plan's reminder
     * alarm.
     */
    private var extraContent: String? = null
    /**
     * Index of this entry in the plan. saveAndAdvance and goToPrevious change it before starting
     * the neighbour screen and undo the change when there is no neighbour; at 0 the audio button
     * stays hidden.
     */
    private var currentPosition: Int = 0
    /**
     * First word of the last selected verse's plain text, which is its verse label; openNotes uses
     * it as the verse id of the note.
     */
    private lateinit var tokens1anot: String
    private var versions: List<String>? = null
    private lateinit var textnotas: TextView
    // DB
    private var db: BibleDatabaseHelper? = null
    // Preferences
    private var apostolicaPurchased: Boolean? = null
    /**
     * Apostolica notes per verse index, built by loadApostolicaNotes; null for verses without a
     * note.
     */
    lateinit var aponote: Array<String?>
    // Current state
    private var backgroundColor: Int? = null
    /**
     * Index of the first selected verse in showNotes; ParseTextTask adds 1 to turn it into a verse
     * number for the link.
     */
    private var firstVersePos: Int? = null
    // UI / controls
    private var posicao = 0
    private var isAudioReady = false
    // Verse timings of the chapter audio, in seconds
    private var allVerses: List<String?> = ArrayList()
    // region Views
    lateinit var modeMenuItem: MenuItem
    /**
     * Book names for versionId, indexed by BibleUtils.getBookIndex(bookCode).
     */
    lateinit var livros: Array<String>
    /**
     * Chapter of each plan entry, parsed from memory2.
     */
    lateinit var capP: Array<Int?>
    /**
     * First verse of each plan entry's range.
     */
    lateinit var verP: Array<Int?>
    /**
     * Last verse of each plan entry's range; 200 when the entry names only a chapter.
     */
    lateinit var verfP: Array<Int?>
    /**
     * Preference key "read_<book>_<chapter>" handed to the read row; onCreate recomputes it once
     * the plan entry is known.
     */
    lateinit var readkey: String
    lateinit var readtotalkey: String
    /**
     * Label used in the audio panel title when set; otherwise BibleUtils.convertSQL(versionId) is
     * shown.
     */
    private var versionLabel: String? = null
    /**
     * Verse returned by a notes or colours screen in "veredit", default 1.
     */
    var verse = 1
    /**
     * When 0, a successful notes or colours result hides the audio button before the reload.
     */
    var audioMode = 0
    /**
     * Theme accent colour from updateAccentColor; copied into each verse row as corAccent.
     */
    var accentColor = 0
        private set
    private var loaded: Boolean = false
    var playing = false
    private var seeking = false
    /**
     * Opens LangSplitDialogActivity; attached to the language button in the menu, which
     * onCreateOptionsMenu hides.
     */
    private val fontSizeListener = View.OnClickListener {
        startActivity(Intent(this, LangSplitDialogActivity::class.java))
    }
    private var livroId: Int? = null
    private var off: Int = 0
    private var r_invite: Int? = null
    private var compra_NoADS: Boolean = false
    /**
     * Number of plan entries, from the model size or the split resource item; saveAndAdvance
     * finishes instead of advancing when the next position reaches it.
     */
    private var max: Int = 0
    private var config_first: Boolean? = null
    /**
     * EXTRA_PLANO_TAB_TOTAL, passed on to every neighbour screen; with a plan model, total - 1 is
     * taken as the last tab.
     */
    private var total: Int = 0
    private var compra_niv: Boolean? = null
    /**
     * Font size from "fonte", default 18; the notes text uses two points less.
     */
    private var fonte: Float? = null
    private var entries: ArrayList<String>? = null
    private var apostolica_niv: Boolean? = null
    lateinit var fabAva: FloatingActionButton
    private var history: String? = null
    private var readbool: Boolean = false
    /**
     * Theme mode from "modo"; 1 or more switches the theme before super.onCreate and it is passed
     * to every BibleUtils colour call.
     */
    private var modo: Int? = null
    private var orientacao: Int? = null
    private var espac: Int? = null
    /**
     * Plan entries as "book_chapter", "book_chapter_verse" or "book_chapter_verse_end" strings, in
     * plan order.
     */
    private var memory2: MutableList<String>? = null
    /**
     * Index into typefaces chosen in the font settings.
     */
    private var fonte_tipo: Int = 0
    /**
     * When 1, the root view keeps the screen on.
     */
    private var power: Int? = null
    private var currpos: Int? = null
    private var salvarads: Boolean = false
    private var curra: Int? = null
    /**
     * Remote config flag; when true and ads are not bought, an ad row is appended to the list and
     * the scroll listener hides the banner while that row is visible.
     */
    private var bannerrect: Boolean = false
    /**
     * When 1 the window is fullscreen; any other value forces it out of fullscreen.
     */
    private var full: Int? = null
    /**
     * When 0 section titles are added above verses; other values leave titles empty.
     */
    private var rtitulos: Int? = null
    private var lines: List<String> = ArrayList()
    /**
     * First verse of the reading range, 1-based; clamped to 1 in doInBackground when it is outside
     * the chapter.
     */
    private var ver: Int = 1
    /**
     * Last verse of the range, 1-based. Rows with index from ver - 1 up to verfim - 1 get the
     * audio bar, so ver 3 and verfim 5 mark indexes 2, 3 and 4.
     */
    private var verfim: Int = 1
    private var deep_link: Boolean? = null
    private lateinit var chapterMenuItem: MenuItem
    private lateinit var langMenuItem: MenuItem
    /**
     * Helper for the apostolica database, opened by CarregaBancoTask and closed in onStop and
     * onDestroy.
     */
    var dbdate: ApostolicaDatabaseHelper? = null

    companion object {
        private val OPTIONS_TAG = "Options"

        private val TAG: String = NewPlanoTexto::class.java.simpleName

        private val TEXT_FRAGMENT_TAG = "TEXT_FRAGMENT"

        /**
         * This is used as the request code when opening the notes and colours screens.
         */
        private const val MAX_VERSES = 999

        /**
         * Returns the same 999 as getBookCount.
         */
        fun getMaxItems(): Int = MAX_VERSES

        fun getBookCount(): Int {
            return MAX_VERSES
        }

        /**
         * Saves the switch, stops playback and resets both play icons, then picks backgroundId so
         * the next playFromMediaId requests the track with or without background music.
         * getMediaController returns null when no controller is set yet; the resulting exception
         * is swallowed and the later steps are skipped.
         */
        private fun onBgMusicToggled(texto: NewPlanoTexto, button: CompoundButton?, isChecked: Boolean) {
            try {
                texto.preferencesEditor?.putBoolean("bgmusicpref", isChecked)
                texto.preferencesEditor?.commit()
                texto.bgMusicOn = isChecked
                MediaControllerCompat.getMediaController(texto).transportControls.stop()
                (texto.findViewById<ImageButton>(R.id.playb)).setImageResource(R.drawable.ic_play_arrow_black_24dp)
                (texto.findViewById<ImageButton>(R.id.playba)).setImageResource(R.drawable.ic_play_arrow_black_24dp)
                // "sfundo" selects the audio track without background music
                texto.backgroundId = if (!texto.bgMusicOn) {
                    "sfundo"
                } else {
                    "16"
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Wired to the exit button: stops playback, closes the audio panel and clears the
         * selection, the same steps as onPauseClicked.
         */
        private fun onPlayClicked(texto: NewPlanoTexto, it: View?) {
            MediaControllerCompat.getMediaController(texto).transportControls.stop()
            try {
                texto.closeAudioPanel()
                texto.refreshVerses()
            } catch (e: Exception) {
            }
        }

        /**
         * Wired to the long exit button shown in the compact layout; stops playback like
         * onPlayClicked.
         */
        private fun onPauseClicked(texto: NewPlanoTexto, it: View?) {
            MediaControllerCompat.getMediaController(texto).transportControls.stop()
            try {
                texto.closeAudioPanel()
                texto.refreshVerses()
            } catch (e: Exception) {
            }
        }

        /**
         * Wired to playVerses, which jumps to the start of the next verse.
         */
        private fun onNextClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToNextVerse()
        }

        private fun onNextPanelClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToNextVerse()
        }

        /**
         * togglePlayback(false) always goes to the play branch, so this starts, pauses or resumes
         * audio whether or not the panel is open.
         */
        private fun onAudioClicked(texto: NewPlanoTexto, view: View?) {
            texto.togglePlayback(false)
        }

        private fun onAudioPanelClicked(texto: NewPlanoTexto, view: View?) {
            texto.togglePlayback(false)
        }

        /**
         * Wired to playVersesLong in the compact layout, which jumps back one verse.
         */
        private fun onPreviousClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToPreviousVerse()
        }

        private fun onPreviousPanelClicked(texto: NewPlanoTexto, view: View?) {
            texto.seekToPreviousVerse()
        }

        // Cycles the playback speed: 0.75 -> 0.9 -> 1.0 -> 1.25 -> 1.5 -> 1.75 -> 2.0 -> 0.75
        private fun onSpeedStepClicked(texto: NewPlanoTexto, view: View?) {

            // The float comparisons match because the speed is only ever set to these same
            // literals; a stored speed outside the list matches no branch and is sent and saved
            // unchanged.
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

            // Applied to the session first; a null speed falls back to 1.
            MediaControllerCompat.getMediaController(texto).transportControls.setPlaybackSpeed(
                    texto.playbackSpeed ?: 1f)

            // Saved under "speed_tipo", the key onCreate reads the next time.
            texto.preferencesEditor!!.putFloat("speed_tipo", texto.playbackSpeed!!)

            texto.preferencesEditor!!.commit()
            (texto.findViewById<Button>(R.id.Speed)).text = texto.formatSpeed(texto.playbackSpeed!!)

        }


        /**
         * Runs on the main thread because positionUpdater is posted through handler.
         */
        private fun onScheduledUpdate(instance: NewPlanoTexto) = instance.updateProgress()

        // ── Listeners topbar e playBar ──
        private fun onCopyVersesClick(instance: NewPlanoTexto, it: View) = instance.copyVerses()

        private fun onMenuClick(instance: NewPlanoTexto, it: View) = instance.showBuyDialog()

        private fun onBookmarkClick(instance: NewPlanoTexto, it: View) = instance.addBookmark()

        private fun onVideoClick(instance: NewPlanoTexto, it: View) = instance.playVideo()

        private fun onHideClick(instance: NewPlanoTexto, it: View) = instance.hideAudioBar()

        private fun onShareNoteClick(instance: NewPlanoTexto, it: View) = instance.shareExplanation()

        private fun onAudioToggle(instance: NewPlanoTexto, it: View) = instance.togglePlayback(true)

        private fun onPrevClick(instance: NewPlanoTexto, it: View) = instance.goToPrevious()

        private fun onCopyNoteClick(instance: NewPlanoTexto, it: View) = instance.copyCommentary()

        /**
         * Returns the view's own onTouchEvent result, or true when there is no view.
         */
        private fun onTouchAudio(instance: NewPlanoTexto, it: View?, e: MotionEvent?): Boolean {
            // ACTION_DOWN and ACTION_UP each click play/pause once.
            if (e?.action == MotionEvent.ACTION_UP) instance.findViewById<ImageButton>(R.id.playb).performClick()
            if (e?.action == MotionEvent.ACTION_DOWN) instance.findViewById<ImageButton>(R.id.playb).performClick()
            return it?.onTouchEvent(e) ?: true
        }

        // ── Listeners dos diálogos ──
        private fun onShareDismiss(instance: NewPlanoTexto, dialog: DialogInterface) = instance.refreshVerses()

        private fun onDialogDismiss(instance: NewPlanoTexto, dialog: DialogInterface) = instance.refreshVerses()

        // ── loadAds ──
        private fun loadAdOnce(instance: NewPlanoTexto) {
            // The global layout listener calls this on every layout; the flag lets only the first
            // call load, which happens once fl_adplaceholder has a width for getAdSize.
            if (!instance.adLoaded) {
                instance.adLoaded = true
                instance.loadBannerAd()
            }
        }

        /**
         * which is the row tapped in the share dialog built by the instance shareVerse: 0
         * Facebook, 1 WhatsApp, 2 image, 3 any other app. The analytics event is logged for every
         * choice, after the branch runs.
         */
        private fun shareVerse(
            bookCode3: String, chapter3: String, verse3: String,
            instance: NewPlanoTexto,
            fullMsg: String, shortMsg: String, shareVerse: String,
            dialog: DialogInterface,
            which: Int
        ) {
            val bundle = Bundle()
            // The item id is "<book>_<chapter>_<verse>", with the verse already 1-based.
            bundle.putString("item_id", bookCode3 + "_" + chapter3 + "_" + verse3)
            bundle.putString("content_type", "versiculomain")
            bundle.putString("versionsid", instance.versionId)

            if (which == 0) {
                android.util.Log.i("Facebook", "Entrei no log do Facebook")
                bundle.putString("method", "Facebook")
                // Facebook sharing goes through ParseTextTask only when the dialog can show link
                // content; otherwise nothing is opened.
                if (ShareDialog.canShow(ShareLinkContent::class.java)){
                    android.util.Log.i("Facebook", "Entrei no log do Facebook 2")
                    instance.ParseTextTask().execute(fullMsg)
                }
            }
            if (which == 1) {
                bundle.putString("method", "WhatsApp")
                val share = Intent()
                share.setAction(Intent.ACTION_SEND)
                // The WhatsApp text is the short message followed by a link built from version,
                // book, chapter and verse; setPackage limits the intent to that app, and when it
                // is not installed the start fails and the exception is swallowed.
                share.putExtra(Intent.EXTRA_TEXT, shortMsg + "\n https://bible-share.example/app/" + instance.versionId + "/" + bookCode3 + "/" + chapter3 + "/" + verse3)
                share.setType("text/plain")
                share.setPackage("com.whatsapp")
                try {
                    instance.startActivity(share)
                }catch (ex: Exception){}
            }
            if (which == 2) {
                bundle.putString("method", "Image")
                // The image screen receives book, chapter, verse and the ';'-joined verse numbers.
                val shareImageIntent = Intent(instance, ShareImageActivity::class.java)
                shareImageIntent.putExtra("livrod", bookCode3)
                shareImageIntent.putExtra("capd", chapter3)
                shareImageIntent.putExtra("verd", verse3)
                shareImageIntent.putExtra("sver", shareVerse)
                instance.startActivity(shareImageIntent)
            }
            if (which == 3) {
                bundle.putString("method", "Other")
                val share = Intent(Intent.ACTION_SEND)
                share.setType("text/plain")
                share.putExtra(Intent.EXTRA_TEXT, fullMsg)
                try {
                    // The chooser lets the user pick any app that handles plain text; a failure to
                    // start it is ignored.
                    instance.startActivity(Intent.createChooser(share, instance.getString(com.pelnevio.bibleoffline_pt_ra.R.string.share)))
                } catch (e: java.lang.Exception) {
                }
            }
            // analytics is set in onCreate, so this must not run before it.
            instance.analytics!!.logEvent("share", bundle)
            // Clears the selection and restores the verse colours once the choice has been
            // handled.
            instance.refreshVerses()
        }

        private val LOG_TAG = NewPlanoTexto::class.java.simpleName

    }

    /**
     * Formats milliseconds as minutes and seconds, with minutes not capped at 60: 125000 ms gives
     * 2 minutes and 125 - 120 = 5 seconds, "02:05"; 3700000 ms gives "61:40".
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

    // Builds the marker colour buttons (custom colours first, then the fixed ones) and applies the
    // tapped colour to every selected verse.
    private fun loadColorButtons() {
        // Each fixed colour has a user-editable display name stored under its own key, with the
        // localised colour name as default.
        val yellowColor = preferences!!.getString("MarkerAmarelo", getString(R.string.amarelo))
        val redColor = preferences!!.getString("MarkerVermelho", getString(R.string.vermelho))
        val greenColor = preferences!!.getString("MarkerVerde", getString(R.string.verde))
        val blueColor = preferences!!.getString("MarkerAzul", getString(R.string.azul))
        val orangeColor = preferences!!.getString("MarkerLaranja", getString(R.string.laranja))
        val pinkColor = preferences!!.getString("MarkerRosa", getString(R.string.rosa))
        val purpleColor = preferences!!.getString("MarkerRoxo", getString(R.string.roxo))

        // Custom colours are a set of hex strings without '#'; a set has no fixed order, so the
        // order of custom buttons can differ between runs.
        val savedColors = preferences!!.getStringSet("coresCustom", HashSet())!!
        val colorList = ArrayList(savedColors)

        for (i in colorList.indices) {
            // The display name of a custom colour defaults to its hex string.
            val customColorName = preferences!!.getString("namemarker_" + colorList[i], colorList[i])
            try {
                // A stored value that is not valid hex throws IllegalArgumentException and that
                // colour is left out.
                colorButtons.add(ColorButton(colorList[i], Color.parseColor("#" + colorList[i]), customColorName, false, false))
            } catch (_: IllegalArgumentException) {
            }
        }

        colorButtons.add(ColorButton("amarelo", resources.getColor(R.color.anotacoes_bible_offline_amarelo), yellowColor, false, false))
        colorButtons.add(ColorButton("vermelho", resources.getColor(R.color.anotacoes_bible_offline_vermelho), redColor, false, false))
        colorButtons.add(ColorButton("verde", resources.getColor(R.color.anotacoes_bible_offline_verde), greenColor, false, false))
        colorButtons.add(ColorButton("azul", resources.getColor(R.color.anotacoes_bible_offline_azul), blueColor, false, false))
        colorButtons.add(ColorButton("laranja", resources.getColor(R.color.anotacoes_bible_offline_laranja), orangeColor, false, false))
        colorButtons.add(ColorButton("rosa", resources.getColor(R.color.anotacoes_bible_offline_rosa), pinkColor, false, false))
        colorButtons.add(ColorButton("roxo", resources.getColor(R.color.anotacoes_bible_offline_roxo), purpleColor, false, false))
        // "more" is always the last button; it opens CoresNew instead of applying a colour.
        colorButtons.add(ColorButton("more", resources.getColor(R.color.white), getString(R.string.more), true, false))

        // Each call adds to colorButtons, so this method is meant to run once, from onCreate.
        val markerRecyclerView = findViewById<RecyclerView>(R.id.rvColors)

        // Called with the tapped button; every verse whose slot in indexes is 1 gets the colour,
        // then the selection is cleared and a snackbar offers to rename the colour.
        markerRecyclerView.adapter = MarkerAdapter(colorButtons, this) { colorButton, position ->
            try {
                val versiculoSm = ArrayList<String>()
                val textoSm = ArrayList<String>()
                var selectedColor = ""
                var colorName = ""
                var showSnack = 0
                // Only verse rows are visited; rows past verseCount are never coloured.
                for (i in 0 until verseCount) {
                    if (indexes[i] == 1) {
                        // The key the button carries picks the preference that names the colour;
                        // any key not listed is a custom hex colour whose name is stored under
                        // "namemarker_" plus the hex.
                        when (colorButton?.nomeCor!!) {
                            "amarelo" -> {
                                setVerseColor("amarelo", i)
                                selectedColor = preferences!!.getString("MarkerAmarelo", getString(R.string.amarelo)).toString()
                                colorName = "MarkerAmarelo"
                                showSnack = 1
                            }

                            "azul" -> {
                                setVerseColor("azul", i)
                                selectedColor = preferences!!.getString("MarkerAzul", getString(R.string.azul)).toString()
                                colorName = "MarkerAzul"
                                showSnack = 1
                            }

                            "verde" -> {
                                setVerseColor("verde", i)
                                selectedColor = preferences!!.getString("MarkerVerde", getString(R.string.verde)).toString()
                                colorName = "MarkerVerde"
                                showSnack = 1
                            }

                            "vermelho" -> {
                                setVerseColor("vermelho", i)
                                selectedColor = preferences!!.getString("MarkerVermelho", getString(R.string.vermelho)).toString()
                                colorName = "MarkerVermelho"
                                showSnack = 1
                            }

                            "laranja" -> {
                                setVerseColor("laranja", i)
                                selectedColor = preferences!!.getString("MarkerLaranja", getString(R.string.laranja)).toString()
                                colorName = "MarkerLaranja"
                                showSnack = 1
                            }

                            "rosa" -> {
                                setVerseColor("rosa", i)
                                selectedColor = preferences!!.getString("MarkerRosa", getString(R.string.rosa)).toString()
                                colorName = "MarkerRosa"
                                showSnack = 1
                            }

                            "roxo" -> {
                                setVerseColor("roxo", i)
                                selectedColor = preferences!!.getString("MarkerRoxo", getString(R.string.roxo)).toString()
                                colorName = "MarkerRoxo"
                                showSnack = 1
                            }

                            "more" -> {
                                // With "more", the selected verses are only collected for
                                // CoresNew; nothing is coloured here.
                                versiculoSm.add(verseItems!![i].versiculo)
                                textoSm.add(verseItems!![i].texto)
                                println("Elvan Entrei More 2")
                                showSnack = 0
                            }

                            else -> {
                                setVerseColor(colorButton?.nomeCor.toString(), i)
                                selectedColor = preferences!!.getString("namemarker_" + colorButton?.nomeCor, colorButton?.nomeCor).toString()
                                colorName = "namemarker_" + colorButton?.nomeCor
                                showSnack = 1
                            }
                        }
                        // selButton is set on the button matching the verse's current colour, so
                        // tapping that same colour clears it instead, and no snackbar is shown.
                        if (colorButton!!.selButton) {
                            setVerseColor("transparent", i)
                            showSnack = 0
                        }
                    }
                }

                // The CoresNew screen is opened once after the loop, not per verse.
                if (colorButton?.nomeCor!!.contentEquals("more")) {
                    println("Elvan Entrei More 3")
                    val intent = Intent(this, CoresNew::class.java)
                    // radif carries the selection as it is before the reset below.
                    intent.putExtra("radif", indexes)
                    intent.putExtra("livrod", bookCode)
                    intent.putExtra("capd", chapter)
                    intent.putExtra("versiculoArray", versiculoSm.toTypedArray())
                    intent.putExtra("textoArray", textoSm.toTypedArray())
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
                    // bookCount is the request code here, and it resolves to MAX_VERSES.
                    startActivityForResult(intent, bookCount)
                    showSnack = 0
                    println("Elvan Entrei More 4")
                }

                // The verse rows were changed in place, so the whole list is redrawn.
                verseAdapter!!.notifyDataSetChanged()

                // Clearing the selection here means the refreshVerses call made by hideAudioBar
                // finds nothing selected and only resets the panels and buttons.
                for (i in 0 until verseCount) {
                    indexes[i] = 0
                }

                hideAudioBar()
                // The colour preferences changed, so backup is told.
                backupManager!!.dataChanged()

                // The snackbar appears only when a named colour was applied; "more" and clearing
                // set showSnack to 0.
                if (showSnack == 1) {
                    val message = String.format(getString(R.string.snackmarkertext), selectedColor)
                    // The Edit action lets the user rename the colour just applied, with the
                    // current name prefilled.
                    Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), message, Snackbar.LENGTH_LONG).setActionTextColor(-0x1).setAction(getString(R.string.eanotacoes_editar)) {
                        val builder = AlertDialog.Builder(this@NewPlanoTexto)
                        builder.setTitle(getString(R.string.editmarker))
                        val inflater = layoutInflater
                        val dialogView = inflater.inflate(R.layout.coresnewdialog, null)
                        val categoryEditText = dialogView.findViewById<EditText>(R.id.categoryEditText)
                        builder.setView(dialogView)
                        categoryEditText.setText(selectedColor)
                        builder.setPositiveButton(getString(R.string.save)) { dialog, _ ->
                            val newName = categoryEditText.text
                            var isNameValid = true
                            // A blank name is refused: the field shows an error and the dialog
                            // closes with a snackbar instead of saving.
                            if (newName.isBlank()) {
                                categoryEditText.error = getString(R.string.new_macador_color)
                                isNameValid = false
                            }
                            if (isNameValid) {
                                // A custom colour is renamed only when its hex is still in the
                                // saved set; a fixed colour is renamed under its Marker key.
                                if (colorName.contains("namemarker_")) {
                                    val savedColors1 = preferences!!.getStringSet("coresCustom", HashSet())!!
                                    val colorList = ArrayList(savedColors1)
                                    for (j in colorList.indices) {
                                        if (colorName.contentEquals("namemarker_" + colorList[j])) {
                                            preferencesEditor!!.putString("namemarker_" + colorList[j], newName.toString())
                                        }
                                    }
                                } else {
                                    preferencesEditor!!.putString(colorName, newName.toString())
                                }
                                preferencesEditor!!.commit()
                                dialog.dismiss()
                            } else {
                                Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), getString(R.string.new_macador_color), Snackbar.LENGTH_LONG).show()
                                dialog.dismiss()
                            }
                        }
                        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                            dialog.cancel()
                        }
                        builder.show()
                    }.show()
                }
            } catch (e: Exception) {
                // Any failure while applying the colour is printed and the callback ends there.
                println("Elvan ${e.localizedMessage}")
            }
        }
    }

    /**
     * Closes the controls panel and the apostolica notes, restores the floating buttons that were
     * hidden while verses were selected, and clears the selection through refreshVerses.
     */
    private fun hideAudioBar() {
        contentLayout.visibility = View.GONE
        if (versionId.contentEquals("apostolica")) scrollnotas.visibility = View.GONE
        if (fabVol.visibility == View.GONE) {
            fabVol.show()
            fabVol.isClickable = true
        }
        if (fabAva.visibility == View.GONE) {
            fabAva.show()
            fabAva.isClickable = true
        }
        animateReelButton(true)
        refreshVerses()
    }

    /**
     * Replaces the loading spinner with the seek bar.
     */
    private fun showSeekBar() {
        findViewById<ProgressBar>(R.id.audioLoading).visibility = View.GONE
        findViewById<SeekBar>(R.id.audioProgress).visibility = View.VISIBLE
    }

    /**
     * Width of the ad slot in dp for an adaptive banner. Before layout the slot width is 0 and the
     * screen width is used: 1080 px at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = if (windowManager != null) windowManager.defaultDisplay else null
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(R.id.fl_adplaceholder).width.toFloat()
        if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Takes the first timing larger than the current position in seconds as the verse now playing.
     * With timings 5.2, 11.8 and 20.1 and a position of 9000 ms, 9.0 is not below 5.2 but is below
     * 11.8, so index 1, the second verse, is marked.
     */
    private fun highlightVerse(currentPosition: Int) {

        try {
            val timeLimit = currentPosition * 0.001
            for (index in verseTexts.indices) {
                val nextString = verseTexts[index]
                // A byte-order mark may lead the first timing, so it is removed before parsing.
                val theTime = nextString?.replace("\uFEFF", "").toString()
                val tempo = java.lang.Double.parseDouble(theTime)
                if (timeLimit < tempo) {
                    if (index < verseTexts.size) {
                        // Only the verse now playing keeps the mark set by playback.
                        if (playingVerse != index) indexes[playingVerse] = 0
                        // Playback marks the verse in the same array as user selection, so actions
                        // that read indexes also see the playing verse.
                        indexes[index] = 1
                        playingVerse = index
                        // Hidden rows, such as empty ntlh or msgpt verses, do not move the audio
                        // bar.
                        if (verseItems!!.get(index).visibilidade != View.GONE) {
                            for (j in 0 until verseCount) {
                                if (j == index) {
                                    verseItems!!.get(j).audiobar = View.VISIBLE
                                } else {
                                    verseItems!!.get(j).audiobar = View.INVISIBLE
                                }
                            }
                            verseAdapter?.notifyDataSetChanged()
                            // The list is only scrolled when the playing row is not fully visible
                            // above the audio panel.
                            if (!isVerseVisible(index)) {
                                doAsync(null, NewPlanoTextoLaunchScroll(index, this))
                            }
                        }
                    }
                    // Only the first matching timing counts; later ones are larger as well.
                    break
                }
            }
        } catch (ex: Exception) {}
    }

    /**
     * A row counts as visible when its top is at or below the first visible row's top and its
     * bottom is at or above the audio panel's top. A row with no view gets top -100, which fails
     * the first test against a top of 0, and any exception also gives false.
     */
    private fun isVerseVisible(position: Int): Boolean {
        try {
            val recyclerView = findViewById<RecyclerView>(R.id.verses)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val first = layoutManager.findFirstVisibleItemPosition()
            val rowView = layoutManager.findViewByPosition(position)
            val firstView = layoutManager.findViewByPosition(first)
            val rowTop = rowView?.top ?: -100
            val rowBottom = rowView?.bottom ?: -50
            val firstTop = firstView?.top ?: 0
            val panelTop = findViewById<LinearLayout>(R.id.audioPanel).top
            if (rowTop >= firstTop && rowBottom <= panelTop) return true// view is visible
        }catch (e: java.lang.Exception){}
        return false // view not is visible
    }

    /**
     * Position in milliseconds extrapolated from the last reported state, since the session only
     * reports position at state changes.
     */
    private fun getCurrentPosition(): Int {
        // Before the first state arrives there is nothing to extrapolate from, so 0 is returned.
        if (playbackState == null) return 0
        // Atualiza o estado
        updatePlaybackState(MediaControllerCompat.getMediaController(this).playbackState)
        var currentPosition = playbackState?.position ?: 0L
        if (playbackState != null &&
            playbackState!!.state == PlaybackStateCompat.STATE_PLAYING) {
            // Calcule o deslocamento de tempo desde a última atualização
            val timeDiff = (SystemClock.elapsedRealtime() - (playbackState?.lastPositionUpdateTime ?: 0L)).toInt()
            // Adds the time since the last state update, scaled by speed. With position 40000,
            // 1000 ms elapsed and speed 1.5, the result is 41500.
            currentPosition += (timeDiff * (playbackState?.playbackSpeed ?: 0f)).toLong()
        }

        // Truncated to Int, which holds positions up to about 24 days.
        return currentPosition.toInt()
    }

    /**
     * Shows the loading spinner in place of the seek bar while the track buffers.
     */
    private fun showProgressBar() {
        findViewById<ProgressBar>(R.id.audioLoading).visibility = View.VISIBLE
        findViewById<SeekBar>(R.id.audioProgress).visibility = View.GONE
    }

    /**
     * Collects the verses of the current chapter that have reels. Keys look like
     * "<book>_<chapter>_<verse>"; the trailing '_' in the prefix keeps chapter 3 from matching
     * keys of chapter 31.
     */
    private fun fetchReelVerses() {
        bookmarks.clear()
        // The feature is on unless "rreels" is saved as false, and it only applies to Portuguese
        // versions; bookmarks was already cleared, so the verses get no reels.
        if (preferences?.getBoolean("rreels", true) == false) return
        if (!BibleUtils.isPortuguese(versionId)) return

        val ri = FirebaseRemoteConfig.getInstance()
        // An empty remote value is parsed as "{}".
        val json = if (ri.getString("biblereels").isNotEmpty()) ri.getString("biblereels") else "{}"
        val ip: PlanInfo = Gson().fromJson(json, PlanInfo::class.java)
        for (key in ip.string_cod) {
            if (key.startsWith(bookCode + "_" + chapter + "_")) {
                // Split the key into parts
                val parts = key.split("_")
                if (parts.size >= 3) {
                    // A third part that is not a number throws NumberFormatException, which is not
                    // caught here and reaches the outer catch in doInBackground.
                    bookmarks.add(parts[2].toInt()) // Add the bookmark as an integer
                }
            }
        }
    }

    private fun loadBannerAd() {
        findViewById<FrameLayout>(R.id.fl_adplaceholder).visibility = View.VISIBLE

        // Size and unit id are set right before the request.
        adView.adUnitId = getString(com.pelnevio.bibleoffline_pt_ra.R.string.banner_principal)
        adView.adSize = getAdSize()
        Log.v("Ads AdSize", getAdSize().toString())
        val adRequest = AdRequest.Builder()
            .build()
        adView.loadAd(adRequest)
    }

    /**
     * Opens the full audio panel with the play button showing and pause hidden, hides the compact
     * buttons, and hides the floating buttons so they do not cover the panel.
     */
    private fun showAudioPanel() {
        Log.v("PlanAudio", "audioBIGAnimation")
        findViewById<LinearLayout>(R.id.audioPanel).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.audioHeader).visibility = View.VISIBLE
        findViewById<TextView>(R.id.audioTitle).visibility = View.VISIBLE
        findViewById<Button>(R.id.audioOptionsButton).visibility = View.VISIBLE
        findViewById<TextView>(R.id.audioInfo).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.audioControls).visibility = View.VISIBLE
        findViewById<Button>(R.id.audioPlayButton).visibility = View.VISIBLE
        findViewById<Button>(R.id.audioPauseButton).visibility = View.INVISIBLE

        findViewById<ImageButton>(R.id.compactForwardButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.compactPlayButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.compactBackButton).visibility = View.GONE
        if (fabAva.visibility == View.VISIBLE) fabAva.hide()
        if (fabVol.visibility == View.VISIBLE) fabVol.hide()
        animateReelButton(false)

    }

    /**
     * expand is true when the floating buttons are being restored; the video button only comes
     * back when this chapter has a video.
     */
    private fun animateReelButton(expand: Boolean) {
        if (videoId.length > 1) {
            if (expand) fabVideo.show() else fabVideo.hide()
        } else {
            fabVideo.hide()
        }
    }

    /**
     * Hides the audio panel and resets its inner controls to the full layout, so the next
     * showAudioPanel starts from the same state.
     */
    private fun closeAudioPanel() {
        Log.v("PlanAudio", "audioCLOSEAnimation")
        val mainLayout = findViewById<LinearLayout>(R.id.audioPanel) // LinearLayout principal
        Log.v("PlanAudio", mainLayout.visibility.toString())
        mainLayout.visibility = View.GONE
        Log.v("PlanAudio", "audioCLOSEAnimation GONE")
        Log.v("PlanAudio", mainLayout.visibility.toString())
        findViewById<LinearLayout>(R.id.audioHeader).visibility = View.VISIBLE
        findViewById<TextView>(R.id.audioTitle).visibility = View.VISIBLE
        findViewById<Button>(R.id.audioOptionsButton).visibility = View.VISIBLE
        findViewById<TextView>(R.id.audioInfo).visibility = View.VISIBLE

        findViewById<ImageButton>(R.id.compactForwardButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.compactPlayButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.compactBackButton).visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.audioControls).visibility = View.VISIBLE
        findViewById<Button>(R.id.audioPlayButton).visibility = View.VISIBLE
        findViewById<Button>(R.id.audioPauseButton).visibility = View.INVISIBLE

        if (fabAva.visibility != View.VISIBLE) fabAva.show()
        // The audio button is only restored off the first plan entry, the same rule onCreate and
        // refreshVerses use.
        if (fabVol.visibility != View.VISIBLE && currentPosition != 0) fabVol.show()
        animateReelButton(true)
    }

    /**
     * Opens the chapter video in the YouTube app; when no app handles that intent,
     * BibleUtils.openLink opens the short video link with the book name and chapter as title.
     */
    private fun playVideo() {
        // Create an intent to open YouTube
        val intent = YouTubeIntents.createPlayVideoIntent(this, videoId)
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // No app can handle the intent: fall back to the link
            BibleUtils.openLink(this, "https://youtu.be/" + videoId, livros[BibleUtils.getBookIndex(bookCode)] + " " + chapter)
        }
    }

    /**
     * Builds the media id as base URL + "/audio/" + version + "/" + backgroundId + "/" + book +
     * "_" + chapter + ".mp3", so version "acf", background "16" and chapter 1 end in
     * "acf/16/<book>_1.mp3". checkMediaChanged later parses the book and chapter back from that
     * last segment.
     */
    private fun playAudio(mediaController: MediaControllerCompat) {
        audioBaseUrl = BibleUtils.getBaseUrl() + "/audio/"
        val audioFileToPlay = "$audioBaseUrl$versionId/$backgroundId/${bookCode}_$chapter.mp3"

        // A paused track resumes, an idle session starts this chapter and a playing one pauses;
        // any other state, such as stopped or buffering, leaves playback as it is.
        when (mediaController.playbackState.state) {
            PlaybackStateCompat.STATE_PAUSED -> {
                mediaController.transportControls.play()
            }
            PlaybackStateCompat.STATE_NONE -> {
                try {
                    val mediaBundle = Bundle()
                    // Sent to the service together with the media id.
                    mediaBundle.putBoolean("noplaylist", true)
                    mediaController.transportControls.playFromMediaId(audioFileToPlay, mediaBundle)
                    showAudioPanel()
                } catch (ex: Exception) {}
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                mediaController.transportControls.pause()
            }
        }
    }

    /**
     * Marks this plan entry as read, then opens the next entry's screen or, at the end of the
     * plan, finishes. withAudio is forwarded so the next screen starts playing when its session
     * becomes idle.
     */
    private fun saveAndAdvance(withAudio: Boolean = false) {
        Log.v("Plano: Salvar ", "${extraContent}_${extraStart}_$currentPosition")
        // The key is "<plan>_<tab>_<position>": plan "p1", tab 2 and position 4 give "p1_2_4".
        preferencesEditor!!.putBoolean("${extraContent}_${extraStart}_$currentPosition", true)
        preferencesEditor!!.commit()

        // Incremented before the bound check, so the check is on the index of the next entry.
        currentPosition++

        if (currentPosition < max) {

            val embedAudio = Intent(this, NewPlanoTexto::class.java)

            // The next screen's class comes from the next entry's namecod; a value not listed
            // keeps NewPlanoTexto.
            if (planItems != null) {
                val boasVindas = planItems?.get(currentPosition)?.namecod
                if (boasVindas != null) {
                    if ("texto".contentEquals(boasVindas))
                        embedAudio.setClass(this, DevPlanoTextoActivity::class.java)
                    if ("versiculo".contentEquals(boasVindas))
                        embedAudio.setClass(this, NewPlanoTexto::class.java)
                    if ("video".contentEquals(boasVindas))
                        embedAudio.setClass(this, VideoPlanoActivity::class.java)
                    if ("audio".contentEquals(boasVindas))
                        embedAudio.setClass(this, AudioPlanoActivity::class.java)
                    if ("imagem".contentEquals(boasVindas))
                        embedAudio.setClass(this, ImagemPlanoActivity::class.java)
                }
                // The model is passed on so the next screen resolves its entry the same way.
                embedAudio.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
            } else {
                embedAudio.setClass(this, NewPlanoTexto::class.java)
            }
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, total)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_WITHAUDIO, withAudio)
            embedAudio.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(
                embedAudio,
                ActivityOptions.makeCustomAnimation(
                    context,
                    R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left
                ).toBundle()
            )
            // This screen is closed so back does not return to the entry just read.
            finish()
        } else {
            // Past the last entry: the last tab index is worked out to decide whether the whole
            // plan is done.
            if(planItems!=null){
                // With a plan model, EXTRA_PLANO_TAB_TOTAL gave the number of days.
                initialVerse = total - 1
            }else{
                // Without a model, the plan's tabs are the items of the string-array named by
                // extraContent, so the last tab is its length minus 1.
                val contentResourceId = resources.getIdentifier(
                    this.extraContent,
                    "array", packageName
                )
                val viewTabArray = resources.obtainTypedArray(contentResourceId)

                // Recupera o tamanho da TAB
                initialVerse = viewTabArray.length() - 1
                viewTabArray.recycle()
            }
            Log.v("Plano: Total ", "$initialVerse Tab:Position: $extraStart")
            // Only finishing the last entry of the last tab cancels the plan's reminder.
            if (extraStart == initialVerse) {
                extraContent?.let { cancelNotification(it, "", "", false) }
            }
            // The increment is undone, since no new screen took that position.
            currentPosition--
            finish()
        }

    }

    /**
     * Wired to the notes button of the controls panel.
     */
    private fun onNotesButtonClick(plano: NewPlanoTexto, view: View) {
        plano.openNotes()
    }

    /**
     * Stops audio only while it is playing, then clears the selection. Without a controller the
     * call throws and nothing happens.
     */
    private fun stopPlayback() {


        try {
            val mediaController = MediaControllerCompat.getMediaController(this)

            if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {

                mediaController.transportControls.pause()
                mediaController.transportControls.stop()
                refreshVerses()
            }
        } catch (ignored: Exception) {

        }

    }

    /**
     * Collects the selected verses for the notes screen. stringbuilderl is the range from the
     * first selected verse to the current one: verses 3, 5 and 7 give "3", then "3-5", then "3-7".
     */
    private fun openNotes() {
        tokens1anot = ""
        var stringbuilder = ""
        var stringbuilderc = ""
        var stringbuilderl = ""
        var countStrings = 0
        for (verseNumber in 0 until verseCount) {
            // Only the selected verses
            if (indexes[verseNumber] == 1) {
                if (countStrings == 0) {
                    stringbuilderc = "" + (verseNumber + 1)
                    stringbuilderl = "" + (verseNumber + 1)
                    countStrings++
                } else {
                    stringbuilderl = "$stringbuilderc-${verseNumber + 1}"
                }

                // Retrieves the verse text and takes its first word as the verse id
                val contentText =
                    verseItems!![verseNumber].noti
                // Ends up holding the plain text of the last selected verse, which is sent as
                // shareText.
                stringbuilder = Html.fromHtml(contentText).trim().toString()
                val contentLines = stringbuilder.split(" ")
                // The leading word of the verse text is its label, so the note is keyed on the
                // last selected verse.
                tokens1anot = contentLines.dropLastWhile(String::isEmpty).toTypedArray()[0]
                // Analytics to track added notes
                try {
                    val params = Bundle()
                    params.putString(
                        FirebaseAnalytics.Param.ITEM_ID,
                        "$bookCode" + "_" + chapter + "_" + tokens1anot
                    )
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("notes", params)
                } catch (ignored: Exception) {
                }
            }
        }
        // Opens the notes activity for a result
        val verseItem: String?
        verseItem =
            preferences!!.getString(
                "anotacoes_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + tokens1anot,
                ""
            )

        Log.v("Tiago", tokens1anot)

        // The selection is cleared only after everything above has been read from it.
        hideAudioBar()
        refreshVerses()
        val intent = Intent(this, AnotacoesNew::class.java)
        intent.putExtra("livrod", bookCode)
        intent.putExtra("capd", chapter)
        intent.putExtra("verd", tokens1anot)
        intent.putExtra("shareText", stringbuilder)
        intent.putExtra("shareText1", stringbuilderl)
        intent.putExtra("shareText3", verseItem)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
        // MAX_VERSES is the request code onActivityResult checks before reloading the chapter.
        this.startActivityForResult(intent, MAX_VERSES)
    }

    /**
     * Wired to the share-image button: showNotes(true) goes straight to the image screen without
     * the share dialog.
     */
    private fun onShareImageClick(plano: NewPlanoTexto, view: View) {
        plano.showNotes(true)
    }

    /**
     * Wired to the next button; advances without requesting audio on the next screen.
     */
    private fun onNextButtonClick(plano: NewPlanoTexto, view: View) {
        plano.saveAndAdvance(false)
    }

    /**
     * cancel(false) lets a tick already running finish but stops later ones.
     */
    private fun cancelProgressTask() {
        scheduledTask?.cancel(false)
    }

    /**
     * With fromControl true while playing, only the audio panel is opened or closed. Otherwise the
     * use is logged and playAudio starts, pauses or resumes, unless the version is niv, the book
     * is not one of the two free ones and the purchase flag is false, in which case a buy dialog
     * is shown.
     */
    private fun togglePlayback(fromControl: Boolean) {
        try {
            val mediaController = MediaControllerCompat.getMediaController(this)
            if (fromControl && mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                if (findViewById<LinearLayout>(R.id.audioPanel).visibility == View.VISIBLE) {
                    closeAudioPanel()
                } else {
                    Log.v("Tiago", "Entrei aqui no true")
                    showAudioPanel()
                }
                return
            } else {
                // analytics de utilização do audio
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "$bookCode" + "_" + chapter)
                params.putString("versionsid", versionId)
                analytics!!.logEvent("audioverse", params)
                // Collects the text of all verses
                var i: Int
                var highlightedText = ""
                if (fromControl) {
                    try {
                        i = 0
                        while (i < verseCount) {
                            highlightedText = highlightedText + " " + verseItems!![i].noti
                            i++

                        }
                    } catch (ignored: Exception) {
                    }
                }
                // Shows a buy dialog when the NIV version is not owned, except for books 01O and 40N
                if (
                    "niv" != versionId || bookCode == "01O" || bookCode == "40N" || false != nivPurchased
                ) {

                    playAudio(mediaController)

                } else {
                    val texto = this
                    // The positive button opens the purchase screen; cancel does nothing.
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.nivbuydialogtext))
                        .setTitle(getString(R.string.nivbuydialogtitle))
                        .setCancelable(true)
                        .setPositiveButton(
                            this.getString(R.string.nivbuydialogviewprice),
                            DialogInterface.OnClickListener { di,i ->onNivBuyClick(texto,di,i)})
                        .setNegativeButton(
                            getString(R.string.cancel),
                            DialogInterface.OnClickListener { di,i ->onCancelDialogClick(di,i)})
                        .show()
                }
            }
            // Runs after either branch, so starting audio from the controls also clears the verse
            // selection.
            refreshVerses()
        } catch (e: Exception) {
            // Any failure, such as no controller before the session connects, is printed and
            // ignored.
            print("Tiago " + e.localizedMessage)
        }
    }

    /**
     * "transparent" removes the verse's "cores_<bookIndex>_<chapter>_<verse>" preference; any
     * other name is stored under that key. In both cases the row's background and text colour are
     * recomputed at once.
     */
    private fun setVerseColor(colorName: String, position: Int) {
        if (colorName.contentEquals("transparent")) {
            verseItems!![position].cores = "transparent"
            verseItems!![position].getBookmarkBack = BibleUtils.bookmarkBackground(
                verseItems!![position].cores, context
            )
            verseItems!![position].getTextColor =
                BibleUtils.textColor(verseItems!![position].cores, context, modo)
            preferencesEditor!!.remove(
                "cores_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + verseItems!![position].versiculo
            )
            preferencesEditor!!.commit()
        } else {
            verseItems!![position].cores = colorName
            verseItems!![position].getBookmarkBack = BibleUtils.bookmarkBackground(
                verseItems!![position].cores, context
            )
            verseItems!![position].getTextColor =
                BibleUtils.textColor(verseItems!![position].cores, context, modo)
            preferencesEditor!!.putString(
                "cores_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + verseItems!![position].versiculo,
                colorName
            )
            preferencesEditor!!.commit()

            // Analytics to track highlighting
            try {
                val params = Bundle()
                params.putString("color", colorName)
                params.putString(
                    FirebaseAnalytics.Param.ITEM_ID,
                    "$bookCode" + "_" + chapter + "_" + verseItems!![position].versiculo
                )
                params.putString("versionsid", versionId)
                analytics!!.logEvent("highlightverse", params)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Opens the controls panel for the selected verses and hides the floating buttons; position
     * only decides whether an apostolica note exists to show.
     */
    private fun showControls(position: Int) {

        // Shows color picker if hidden
        if (contentLayout.visibility == View.GONE) {
            contentLayout.visibility = View.VISIBLE
            // The notes area is made visible only when the panel was closed and the tapped verse
            // has a note.
            if ("apostolica" == versionId && aponote[position] != null) {
                scrollnotas.visibility = View.VISIBLE
            }
        }

        // Hides and disables the floating buttons when shown
        if (fabVol.visibility == View.VISIBLE) {
            fabVol.hide()
            fabVol.isClickable = false
        }
        if (fabAva.visibility == View.VISIBLE) {
            fabAva.hide()
            fabAva.isClickable = false
        }
        animateReelButton(false)
    }

    /**
     * Positive button of the niv buy dialog.
     */
    private fun onNivBuyClick(plano: NewPlanoTexto, dialog: DialogInterface, id: Int) {
        val intent = Intent(plano, NivLiveBuyActivity::class.java)
        plano.startActivity(intent)
    }

    /**
     * Schedules a tick 100 ms from now and then every 1000 ms; the tick runs on the scheduler
     * thread and only posts positionUpdater to the main thread.
     */
    private fun startProgressUpdates() {
        // Garante que o runner anterior dá o cancel
        cancelProgressTask()
        // After onDestroy has shut the scheduler down, scheduling would be rejected, so nothing is
        // scheduled.
        if (!scheduler.isShutdown) {
         val texto = this
            scheduledTask = scheduler.scheduleAtFixedRate(
                { texto.postProgressUpdate(texto) }, 100L,
                1000L, TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Applies the track's duration to the seek bar and label and takes the verse timings from the
     * album field. Metadata without a positive duration is ignored, leaving the previous timings.
     */
    private fun updateMediaMetadata(metadata: MediaMetadataCompat?) {
        if (metadata == null) {
            return
        }
        val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        if (duration <= 0) {
            return
        }

        findViewById<SeekBar>(R.id.audioProgress).max = duration
        findViewById<TextView>(R.id.playRemainingTime).text = formatTime(duration)

        val verses = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
        // The album field carries the end time of each verse, comma-separated.
        if (verses != null) {
            verseTexts.clear()

            verseTexts = verses.split(",")
                .dropLastWhile(String::isEmpty).toMutableList()
        }
        else {
            // Without timings, "naotem" is put at the front; updateProgress and seekToNextVerse
            // look for that marker.
            verseTexts.add(0,"naotem")
        }
        // allVerses and verseTexts refer to the same list.
        allVerses = verseTexts
    }

    private fun onCancelDialogClick(dialog: DialogInterface, id: Int) {

    }

    /**
     * Called from the scheduler thread, so it only hands the update to the main-thread handler.
     */
    private fun postProgressUpdate(texto: NewPlanoTexto) {
        texto.handler.post(texto.positionUpdater)
    }

    /**
     * Parses the playing media id back into book and chapter: a last segment "<book>_12.mp3"
     * becomes ["<book>", "12"]. When either differs from this screen's chapter, playback is
     * stopped.
     */
    private fun checkMediaChanged() {
        // Stops the audio when the loaded track is from another book or chapter
        val mediaController = MediaControllerCompat.getMediaController(this)
        if (mediaController?.metadata != null && mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            // Retrieves info from loaded track
            val mediaId = mediaController.metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            val mediaTrackInfo = mediaId
                .substringAfterLast("/")
                .replace(".mp3", "").split("_")
            if (mediaTrackInfo.size >= 2) {
                val loadedBook = mediaTrackInfo[0]
                // A chapter part that is not a number throws; the callers catch it.
                val loadedChapter = Integer.parseInt(mediaTrackInfo[1])
                if (!loadedBook.contentEquals(bookCode )|| chapter != loadedChapter){
                    stopPlayback()
                }
            }
        }
    }

    /**
     * Bookmarks every selected verse under "bookmark_<bookIndex>_<chapter>_<first verse>" with
     * "Book chapter: text" as value. The flags array remembers exactly which verses were saved, so
     * the snackbar's undo removes only those.
     */
    private fun addBookmark() {
        val removeBookmarkFlags = IntArray(indexes.size)
        var i = 0
        while (i < verseCount) {
            // Carrega o versículo para salvar nas preferences
            removeBookmarkFlags[i] = 0
            if (indexes[i] == 1) {
                val contentText = verseItems!![i].noti
                val contentTextToHtml =
                    Html.fromHtml(contentText).toString()
                val contentTextTitle = contentTextToHtml.trim().split(" ")
                val verseItem =
                    contentTextTitle.dropLastWhile(String::isEmpty).toTypedArray()[0].trim()
                // A label such as "3-4" is split on '-', and the first part, "3", is used in the
                // key.
                val selectedVerses = verseItem.split("-".toRegex()).dropLastWhile(String::isEmpty)
                    .toTypedArray()
                val safedPart =
                    livros[BibleUtils.getBookIndex(bookCode)] + " " + chapter + ": " + contentTextToHtml
                preferencesEditor!!.putString(
                    "bookmark_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + selectedVerses[0],
                    safedPart
                )
                preferencesEditor!!.commit()
                backupManager!!.dataChanged()

                removeBookmarkFlags[i] = 1

                // Analytics to track added bookmarks
                try {
                    val params = Bundle()
                    params.putString(
                        FirebaseAnalytics.Param.ITEM_ID,
                        this.bookCode + "_" + chapter + "_" + selectedVerses[0]
                    )
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("bookmark", params)
                } catch (e: Exception) {
                }
            }
            ++i
        }
        // Undo hands the flags to clearBookmarks, which removes the same keys.
        val removeBookmarkSnackbar =
            Snackbar.make(findViewById<View>(R.id.coordinator) as CoordinatorLayout,
                this.getString(R.string.bookmarkm), Snackbar.LENGTH_LONG
            )
                .setActionTextColor(Color.WHITE).setAction(
                    this.getString(R.string.undo),
                    View.OnClickListener { v ->clearBookmarks(removeBookmarkFlags,v)}
                )
        removeBookmarkSnackbar.show()
        // The selection is cleared only after all bookmarks are written.
        hideAudioBar()
        refreshVerses()
    }

    /**
     * Stores the state and updates the play icons and ticker. Only the playing state starts the
     * ticker; every other handled state cancels it.
     */
    private fun updatePlaybackState(state: PlaybackStateCompat?) {
        if (state == null) return
        playbackState = state
        when (state.state) {
            PlaybackStateCompat.STATE_PAUSED -> {
                try {
                    showSeekBar()
                    findViewById<ImageButton>(R.id.playb).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    findViewById<ImageButton>(R.id.playba).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    cancelProgressTask()
                } catch (e: Exception) { }
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                try {
                    showSeekBar()
                    findViewById<ImageButton>(R.id.playb).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_pause_black_24dp)
                    findViewById<ImageButton>(R.id.playba).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_pause_black_24dp)
                    startProgressUpdates()
                } catch (e: Exception) { }
            }
            // A stopped session closes the audio panel. With autoScroll set, the plan advances and
            // asks the next screen to play, so listening continues from entry to entry.
            PlaybackStateCompat.STATE_STOPPED -> {
                Log.v(TAG, "! STATE_STOPPED")
                try {
                    showSeekBar()
                    findViewById<ImageButton>(R.id.playb).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    findViewById<ImageButton>(R.id.playba).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    cancelProgressTask()
                    MediaControllerCompat.getMediaController(this).transportControls.stop()
                    try { closeAudioPanel(); refreshVerses() } catch (e: Exception) { }
                    if (autoScroll) {
                        autoScroll = false
                        saveAndAdvance(true)
                    }
                } catch (e: Exception) { }
            }
            // An idle session with extraFlag set starts this chapter's audio once; extraFlag is
            // cleared so a later idle state does not start it again.
            PlaybackStateCompat.STATE_NONE -> {
                Log.v(TAG, "! STATE_NONE")
                try {
                    showSeekBar()
                    findViewById<ImageButton>(R.id.playb).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    findViewById<ImageButton>(R.id.playba).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    cancelProgressTask()
                    if (extraFlag) {
                        Log.v(TAG, "STATE_ Entrei with audio")
                        resumeMediaSync()
                        extraFlag = false
                    } else {
                        Log.v(TAG, "STATE_ NAO Entrei with audio")
                    }
                } catch (e: Exception) { }
            }
            // Buffering shows the spinner and the play icon until the session reports playing.
            PlaybackStateCompat.STATE_BUFFERING -> {
                try {
                    if (!audioPrepared) {
                        showProgressBar()
                        audioPrepared = false
                    }
                    findViewById<ImageButton>(R.id.playb).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    findViewById<ImageButton>(R.id.playba).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
                    cancelProgressTask()
                } catch (e: Exception) { }
            }
            // Any error stops playback, closes the panel and shows the download message.
            PlaybackStateCompat.STATE_ERROR -> {
                showSeekBar()
                MediaControllerCompat.getMediaController(this).transportControls.stop()
                try { closeAudioPanel(); refreshVerses() } catch (e: Exception) { }
                cancelProgressTask()
                val layout = findViewById<CoordinatorLayout>(R.id.coordinator)
                Snackbar.make(layout, getString(
                        com.pelnevio.bibleoffline_pt_ra.R.string.isdownload), Snackbar.LENGTH_LONG).show()
            }
            // Skipping is answered with pause then play, and the new track is compared with this
            // chapter.
            PlaybackStateCompat.STATE_SKIPPING_TO_NEXT -> {
                MediaControllerCompat.getMediaController(this).transportControls.pause()
                MediaControllerCompat.getMediaController(this).transportControls.play()
                checkMediaChanged()
            }
            else -> Log.v(TAG, "Unhandled STATE ${state.state}")
        }
    }

    /**
     * bookmarkFlags must hold at least verseCount entries. Each entry equal to 1 has its bookmark
     * preference removed and is then reset to 0. The editor commits and the backup manager is
     * notified once per verse, not once per call.
     */
    private fun clearBookmarks(bookmarkFlags: IntArray, v: View) {
        for (i in 0 until verseCount) {
            if (bookmarkFlags[i] == 1) {
                // The verse text is turned into plain text the same way addBookmark did, so the
                // rebuilt key matches the one that was saved.
                val noti = Html.fromHtml(verseItems!![i].noti)
                // The verse number is the first word of the note, up to any '-'
                val verseNumber = noti.toString().trim()
                    .split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0].trim()
                    .split("-".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val verseId = verseNumber[0]
                val getBookmarkSet = "bookmark_${BibleUtils.getBookIndex(bookCode)}_${chapter}_$verseId"
                preferencesEditor!!.remove(getBookmarkSet)
                preferencesEditor!!.commit()
                backupManager!!.dataChanged()
                // Resetting the flag makes a repeated call with the same array remove nothing.
                bookmarkFlags[i] = 0
            }
        }
    }

    /**
     * One tick: highlights the playing verse, moves the seek bar and elapsed time, and stops audio
     * that belongs to another chapter.
     */
    private fun updateProgress() {
        if (playbackState == null) return
        try {
            val mediaController = MediaControllerCompat.getMediaController(this)
            if (mediaController.metadata != null) {
                val baseProgress = playbackState?.position ?: 0L
                val currentPosition = getCurrentPosition()
                val metadataLength = mediaController.metadata.getLong(
                        "android.media.metadata.DURATION")
                // Verses are highlighted only while the position is below the metadata duration
                // and the controller is playing.
                if (currentPosition * 0.001 < metadataLength * 0.001) {
                    val mediaState = mediaController.playbackState
                    if (mediaState.state == PlaybackStateCompat.STATE_PLAYING) {
                        // Highlighting needs timings, so it is skipped when the list is empty.
                        if (verseTexts.isNotEmpty() && verseTexts[0] !== "naotem") {
                            highlightVerse(currentPosition)
                        }
                    }
                }
                if (playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                    // The time since the state's stored timestamp is scaled by the speed. With base
                    // 10000 ms, 1500 ms elapsed and speed 1.0, progress is 11500 and the label reads "00:11".
                    val timeDelta = (SystemClock.elapsedRealtime() - (playbackState?.lastPositionUpdateTime ?: 0L)).toInt()
                    val progress = baseProgress + (timeDelta * (playbackState?.playbackSpeed ?: 0f)).toLong()
                    findViewById<SeekBar>(R.id.audioProgress)
                        .setProgress(progress.toInt())
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(progress)
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(progress) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))
                    findViewById<TextView>(R.id.AT).text =
                            String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds)
                }
            }
            // Runs on every tick, playing or not, so a track from another chapter is stopped
            // within a second.
            checkMediaChanged()
        } catch (e: Exception) { }
    }

    /**
     * For every selected verse, puts back the niv footnote rendering, the saved colour and the
     * audio bar of the reading range, and clears the selection. Then closes the controls panel and
     * restores the floating buttons when no panel covers them.
     */
    private fun refreshVerses() {
        try {
            for (i in 0 until verseCount) {
                if (indexes[i] == 1) {
                    if (versionId.contentEquals("niv")) {
                        if (notchValues[i]!! > 0) {
                            verseItems!![i].noti = notificationTexts[i]
                            verseItems!![i].notiHTML = HtmlCompat.fromHtml(
                                notificationTexts[i].toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    // The colour is looked up by the 1-based verse number.
                    bookAbbrev = preferences!!.getString(
                            "cores_${BibleUtils.getBookIndex(bookCode)}_${chapter}_${i+1}", "")
                    verseItems!![i].cores = bookAbbrev
                    verseItems!![i].getBookmarkBack =
                        BibleUtils.bookmarkBackground(verseItems!![i].cores, context)
                    val color = BibleUtils.textColor(verseItems!![i].cores,
                        context, modo)
                    verseItems!![i].getTextColor = color
                    // Indices from currentBook-1 up to chapter-1 get audiobar VISIBLE, and all
                    // others get INVISIBLE. With currentBook 3 and chapter 5, indices 2, 3 and 4
                    // get VISIBLE.
                    if (i < verfim && ver - 1 <= i) {
                        verseItems!![i].audiobar = View.VISIBLE
                    } else {
                        verseItems!![i].audiobar = View.INVISIBLE
                    }
                    // Clearing each slot as it is handled leaves no verse selected after the loop.
                    indexes[i] = 0
                }
            }
            verseAdapter!!.notifyDataSetChanged()
        } catch (e: Exception) { }
        try {
            if (contentLayout.visibility == View.VISIBLE) {
                contentLayout.visibility = View.GONE
                if (versionId.contentEquals("apostolica")) {
                    scrollnotas.visibility = View.GONE
                }
            }
            // The floating buttons return only when the audio panel is closed too.
            if (contentLayout.visibility == View.GONE) {
                if (findViewById<LinearLayout>(R.id.audioPanel).visibility == View.GONE) {
                    if (fabVol.isGone) {
                        fabVol.show()
                        fabVol.isClickable = true
                    }
                    if (fabAva.isGone) {
                        fabAva.show()
                        fabAva.isClickable = true
                    }
                    animateReelButton(true)
                }
            }
            // Applied last so the first plan entry never ends up with the audio button shown.
            if (currentPosition == 0) {
                fabVol.hide()
            }
            // Rebuilds the menu, which onCreateOptionsMenu fills from the current book and
            // chapter.
            invalidateOptionsMenu()
        } catch (e: Exception) { }
    }

    /**
     * Opens the previous plan entry. At position 0 the decrement gives -1, which is undone and
     * nothing happens.
     */
    private fun goToPrevious() {
        currentPosition = currentPosition - 1
        if (currentPosition >= 0) {
            var intent: Intent = Intent(this, NewPlanoTexto::class.java)
            if (planItems != null) {
                val planItem = planItems?.get(currentPosition)
                // Each flag compares namecod with one screen type; at most one can match, and no
                // match keeps NewPlanoTexto.
                val isTexto = planItem?.namecod?.let { "texto".contentEquals(it) } ?: false
                val isVersiculo = planItem?.namecod?.let { "versiculo".contentEquals(it) } ?: false
                val isVideo = planItem?.namecod?.let { "video".contentEquals(it) } ?: false
                val isAudio = planItem?.namecod?.let { "audio".contentEquals(it) } ?: false
                val isImagem = planItem?.namecod?.let { "imagem".contentEquals(it) } ?: false
                if (isTexto) { intent = Intent(this, DevPlanoTextoActivity::class.java) }
                if (isVersiculo) { intent = Intent(this, NewPlanoTexto::class.java) }
                if (isVideo) { intent = Intent(this, VideoPlanoActivity::class.java) }
                if (isAudio) { intent = Intent(this, AudioPlanoActivity::class.java) }
                if (isImagem) { intent = Intent(this, ImagemPlanoActivity::class.java) }
                intent.putParcelableArrayListExtra(
                        ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
            } else {
                intent = Intent(this, NewPlanoTexto::class.java)
            }
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, total)
            // No EXTRA_PLANO_WITHAUDIO is sent, so the previous entry does not start playing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        } else {
            currentPosition = currentPosition + 1
        }
    }

    /**
     * Copies the selected verses as "Book chapter: text" plus a link to the first selected verse.
     * tempverse takes the 1-based number of the first selected verse.
     */
    private fun copyVerses() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        var totalverse = ""
        var tempverse = "1"
        var total = 1
        for (i in 0 until verseCount) {
            if (indexes[i] == 1) {
                val noti = Html.fromHtml(verseItems!![i].noti)
                val verseNum = noti.toString().trim()
                totalverse += " $verseNum"
                if (total == 1) {
                    tempverse = "" + (i + 1)
                    total = 0
                }
                if (versionId.contentEquals("niv")) {
                    if (notchValues[i]!! > 0) {
                        // For niv the footnotes are removed from all text gathered so far: "In the
                        // {a} beginning" becomes "In the {} beginning", then "In the  beginning",
                        // then "In the beginning".
                        val notisFiltrado = Regex(
                                "(?<=\\{).*?(?=\\})").replace(totalverse, "")
                        val notisRemovido = Regex(
                                "\\{\\}").replace(notisFiltrado, "")
                        totalverse = Regex(
                                "  ").replace(notisRemovido, " ")
                    }
                }
                try {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "$bookCode" +
                            "_" + chapter + "_" + (i + 1))
                    bundle.putString("versionsid", versionId)
                    analytics!!.logEvent("copyverse", bundle)
                } catch (e: Exception) { }
            }
        }

        val appNameRaw = getString(com.pelnevio.bibleoffline_pt_ra.R.string.app_name)
        if (versionId.contentEquals("kja")) {
        }
        if (versionId.contentEquals("apostolica")) {
            val apoName = getString(com.pelnevio.bibleoffline_pt_ra.R.string.apo_biblia_menu)
        }

        val verseLabel = livros[BibleUtils.getBookIndex(bookCode)]
        // A fixed character sequence is removed from the text before it is trimmed.
        val messageid = ("$verseLabel $chapter:${
            totalverse.replace("\uD83D\uDCAC", "").trim()}\n" +
                " https://scripture.example/app/$versionId/$bookCode/$chapter/$tempverse")

        clipboard.setPrimaryClip(ClipData.newPlainText(
                getString(com.pelnevio.bibleoffline_pt_ra.R.string.versiculo),
                messageid))
        val snackbarView = findViewById<CoordinatorLayout>(R.id.coordinator)
        Snackbar.make(snackbarView, getString(
                com.pelnevio.bibleoffline_pt_ra.R.string.copiarm), Snackbar.LENGTH_LONG).show()
        // The selection is cleared after the clipboard is set.
        hideAudioBar()
        refreshVerses()
    }

    /**
     * Copies the apostolica explanation shown in the notes area, with the passage label in front
     * and the apostolica name after.
     */
    private fun copyCommentary() {
        val textToCopy = textnotas.text.toString()
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val title = getString(
                com.pelnevio.bibleoffline_pt_ra.R.string.apo_biblia_menu)
        val verseLabel = livros[BibleUtils.getBookIndex(bookCode)]
        val apoLine = ("Explicação da passagem $verseLabel $chapter:${
            textToCopy.replace("\uD83D\uDCAC", "")} - $title")
        clipboard.setPrimaryClip(ClipData.newPlainText(
                getString(com.pelnevio.bibleoffline_pt_ra.R.string.apo_biblia_menu),
                apoLine))
        val snackbarView = findViewById<CoordinatorLayout>(R.id.coordinator)
        Snackbar.make(snackbarView, getString(
                com.pelnevio.bibleoffline_pt_ra.R.string.copiarm), Snackbar.LENGTH_LONG).show()
        hideAudioBar()
        refreshVerses()
    }

    /**
     * Stops audio before opening the language list. Request code 500 does not match MAX_VERSES, so
     * its result goes to the Facebook callback manager.
     */
    private fun openLanguages(view: View) {
        try {
            stopPlayback()
            val intent = Intent(this, LangNewActivity::class.java)
            startActivityForResult(intent, 500)
            overridePendingTransition(
                    com.pelnevio.bibleoffline_pt_ra.R.anim.bottom_up,
                    com.pelnevio.bibleoffline_pt_ra.R.anim.bottom_down)
        } catch (e: Exception) { }
    }

    /**
     * Gathers the selected verses for sharing: their plain text, their 1-based numbers joined with
     * ';', such as "3;5;7", and the index of the first one. asImage skips the share dialog and
     * opens the image screen.
     */
    private fun showNotes(imgFromHere: Boolean = false) {
        firstVersePos = 0
        val maxVerses = verseCount

        var fullNotes = ""
        var verseNumbers = ""
        var notesFound = false

        for (i in 0 until maxVerses) {
            if (indexes[i] != 1) continue

            if (!notesFound) {
                firstVersePos = i
                notesFound = true
            }

            val verseNumber = i + 1
            val note = Html.fromHtml(verseItems!![i].noti).toString().trim()

            fullNotes += " $note"

            verseNumbers = if (verseNumbers.isEmpty()) {
                "$verseNumber"
            } else {
                "$verseNumbers;$verseNumber"
            }

            if (versionId == "niv") {
                val punctuationCount = notchValues[i]!!
                if (punctuationCount > 0) {
                    fullNotes = fullNotes
                        .replace(Regex("(?<=\\{).*?(?=\\})"), "")
                        .replace(Regex("\\{\\}"), "")
                        .replace(Regex("  "), " ")
                }
            }
        }

        // The name appended to the shared text depends on the version.
        val appName = when (versionId) {
            "kja" -> "B\u00edblia KJA Offline"
            "apostolica" -> getString(R.string.apo_biblia_menu)
            else -> getString(R.string.app_name)
        }

        // shareTitle has no app name and is used for the short WhatsApp text; shareSubject adds it
        // and is used for Facebook and other apps.
        val shareTitle =
            "${livros[BibleUtils.getBookIndex(bookCode)]} $chapter" +
                    ":${fullNotes.replace("\uD83D\uDCAC", "")}"

        val shareSubject =
            "${livros[BibleUtils.getBookIndex(bookCode)]} " +
                    "$chapter:${fullNotes.replace("\uD83D\uDCAC", "")} - $appName"


        // The selection is cleared here; all needed values are already captured.
        hideAudioBar()
        invalidateOptionsMenu()

        // Share the notes of the selected verses
        shareVerse(shareSubject, bookCode, chapter, firstVersePos!!, verseNumbers, shareTitle, imgFromHere)

    }

    /**
     * Seeks to the start of the previous verse. The first timing above the position is the end of
     * the playing verse i, so timing i - 2 is where verse i - 1 starts. With 5.2, 11.8 and 20.1
     * and a position of 15 s, i is 2 and the seek goes to 5200 ms.
     */
    private fun seekToPreviousVerse() {
        val controller = MediaControllerCompat.getMediaController(this@NewPlanoTexto)
        val currentPosition = getCurrentPosition().toDouble()

        try {
            val currentAudioSeconds = currentPosition * 0.001
            for (i in allVerses.indices) {
                val tnum = java.lang.Double.valueOf(allVerses[i]?.replace("\uFEFF", ""))
                if (currentAudioSeconds < tnum) {
                    if (i >= 1) {
                        // In the second verse the previous one starts at 0; in the first verse
                        // nothing happens.
                        if (i == 1) {
                            isAudioReady = true
                            controller.transportControls.seekTo(0L)
                            return
                        }
                        isAudioReady = true
                        val previousVerseTimeMs =
                            allVerses[i - 2].toString().replace("\uFEFF", "").toDouble() * 1000
                        controller.transportControls.seekTo(previousVerseTimeMs.toLong())
                    }
                    return
                }
            }
        } catch (e: Exception) {
            // Handle exception silently
        }
    }

    /**
     * Seeks to the start of the next verse, which is the end timing of the one playing. With 5.2,
     * 11.8 and 20.1 and 9 s, i is 1 and the seek goes to 11800 ms; in the last verse nothing
     * happens.
     */
    private fun seekToNextVerse() {
        val controller = MediaControllerCompat.getMediaController(this)
        val pos = getCurrentPosition().toDouble()

        try {
            val timeSec = pos * 0.001
            for (i in allVerses.indices) {
                // The "naotem" marker is skipped; a null entry throws and ends the search.
                if (!allVerses[i]?.contentEquals("naotem")!!) {
                    val tnum = java.lang.Double.valueOf(allVerses[i]?.replace("\uFEFF", ""))

                    if (timeSec < tnum) {
                        // Próximo versículo, a não ser no último
                        if (i < allVerses.size - 1) {
                            isAudioReady = true
                            val nextVerseTime =
                                java.lang.Double.parseDouble(allVerses[i]?.replace("\uFEFF", "")) * 1000
                            controller.transportControls.seekTo(nextVerseTime.toLong())
                        }
                        return
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Starts or resumes the chapter's audio; a failure pauses the session.
     */
    private fun resumeMediaSync() {
        val mediaController = MediaControllerCompat.getMediaController(this)

        try {
            playAudio(mediaController)
        } catch (e: Exception) {
            Log.v(TAG, e.toString())
            mediaController?.transportControls?.pause()
        }
    }

    // Reads the notes of the current book from its JSON file and joins them per verse
    private fun loadApostolicaNotes() {
        // Each note covers verses veri to verf of one chapter; the three lists stay index-aligned.
        val notasveri = ArrayList<Int>()
        val notasverf = ArrayList<Int>()
        val notastexto = ArrayList<String>()
        var notesJson: String? = null
        try {
            // Notes are read from "<book>.json" in the unzipped notes folder under the app's files
            // directory.
            val notesDir = filesDir.toString() + "/unzipFolder/files/notas"
            val stream = FileInputStream(File("$notesDir/$bookCode.json"))
            // available() sizes the buffer for the whole file, which is read in one call.
            val bytes = ByteArray(stream.available())
            stream.read(bytes)
            stream.close()
            notesJson = String(bytes, Charsets.UTF_8)
            val array = JSONArray(notesJson)
            for (i in 0 until array.length()) {
                // Only notes of the current chapter are kept.
                if (Integer.valueOf(array.getJSONObject(i).getString("cap")) == Integer.valueOf(chapter)) {
                    notasveri.add(Integer.valueOf(array.getJSONObject(i).getString("veri")))
                    notasverf.add(Integer.valueOf(array.getJSONObject(i).getString("verf")))
                    notastexto.add(array.getJSONObject(i).getString("texto"))
                }
            }
        } catch (e: Exception) {
            Log.v("Pergunta Apo:", e.localizedMessage)
        }

        // Sized by the chapter cursor, so this must run after the verse query. When no file could
        // be read, every slot stays null.
        aponote = arrayOfNulls(cursor!!.count)
        for (i in 0 until cursor!!.count) {
            if (notesJson != null) {
                for (apoi in 0 until notasveri.size) {
                    val verse = i + 1
                    // A single-verse note is shown as "5 : text"; a range note goes on every verse
                    // it covers as "3-4 : text".
                    if (notasverf[apoi] == notasveri[apoi]) {
                        if (verse == notasveri[apoi]) {
                            if (aponote[i] == null) {
                                aponote[i] = "${notasveri[apoi]} : ${notastexto[apoi]}"
                            } else {
                                // A later note is put above the notes already attached to the
                                // verse, separated by a newline.
                                aponote[i] = "${notasveri[apoi]} : ${notastexto[apoi]}\n${aponote[i]}"
                            }
                        }
                    } else {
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
        // The adapter keeps this list object; CarregaBancoTask refills the same object, so the
        // adapter is not replaced on reload.
        verseAdapter = MainCardAdapter(verseItems, this)
        verseAdapter!!.setListener(object : MainCardAdapter.ItemClickListener {

            private val gestureDetector =
                GestureDetector(this@NewPlanoTexto, SwipeListener())

            // Tap and long press both toggle the verse's selection.
            override fun onItemClick(position: Int, v: View) {
                Log.d("Pergunta", "Vou clicar -1")
                Log.d("Pergunta", "onItemClick pos = $position")
                Log.d("Pergunta", "Vou clicar 0")
                toggleVerseSelection(position)
                Log.d("Pergunta", "Vou clicar 1")
            }

            // Every touch goes to the gesture detector so flings can move through the plan.
            override fun onItemTouch(position: Int, v: View, motionEvent: MotionEvent) {
                gestureDetector.onTouchEvent(motionEvent)
            }

            override fun onItemLongClick(pos: Int, v: View) {

                Log.d("Pergunta", "onItemLongClick pos = $pos")
                toggleVerseSelection(pos)
            }

            fun onSwipeTop() {
                Log.d("Pergunta", "top 2")
            }

            fun onSwipeBottom() {
                Log.d("Pergunta", "bottom 2")
            }

            // Swiping left opens the next plan entry without audio.
            fun onSwipeLeft() {
                saveAndAdvance()
                Log.d("Pergunta", "left 2")
            }

            // Swiping right opens the previous plan entry.
            fun onSwipeRight() {
                goToPrevious()
                Log.d("Pergunta", "right 2")
            }

            inner class SwipeListener : GestureDetector.SimpleOnGestureListener() {

                /**
                 * Thresholds in pixels and pixels per second for a fling to count as a swipe.
                 */
                private val minDistance = 50
                private val minVelocity = 100

                /**
                 * Returning true from onDown lets the detector go on to report the fling.
                 */
                override fun onDown(e: MotionEvent): Boolean {
                    Log.d("Pergunta", "onDown ")
                    return true
                }

                override fun onFling(
                    initialEvent: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float
                ): Boolean {
                    Log.d("Pergunta", "onFling")
                    if (initialEvent == null) return false
                    try {
                        val deltaY = e2.y - initialEvent.y
                        val deltaX = e2.x - initialEvent.x
                        Log.v("Pergunta", "SWIPE " + abs(deltaX) + " Velo: " + abs(velocityX))
                        // The larger movement picks the axis: dx -120, dy 30 and vx -800 pass both
                        // thresholds and count as a left swipe. Vertical swipes only log.
                        if (abs(deltaX) > abs(deltaY)) {
                            if (abs(deltaX) > minDistance && abs(velocityX) > minVelocity) {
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

        val recyclerView = findViewById<RecyclerView>(R.id.verses)
        recyclerView.adapter = verseAdapter

    }

    /**
     * Selects or deselects a verse row. Selecting shows the niv footnotes or the apostolica note,
     * opens the controls, marks the colour button matching the verse's colour and paints the row
     * grey. Deselecting restores its saved colour. Rows past verseCount are not toggled, but the
     * bar still closes when nothing is selected.
     */
    private fun toggleVerseSelection(pos: Int) {
        Log.d("Pergunta", "Cheguei no inicio 0")

        try {
            Log.d("Pergunta", "Cheguei no inicio")
            // Rebuilds the menu on every tap.
            invalidateOptionsMenu()

            if (pos < verseCount) {
                // A selected verse is deselected and gets its saved colour back
                if (indexes[pos] == 1) {
                    if (versionId == "niv") {
                        if (notchValues[pos]!! > 0) {
                            verseItems!![pos].noti = notificationTexts[pos]
                            verseItems!![pos].notiHTML =
                                HtmlCompat.fromHtml(notificationTexts[pos].toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    bookAbbrev = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + (pos + 1), ""
                    )
                    verseItems!![pos].cores = bookAbbrev
                    verseItems!![pos].getBookmarkBack = BibleUtils.bookmarkBackground(bookAbbrev, context)
                    verseItems!![pos].getTextColor = BibleUtils.textColor(bookAbbrev, context, modo)
                    indexes[pos] = 0

                } else {
                    indexes[pos] = 1
                    if (versionId == "niv") {
                        if (notchValues[pos]!! > 0) {
                            val textnoti = noteTexts[pos]
                            verseItems!![pos].noti = textnoti
                            verseItems!![pos].notiHTML = HtmlCompat.fromHtml(textnoti.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    if (versionId == "apostolica") {
                        // Without apostolica access the notes area shows the buy text instead of
                        // the note.
                        if (BibleUtils.hasApostolicaAccess(bookCode, apostolicaPurchased)) {
                            textnotas.text = aponote[pos]
                        } else {
                            textnotas.text = getString(R.string.apobuydialogtext) + "\n"
                        }

                        scrollnotas.scrollTo(0, 0)
                        // A verse without a note hides the notes area while keeping its space.
                        if (aponote[pos] == null) scrollnotas.visibility = View.INVISIBLE
                    }
                    showControls(pos)

                    bookAbbrev = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + (pos + 1).toString(), ""
                    )

                    for (i in colorButtons.indices) {
                        // A button is marked when its colour equals the background BibleUtils
                        // gives for the saved colour name; the colour callback clears instead of
                        // applying when the marked button is tapped.
                        colorButtons[i].selButton =
                            colorButtons[i].intCor == BibleUtils.bookmarkBackground(bookAbbrev, this)
                    }
                    val recyclerView = findViewById<RecyclerView>(R.id.rvColors)
                    recyclerView.adapter?.notifyDataSetChanged()

                    // The grey "cinza" look only shows selection; the saved colour is untouched
                    // and returns on deselect.
                    verseItems!![pos].cores = "cinza"
                    verseItems!![pos].getBookmarkBack = BibleUtils.bookmarkBackground(verseItems!![pos].cores, context)
                    verseItems!![pos].getTextColor = BibleUtils.textColor(verseItems!![pos].cores, context, modo)

                }
            }
            verseAdapter!!.notifyDataSetChanged()

            // hide the bar when no verse is selected
            var verOk = false
            // Checks whether any verse is still selected after the toggle.
            for (i in 0 until verseCount) {
                if (indexes[i] == 1) {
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
     * Positive button of the apostolica buy dialog.
     */
    private fun openSubscribe(context: NewPlanoTexto, dialog: DialogInterface, i: Int) {
        val intentBuy = Intent(context, SubApostolicaActivity::class.java)
        context.startActivity(intentBuy)
    }

    // endregion

    private fun setupListeners() {
        // Sets the audio panel title "Book chapter - version" and wires the panel controls. A
        // missing view throws NullPointerException, which returns before the seek bar and the
        // later buttons are wired.
        try {
            val versionText = if (versionLabel != null) versionLabel.toString() else BibleUtils.convertSQL(versionId)
            val tvLivroCap = findViewById<TextView>(R.id.BN2)
            tvLivroCap.text = String.format("%s %d - %s", livros[BibleUtils.getBookIndex(bookCode)], chapter, versionText)
            // The minimize button swaps between the full layout and the compact one with its own
            // exit, share, play and previous buttons.
            findViewById<ImageButton>(R.id.minimize_button).setOnClickListener { view ->
                if (findViewById<LinearLayout>(R.id.BP1).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.BP1).visibility = View.GONE
                    findViewById<TextView>(R.id.playRemainingTime).visibility = View.GONE
                    findViewById<Button>(R.id.Speed).visibility = View.GONE
                    findViewById<TextView>(R.id.AT).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.linearLayout3).visibility = View.GONE
                    findViewById<Button>(R.id.exitLong).visibility = View.VISIBLE
                    findViewById<Button>(R.id.exit).visibility = View.GONE
                    findViewById<ImageButton>(R.id.share_button).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.playVersesLong).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.previous_verse).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.BP1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.playRemainingTime).visibility = View.VISIBLE
                    findViewById<Button>(R.id.Speed).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.AT).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.linearLayout3).visibility = View.VISIBLE
                    findViewById<Button>(R.id.exitLong).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.exit).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.share_button).visibility = View.GONE
                    findViewById<ImageButton>(R.id.playVersesLong).visibility = View.GONE
                    findViewById<ImageButton>(R.id.previous_verse).visibility = View.GONE
                }
            }
            findViewById<Switch>(R.id.soundswitch).setOnCheckedChangeListener { button, b ->
                onBgMusicToggled(this, button, b)
            }
            findViewById<Button>(R.id.exit).setOnClickListener { view ->
                onPlayClicked(this, view)
            }
            findViewById<Button>(R.id.exitLong).setOnClickListener { view ->
                onPauseClicked(this, view)
            }
        } catch (e: NullPointerException) {
            Log.v("score error", e.toString())
            return
        }

        try {
            // A drag seeks only while playing. The ticker is stopped while the finger is down so
            // it does not move the bar against the drag, and restarted on release.
            findViewById<SeekBar>(R.id.audioProgress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        val mediaController = MediaControllerCompat.getMediaController(this@NewPlanoTexto)
                        if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                            seeking = true
                            mediaController.transportControls.seekTo(progress.toLong())
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                    cancelProgressTask()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seeking = false
                    startProgressUpdates()
                }
            })
        } catch (e: Exception) {
        }

        try {
            // Each panel button is wired to its companion handler: next, previous, play or pause,
            // and the compact duplicates.
            findViewById<ImageButton>(R.id.playVerses).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.playVerses).setOnClickListener { view ->
                onNextClicked(this, view)
            }
            findViewById<ImageButton>(R.id.playVersesLong).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.playVersesLong).setOnClickListener { view ->
                onPreviousClicked(this, view)
            }
            findViewById<ImageButton>(R.id.playSomeVerses).setOnClickListener { view ->
                onAudioClicked(this, view)
            }
            findViewById<ImageButton>(R.id.share_button).setOnClickListener { view ->
                onAudioPanelClicked(this, view)
            }
            findViewById<ImageButton>(R.id.next_verse).setOnClickListener { view ->
                onNextPanelClicked(this, view)
            }
            findViewById<ImageButton>(R.id.previous_verse).setOnClickListener { view ->
                onPreviousPanelClicked(this, view)
            }
            // playbackSpeed was read from preferences in onCreate before this runs, so the
            // non-null assertion holds.
            findViewById<Button>(R.id.Speed).text = formatSpeed(playbackSpeed!!)
            findViewById<Button>(R.id.Speed).setOnClickListener { view ->
                onSpeedStepClicked(this, view)
            }
        } catch (e: NullPointerException) {
            Log.v("score error", e.toString())
        }
    }

    /**
     * Cancels the plan's scheduled reminder. AlarmManager matches a PendingIntent by its receiver
     * class and request code, not by extras, so rebuilding it with the receiver and
     * cod_Plano.hashCode() finds the alarm set under them.
     */
    protected fun cancelNotification(
            cod_Plano: String,
            titPlano: String?,
            imgPlano: String?,
            final: Boolean,
    ) {
        val calSet = Calendar.getInstance()

        // cancel already scheduled reminders
        val cancelIntent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
        cancelIntent.putExtra("notId", cod_Plano.hashCode())
        cancelIntent.putExtra("titPlano", titPlano)
        cancelIntent.putExtra("imgPlano", imgPlano)
        //For Android 12 and above update the flag used for PendingIntent
        val flagUpdateCurrent: Int
        flagUpdateCurrent = when {
            // Android 12 and later require a mutability flag on every PendingIntent.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }
            else -> {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }
        val cancelNotification = PendingIntent.getBroadcast(applicationContext, cod_Plano.hashCode(), cancelIntent, flagUpdateCurrent)
        val aManager = getSystemService(ALARM_SERVICE) as AlarmManager
        aManager.cancel(cancelNotification)
    }

    /**
     * Must run after setTheme and super.onCreate so the attribute resolves in the chosen theme.
     */
    fun updateAccentColor() {
        accentColor = BibleUtils.getColorFromAttr(context!!, R.attr.colorAccent)
    }

    /**
     * ver is a 0-based row index, so it is sent as ver + 1. asImage opens the image screen
     * directly; otherwise a dialog lists Facebook, WhatsApp, image and other apps in the order the
     * companion shareVerse expects.
     */
    fun shareVerse(msg: String, livro: String?, cap: Int, ver: Int, svver: String, msg2: String, asImage: Boolean) {
        val cccap = cap.toString()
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
        if (asImage) {
            val bundle = Bundle()
            bundle.putString("item_id", livro + "_" + cccap + "_" + vvver)
            bundle.putString("content_type", "versiculomain")
            bundle.putString("versionsid", versionId)
            bundle.putString("method", "Image")
            val imageIntent = Intent(this, ShareImageActivity::class.java)
            imageIntent.putExtra("livrod", livro)
            imageIntent.putExtra("capd", cccap)
            imageIntent.putExtra("verd", vvver)
            imageIntent.putExtra("sver", svver)
            startActivity(imageIntent)
            return
        }
        val dialog: Dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.share))
                .setAdapter(adapter) { di, which ->
                    shareVerse(livro ?: bookCode, cccap, vvver, this, msg, msg2, svver, di, which)
                }
                .show()
        // Cancelling or dismissing the dialog clears the selection.
        dialog.setOnCancelListener { di -> onShareDismiss(this, di) }
        dialog.setOnDismissListener { di -> onDialogDismiss(this, di) }
    }

    /**
     * Shares the apostolica explanation shown in the notes area through any app that accepts plain
     * text.
     */
    fun shareExplanation() {
        val notes = textnotas.text.toString()
        val appName = getString(R.string.apo_biblia_menu)
        val shareText = "Explica\u00e7\u00e3o da passagem " + livros[BibleUtils.getBookIndex(bookCode)] + " " + chapter + ":" +
                notes.replace("\ud83d\udcac", "") + " - " + appName
        val intent = Intent("android.intent.action.SEND")
        intent.type = "text/plain"
        intent.putExtra("android.intent.extra.TEXT", shareText)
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
        // With no layout manager attached nothing scrolls.
        layoutManager?.startSmoothScroll(smoothScroller)
    }

    /**
     * A RESULT_OK from the notes or colours screens, started with request code MAX_VERSES, reloads
     * the chapter so new notes and colours appear. Every other result goes to the Facebook
     * callback manager; if that was never created the exception is swallowed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            Log.v("Vou apagar", "Entrei Result")
            if (requestCode == MAX_VERSES && resultCode == RESULT_OK) {
                if (audioMode == 0) {
                    fabVol.hide()
                }
                verse = data?.getIntExtra("veredit", 1) ?: 1
                CarregaBancoTask().execute()
            } else {
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
        }
    }

    // Reads the saved settings and the plan's reading position, then sets up
    // the verse list, the note buttons, the ad banner and the media browser.
    override fun onCreate(savedInstanceState: Bundle?) {

        //----------------------------------------------------------------------
        try {
            // Creation failures, including IllegalAccessError, are ignored so the screen opens
            // without Facebook sharing.
            callbackManager = CallbackManager.Factory.create()
            shareDialog = ShareDialog(this)
        } catch (t: Exception) {
        } catch (t: IllegalAccessError) {
        }

        //----------------------------------------------------------------------
        context = this
        // context is assigned before it is used here and by the database helpers.
        backupManager = BackupManager(context as NewPlanoTexto)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences!!.edit()

        salvarads = preferences!!.getBoolean("salvarads", false)
        // These values come from the last reading; a valid plan entry overrides book, chapter and
        // verse further down.
        bookCode = preferences?.getString("livro", "01O") ?: "01O"
        chapter = preferences?.getInt("cap", 1) ?: 1
        ver = preferences?.getInt("ver", 1) ?: 1
        fonte = preferences!!.getFloat("fonte", 18f)
        espac = preferences!!.getInt("espac", 0)
        fonte_tipo = preferences!!.getInt("fonte_tipo", 0)
        modo = preferences!!.getInt("modo", 0)
        power = preferences!!.getInt("power", 0)
        rtitulos = preferences!!.getInt("rtitulos", 0)
        orientacao = preferences!!.getInt("news2_762", 0)
        config_first = preferences!!.getBoolean("config_first", false)
        versionId = preferences?.getString("versaob", getString(R.string.versaob)).toString()
        deep_link = preferences!!.getBoolean("deep_link", false)
        full = preferences!!.getInt("full", 0)
        history = preferences!!.getString("history", "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]")
        livroId = BibleUtils.getBookIndex(bookCode)
        off = 0
        r_invite = preferences!!.getInt("rinvite", 0)
        compra_niv = preferences!!.getBoolean("compra_niv", false)
        playbackSpeed = preferences!!.getFloat("speed_tipo", 1.0f)
        readkey = "read_" + bookCode + "_" + chapter
        readtotalkey = "readtotal_" + bookCode!!
        readbool = preferences!!.getBoolean(readkey, false)
        jesusRed = preferences?.getBoolean("jesus_red", true) ?: true
        apostolica_niv = preferences!!.getBoolean("compra_apostolica", false)
        compra_NoADS = preferences!!.getBoolean("compra_noads", false)
        bgMusicOn = preferences?.getBoolean("bgmusicpref", true) ?: true

        // COR ----------------------------------------------
        if (modo!! >= 1) {
            // The theme has to be set before super.onCreate for the window to use it.
            setTheme(BibleUtils.themeForMode(modo, true))
        }
        super.onCreate(savedInstanceState)
        updateAccentColor()
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        bannerrect = mFirebaseRemoteConfig.getBoolean("bannerrect")
        val rootView = layoutInflater.inflate(R.layout.mainnew_fragment_new2, null) //Passe null como parâmetro.
        // Only power equal to 1 keeps the screen on.
        if (power != null && power == 1) rootView.keepScreenOn = true

        // -----------------------------------------------
        setContentView(rootView)
        try {
            // -----------------------------------------------
            var memoryfirebase = ""
            // The video list is looked up under "livro_<book>" for Portuguese and
            // "livro_en_<book>" for English; other languages get no video.
            if (BibleUtils.isPortuguese(versionId)) {
                memoryfirebase = "livro_$bookCode"
            }
            if (BibleUtils.checkLingua(versionId, "en")) {
                memoryfirebase = "livro_en_" + bookCode
            }
            if (memoryfirebase.contains("livro")) {
                val jsonStr = if (!mFirebaseRemoteConfig.getString(memoryfirebase).isEmpty()) mFirebaseRemoteConfig.getString(memoryfirebase) else """{}"""
                val booksvideo = Gson().fromJson(jsonStr, BookVideoList::class.java)
                if (booksvideo.video != null) {
                    // Index chapter - 1 is used only when the list is long enough: chapter 3 needs
                    // three entries and takes the third.
                    if (booksvideo.video.size >= chapter) {
                        videoId = booksvideo.video[chapter - 1]
                    }
                }
            }
            memoryfirebase = "bgmusic"
            // "bgmusic" lists the versions with background-music tracks; only for those is the
            // switch shown and set from the saved choice.
            val jsonStr2 = if (!mFirebaseRemoteConfig.getString(memoryfirebase).isEmpty()) mFirebaseRemoteConfig.getString(memoryfirebase) else """{}"""
            val booksvideo2 = Gson().fromJson(jsonStr2, BookVideoList::class.java)
            // -----------------------------------------------------------
            if (booksvideo2.video != null) {
                for (versaobg in booksvideo2.video) {
                    if (versaobg.contentEquals(versionId)) {
                        (findViewById<View>(R.id.soundswitch) as Switch).visibility = View.VISIBLE
                        backgroundId = if (!bgMusicOn) "sfundo" else "16"
                        (findViewById<View>(R.id.soundswitch) as Switch).isChecked = bgMusicOn
                        break
                    }
                    (findViewById<View>(R.id.soundswitch) as Switch).visibility = View.INVISIBLE
                }
            }
        } catch (ep: Exception) {
            Log.v(LOG_TAG, ep.toString())
        }

        // ************ DADOS DO PLANO *******************
        val intent = intent
        // The plan extras decide what this screen shows and which neighbours the navigation opens.
        extraStart = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        extraContent = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        currentPosition = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        total = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0)
        planItems = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        extraFlag = intent.getBooleanExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_WITHAUDIO, false)

        var varTemp: String?
        varTemp = extraContent
        // Crash reports get "vazio" when no plan code was given.
        if (varTemp == null) {
            varTemp = "vazio"
        }
        // The key only helps crash reports: where Crashlytics is not registered, getInstance throws
        // and the reading goes on without it.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("cod_plano", varTemp)
        } catch (e: RuntimeException) {
        }

        // With a model, entries that are not "versiculo" get a placeholder reference so indexes
        // stay aligned with planItems.
        if (planItems != null) {
            memory2 = ArrayList()
            val size = planItems?.size ?: 0
            max = size
            for (i in 0 until size) {
                val namecod = planItems?.get(i)?.namecod ?: "zerado"
                if (namecod.contentEquals("versiculo")) {
                    var paragrafo = "01O_1_1"
                    val nota = planItems?.get(i)?.nota
                    if (nota != null) {
                        paragrafo = nota
                    }
                    memory2?.add(i, paragrafo)
                } else {
                    memory2?.add(i, "01O_1_1")
                }
            }
        } else {
            // Without a model, the tab's item in the string-array holds every entry, separated by
            // ';'. A missing resource is swallowed, leaving memory2 null and max at 0.
            try {
                val res = resources
                val resourceId = res.getIdentifier(extraContent, "array", packageName)
                val ta = res.obtainTypedArray(resourceId)
                val paragrafo = ta.getString(extraStart)
                ta.recycle()
                memory2 = paragrafo?.split(";")?.toMutableList()
                max = memory2?.size ?: 0
            } catch (ignored: Exception) {
            }
        }

        bookNames2 = arrayOfNulls(max)
        capP = arrayOfNulls(max)
        verP = arrayOfNulls(max)
        verfP = arrayOfNulls(max)
        // "book_2" reads the whole chapter as verses 1 to 200, "book_2_3" reads verse 3 only, and
        // "book_2_3_5" reads verses 3 to 5.
        for (i in 0 until max) {
            val temp = memory2?.get(i)?.split("_")?.toTypedArray()
            bookNames2[i] = temp?.get(0)
            // Spaces are stripped from the chapter before it is parsed.
            capP[i] = temp?.get(1)?.replace(" ", "")?.replace("    ", "")?.toInt()

            //membros do Plano
            verP[i] = 1
            verfP[i] = 1
            if ((temp?.size ?: 0) >= 3) {
                verP[i] = temp?.get(2)?.toInt()
                if ((temp?.size ?: 0) >= 4) {
                    verfP[i] = temp?.get(3)?.toInt()
                } else {
                    verfP[i] = verP[i]
                }
            } else {
                verP[i] = 1
                verfP[i] = 200
            }
        }
        // LEITURA DO PLANO
        if (currentPosition < 0) currentPosition = 0
        // A valid plan currentPosition overrides the values loaded from preferences above. A missing end
        // verse falls back to the start verse.
        try {
            // A position outside the plan throws, is ignored, and keeps the values read from
            // preferences.
            bookCode = bookNames2[currentPosition] ?: "01O"
            chapter = capP[currentPosition] ?: 1
            ver = verP[currentPosition] ?: 1
            verfim = verfP[currentPosition] ?: ver
        } catch (ignored: Exception) {
        }

        Log.v("NewPlanoTexto", ver.toString() + " - " + verfim)
        // The read key is rebuilt for the plan's book and chapter.
        readkey = "read_" + bookCode + "_" + chapter
        readtotalkey = "readtotal_" + bookCode
        readbool = preferences!!.getBoolean(readkey, false)

        // LOAD LANGUAGES
        val stringArray = resources.getStringArray(R.array.pref_lang_new)
        // Each entry is "code;...;label"; the label of the current version ends up in chapterKey.
        val curr_l = ArrayList(listOf(*stringArray))
        val count = curr_l.size
        val langs = arrayOfNulls<String>(count)
        curr_l.toArray(langs)
        for (i in 0 until count) {
            val temp = langs[i]?.split(";")
            if (temp?.get(0)?.contentEquals(versionId)!!) {
                chapterKey = temp!![2]
            }
        }
        currpos = 0
        curra = 0

        // ------------- FULL SCREEN -------------------------
        if (full == null || full != 1) {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        val frame = findViewById<View>(R.id.InnerRelativeLayoutAD) as ConstraintLayout
        setTitle("")
        // A single-column grid; other code casts the layout manager to GridLayoutManager.
        val llm = GridLayoutManager(this, 1)
        llm.setOrientation(LinearLayoutManager.VERTICAL)
        (findViewById<View>(R.id.verses)
                as RecyclerView).layoutManager = llm
        if (!compra_NoADS) {
            Log.v("ads", "Entrei Scroll -1")
            // The listener is only added when the ad row is added to the list, both driven by
            // bannerrect.
            if (bannerrect) {
                Log.v("ads", "Entrei Scroll 0")
                (findViewById<View>(R.id.verses) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        Log.v("ads", "Entrei Scroll 1")
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        try {
                            if (!paused) {
                                val ok = recyclerView.layoutManager as GridLayoutManager
                                val last = ok.findLastVisibleItemPosition()
                                var posicao = ok.findFirstVisibleItemPosition()
                                var adItemVisible = false
                                // Pauses the banner while an ad row is on screen and no audio is playing
                                if (posicao <= last) {
                                    // Walks the visible rows; an ad row on screen pauses and hides
                                    // the banner unless audio is playing.
                                    while (true) {
                                        val publ = verseItems!![posicao].publicidade
                                        if (publ) {
                                            // While audio plays the ad row gets estudos = true and
                                            // the banner stays.
                                            if (MediaControllerCompat.getMediaController(this@NewPlanoTexto).playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                                verseItems!![posicao].estudos = true
                                            } else {
                                                adItemVisible = true
                                                if (this@NewPlanoTexto::adView.isInitialized) {
                                                    (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility = View.INVISIBLE
                                                    adView.pause()
                                                }
                                            }
                                        }
                                        if (posicao == last) {
                                            break
                                        }
                                        posicao++
                                    }
                                }
                                // With no ad row visible, a banner hidden by this listener is
                                // shown and resumed.
                                if (!adItemVisible && this@NewPlanoTexto::adView.isInitialized) {
                                    if ((findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility == View.INVISIBLE) {
                                        (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility = View.VISIBLE
                                        adView.resume()
                                    }
                                }
                            }
                        } catch (ok: Exception) {
                        }
                    }
                })
            }
        }
        // The adapter is built on this empty list; CarregaBancoTask fills the same object later.
        verseItems = ArrayList()
        setupVerseList()
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        analytics = FirebaseAnalytics.getInstance(this)
        contentLayout = findViewById<View>(R.id.hscrollcores) as LinearLayout

        scrollnotas = findViewById<View>(R.id.scrollnotas) as ScrollView

        textnotas = findViewById<View>(R.id.textnotas) as TextView
        // Notes text is two points smaller than the verse font.
        textnotas.setTextSize(fonte!! - 2)

        // ******************* LETRA DO APP **********************************
        textnotas.setTypeface(typefaces[fonte_tipo])

        // ******** BOTÕES DO NOTAS E COMPARTILHAR ********************
        val FavTexto2 = this
        val fabcopiarnota = findViewById<View>(R.id.fabcopiarnota) as FloatingActionButton
        fabcopiarnota.setOnClickListener { view -> onCopyNoteClick(this, view) }

        val sharefab = findViewById<View>(R.id.fabsharenota) as FloatingActionButton
        sharefab.setOnClickListener { view -> shareExplanation() }
        val compraniv = findViewById<View>(R.id.fabbuy) as FloatingActionButton
        compraniv.setOnClickListener { view -> onMenuClick(this, view) }
        // With apostolica access the copy and share buttons show; without it only the buy button
        // does.
        if (BibleUtils.hasApostolicaAccess(bookCode, apostolica_niv)) {
            fabcopiarnota.show()
            sharefab.show()
            compraniv.hide()
        } else {
            fabcopiarnota.hide()
            sharefab.hide()
            compraniv.show()
        }
        textnotas.setTextColor(BibleUtils.textColor(this, modo))
        frame.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, modo))
        contentLayout.setBackgroundColor(BibleUtils.backgroundColor(this, modo))
        (findViewById<View>(R.id.secondaryList) as RecyclerView).setBackgroundColor(BibleUtils.backgroundColor(this, modo))
        (findViewById<View>(R.id.lltop) as LinearLayout).setBackgroundColor(BibleUtils.backgroundColor(this, modo))
        (findViewById<View>(R.id.imageButton1) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(R.id.imageButton2) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(R.id.imageButton3) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(R.id.imageButton4) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(R.id.imageButton5) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(R.id.imageButton6) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(R.id.imageButton7) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        if (versionId.contentEquals("apostolica")) {
            contentLayout.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, modo))
            (findViewById<View>(R.id.secondaryList) as RecyclerView).setBackgroundColor(BibleUtils.backgroundColor(this, modo))
            scrollnotas.setBackgroundResource(BibleUtils.backgroundResource(this, modo))
        }
        // Book names must be loaded before any title or label uses livros.
        livros = BibleUtils.getBookNames(versionId, context!!)
        (findViewById<View>(R.id.imageButton5) as ImageButton).setOnClickListener { view -> onAudioToggle(this, view) }
        (findViewById<View>(R.id.imageButton1) as ImageButton).setOnClickListener { view -> onCopyVersesClick(this, view) }
        (findViewById<View>(R.id.imageButton3) as ImageButton).setOnClickListener { view -> onBookmarkClick(this, view) }
        (findViewById<View>(R.id.imageButton2) as ImageButton).setOnClickListener { view -> onShareImageClick(this, view) }
        (findViewById<View>(R.id.imageButton4) as ImageButton).setOnClickListener { view -> onNotesButtonClick(this, view) }
        fabAva = findViewById<View>(R.id.fabava) as FloatingActionButton
        fabAva.backgroundTintList = ColorStateList.valueOf(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        // The last reading of the plan shows a check mark instead of the next arrow
        var drawable: Drawable? = VectorDrawableCompat.create(resources, R.drawable.ic_chevron_right_black_24dp, theme)
        // The last reading of the plan, at currentPosition max - 1, gets the check icon.
        if (currentPosition == max - 1) {
            drawable = VectorDrawableCompat.create(resources, R.drawable.ic_check_black_24dp, theme)
        }
        // The icon is tinted white on the accent background.
        drawable!!.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        fabAva.setImageDrawable(drawable)
        fabAva.setOnClickListener { view -> onNextButtonClick(this, view) }
        fabAva.bringToFront()
        fabVol = findViewById<View>(R.id.fabvol) as FloatingActionButton
        fabVol.setOnClickListener { view -> onAudioToggle(this, view) }
        fabVol.bringToFront()
        fabVideo = findViewById<View>(R.id.fabvideo) as FloatingActionButton
        fabVideo.setOnClickListener { view -> onVideoClick(this, view) }
        fabVideo.bringToFront()
        (findViewById<View>(R.id.cscroll) as CoordinatorLayout).bringToFront()
        animateReelButton(true)
        // The first plan entry starts without the audio button.
        if (currentPosition == 0) {
            fabVol.hide()
        }

        // ************************ CARREGANDO CONTEÚDO (AD) ************************
        Log.v(LOG_TAG, "onCreateView 1 Antes AD")
        if (!compra_NoADS) {
            try {
                // The banner is created only without the no-ads purchase; a failure leaves adView
                // uninitialised, which the isInitialized checks allow for.
                adView = AdView(this)
                adView.setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).setBackgroundColor(Color.BLACK)
                    }
                })
                (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).addView(adView)
                val alvo = findViewById<View>(R.id.fl_adplaceholder) as FrameLayout
                // Loading waits for layout so the slot has its real width.
                alvo.viewTreeObserver.addOnGlobalLayoutListener { loadAdOnce(FavTexto2) }
            } catch (ex: Exception) {
            }
        } else {
            (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility = View.GONE
        }
        (findViewById<View>(R.id.imageButton6) as ImageButton).setOnClickListener { view -> onHideClick(this, view) }
        // ******************************* TASK - CARREGA TEXTOS NOS ARRAYS *******************************
        CarregaBancoTask().execute()

        // ACTION BAR ---------------------------------------------
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        // ACTION BAR ---------------------------------------------
        (findViewById<View>(R.id.lltop) as LinearLayout).setOnTouchListener { view, motionEvent -> onTouchAudio(this, view, motionEvent) }
        // ***************************************************** MEDIA SESSION *****************************
        val component = ComponentName(getApplicationContext(), MediaPlaybackService::class.java)
        // Built here and connected in onStart, which runs after onCreate.
        mediaBrowser = MediaBrowserCompat(this, component, connectionCallback, null)
        // Both need preferences and views set up above, so they run last.
        loadColorButtons()
        setupListeners()
    }

    /**
     * Rebuilt on every invalidateOptionsMenu. Light themes tint the icons white; the book and
     * chapter labels come from the current values, while search, version and language stay hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.run {
            clear()
            menuInflater.inflate(R.menu.new_menu_bible, menu)

            // Each icon is mutated before tinting so the shared drawable is not changed elsewhere.
            if (BibleUtils.lightTema(modo!!)) {
                for (i in 0 until size()) {
                    val drawable = getItem(i).icon
                    drawable?.mutate()
                    drawable?.setColorFilter(
                        ContextCompat.getColor(
                            this@NewPlanoTexto,
                            R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            livros = BibleUtils.getBookNames(versionId, context!!)

            modeMenuItem = findItem(R.id.bible_livros)

            val bookButton = MenuItemCompat.getActionView(modeMenuItem)
                .findViewById<View>(R.id.bible_mode_livro) as Button

            if (bookCode != null) {
                // livros must already be filled and indexed the same way as BibleUtils.getBookIndex;
                // bookTitle stays unset when bookCode is null.
                bookTitle = livros[BibleUtils.getBookIndex(bookCode)]
                bookButton.text = bookTitle
            }

            chapterMenuItem = findItem(R.id.bible_cap)
            val chapterButton = MenuItemCompat.getActionView(chapterMenuItem)
                .findViewById<View>(R.id.bible_mode_cap) as Button
            chapterButton.text = chapter.toString()

            findItem(R.id.imagebusca).apply {
                isVisible = false
            }

            findItem(R.id.changeVer).apply {
                isVisible = false
            }

            langMenuItem = findItem(R.id.bible_lang)
            langMenuItem.isVisible = false

            val langButton = MenuItemCompat.getActionView(langMenuItem)
                .findViewById<View>(R.id.bible_mode_cap) as Button
            if (chapterKey != null) {
                langButton.text = chapterKey.toString()
            } else {
                langButton.text = BibleUtils.convertSQL(versionId)
            }
            langButton.setOnClickListener(fontSizeListener)
            langButton.visibility = View.GONE

            if (BibleUtils.lightTema(modo!!)) {
                chapterButton.setTextColor(Color.WHITE)
                bookButton.setTextColor(Color.WHITE)
                langButton.setTextColor(Color.WHITE)
            } else {
                chapterButton.setTextColor(Color.BLACK)
                bookButton.setTextColor(Color.BLACK)
                langButton.setTextColor(Color.BLACK)
            }

            chapterButton.setBackgroundResource(0)
            bookButton.setBackgroundResource(0)
            langButton.setBackgroundResource(0)

            audioReady = false
            pendingLoad = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Banner and ticker are released before the databases, and the scheduler is shut down so no
     * tick runs after the activity is gone.
     */
    override fun onDestroy() {
        if (this::adView.isInitialized) {
            adView.destroy()
        }
        cancelProgressTask()
        scheduler.shutdownNow()
        database?.close()
        dbdate?.close()
        Log.v(TAG, "Entrei e Destroy o app")
        super.onDestroy()
    }

    /**
     * Home goes back; other items open settings screens, start audio or clear the selection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.changeFont -> {
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("changeFont", params)
                } catch (e: Exception) {
                }
                // The font screen receives the full plan state so it can return to this entry.
                val fontIntent = Intent(this, FontMainActivity::class.java).apply {
                    // The plan content, start tab, current position, total and plan model go
                    // along, so the font screen has the reading state.
                    putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
                    putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
                    putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
                    putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, total)
                    putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }

                startActivity(fontIntent)
                return true
            }

            R.id.changeVer -> {
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("changeSplit", params)
                } catch (e: Exception) {
                }
                val intent = Intent(this, LangSplitDialogActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.imageaudio -> {
                togglePlayback(true)
                return true
            }

            R.id.imagebusca -> {
                val intent = Intent(this, NewBuscaActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.imageclear -> {
                refreshVerses()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The banner pauses with the activity and the ad scroll listener stops acting.
     */
    override fun onPause() {
        super.onPause()
        Log.v(TAG, "Entrei final Pause")
        paused = true
        if (this::adView.isInitialized) {
            adView.pause()
        }
    }

    /**
     * lastIndex = 1 makes the next completed load scroll to the range's first verse.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        lastIndex = 1
        if (this::adView.isInitialized) {
            adView.resume()
        }
    }

    /**
     * The connection callback attaches the controller and syncs the state once connected.
     */
    override fun onStart() {
        super.onStart()
        Log.v(TAG, "START")

        try {
            if (this::mediaBrowser.isInitialized) {
                mediaBrowser.connect()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The callback is removed before disconnecting so no updates arrive after stop; both databases
     * are closed and only a new CarregaBancoTask opens them again.
     */
    override fun onStop() {
        super.onStop()
        if (this::mediaBrowser.isInitialized) {
            MediaControllerCompat.getMediaController(this)?.unregisterCallback(mediaCallback)
            mediaBrowser.disconnect()
        }
        database?.close()
        dbdate?.close()
    }

    /**
     * Brings the screen in line with a session that may already be playing: state, timings and
     * progress are applied first, the ticker starts for playing or buffering, and updates are
     * registered last.
     */
    fun syncMediaState() {
        val controller = MediaControllerCompat.getMediaController(this)
        val metadata = controller.metadata
        val playbackState = controller.playbackState

        updatePlaybackState(playbackState)
        if (metadata != null) {
            updateMediaMetadata(metadata)
        }
        updateProgress()

        if (playbackState != null &&
            (playbackState.state == PlaybackStateCompat.STATE_PLAYING
                || playbackState.state == PlaybackStateCompat.STATE_BUFFERING)
        ) {
            startProgressUpdates()
        }
        controller.registerCallback(mediaCallback)
    }

    // Label for the playback speed; speeds not listed fall back to "1.00x"
    fun formatSpeed(speed: Float): String {
        // The comparisons use the same float literals as onSpeedStepClicked, so every speed that
        // cycle produces has its label.
        var label = "1.00x"
        if (speed != 1.0f) {
            if (speed == 0.75f) {
                label = "0.75x"
            } else if (speed == 0.9f) {
                label = "0.90x"
            } else if (speed == 1.25f) {
                label = "1.25x"
            } else if (speed == 1.5f) {
                label = "1.50x"
            } else if (speed == 1.75f) {
                label = "1.75x"
            } else if (speed == 2.0f) {
                label = "2.00x"
            }
        }
        return label
    }

    /**
     * Offers the apostolica subscription; the positive button opens its purchase screen.
     */
    fun showBuyDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.apobuydialogtext))
            .setTitle(getString(R.string.apobuydialogtitle))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.nivbuydialogviewprice)) { di, i -> openSubscribe(this, di, i) }
            .setNegativeButton(getString(R.string.cancel)) { di, i -> onCancelDialogClick(di, i) }
            .show()
    }

    // Opens the chosen Bible database and builds the verse list of the current chapter.
    inner class CarregaBancoTask : AsyncTask<Void?, Void?, String?>() {
        /**
         * The list object the adapter holds, kept aside while the new rows are built.
         */
        private var shownItems: MutableList<VerseItem>? = null

        /**
         * Runs on the main thread: the adapter's list is set aside and verseItems points to a
         * fresh list, so the background work does not touch rows on screen.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressBar.setVisibility(View.VISIBLE)
            Log.v(TAG, "CarregaBanco onPreExecute")
            shownItems = verseItems
            verseItems = ArrayList()
        }

        /**
         * The new rows are copied into the adapter's own list and verseItems points to it again.
         * verseCount is taken from the cursor before it is closed, and the indexes array was sized
         * from the same count.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            shownItems!!.clear()
            shownItems!!.addAll(verseItems!!)
            verseItems = shownItems
            try{
                Log.v("planos", "1")
                val sectionCount1 = chapter
                if (cursor != null) {
                    verseCount = cursor!!.getCount()
                    cursor!!.close()
                }else{
                    verseCount=0
                }
                if(cursorC!=null) {
                    cursorC!!.close()
                }
                Log.v("planos", "2")
                verseAdapter!!.notifyDataSetChanged()
                try {
                    // Scrolls to the first verse of the range only after a resume, and only when
                    // ver is a valid verse.
                    if (lastIndex != null && lastIndex == 1) {

                        Log.v("planos",""+ver)
                        val min = 0
                        val max = verseCount
                        // ver is 1-based, so only 1 through verseCount scroll. The list position
                        // is one less, for example verse 3 scrolls to position 2.
                        if (ver in (min + 1)..max) {

                            val smoothScroller: RecyclerView.SmoothScroller = NewPlanoTextoScroller(this@NewPlanoTexto)
                            Log.v("planos",""+ver)
                            // ver is 1-based; list positions are 0-based.
                            smoothScroller.targetPosition = ver - 1
                            val recyclerView: RecyclerView = findViewById(R.id.verses)

                            recyclerView.getLayoutManager()!!.startSmoothScroll(smoothScroller)
                        }
                    }
                    Log.v("planos", "5")
                    lastIndex=0

                } catch (e: Exception) {
                }
                Log.v("planos", "3")
                progressBar.setVisibility(View.GONE)
            }catch (e: Exception){
            }}
        override fun doInBackground(vararg voids: Void?): String? {
            Log.v(TAG, "CarregaBanco doInBackground")
            try {
                Log.v(TAG, "onCreateView 1 Antes DB")
                // Apostolica uses its own helper and ignores open errors; other versions turn a
                // failed copy into an Error, which the catch for Exception below does not catch.
                if (versionId!!.contentEquals("apostolica")) {
                    dbdate = ApostolicaDatabaseHelper(context)
                    try {
                        dbdate!!.createDatabase()
                    } catch (ioe: IOException) {
                    }
                    try {
                        dbdate!!.openDatabase()
                    } catch (sqle: SQLException) {
                    }
                } else {
                    database = BibleDatabaseHelper(context)
                    try {
                        database!!.createDatabase()
                    } catch (ioe: IOException) {
                        throw Error("Unable to create database")
                    }
                    try {
                        database!!.openReadOnly()
                    } catch (sqle: SQLException) {
                        throw sqle
                    }
                }
                // The version is read again so the query matches the latest saved choice.
                versionId = preferences?.getString("versaob", getString(R.string.versaob)).toString()
                Log.v(TAG, "lingua: " + versionId!!)
                try {
                    fetchReelVerses()
                    val mDb2: SQLiteDatabase
                    if (versionId!!.contentEquals("apostolica")) mDb2 = dbdate!!.writableDatabase else mDb2 = database!!.writableDatabase
                    // ntlh and msgpt also select rver, at column 4.
                    if (!versionId!!.contentEquals("ntlh") && !versionId!!.contentEquals("msgpt")) cursor = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto"), "livro = '" + bookCode + "' and capitulo = '" + chapter + "'", null, null, null, null) else cursor = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto", "rver"), "livro = '" + bookCode + "' and capitulo = '" + chapter + "'", null, null, null, null)
                    // Grouping by capitulo yields one row per chapter, so a book with 50 chapters
                    // gives a count of 50: totalChapters for the book at livroId - 1, chapterCount
                    // for bookCode.
                    val cursor0 = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto"), "livro = '" + BibleUtils.getBookCode(livroId!! - 1) + "' group by capitulo", null, null, null, null)
                    // Grouping by capitulo gives one row per chapter, so the count is the number
                    // of chapters.
                    totalChapters = cursor0.count
                    val cursor1 = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto"), "livro = '" + bookCode + "' group by capitulo", null, null, null, null)
                    chapterCount = cursor1.count
                    cursor0.close()
                    cursor1.close()
                    hasTitles = false
                    // sqlite_master lists the tables of the database; any row means titulos
                    // exists.
                    val master = mDb2.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'titulos'", null)
                    if (master != null) {
                        if (master.count > 0) {
                            master.close()
                            hasTitles = true
                        }
                        master.close()
                    }
                    if (hasTitles!!) {
                        cursorC = mDb2.query("titulos", arrayOf("livro", "capitulo", "versiculo", "texto", "textoadd"), "livro = '" + bookCode + "' and capitulo = '" + chapter + "'", null, null, null, null)
                    } else if (versionId!!.contentEquals("acf") || versionId!!.contentEquals("portuguese") || versionId!!.contentEquals("kja") || versionId!!.contentEquals("ptrecebida") || versionId!!.contentEquals("ptantiga") || versionId!!.contains("sqlite") || versionId!!.contains("ntlh") || versionId!!.contains("nvipt") || versionId!!.contains("nvt") || versionId!!.contains("arc")) {
                        titlesList = AssetLineReader.readLinesContaining(context!!, bookCode + "@" + chapter + "@", "3")
                    }
                } catch (sqle: SQLException) {
                    // Fecha o banco antes de repassar o erro
                    if (versionId!!.contentEquals("apostolica")) {
                        try {
                            dbdate!!.close()
                        } catch (ioe: IOException) {
                        }
                    } else {
                        try {
                            database!!.close()
                        } catch (ioe: IOException) {
                        }
                    }
                    throw sqle
                }
                // ver outside the chapter falls back to 1: 40 in a chapter of 30 verses becomes 1.
                if (ver >= 1) {
                    if (ver > cursor!!.count) ver = 1
                } else ver = 1
                // All per-verse arrays are sized to the chapter's verse count.
                notificationTexts = arrayOfNulls(cursor!!.count)
                noteTexts = arrayOfNulls(cursor!!.count)
                indexes = IntArray(cursor!!.count)
                playingVerse = 0
                notchValues = arrayOfNulls(cursor!!.count)
                if (versionId.contentEquals("apostolica")) loadApostolicaNotes()
                // Audio still playing for another chapter is stopped.
                stopPlayback()
            } catch (e: Exception) {
                Log.v(TAG, "VER 34 " + e.localizedMessage)
            }
            try {
                // The footnote count is the number of pieces after splitting on "<n>" minus 1:
                // "a<n>x</n>b<n>y</n>" splits into 3 and counts 2.
                if (versionId!!.contentEquals("niv")) {
                    // ###################################################################
                    // Conta quantas notificações tem no capítulo
                    // ###################################################################
                    for (indice in 0 until cursor!!.count) {
                        cursor!!.moveToPosition(indice)
                        val notchValuesStr = cursor!!.getString(3)
                        val notchCount = ("<n>".toRegex()).split(notchValuesStr, 0).toTypedArray().size - 1
                        notchValues[indice] = notchCount
                    }
                    // ###################################################################
                }
                // Appended after apostolica verses that have a note.
                var strSpeechBalloon = "&#128172;"
                var strComadaInicial = ""
                for (indice in 0 until cursor!!.count) {
                    indexes[indice] = 0
                    cursor!!.moveToPosition(indice)
                    val vers = VerseItem()
                    vers.versiculo = cursor!!.getString(2)
                    vers.texto = cursor!!.getString(3)
                    vers.textoHTML = HtmlCompat.fromHtml(vers.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    vers.tyfontes = typefaces[fonte_tipo]
                    vers.modo = modo
                    // Converts the 1-based ver to a row index.
                    val firstVerseIndex = ver - 1
                    // With currentBook = 3 and verses_show = 10, indexes 2
                    // to 9 show the bar and all others are invisible.
                    if (indice < verfim && firstVerseIndex <= indice) vers.audiobar = View.VISIBLE else vers.audiobar = View.INVISIBLE
                    vers.fonte = fonte
                    vers.cap = chapter
                    vers.livro = bookCode
                    vers.linguaBan = versionId
                    vers.visibilidade = View.VISIBLE
                    // Colours and notes are keyed by the verse number column of the row.
                    vers.cores = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(
                            bookCode
                        ) + "_" + chapter + "_" + cursor!!.getString(2), ""
                    )
                    vers.anotacoes = preferences!!.getString(
                        "anotacoes_" + BibleUtils.getBookIndex(
                            bookCode
                        ) + "_" + chapter + "_" + cursor!!.getString(2), ""
                    )
                    // Marks verses listed in the reels config.
                    vers.reels = bookmarks.contains(cursor!!.getString(2).toInt())
                    if (versionId!!.contentEquals("niv")) {
                        // ###################################################################
                        // Conta quantas notificações tem no capítulo
                        // ###################################################################
                        val notchValuesStr = cursor!!.getString(3)
                        val notchCount = ("<n>".toRegex()).split(notchValuesStr, 0).toTypedArray().size - 1
                        notchValues[indice] = notchCount
                        vers.notc = notchValues[indice]
                        // Footnotes are written out: "a<n>x</n>b" becomes "a<b>{ x }</b>b" after
                        // the bold verse label.
                        noteTexts[indice] = ("<b>" + cursor!!.getString(2) + ".</b> "
                                + (cursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                                .replace("<n>".toRegex(), "<b>{ ").replace("</n>".toRegex(), " }</b>"))
                        // Footnote bodies are replaced by the balloon entity, keeping the tags
                        // around it.
                        notificationTexts[indice] = ("<b>" + cursor!!.getString(2) + ".</b> "
                                + (cursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                                .replace("(?<=<n>).*?(?=</n>)".toRegex(), strSpeechBalloon))
                        // ###################################################################
                    }
                    vers.rver = cursor!!.getString(2)
                    // ntlh and msgpt show their own verse label from rver.
                    if (versionId!!.contentEquals("ntlh") || versionId!!.contentEquals("msgpt")) vers.rver = cursor!!.getString(4)
                    // ###################################################################
                    // Verifica se há texto nas notificações para serem removidas do TextView
                    // ###################################################################
                    if (versionId!!.contentEquals("niv") && notchValues[indice]!! > 0) {
                        vers.noti = notificationTexts[indice]
                        vers.notiHTML = HtmlCompat.fromHtml(vers.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else if (versionId!!.contentEquals("apostolica")) {
                        // Only verses with a note get the balloon after their text.
                        if (aponote[indice] != null) strSpeechBalloon = "&#128172;" else strSpeechBalloon = ""
                        strComadaInicial = ("<b>" + vers.rver + ".</b> " + (cursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), "") + strSpeechBalloon)
                        // Words marked with <J> are coloured with the theme's highlight colour.
                        if (jesusRed) {
                            strComadaInicial = strComadaInicial.replace("<J>", "<font color=\"" + BibleUtils.highlightColor(
                                    context,
                                    modo
                                ) + "\">").replace("</J>", "</font>")
                        }
                        vers.noti = strComadaInicial
                        vers.notiHTML = HtmlCompat.fromHtml(vers.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else {
                        // The default format indents each verse and shows its label small and
                        // bold, with footnote bodies removed.
                        strComadaInicial = ("&nbsp&nbsp&nbsp&nbsp<small><b>" + vers.rver + "</b></small> "
                                + (cursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), ""))
                        if (jesusRed) {
                            strComadaInicial = strComadaInicial.replace("<J>", "<font color=\"" + BibleUtils.highlightColor(
                                    context,
                                    modo
                                ) + "\">").replace("</J>", "</font>")
                        }
                        if (versionId!!.contentEquals("ntlh") || versionId!!.contentEquals("msgpt")) {
                            strComadaInicial = strComadaInicial.replace("\n", "<br />")
                            vers.noti = strComadaInicial
                            vers.notiHTML = HtmlCompat.fromHtml(vers.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                            // Empty ntlh or msgpt verses are hidden, and highlightVerse skips
                            // hidden rows.
                            if (cursor!!.getString(3).length == 0) vers.visibilidade = View.GONE
                        } else {
                            vers.noti = strComadaInicial
                            vers.notiHTML = HtmlCompat.fromHtml(strComadaInicial, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    var strTitle = ""
                    // ###################################################################
                    // Pega os títulos do capítulo
                    // ###################################################################
                    Log.v("Titulos", "${hasTitles!!} ")
                    // Titles are added only when rtitulos is 0; the last matching title wins.
                    if (rtitulos == 0) {
                        if (hasTitles == false) {
                            if (titlesList != null) for (r in titlesList!!.indices) {
                                try {
                                    // Asset lines split on '@' into book, chapter, verse, title
                                    // and optional subtitle; index 2 is compared with the verse
                                    // number.
                                    val cursorCompare = titlesList!![r].split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    if (cursorCompare[2].toInt() == cursor!!.getString(2).toInt()) {
                                        if (cursorCompare.size > 4) {
                                            strTitle = "<b>" + cursorCompare[3] + "</b><br />" + cursorCompare[4]
                                        } else {
                                            strTitle = "<b>" + cursorCompare[3] + "</b>"
                                        }
                                    }
                                } catch (e: NullPointerException) {
                                }
                            }
                        } else {
                            // From the table, column 2 is the verse, 3 the title and 4 an optional
                            // subtitle.
                            try {
                                for (ind in 0 until cursorC!!.count) {
                                    cursorC!!.moveToPosition(ind)
                                    if (cursorC!!.getString(2).toInt() == cursor!!.getString(2).toInt()) {
                                        if (cursorC!!.getString(4).length > 0) {
                                            strTitle = "<b>" + cursorC!!.getString(3).replace("\\sc", "") + "</b><br />" + cursorC!!.getString(4)
                                        } else {
                                            strTitle = "<b>" + cursorC!!.getString(3).replace("\\sc", "") + "</b>"
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    Log.v("Titulos 2", "$strTitle ")
                    vers.titulo = strTitle
                    vers.copyright = false
                    vers.read = false
                    vers.nvt = false
                    vers.publicidade = false
                    vers.audiocopy = false
                    vers.corAccent = accentColor
                    vers.getBookmarkBack = BibleUtils.bookmarkBackground(vers.cores, context)
                    vers.getTextColor = BibleUtils.textColor(vers.cores, context, modo)
                    verseItems!!.add(vers)
                }

                // ###################################################################
                // Capítulo Read
                // ###################################################################
                val readItem = VerseItem()
                readItem.read = true
                readItem.copyright = false
                readItem.audiocopy = false
                readItem.cap = chapter
                readItem.livro = bookCode
                readItem.linguaBan = versionId
                readItem.readkey = readkey
                readItem.readtotalkey = readtotalkey
                readItem.readchapter = readbool
                readItem.nvt = false
                readItem.publicidade = false
                verseItems!!.add(readItem)
                // ###################################################################
                // Publicidade NVT
                // ###################################################################
                if (versionId!!.contentEquals("nvt")) {
                    val rc = FirebaseRemoteConfig.getInstance()
                    var nvt_text = "Adquira a vers\u00e3o f\u00edsica da NVT"
                    var nvt_link = "https://www.amazon.com.br/dp/B07CPDVQTK?&amp;tag=YOUR_ASSOCIATE_TAG"
                    if (rc.getString("nvttext").length != 0) nvt_text = rc.getString("nvttext")
                    if (rc.getString("nvtlink").length != 0) nvt_link = rc.getString("nvtlink")
                    val nvt_text_size = rc.getLong("nvtTextSize").toFloat()
                    val vers = VerseItem()
                    vers.read = false
                    vers.audiocopy = false
                    vers.copyright = false
                    vers.texto = nvt_text
                    vers.textoHTML = HtmlCompat.fromHtml(nvt_text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    vers.fonte = nvt_text_size
                    vers.titulo = nvt_text
                    vers.readkey = nvt_link
                    vers.nvt = true
                    vers.publicidade = false
                    verseItems!!.add(vers)
                }
                // ###################################################################
                // Capítulo publicidade Free
                // ###################################################################
                if (!compra_NoADS) {
                    if (bannerrect) {
                        val vers = VerseItem()
                        vers.read = false
                        vers.audiocopy = false
                        vers.copyright = false
                        vers.nvt = false
                        vers.publicidade = true
                        vers.cap = chapter
                        vers.livro = bookCode
                        vers.linguaBan = versionId
                        vers.readkey = readkey
                        vers.readtotalkey = readtotalkey
                        vers.readchapter = readbool
                        verseItems!!.add(vers)
                    }
                }
                // ###################################################################
                // Copyright
                // ###################################################################
                if (versionId!!.contentEquals("ara")) {
                    val vers = VerseItem()
                    vers.copyright = false
                    vers.audiocopy = true
                    vers.read = false
                    vers.nvt = false
                    vers.linguaBan = versionId
                    vers.publicidade = false
                    vers.texto = BibleUtils.audioCopyright(versionId!!, context)
                    vers.textoHTML = HtmlCompat.fromHtml(vers.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    verseItems!!.add(vers)
                }
                val vers = VerseItem()
                vers.copyright = true
                vers.audiocopy = false
                vers.read = false
                vers.nvt = false
                vers.linguaBan = versionId
                vers.publicidade = false
                vers.texto = BibleUtils.copyrightText(versionId!!, context)
                vers.textoHTML = HtmlCompat.fromHtml(vers.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                verseItems!!.add(vers)
            } catch (e: Exception) {
                Log.v(TAG, "VER 33 " + e.localizedMessage)
            }
            // The result is not read; onPostExecute uses the fields set here.
            return "Done!"
        }
    }

    // Shares a link to the current reading together with the given text
    inner class ParseTextTask : AsyncTask<String, String, String>() {
        /**
         * Blocking dialog shown while the Facebook share is prepared.
         */
        private var progressDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@NewPlanoTexto)
            progressDialog!!.setMessage(getString(R.string.share_dialog))
            progressDialog!!.setIndeterminate(false)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        override fun doInBackground(vararg sharetext: String): String {
            // The link points to the first selected verse, turned 1-based, of the current chapter
            // and version.
            val uri = Uri.parse("https://reading-plans.example/app/"+versionId+"/"+bookCode+"/"+chapter+"/"+(firstVersePos!!+1))
            val shareContent = ShareLinkContent.Builder()
                .setContentUrl(uri)
                .setQuote(sharetext[0])
                .build()
            // Shows the Facebook share dialog with the text as quote.
            shareDialog.show(shareContent)
            return "Done!"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // The progress dialog is closed once the share is handed off.
            progressDialog!!.dismiss()
        }
    }
}
