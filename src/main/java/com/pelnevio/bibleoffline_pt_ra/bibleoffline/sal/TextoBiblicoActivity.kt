/*
 * Shows one Bible chapter as a list of verse rows and lets the reader select verses to copy,
 * share, bookmark, annotate, highlight or hear as audio. onCreate reads settings from the
 * "Options" preferences and the intent extras, applies the theme, wires the views, and starts
 * BackgroundLoadTask, which opens the version's database off the main thread, fills the cursors
 * and per-verse arrays, and hands the built VerseItem rows to the UI thread. Taps on rows flip
 * entries of selectionArray; the copy, share, bookmark, note and marker actions read that array
 * and then call refreshVerses, which restores the colors of the selected rows and clears the
 * selection. Audio goes through the bound AudioPlaybackService: the chapter's mp3 is downloaded
 * into the app's external files folder, a comma-separated list of times read from its metadata
 * drives highlightVerseAt, and playTimes polls the service every 50 ms while it plays.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.bible.ui.AssetLineReader
import app.bible.ui.IconArrayAdapter
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.db.SecondDatabaseHelper
import app.main.MainCardAdapter
import app.main.MarkerAdapter
import app.model.BookVideoList
import app.model.ColorButton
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro.LivroActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import org.json.JSONArray
import utils.BibleUtils
import utils.BibleUtils.convertSQL
import utils.BibleUtils.getBookIndex
import utils.BibleUtils.getBookNames
import utils.BibleUtils.getColorFromAttr
import utils.BibleUtils.lightTema
import views.ViewIds
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Reading screen. It restores its state from the "Options" preferences, then lets the intent
 * extras choose the book, chapter and verse range to show.
 * Each selection-driven method walks indices 0 until verseCount and expects selectionArray, verses
 * and noteColors to hold at least verseCount entries.
 */
class TextoBiblicoActivity : AppCompatActivity() {

    /**
     * Set from "compra_apostolica" and passed with book to BibleUtils.hasApostolicaAccess, which
     * decides whether onCreate shows the buy dialog, whether the notes panel offers copy and share
     * or the buy button, and what toggleVerseSelection puts in the notes panel.
     */
    private var apostolicaPurchased: Boolean? = null

    /**
     * Version code. onCreate reads it from "versaob" and loadDatabases reads it again before
     * querying. Many branches key on it: "apostolica" picks the other database helper and the
     * notes panel, "niv" the note markers, "ntlh" and "msgpt" the extra rver column, "nvt" and
     * "ara" extra footer rows.
     */
    private var versionId: String = "acf"

    /**
     * Book code. The value read from preferences is replaced in onCreate by the
     * "bibleoffline.sal.LIVRO" extra, and the database queries, preference keys and file names
     * below are built from that extra value.
     */
    private var book: String? = null
    /**
     * Raw chapter extra, kept as text so it can be passed on unchanged to AnotacoesNew, CoresNew
     * and FontMainActivity.
     */
    private var chapterExtra: String? = null
    /**
     * Chapter number, null when the intent has no chapter extra; then saveReadingPosition is
     * skipped and onPostExecute resets firstVerse to 1.
     */
    private var chapter: Int? = null
    /**
     * Number of verse rows, set in onPostExecute from the verse cursor. Every selection loop runs
     * 0 until verseCount, so the loops do nothing until the chapter has loaded, and the footer
     * rows after the verses are outside every selection loop.
     */
    private var verseCount: Int = 0
    private var bookIndex: Int? = null

    private var audioHelper: BibleDatabaseHelper? = null
    private var apostolHelper: ApostolicaDatabaseHelper? = null

    private var adShown: Boolean = false
    private var audioBought: Boolean? = null
    private var language: String? = null
    private var verseRange: String? = null
    private var verses: MutableList<VerseItem>? = null
    private var adView: AdView? = null

    /**
     * Book names indexed by BibleUtils.getBookIndex(book); used for the menu button, clipboard
     * text, shares, bookmarks and the player title.
     */
    lateinit var books: Array<String>
    lateinit var coreIndexes: Array<Int>
    /**
     * The selection action bar. Its visibility doubles as the selection state: showAudioPlayer
     * opens it when a verse is selected, refreshVerses and hideControls close it, and
     * refreshVerses brings back the floating buttons when it and the audio panel are both GONE.
     */
    lateinit var coreLayout: LinearLayout
    private var chapterCount: Int? = null

    private var selectedText: String? = null

    /**
     * Main-thread handler for the 50 ms playTimes loop and the one-second retryTimeVerses retries;
     * onDestroy removes all of its callbacks so neither loop outlives the screen.
     */
    private val handler = Handler()
    /**
     * Index into typefaces, from "fonte_tipo"; it has to stay in 0..3 because onCreate, loadVerses
     * and loadSecondVersion index that four-element array with it.
     */
    private var typefaceIndex: Int = 0
    private var audioEnabled: Boolean = true
    /**
     * Number of distinct chapters in the current book, counted in loadDatabases; openNextChapter
     * moves to the next book once chapter reaches it.
     */
    private var chapterEnd: Int? = null
    /**
     * Stored in "bgmusicpref" and changed by the sound switch; it decides backgroundKey, "sfundo"
     * when off and "16" when on.
     */
    private var bgMusic: Boolean = false
    private var chapterTitle: String? = null

    private lateinit var clickListener: View.OnClickListener
    private var selectedVerse: ArrayList<String>? = null
    /**
     * Both handles point at the "Options" file; every write in this screen ends with commit, so
     * the value is on disk before the next statement runs.
     */
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * dataChanged is called after bookmark, history and marker writes so Android's backup service
     * knows the preferences changed.
     */
    private var backupManager: BackupManager? = null
    private var analytics: FirebaseAnalytics? = null

    private var spacing: Int? = null

    private var bannerRect: Boolean = false

    private var saveAds: Boolean = false
    private var deepLink: Boolean? = null
    private var cachedCount: Int? = null
    /**
     * From "full"; 1 selects full screen, any other value forces the status bar on.
     */
    private var fullScreen: Int? = null
    private var adsDisabled: Boolean = false
    private var firstConfig: Boolean? = null
    /**
     * From "rtitulos"; findTitle builds section titles only when this is 0.
     */
    private var titlesSetting: Int? = null
    private var purchaseState: Boolean? = null

    /**
     * Theme index from "modo", passed to every BibleUtils color helper and copied into each
     * VerseItem; 0 keeps the manifest theme.
     */
    private var themeMode: Int? = null
    /**
     * From "power"; 1 keeps the screen on while this screen is shown.
     */
    private var keepScreenOn: Int? = null
    /**
     * The apostolica explanation panel: toggleVerseSelection puts the selected verse's apoNotes
     * entry into notesLayout, and copyExplanation and shareExplanation read the text back from it.
     */
    private lateinit var notesScroll: ScrollView
    private lateinit var notesLayout: TextView
    /**
     * JSON array of "book@chapter@verse@seconds" strings. Its default holds identical entries, and
     * saveReadingPosition shifts entries without adding any, so the stored array keeps the length
     * it was first written with.
     */
    private var history: String? = null
    /**
     * Overwritten from "ver" in onCreate. lastVerse keeps 2 only when there is no verse extra.
     */
    private var firstVerse: Int = 1
    private var lastVerse: Int = 2
    /**
     * Whether readKey is set in preferences; copied into the read-marker row as readchapter.
     */
    private var alreadyRead: Boolean = false
    /**
     * Text size from "fonte", default 18; the notes panel uses 2 less, 16 by default.
     */
    private var fontScale: Float? = null
    private var newsCount: Int? = null
    /**
     * Playback speed from "speed_tipo", one of 0.75, 0.9, 1.0, 1.25 or 1.5 once set through
     * onSpeedClick; sent with the play intent and shown by formatSpeedLabel.
     */
    private var speed: Float? = null
    /**
     * Retry counter for retryTimeVerses, not a list position; reset to 0 once the player controls
     * are set up.
     */
    private var position: Int = 0
    private var bookmarkMenuItem: MenuItem? = null
    private var colorIndex: Int = 0
    private var context: Context? = null
    /**
     * Four typefaces selected by typefaceIndex.
     */
    private var typefaces: Array<Typeface> = arrayOf(
        Typeface.DEFAULT, Typeface.MONOSPACE,
        Typeface.SANS_SERIF, Typeface.SERIF
    )
    private var backgroundKey: String? = null
    private var back: Boolean = false

    private var book2: String? = null
    private var menuFlag: Boolean? = null
    private var chapterNames: Array<String?>? = null
    /**
     * For "niv", the number of <n> note markers in each verse, which decides whether the verse
     * swaps between note forms; for other versions its entries stay null. Sized to the verse count
     * in loadDatabases.
     */
    var noteColors: Array<Int?> = arrayOfNulls(0)
    /**
     * Opened in loadDatabases and closed in onPostExecute once all rows have been read.
     */
    var myDbHelper: BibleDatabaseHelper? = null
    var myDbHelperAPO: ApostolicaDatabaseHelper? = null
    /**
     * Verse rows for book and chapter, with columns livro, capitulo, versiculo, texto and, for
     * "ntlh" and "msgpt", rver. findTitle reads column 2 at the cursor's current row, so
     * loadVerses must position it first; onPostExecute closes it after taking its count.
     */
    var Query: Cursor? = null
    /**
     * Section titles for the chapter, queried only when the database has a titulos table.
     */
    var QueryTitulos: Cursor? = null
    /**
     * True when the open database has a titulos table; findTitle then reads QueryTitulos,
     * otherwise the asset lines in zapa.
     */
    var finished: Boolean? = null
    private var adLoaded: Boolean = false
    /**
     * Asset lines containing "book@chapter@", read for a fixed set of versions; each splits on "@"
     * into fields where index 2 is the verse number, 3 the title and 4 an optional subtitle.
     */
    var zapa: ArrayList<String>? = null
    /**
     * Explanation text per verse row built by loadNotes, null where the verse has none; it decides
     * the note icon in loadVerses and the notes panel content.
     */
    var apoNotes: Array<String?> = arrayOfNulls(0)
    /**
     * "niv" text with each note body replaced by an icon entity; shown while the verse is not
     * selected.
     */
    var verseNotes: Array<String?> = arrayOfNulls(0)
    /**
     * "niv" text with each note written inline between "{ " and " }" in bold; shown while the
     * verse is selected.
     */
    var noteTexts: Array<String?> = arrayOfNulls(0)
    /**
     * 1 marks a selected verse row, 0 an unselected one; index i is row i of verses.
     * highlightVerseAt also uses it to mark the verse being played.
     */
    var selectionArray: IntArray = IntArray(0)
    /**
     * When true, text between <J> and </J> is wrapped in a font tag with
     * BibleUtils.highlightColor; nothing in this screen changes it from true.
     */
    var autoScroll: Boolean = true
    /**
     * Number of chapters in the book before the current one, counted in loadDatabases;
     * openPreviousChapter opens that chapter of the previous book.
     */
    var lastChapter: Int? = null
    lateinit var numbers: Array<Int?>

    private var lineSpacing: Int? = null
    private var marginSize: Int? = null
    private var titleSize: Int? = null
    private var isSubscribed: Boolean = false
    private var scrollPosition: Int? = null
    private var nightMode: Boolean = false
    private var showVerseNumbers: Boolean? = null
    private var justifyText: Boolean? = null
    private var textSize: Float? = null
    lateinit var chapterTitles: Array<String>
    /**
     * Times split from the audio metadata by setupCustomControls, or the single entry "naotem"
     * when there are none. It is lateinit, so it holds nothing until audio has been set up once.
     */
    private lateinit var timeversesarray: Array<String>
    lateinit var verseIds: Array<Int>
    lateinit var colorValues: IntArray
    private var selectedVerses: ArrayList<String>? = null
    private var hasNotes: Boolean = false
    lateinit var bookmarkItem: MenuItem
    private var copyItem: MenuItem? = null
    private var shareItem: MenuItem? = null
    lateinit var progressBar: ProgressBar
    private var notesCursor: Cursor? = null
    private var verseText: String? = null
    private var notes: String? = null
    private var fontName: String? = null
    lateinit var fabAva: FloatingActionButton
    /**
     * Row index that highlightVerseAt marked last, so the mark can be cleared when playback moves
     * on.
     */
    private var playingVerse: Int = 0
    lateinit var fabVol: FloatingActionButton
    private var versionName: String? = null
    private var shareText: String? = null
    private var lastRead: String? = null
    /**
     * Assigned when the service connects. isPlaying checks bound before reading it; other callers
     * read it directly.
     */
    lateinit var playbackService: AudioPlaybackService
    private var isPaused: Boolean = false
    private var verse: Int? = null
    private var versePosition: Int = 0
    lateinit var shareSubject: String
    private var bookCount: Int? = null
    private var backgroundColor: Int? = null
    private var fontColor: Int? = null
    private var selectionMode: Boolean = false
    private var fontSize: Int? = null
    private var audioVisible: Boolean = false
    private var startVerse: Int = 1
    private var textStyle: Int = 2
    private var showNumbers: Boolean = true
    private var isDownloading: Boolean? = false
    private val mainTag: String = "maintag"
    /**
     * Replaced in downloadAudio by BibleUtils.getBaseUrl() plus "/audio/" before each download.
     */
    private var audioBaseUrl: String = "https://cdn.example/audio/"
    /**
     * Version tag a stored mp3 must carry; playAudio deletes and downloads again a file whose tag
     * differs, except that "16" also accepts a file with no tag.
     */
    private var audioVersion: String = "16"
    private var firstTime: Boolean = true
    private var colorButtons: ArrayList<ColorButton> = ArrayList()

    lateinit var fab: FloatingActionButton
    private var cursor2: Cursor? = null
    private lateinit var firstToken: String
    private var notesVisible = false
    private var highlightColors: String? = null
    private var adapter: MainCardAdapter? = null

    /**
     * Index of the first selected verse, set by shareSelectedVerses; FacebookShareTask adds 1 when
     * building its link.
     */
    private var pageIndex: Int? = null
    private var bookNumber: Int? = null
    private var accentColor: Int = 0

    private var adRowVisible = false
    private var loader: BibleDatabaseHelper? = null
    private var loaderC: ApostolicaDatabaseHelper? = null
    private var bookNumber2: Int? = null
    private var spacingFlag: Boolean? = null
    /**
     * Marker buttons in the order custom colors, the seven built-in colors, then "more";
     * toggleVerseSelection sets selButton on the one matching the verse's stored color.
     */
    private var colorItems: ArrayList<ColorButton> = ArrayList()

    var selectionPositions = arrayOfNulls<Int>(0)
    lateinit var viewCache: Map<Int, @JvmSuppressWildcards View>

    var readKey: String? = null
    var readTotalKey: String? = null
    /**
     * Set to 1 in onResume; onPostExecute scrolls to firstVerse only while it is 1 and then sets
     * it to 0, so the scroll happens once per resume.
     */
    var chapterNumber: Int? = null
    lateinit var notc: Array<Int>
    lateinit var noti: Array<String>
    lateinit var note: Array<String>
    lateinit var radif: IntArray
    var verseSize: Int? = null
    var noteTextSize: Int? = null
    lateinit var callbackManager: CallbackManager
    lateinit var shareDialog: ShareDialog
    lateinit var pDialog: ProgressBar
    /**
     * True between onServiceConnected and onServiceDisconnected or onDestroy.
     */
    var bound = false
    lateinit var modeMenuItem: MenuItem

    private lateinit var titlivro: String
    private lateinit var languageMenuItem: MenuItem
    private lateinit var chapterMenuItem: MenuItem

    /**
     * Order matters: stored settings first, the theme before super.onCreate, then the layout, then
     * the intent extras that override the stored position, and last BackgroundLoadTask, whose
     * onPreExecute needs progressBar and verses to be assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Failures setting up the Facebook SDK, IllegalAccessError included, are swallowed so the
        // screen still opens.
        try {
            callbackManager = CallbackManager.Factory.create()
            shareDialog = ShareDialog(this)
        } catch (e: Exception) {
        } catch (e2: IllegalAccessError) {
        }

        context = this
        backupManager = BackupManager(context)

        // Private preferences shared with the other screens; each getter below falls back to its
        // default when the key is absent.
        preferences = getSharedPreferences(
            "Options",
            Context.MODE_PRIVATE
        )
        preferencesEditor = preferences!!.edit()

        saveAds =
            preferences!!.getBoolean("salvarads", false)

        // Only used until the "bibleoffline.sal.LIVRO" extra replaces it, mainly for the access
        // check and the first readKey.
        book = preferences!!.getString(
            "livro",
            "01O"
        )

        chapter = preferences!!.getInt(
            "cap",
            1
        )
        // Becomes the scroll target and the start of the audio-bar range, unless the verse extra
        // replaces it.
        firstVerse = preferences!!.getInt(
            "ver",
            1
        )
        Log.v(
            TextoBiblicoActivity.logTag,
            "CAP " + chapter!!
        )

        Log.v(
            TextoBiblicoActivity.logTag,
            "VER " + firstVerse
        )

        fontScale = preferences!!.getFloat(
            "fonte",
            18f
        )
        spacing = preferences!!.getInt(
            "espac",
            0
        )
        typefaceIndex = preferences!!.getInt(
            "fonte_tipo",
            0
        )
        themeMode = preferences!!.getInt(
            "modo",
            0
        )
        keepScreenOn = preferences!!.getInt(
            "power",
            0
        )
        titlesSetting = preferences!!.getInt(
            "rtitulos",
            0
        )
        newsCount = preferences!!.getInt(
            "news2_762",
            0
        )
        firstConfig =
            preferences!!.getBoolean("config_first", false)
        // Defaults to R.string.versaob when nothing is stored.
        versionId = preferences!!.getString(
            "versaob",
            getString(R.string.versaob)
        ).toString()
        deepLink =
            preferences!!.getBoolean("deep_link", false)
        fullScreen = preferences!!.getInt(
            "full",
            0
        )

        // History used by saveReadingPosition; the default is a list of identical entries.
        history = preferences!!.getString(
            "history",
            "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]"
        )

        bookIndex = BibleUtils.getBookIndex(book)
        position = 0
        cachedCount = preferences!!.getInt(
            "rinvite",
            0
        )
        audioBought =
            preferences!!.getBoolean("compra_niv", false)
        speed =
            preferences!!.getFloat("speed_tipo", 1f)
        // Built from the stored book and chapter and rebuilt below once the extras are read; book
        // "01O" and chapter 3 give "read_01O_3" and "readtotal_01O".
        readKey = "read_" +
            book + "_" + chapter
        readTotalKey = "readtotal_" +
            book!!

        alreadyRead = preferences!!.getBoolean(readKey, false)
        // Read through a safe call with an elvis fallback, so a missing preferences object still
        // gives true.
        audioEnabled = preferences?.getBoolean(
            "jesus_red",
            true
        ) ?: true

        apostolicaPurchased = preferences!!.getBoolean(
            "compra_apostolica",
            false
        )
        adsDisabled = preferences!!.getBoolean(
            "compra_noads",
            false
        )
        bgMusic = preferences?.getBoolean(
            "bgmusicpref",
            true
        ) ?: true

        // The theme has to be set before super.onCreate and setContentView, or the views inflate
        // with the manifest theme. "modo" 0 (the default) keeps the manifest theme; 1 and above
        // pick one through BibleUtils.themeForMode.
        if (themeMode!! >= 1) {
            setTheme(
                BibleUtils.themeForMode(
                    themeMode,
                    true
                )
            )
        }

        // Has to follow setTheme so the chosen theme applies.
        super.onCreate(savedInstanceState)

        // Uses the book from preferences, since the intent extras are read only further down.
        if (!BibleUtils.hasApostolicaAccess(book, apostolicaPurchased)) showBuyDialog()

        // getBoolean and getString return the values last activated in Remote Config, or its
        // defaults; nothing in this screen fetches new ones.
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        bannerRect =
            mFirebaseRemoteConfig.getBoolean("bannerrect")

        setContentView(R.layout.mainnew_fragment_new2)

        // The "bgmusic" value is JSON whose video list holds version codes; when versionId is in
        // it, the sound switch is shown, checked from bgMusic, and backgroundKey is chosen.
        try {
            val mCalls = mFirebaseRemoteConfig.getString(
                "bgmusic"
            )
            // An empty "bgmusic" value parses as "{}", which leaves video null and the switch as
            // the layout defines it.
            var jsonObj = """{}"""

            if (mCalls.isNotEmpty()) {
                jsonObj = mFirebaseRemoteConfig.getString(
                    "bgmusic"
                )
            }

            val gson = Gson()
            val vidBook = gson.fromJson(jsonObj, BookVideoList::class.java)
            if (vidBook.video != null) {
                // Codes before a match hide the switch; break stops at the match so it ends up
                // visible. With no match, the last code leaves it hidden.
                for (bookIt in vidBook.video!!) {
                    if (bookIt.contentEquals(versionId)) {
                        (findViewById<View>(R.id.soundswitch) as Switch).visibility =
                            View.VISIBLE
                        backgroundKey = if (!bgMusic) {
                            "sfundo"
                        } else {
                            "16"
                        }
                        (findViewById<View>(R.id.soundswitch) as Switch).isChecked = bgMusic

                        break
                    } else {
                        (findViewById<View>(R.id.soundswitch) as Switch).visibility =
                            View.INVISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            Log.v(
                TextoBiblicoActivity.logTag,
                e.toString()
            )
        }

        // getStringExtra returns null when the extra is missing, so book can be null from here on.
        book = intent.getStringExtra(
            "bibleoffline.sal.LIVRO"
        )
        chapterExtra = intent.getStringExtra(
            "bibleoffline.sal.CAP"
        )
        verseRange = intent.getStringExtra(
            "bibleoffline.sal.VER"
        )

        // The chapter extra is parsed as a decimal integer.
        if (chapterExtra != null) {
            chapter = Integer.parseInt(chapterExtra)

        } else {
            chapter = null
        }

        // The verse extra holds a single verse or a "first-last" range
        val verseBounds = verseRange?.split("-".toRegex())
            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()

        // "5-9" gives firstVerse 5 and lastVerse 9. "7" gives 7 for both. A trailing dash
        // ("5-") is dropped by dropLastWhile and reads as the single verse 5. With no extra, both
        // keep their values from preferences and field defaults.
        if (verseBounds != null && verseBounds.size >= 2) {
            firstVerse = Integer.parseInt(verseBounds[0])
            lastVerse = Integer.parseInt(verseBounds[1])
        } else {
            if (verseBounds != null) {
                firstVerse = Integer.parseInt(verseBounds[0])
                lastVerse = Integer.parseInt(verseBounds[0])
            }

        }

        // Rebuilt from the extra values; book "40N" and chapter 5 give "read_40N_5" and
        // "readtotal_40N".
        readKey = "read_" +
            book + "_" + chapter

        readTotalKey = "readtotal_" +
            book

        alreadyRead = preferences!!.getBoolean(readKey, false)
        bookIndex = BibleUtils.getBookIndex(book)
        // Stores the opened position and a history entry only when a chapter was given.
        if (chapter != null) saveReadingPosition()

        // Each pref_lang_new entry is split on ";" and its first field compared with versionId;
        // the third field of the matching entry becomes language, so entries need at least three
        // fields. When several match, the last wins.
        val languages = resources.getStringArray(R.array.pref_lang_new)
        var listLanguages = ArrayList(listOf(*languages))

        val arrayListLanguages = arrayOfNulls<String>(listLanguages.size)
        listLanguages.toArray(arrayListLanguages)

        for (lCatch in 0 until arrayListLanguages.size) {
            val langU = arrayListLanguages[lCatch]?.split(";")

            if (langU?.get(0)?.contentEquals(versionId)!!) {
                language = langU!![2]
            }
        }

        // Stays 0 until onPostExecute, so the refreshVerses call below and any early tap loop over
        // no verses.
        verseCount = 0
        chapterCount = 0

        // "full" 1 sets FLAG_FULLSCREEN; any other value clears it and sets
        // FLAG_FORCE_NOT_FULLSCREEN, so each branch leaves one of the two flags set.
        if (fullScreen != null && fullScreen == 1) {

            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        } else {

            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        }

        // Banner ads stay off whatever the purchase state is
        adsDisabled = true

        val mRel = findViewById<View>(R.id.InnerRelativeLayoutAD) as ConstraintLayout

        // Empty title; the book and chapter appear on the buttons onCreateOptionsMenu puts in the
        // action bar.
        title = ""

        // A one-span grid lays rows out as a vertical list. The scroll listener and
        // isPositionVisible cast the layout manager to GridLayoutManager, so its type has to stay.
        val gridLayoutManager = GridLayoutManager(this, 1)
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        (findViewById<View>(R.id.verses) as RecyclerView).layoutManager = gridLayoutManager

        if (!adsDisabled) {

            Log.v(
                "ads", "Entrei Scroll -1"
            )

            if (bannerRect) {
                Log.v(
                    "ads", "Entrei Scroll 0"
                )
                (findViewById<View>(R.id.verses) as RecyclerView).addOnScrollListener(object :
                    RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        Log.v(
                            "ads", "Entrei Scroll 1"
                        )
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Skipped while audio plays. When nothing is visible both positions are
                        // -1, verses[-1] throws, and the catch ignores it.
                        try {
                            if (!isPlaying()) {
                                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                                val lastVisiblePosition =
                                    layoutManager.findLastVisibleItemPosition()
                                val firstVisiblePosition =
                                    layoutManager.findFirstVisibleItemPosition()
                                adRowVisible = false
                                // Hide and pause the banner while an ad row is on screen
                                for (c in firstVisiblePosition..lastVisiblePosition) {
                                    val item = verses!![c]
                                    if (item.publicidade) {
                                        adRowVisible = true
                                        if (adView != null) {
                                            (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility =
                                                View.INVISIBLE
                                            adView!!.pause()
                                        }
                                    }
                                }
                                // The banner comes back only when this listener hid it and no ad
                                // row is on screen.
                                if (!adRowVisible
                                    &&
                                    adView != null &&
                                    (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility == View.INVISIBLE
                                ) {
                                    (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility =
                                        View.VISIBLE
                                    adView!!.resume()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                        }
                    }
                })
            }
        }

        // Must exist before setupVersesAdapter hands it to MainCardAdapter and before
        // BackgroundLoadTask clears and fills it.
        verses = ArrayList<VerseItem>()

        setupVersesAdapter()
        // With verseCount 0 the loop does nothing; the second half reads coreLayout and the
        // floating buttons, which are assigned further down, so only the adapter refresh takes
        // effect at this point.
        refreshVerses()

        // Assigned before BackgroundLoadTask, whose onPreExecute shows it.
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar

        if (keepScreenOn == 1)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        analytics = FirebaseAnalytics.getInstance(this)

        coreLayout =
            findViewById<View>(R.id.hscrollcores) as LinearLayout

        notesScroll = findViewById<View>(R.id.scrollnotas) as ScrollView
        notesLayout = findViewById<View>(R.id.textnotas) as TextView
        // Two smaller than the verse text: 18 gives 16.
        notesLayout.textSize = fontScale!! - 2
        notesLayout.typeface = typefaces[typefaceIndex]
        val copiarNota = findViewById<View>(R.id.fabcopiarnota) as FloatingActionButton
        copiarNota.setOnClickListener { view -> copyExplanation() }
        val compartilhar = findViewById<View>(R.id.fabsharenota) as FloatingActionButton
        compartilhar.setOnClickListener { view -> shareExplanation() }
        val fabbuyshare = findViewById<View>(R.id.fabbuy) as FloatingActionButton
        fabbuyshare.setOnClickListener { view -> onBuyClick(this, view) }
        // With access the note can be copied and shared; without it only the buy button shows,
        // which opens showBuyDialog.
        if (BibleUtils.hasApostolicaAccess(book, apostolicaPurchased)) {
            copiarNota.show()
            compartilhar.show()
            fabbuyshare.hide()
        } else {
            copiarNota.hide()
            compartilhar.hide()
            fabbuyshare.show()
        }
        // Colors for the current theme mode; the apostolica branch below repaints coreLayout and
        // the notes panel.
        notesLayout.setTextColor(BibleUtils.textColor(this, themeMode))
        mRel.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, themeMode))
        coreLayout.setBackgroundColor(BibleUtils.backgroundColor(this, themeMode))
        (findViewById<View>(R.id.secondaryList) as RecyclerView).setBackgroundColor(
            BibleUtils.backgroundColor(
                this, themeMode
            )
        )
        (findViewById<View>(R.id.lltop) as LinearLayout).setBackgroundColor(
            BibleUtils.backgroundColor(this, themeMode)
        )
        (findViewById<View>(R.id.imageButton1) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, themeMode),
            PorterDuff.Mode.SRC_ATOP
        )
        (findViewById<View>(R.id.imageButton2) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, themeMode),
            PorterDuff.Mode.SRC_ATOP
        )
        (findViewById<View>(R.id.imageButton3) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, themeMode),
            PorterDuff.Mode.SRC_ATOP
        )
        (findViewById<View>(R.id.imageButton4) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, themeMode),
            PorterDuff.Mode.SRC_ATOP
        )
        (findViewById<View>(R.id.imageButton5) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, themeMode),
            PorterDuff.Mode.SRC_ATOP
        )
        (findViewById<View>(R.id.imageButton6) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, themeMode),
            PorterDuff.Mode.SRC_ATOP
        )
        (findViewById<View>(R.id.imageButton7) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, themeMode),
            PorterDuff.Mode.SRC_ATOP
        )

        if (versionId.contentEquals("apostolica")) {
            coreLayout.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, themeMode))
            (findViewById<View>(R.id.secondaryList) as RecyclerView).setBackgroundColor(
                BibleUtils.backgroundColor(
                    this, themeMode
                )
            )

            notesScroll.setBackgroundResource(BibleUtils.backgroundResource(this, themeMode))
        }

        // Filled here so names exist before the menu is built; onCreateOptionsMenu fills it again
        // on each build.
        books = BibleUtils.getBookNames(versionId, context!!)
        // accentColor has to be read before BackgroundLoadTask, because loadVerses copies it into
        // every verse row.
        loadAccentColor()
        // Builds the marker bar from preferences; needs preferences set and the layout inflated.
        loadMarkerColors()
        // Pairs each action-bar button id with its listener. The listener fields are property
        // initializers that run when the object is constructed, so they are already set although
        // declared further down.
        for ((id, listener) in listOf(R.id.imageButton1 to View.OnClickListener { view -> onCopyClick(view) },
            R.id.imageButton2 to View.OnClickListener { view -> onShareClick(view) },
            R.id.imageButton3 to View.OnClickListener { view -> onAddBookmarksClick(view) },
            R.id.imageButton4 to notesClickListener, R.id.imageButton5 to playClickListener,
            R.id.imageButton6 to View.OnClickListener { view -> onRefreshClick(view) },
            R.id.imageButton7 to playVersesClickListener)) findViewById<ImageButton>(id).setOnClickListener(listener)

        (findViewById<View>(R.id.ibOne) as ImageButton).setOnClickListener { view ->
            onPlayClick(view)
        }

        (findViewById<View>(R.id.ibSeven) as ImageButton).setOnClickListener { view ->
            onNotesClick(view)
        }

        (findViewById<View>(R.id.ibSix) as ImageButton).setOnClickListener { view ->
            onBookmarkClick(view)
        }

        (findViewById<View>(R.id.ibTwo) as ImageButton).setOnClickListener { view ->
            onPauseClick(view)
        }

        (findViewById<View>(R.id.ibThree) as ImageButton).setOnClickListener { view ->
            onReloadClick(view)
        }

        // The chevron button's click goes to onReadClick, which shares the explanation text.
        fabAva = findViewById<View>(R.id.fabava) as FloatingActionButton

        fabAva.setBackgroundTintList(
            ColorStateList.valueOf(
                BibleUtils.getColorFromAttr(this, R.attr.colorAccent)
            )
        )
        // Created with the activity theme and tinted white before it is set on fabAva.
        val drawable =
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_chevron_right_black_24dp,
                theme
            )!!
        drawable.setColorFilter(
            ContextCompat.getColor(
                this, R.color.white
            ),
            PorterDuff.Mode.SRC_ATOP
        )
        fabAva.setImageDrawable(drawable)
        fabAva.setOnClickListener { view -> onReadClick(this, view) }
        fabAva.bringToFront()

        fabVol = findViewById<View>(R.id.fabvol) as FloatingActionButton
        fabVol.setOnClickListener { view -> onHideClick(this, view) }

        // These bringToFront calls set the drawing order: the two floating buttons, then the
        // coordinator over them.
        fabVol.bringToFront()
        (findViewById<View>(R.id.cscroll) as CoordinatorLayout).bringToFront()

        // Both start hidden; refreshVerses and hideControls show them again when their visibility
        // is GONE.
        fabAva.hide()
        fabVol.hide()

        Log.v(TextoBiblicoActivity.logTag, "onCreateView 1 Antes AD")
        if (!adsDisabled) {
            try {
                adView = AdView(this)
                adView!!.setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).setBackgroundColor(Color.BLACK)
                    }
                })
                (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).addView(adView)
                (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).viewTreeObserver.addOnGlobalLayoutListener {
                    // The global layout listener fires on every layout pass; initOnce lets only
                    // the first one load the banner, by which time the container has a measured
                    // width for getAdSize.
                    initOnce(
                        this@TextoBiblicoActivity
                    )
                }

            } catch (e: Exception) {
            }
        } else {
            (findViewById<View>(R.id.fl_adplaceholder) as FrameLayout).visibility = View.GONE
        }

        (findViewById<View>(R.id.buysubs) as ImageButton).setOnClickListener { view ->
            onBuyClick(
                this,
                view
            )
        }

        // Runs the database work off the main thread; its rows reach the list through
        // runOnUiThread and onPostExecute.
        BackgroundLoadTask().execute()

        // The theme has to provide an action bar, or the !! throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Overwritten from "ver" in onCreate. lastVerse keeps 2 only when there is no verse extra.
     */

    /**
     * Returns "" when titlesSetting is null or non-zero. When several entries match the verse, the
     * last one wins because the scan never stops early.
     */
    private fun findTitle(): String {
        var title = ""
        val ehTitulo = titlesSetting

        if (ehTitulo == null) return ""
        if (ehTitulo == 0) {
            // false means there is no titulos table, so titles come from the asset lines in zapa.
            if (finished == false) {
                if (zapa == null) return ""

                for (verseString in zapa!!) {
                    val parts =
                        verseString.split("@".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    // Field 2 is matched with column 2 of the verse cursor's current row, so
                    // loadVerses must move Query to the verse before calling. A line
                    // "X@3@5@Title@More" matches verse 5 and yields "<b>Title</b><br />More"; with
                    // only four fields it yields "<b>Title</b>".
                    val verseNumber = parts[2]

                    try {
                        // compara como inteiro
                        if (verseNumber.toInt() == Query!!.getString(2).toInt()) {
                            title = if (parts.size > 4) {
                                "<b>${parts[3]}</b><br />${parts[4]}"
                            } else {
                                "<b>${parts[3]}</b>"
                            }
                        }
                    } catch (e: NullPointerException) {
                    }
                }
            } else {
                // A null titles cursor throws here and the method returns "".
                val count = try {
                    QueryTitulos!!.count
                } catch (e: Exception) {
                    title = ""
                    return title
                }

                for (i in 0 until count) {
                    try {
                        QueryTitulos!!.moveToPosition(i)
                        val numNota = QueryTitulos!!.getString(2).toInt()
                        if (numNota == Query!!.getString(2).toInt()) {
                            // Column 4 (textoadd) adds a second line under the bold title only
                            // when it is not empty; the literal "\sc" is removed from column 3
                            // first.
                            if (QueryTitulos!!.getString(4).isNotEmpty()) {
                                title = "<b>${QueryTitulos!!.getString(3).replace("\\sc", "")}</b>" +
                                        "<br />${QueryTitulos!!.getString(4)}"
                            } else {
                                title = "<b>${QueryTitulos!!.getString(3).replace("\\sc", "")}</b>"
                            }
                        }
                    } catch (e: NullPointerException) {
                        // Any failure ends the scan and keeps the title found so far.
                        break
                    } catch (e: Exception) {
                        break
                    }
                }
            }
        }
        return title
    }

    /**
     * Runs the chapter load. loadDatabases goes first because loadNotes sizes apoNotes from the
     * cursor it opens, and loadNotes comes before loadVerses, which reads apoNotes. onPostExecute
     * then takes the row count and closes the cursors and helpers.
     */
    @SuppressLint("StaticFieldLeak")
    inner class BackgroundLoadTask : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            Log.v(logTag, "CarregaBanco doInBackground")
            // An error from loadDatabases is only logged; the remaining steps still run.
            loadDatabases()?.let {
                Log.v(logTag, "VER 34 ${it.localizedMessage}")
            }
            loadNotes()
            loadSecondVersion()
            return loadVerses()
        }

        override fun onPreExecute() {
            super.onPreExecute()

            progressBar.visibility = View.VISIBLE
            Log.v(logTag, "CarregaBanco onPreExecute")
            // Emptied on the UI thread before the background steps append new rows.
            verses!!.clear()
        }

        // Can access UI thread here
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {

                Log.v("planos", "1")
                // Without a chapter extra the scroll target is the first verse.
                if (chapter == null) {
                    firstVerse = 1
                }

                if (Query != null) {
                    // verseCount is set only here, after loadVerses queued its rows, so selection
                    // loops cover the new chapter from this point on.
                    verseCount = Query!!.count
                    Query!!.close()
                } else
                    verseCount = 0

                if (QueryTitulos != null)
                    QueryTitulos!!.close()

                // The chapter has been read in full, so the database is no longer needed.
                myDbHelper?.close()
                myDbHelperAPO?.close()

                Log.v("planos", "2")

                // can access UI thread here
                val adapter: RecyclerView.Adapter<*> = adapter!!
                adapter.notifyDataSetChanged()

                try {
                    // chapterNumber is 1 after onResume; the scroll below runs once per resume and
                    // chapterNumber then goes to 0.
                    if (chapterNumber == 1) {

                        Log.v("planos", firstVerse.toString())
                        if (firstVerse > 0 && firstVerse <= verseCount) {
                            // Scrolls the list so that the target item ends up at the top
                            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(this@TextoBiblicoActivity) {
                                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
                            }

                            Log.v("planos", firstVerse.toString())
                            // firstVerse is 1-based here, so 3 targets adapter position 2. The
                            // range check above keeps the position between 0 and verseCount -
                            // 1.
                            smoothScroller.setTargetPosition(firstVerse - 1)

                            val layoutManager = findViewById<RecyclerView>(R.id.verses).layoutManager

                            layoutManager!!.startSmoothScroll(smoothScroller)
                        }
                    }

                    Log.v("planos", "5")
                    chapterNumber = 0
                } catch (e: Exception) {

                }

                Log.v("planos", "3")
                // can access UI thread here
                progressBar.visibility = View.GONE

            } catch (e: Exception) {

            }

        }

    }

    /**
     * Opens the database and loads the chapter cursors. Returns the exception caught, or null.
     */
    private fun loadDatabases(): Throwable? {
        try {
            Log.v(logTag, "onCreateView 1 Antes DB")

            // For "apostolica", prepare and open failures are ignored and the method goes on to
            // query; for other versions a prepare failure throws an Error and an open failure
            // rethrows the SQLException.
            if (versionId == "apostolica") {
                myDbHelperAPO = ApostolicaDatabaseHelper(context)
                try {
                    myDbHelperAPO!!.prepareDatabase()
                } catch (e: IOException) {
                }

                try {
                    myDbHelperAPO!!.openDatabase()
                } catch (sqle: SQLException) {
                }
            } else {
                myDbHelper = BibleDatabaseHelper(context)
                try {
                    myDbHelper!!.prepareDatabase()
                } catch (e: IOException) {
                    throw Error("Unable to create database")
                }

                try {
                    myDbHelper!!.openReadOnly()
                } catch (sqle: SQLException) {
                    throw sqle
                }
            }

            val prefs = preferences!!
            // Re-read so the queries use the stored version code.
            versionId = prefs.getString("versaob", getString(R.string.versaob)).toString()
            Log.v(logTag, "lingua: "+  versionId)

            try {
                val db = if (versionId == "apostolica") {
                    myDbHelperAPO!!.writableDatabase
                } else {
                    myDbHelper!!.writableDatabase
                }

                // "ntlh" and "msgpt" also fetch rver as column 4, which loadVerses shows as the
                // verse label.
                if (versionId != "ntlh" && versionId != "msgpt") {
                    Query = db.query(
                        "bible",
                        arrayOf("livro", "capitulo", "versiculo", "texto"),
                        "livro = ? and capitulo = ?",
                        arrayOf(book.toString(), chapter.toString()),
                        null,
                        null,
                        null
                    )
                } else {
                    // NTLH / MSG
                    Query = db.query(
                        "bible",
                        arrayOf("livro", "capitulo", "versiculo", "texto", "rver"),
                        "livro = ? and capitulo = ?",
                        arrayOf(book.toString(), chapter.toString()),
                        null,
                        null,
                        null
                    )
                }
                val columns = arrayOf("livro", "capitulo", "versiculo", "texto")
                // Putting "group by capitulo" in the selection makes the row count the number of
                // distinct chapters. lastChapter counts for the book at bookIndex - 1, and
                // chapterEnd counts for book.
                val otherCursor = db.query("bible", columns,
                    "livro = ? group by capitulo",
                    arrayOf(BibleUtils.getBookCode(bookIndex!! - 1).toString()), null, null, null)
                lastChapter = otherCursor.count

                val otherCursor2 = db.query(
                    "bible",
                    arrayOf("livro", "capitulo", "versiculo", "texto"),
                    "livro = ? group by capitulo",
                    arrayOf(book.toString()),
                    null,
                    null,
                    null
                )
                chapterEnd = otherCursor2.count
                otherCursor.close()
                otherCursor2.close()

                // títulos e notas
                finished = false
                // sqlite_master lists the database's tables; a row here means a titulos table
                // exists and finished becomes true.
                val cTermino = db.rawQuery(
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = 'titulos'",
                    null
                )
                if (cTermino != null) {
                    if (cTermino.count > 0) {
                        cTermino.close()
                        finished = true
                    }
                    cTermino.close()
                }

                if (finished!!) {
                    QueryTitulos = db.query(
                        "titulos",
                        arrayOf("livro", "capitulo", "versiculo", "texto", "textoadd"),
                        "livro = ? and capitulo = ?",
                        arrayOf(book.toString(), chapter.toString()),
                        null,
                        null,
                        null
                    )
                } else {
                    // For these versions titles come from asset lines containing "book@chapter@",
                    // e.g. "40N@5@" for book 40N chapter 5. Other versions leave zapa as it was,
                    // null on a fresh screen, so findTitle returns "".
                    if (versionId == "acf" || versionId == "portuguese" || versionId =="kja" || versionId =="ptrecebida" || versionId =="ptantiga" || versionId.contains("sqlite")  || versionId.contains("ntlh")  || versionId.contains("nvipt") || versionId.contains("nvt") || versionId.contains("arc")  ) {
                         zapa = AssetLineReader
                            .readLinesContaining(context!!, book + "@" + chapter + "@","3")
                    }
                }
            } catch (sqle: SQLException) {
                // On SQLException the helper tries createDatabase and the method returns the
                // exception, skipping the array setup below.
                try {
                    if (versionId == "apostolica") myDbHelperAPO!!.createDatabase() else myDbHelper!!.createDatabase()
                } catch (e: IOException) {
                } catch (e: Exception) {
                    return e
                }
                return sqle
            }

            // firstVerse must lie in 1..row count, otherwise it resets to 1. With 5 rows, 7 becomes
            // 1.
            firstVerse = if (firstVerse in 1..Query!!.count) {
                firstVerse
            } else {
                1
            }
            // Arrays sized to the verse count, so index i in each matches row i of Query and of
            // verses.
            verseNotes = arrayOfNulls(Query!!.count)
            noteTexts = arrayOfNulls(Query!!.count)
            selectionArray = IntArray(Query!!.count)
            playingVerse = 0
            noteColors = arrayOfNulls(Query!!.count)
            // Called on the background thread; updatePlayerUi posts its work to the UI thread.
            updatePlayerUi()
        } catch (e: Exception) {
            return e
        }

        return null
    }

    /**
     * Build the verse list. Returns the "Done!" marker.
     */
    private fun loadVerses(): String {
        // Rows are collected here and handed to the adapter's list on the main thread.
        val verses: MutableList<VerseItem>? = ArrayList()
        try {
            // NVI: contagem de notas por versículo
            if (versionId == "niv") {
                val rows = Query!!.count
                for (i in 0 until rows) {
                    Query!!.moveToPosition(i)
                    val nota = Query!!.getString(3)
                    var numero = 0
                    Regex("""<n>""").split(nota, 0).forEach { it ->
                        numero++
                    }
                    noteColors!![i] = numero - 1
                }
            }
            val verseRows = Query!!.count
            for (i in 0 until verseRows) {
                // Clears the selection, so a reload starts with nothing selected.
                selectionArray!![i] = 0
                Query!!.moveToPosition(i)

                var item = VerseItem().apply {
                    versiculo = Query!!.getString(2)
                    texto = Query!!.getString(3)
                    // textoHTML is the raw text with note tags; the displayed forms are built
                    // below in noti and notiHTML.
                    textoHTML = HtmlCompat.fromHtml(texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    tyfontes = typefaces[typefaceIndex]
                    modo = themeMode
                    // The audio bar shows for rows from firstVerse - 1 up to, but not including,
                    // lastVerse. With firstVerse 2 and lastVerse 4, rows 1 to 3 show it.
                    audiobar = if (i < lastVerse && firstVerse - 1 <= i) View.VISIBLE else View.INVISIBLE
                    fonte = fontScale
                    cap = chapter
                    livro = book
                    linguaBan = versionId
                }

                item.visibilidade = View.VISIBLE

                val prefs = preferences!!
                // Key parts are book index, chapter and the verse column: index 0, chapter 3,
                // verse 7 give "cores_0_3_7". setVerseColor writes the same form; refreshVerses
                // and toggleVerseSelection use position + 1 as the verse, which gives the same key
                // when verses are numbered 1, 2, 3 in row order.
                val livroClean = BibleUtils.getBookIndex(book)
                val keyCores = "cores_${livroClean}_${chapter}_${Query!!.getString(2)}"
                item.cores = prefs.getString(keyCores, "")

                // Stored note for this verse, same key form with "anotacoes_".
                val keyAnot = "anotacoes_${livroClean}_${chapter}_${Query!!.getString(2)}"
                item.anotacoes = prefs.getString(keyAnot, "")

                // NVI notas
                if (versionId == "niv") {
                    var contador = 0
                    Regex("""<n>""").split(Query!!.getString(3), 0).forEach { it ->
                        contador++
                    }
                    noteColors!![i] = contador - 1
                    item.notc = noteColors!![i]

                    // Selected form: the verse number in bold, then the text with each note
                    // inline, so "a<n>x</n>" becomes "a<b>{ x }</b>". copyVerses and
                    // shareSelectedVerses later cut out the braces and their content.
                    noteTexts!![i] =
                        "<b>" + Query!!.getString(2) + ".</b> " +
                                Regex("""</n>""").replace(
                                    Regex("""<n>""").replace(
                                        Query!!.getString(3).replace("\uFFFD", "à")
                                            .replace("{~}", ""),
                                        "<b>{ "
                                    ), " }</b>"
                                )

                    // Unselected form: each note body is replaced by an icon entity while the <n>
                    // tags stay, so "a<n>x</n>" becomes "a<n>&#128172;</n>".
                    verseNotes!![i] =
                        "<b>" + Query!!.getString(2) + ".</b> " +
                                Regex("(?<=<n>).*?(?=</n>)").replace(
                                    Query!!.getString(3).replace("\uFFFD", "à")
                                        .replace("{~}", ""),
                                    "&#128172;"
                                )
                }

                // Shown verse label: the verse number, or the rver column for "ntlh" and "msgpt".
                item.rver = Query!!.getString(2)
                if (versionId == "ntlh" || versionId == "msgpt") {
                    item.rver = Query!!.getString(4)
                }

                // handled becomes true only for a "niv" verse with at least one note, which shows
                // verseNotes; every other verse gets the generic text built below with note bodies
                // removed.
                var handled = false
                if (versionId == "niv") {
                    val nc = noteColors!![i]!!
                    if (nc > 0) {
                        item.noti = verseNotes!![i]
                        item.notiHTML = HtmlCompat.fromHtml(item.noti ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
                        handled = true
                    }
                }

                if (!handled) {
                    if (versionId == "apostolica") {
                        // apoNotes was sized in loadNotes, which runs before this, so each row
                        // index is in range.
                        val temNota = (apoNotes!![i] != null)
                        val iconeNota = if (temNota) "&#128172;" else ""
                        var convert = "<b>" + item.rver + ".</b> " +
                                Regex("(?<=<n>).*?(?=</n>)").replace(Query!!.getString(3).replace("\uFFFD", "à").replace("{~}", ""), "") +
                                iconeNota
                        if (autoScroll) {
                            convert = convert.replace(
                                "<J>",
                                "<font color=\"" + BibleUtils.highlightColor(
                                    context,
                                    themeMode
                                ) + "\">"
                            ).replace("</J>", "</font>")
                        }
                        item.noti = convert
                        item.notiHTML = HtmlCompat.fromHtml(convert, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else {
                        // Generic form: four &nbsp entities, the label in small bold, then the
                        // text with note bodies removed.
                        var convert = "&nbsp&nbsp&nbsp&nbsp<small><b>" + item.rver + "</b></small> " +
                                Regex("(?<=<n>).*?(?=</n>)").replace(Query!!.getString(3).replace("\uFFFD", "à").replace("{~}", ""), "")
                        if (autoScroll) {
                            convert = convert.replace(
                                "<J>",
                                "<font color=\"" + BibleUtils.highlightColor(
                                    context,
                                    themeMode
                                ) + "\">"
                            ).replace("</J>", "</font>")
                        }
                        if (versionId == "ntlh"  || versionId == "msgpt") {
                            convert = convert.replace("\n","<br />")
                            item.noti = convert
                            item.notiHTML = HtmlCompat.fromHtml(item.noti ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
                            // A row with empty text in these versions is hidden with GONE;
                            // highlightVerseAt still selects such a row but gives it no bar or
                            // scroll.
                            if (Query!!.getString(3).isEmpty()) {
                                item.visibilidade = View.GONE
                            }
                        } else {
                            item.noti = convert
                            item.notiHTML = HtmlCompat.fromHtml(convert, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                }

                Log.v("Titulos", finished!!.toString() + " ")
                // Reads the title for row i, because Query is positioned at i.
                val title = findTitle()
                Log.v("Titulos 2", title + " ")
                item.titulo = title

                item.copyright = false
                item.read = false
                item.nvt = false
                item.publicidade = false
                item.audiocopy = false
                item.corAccent = accentColor
                // Row background and text color are derived from the stored marker name in cores.
                item.getBookmarkBack = BibleUtils.bookmarkBackground(item.cores, context )
                item.getTextColor = BibleUtils.textColor(item.cores, context,themeMode)
                verses!!.add(item)
            }

            // item de leitura do capítulo
            var item2 = VerseItem()
            // Read-tracking row after the verses, carrying readKey, readTotalKey and the current
            // read state.
            item2.read = true
            item2.copyright = false
            item2.audiocopy = false
            item2.cap = chapter
            item2.livro = book
            item2.linguaBan = versionId
            item2.readkey = readKey
            item2.readtotalkey = readTotalKey
            item2.readchapter = alreadyRead
            item2.nvt = false
            item2.publicidade = false
            verses!!.add(item2)

            // Non-empty Remote Config values replace the default text and link; nvtTextSize sets
            // the row's font size.
            if (versionId == "nvt") {
                val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                var adText = "Adquira a versão física da NVT"
                var amazonLink = "https://www.amazon.com.br/dp/B07CPDVQTK?&amp;tag=AFFILIATE_TAG"
                if (mFirebaseRemoteConfig.getString("nvttext").isNotEmpty())
                    adText = mFirebaseRemoteConfig.getString("nvttext")
                if (mFirebaseRemoteConfig.getString("nvtlink").isNotEmpty())
                    amazonLink = mFirebaseRemoteConfig.getString("nvtlink")
                val textoAdFont = mFirebaseRemoteConfig.getLong("nvtTextSize")

                item2 = VerseItem()
                item2.read = false
                item2.audiocopy = false
                item2.copyright = false
                item2.texto = adText
                item2.fonte = textoAdFont.toFloat()
                item2.titulo = adText
                item2.readkey = amazonLink
                item2.nvt = true
                item2.publicidade = false
                verses!!.add(item2)
            }

            // The ad row is added only when audio is not playing and Remote Config's "bannerrect"
            // is on.
            if (!isPlaying() && isReady) {
                item2 = VerseItem()
                item2.read = false
                item2.audiocopy = false
                item2.copyright = false
                item2.nvt = false
                item2.publicidade = true
                item2.cap = chapter
                item2.livro = book
                item2.linguaBan = versionId
                item2.readkey = readKey
                item2.readtotalkey = readTotalKey
                item2.readchapter = alreadyRead
                verses!!.add(item2)
            }

            if (versionId == "ara") {
                item2 = VerseItem()
                item2.copyright = false
                item2.audiocopy = true
                item2.read = false
                item2.nvt = false
                item2.linguaBan = versionId
                item2.publicidade = false
                item2.texto = BibleUtils.audioCopyright(versionId,context)
                item2.textoHTML = HtmlCompat.fromHtml(item2.texto, 0)
                verses!!.add(item2)
            }

            item2 = VerseItem()
            item2.copyright = true
            item2.audiocopy = false
            item2.read = false
            item2.nvt = false
            item2.linguaBan = versionId
            item2.publicidade = false
            item2.texto =  BibleUtils.copyrightText(versionId,context)
            item2.textoHTML = HtmlCompat.fromHtml(item2.texto, 0)
            verses!!.add(item2)
        } catch (e: Exception) {
            // Rows built before a failure are still handed to the list below.
            Log.v(logTag, "VER 33 ${e.localizedMessage}")
        }

        // Called from the background thread; adding to the adapter's list and notifying must
        // happen on the UI thread.
        runOnUiThread {
            this.verses!!.addAll(verses!!)
            adapter?.notifyDataSetChanged()
        }
        return "Done!"
    }

    /**
     * Downloads one chapter's mp3 into "<external
     * files>/<package>/<versionId>/mp3/<book>_<chapter>.mp3", the path playAudio and handleAudio
     * check, with a progress dialog, and then plays it.
     */
    inner class Mp3DownloadTask : AsyncTask<String, String, String>() {

        private var progressDialog: ProgressDialog? = null
        private var skipped: Boolean = false
        private var progress: Int = 0

        /**
         * Background Async Task to download file
         */
        override fun doInBackground(vararg aurl: String): String? {
            // Shared with readChunk, which stores the byte count of each read in it.
            var count = 0
            try {

                val url = URL(aurl[0])
                val connection = url.openConnection()
                // contentLength comes from this connection; url.openStream below opens a second
                // one for the data.
                connection.connect()

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                val fileLength = connection.contentLength

                Log.d("ANDRO_ASYNC", "Lenght of file: " + fileLength)

                // download the file
                if (fileLength >= 1000) {
                    // Anything under 1000 bytes, including -1 for an unknown length, is not saved;
                    // onPostExecute still calls playAudio, which then finds no file and shows
                    // audio_error.
                    Log.v("ANDRO_ASYNC", "Entrei no if " + fileLength)

                    val input = BufferedInputStream(url.openStream())
                    var opened: FileOutputStream? = null
                    var target: File? = null
                    var complete = false
                    try {
                    val folder = getExternalFilesDir(null)!!.path + "/" + packageName + "/" + versionId + "/mp3/"
                    File(folder).mkdirs()
                    // Same path playAudio opens.
                    target = File(getExternalFilesDir(null)!!.path + "/" + packageName + "/" + versionId + "/mp3/" + book + "_" + chapter + ".mp3")
                    val output = FileOutputStream(target)
                    opened = output

                    val data = ByteArray(1024)

                    // Reads the next chunk and remembers how many bytes it holds
                    fun readChunk(): Int {
                        count = input.read(data)
                        return count
                    }

                    var total: Long = 0

                        while (readChunk() != -1) {
                            // total counts the bytes so far; 250000 of 1000000 publishes "25".
                            // total is a Long, so total * 100 does not overflow for large files.
                            total += count.toLong()

                            // publishing the progress....

                            publishProgress("" + (total * 100 / fileLength).toInt())

                            output.write(data, 0, count)
                        }

                    output.flush()
                    complete = true
                    } finally {
                        // Both streams are closed on every path, and a file that did not arrive
                        // whole is removed so it is neither played nor kept as downloaded.
                        opened?.close()
                        input.close()
                        if (!complete) target?.delete()
                    }

                } else {
                    skipped = true
                }
            } catch (e: Exception) {

            }

            // Errors end the download without a message; the finally block has already removed a
            // partial file.
            return null
        }

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@TextoBiblicoActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setCancelable(true)
            // Keeps the screen on while the dialog is shown.
            progressDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            progressDialog!!.setMessage(this@TextoBiblicoActivity.getString(R.string.download))
            progress = 0;
            if (progressDialog != null)
                progressDialog!!.show()
            progressDialog!!.setOnCancelListener { }
        }

        /**
         * After completing background task
         * Dismiss the progress dialog *
         */
        override fun onPostExecute(s: String?) {
            // dismiss the dialog after the file was downloaded
            try {
                progressDialog!!.dismiss();
            } catch (e: Exception) {
            }

            // Runs whether or not the download worked; playAudio checks that the file exists
            // before playing.
            showAudioBibleSnackbar()
            playAudio()

        }

        /**
         * Cancelling the Async Task
         */
        override fun onCancelled(s: String?) {
            try {
                progressDialog!!.dismiss();
            } catch (e: Exception) {
            }
        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg progress: String) {
            Log.d("ANDRO_ASYNC", progress[0])

            try {
                progressDialog!!.progress = Integer.parseInt(progress[0])
            } catch (e: Exception) {

            }
        }

    }

    /**
     * Builds the Facebook link content off the main thread and shows ShareDialog on the UI thread,
     * with a progress dialog while it runs.
     */
    inner class FacebookShareTask : AsyncTask<String, String, String>() {

        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: String): String? {

            // The chapter position is sent as pageIndex + 1, so index 0 appears as 1 in the
            // link.
            val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://scripture-share.example/app/" + versionId + "/" + book
                            + "/" + chapter + "/" + (pageIndex!! + 1)))
                    .setQuote(params[0])
                    .build()

            runOnUiThread { shareDialog.show(content) }

            return "Done!"
        }

        override fun onPostExecute(result: String) {
            // finally dismiss the dialog
            super.onPostExecute(result)
            progressDialog!!.dismiss()
        }

        // onPreExecute shows the progress dialog
        override fun onPreExecute() {
            super.onPreExecute()

            progressDialog = ProgressDialog(this@TextoBiblicoActivity)
            progressDialog!!.setMessage(getString(R.string.share_dialog))
            progressDialog!!.setIndeterminate(false)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
    }


    /**
     * Built at construction time, before onCreate wires them to buttons.
     */
    private val playClickListener: View.OnClickListener = View.OnClickListener { view -> onPlayClick(view) }
    private val playVersesClickListener: View.OnClickListener = View.OnClickListener { view -> onPlayVersesClick(view) }
    private val notesClickListener: View.OnClickListener = View.OnClickListener { view -> onNotesClick(view) }

    /**
     * Bound in onStart with BIND_AUTO_CREATE and unbound in onDestroy when bound is true.
     */
    private val audioConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // A binder of another type leaves bound false and playbackService unassigned.
            val binder = service as? AudioPlaybackService.LocalBinder ?: return
            this@TextoBiblicoActivity.playbackService = binder.service
            this@TextoBiblicoActivity.bound = true
        }

        // Only the flag is cleared. The old service reference stays assigned, so callers must
        // check `bound`.
        override fun onServiceDisconnected(name: ComponentName?) {
            this@TextoBiblicoActivity.bound = false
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
        shareSelectedVerses()
    }

    private fun onNextVerseClick(view: View) {
        seekToNextVerse(timeversesarray)
    }

    private fun onCancelClick(dialog: DialogInterface, which: Int) {}

    private fun onRefreshClick(view: View) {
        refreshVerses()
    }

    private fun onNextVerseButtonClick(view: View) {
        seekToNextVerse(timeversesarray)
    }

    private fun onTogglePlaybackClick(view: View) {
        togglePlayback(timeversesarray)
    }

    /**
     * Steps 0.75 → 0.9 → 1.0 → 1.25 → 1.5 → 0.75. A stored value outside this list matches no
     * branch and is sent and saved as it is, and the label then reads 1.00x.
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
        // The new speed goes to the service, then to "speed_tipo", then to the button label.
        playbackService.setSpeed2(speed!!)
        preferencesEditor!!.putFloat("speed_tipo", speed!!)
        preferencesEditor!!.commit()
        findViewById<Button>(ViewIds.Speed).text = formatSpeedLabel(speed!!)
    }

    /**
     * Applies a marker to row position. "transparent" clears: the row gets the default look and
     * its cores_ key is removed; any other value is stored under
     * "cores_<bookIndex>_<chapter>_<versiculo>" and logged to analytics.
     */
    private fun setVerseColor(cores: String, position: Int) {
        if (cores.contentEquals("transparent")) {
            verses!![position].cores = "transparent"
            verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(verses!![position].cores, context)
            verses!![position].getTextColor = BibleUtils.textColor(verses!![position].cores, context, themeMode)
            preferencesEditor!!.remove("cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + verses!![position].versiculo)
            preferencesEditor!!.commit()
        } else {
            verses!![position].cores = cores
            verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(verses!![position].cores, context)
            verses!![position].getTextColor = BibleUtils.textColor(verses!![position].cores, context, themeMode)
            preferencesEditor!!.putString("cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + verses!![position].versiculo, cores)
            preferencesEditor!!.commit()
            try {
                val bundle = Bundle()
                bundle.putString("color", cores)
                bundle.putString("item_id", book + "_" + chapter + "_" + verses!![position].versiculo)
                bundle.putString("versionsid", versionId)
                analytics!!.logEvent("highlightverse", bundle)
            } catch (e: Exception) {
            }
        }
    }

    private fun loadBanner() {
        // The ad unit and size must be set before `loadAd`.
        findViewById<FrameLayout>(R.id.fl_adplaceholder).visibility = View.VISIBLE
        adView!!.setAdUnitId(getString(R.string.banner_principal))
        adView!!.setAdSize(getAdSize())
        val request = AdRequest.Builder().build()
        adView!!.loadAd(request)
    }

    /**
     * Acts only while playing; progress is in milliseconds because setupCustomControls sets the
     * bar's max to the duration.
     */
    private fun seekToSeekBarPosition(view: View) {
        if (playbackService.isPlaying()) {
            val bar = view as SeekBar
            playbackService.seekTo(bar.progress)
        }
    }

    /**
     * Only for "ara"; setDuration turns LENGTH_LONG into LENGTH_SHORT.
     */
    private fun showAudioBibleSnackbar() {
        if (versionId.contentEquals("ara")) {
            try {
                Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), R.string.audio_biblia_falada, Snackbar.LENGTH_LONG).setDuration(Snackbar.LENGTH_SHORT)
                    .setAction(R.string.conhecer) {
                        try {
                            val intent = Intent("android.intent.action.VIEW")
                            intent.data = Uri.parse("https://shop.example")
                            startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }.show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Without a network an alert with the isdownload message is shown instead of downloading.
     */
    private fun downloadAudio(version: String, suffix: String) {
        if (isNetworkAvailable) {
            audioBaseUrl = BibleUtils.getBaseUrl() + "/audio/"
            // The URL looks like "<host>/audio/<versionId>/<audioVersion>/<book>_<chapter>.mp3",
            // for example ".../audio/acf/16/<book>_3.mp3" for chapter 3. The base is rebuilt from
            // `BibleUtils.getBaseUrl()` on every call.
            val url = audioBaseUrl + versionId + "/" + audioVersion + "/" + book + "_" + chapter + ".mp3"
            Log.d("Pergunta:", url)
            Mp3DownloadTask().execute(url)
        } else {
            Log.d("Pergunta", "11")
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(getString(R.string.isdownload)).setCancelable(false)
                .setNegativeButton(getString(R.string.close)) { dialog, _ -> dialog.cancel() }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Stops any current playback, checks the stored mp3 and its version tag, starts the service
     * with the chapter's path, title, book, chapter and speed, then waits for playback to sync the
     * verse times. Any exception is swallowed.
     */
    private fun playAudio() {
        try {
            if (playbackService.isPlaying()) {
                playbackService.pause()
                playbackService.stopPlayback()
                updatePlayerState()
            }
            val externalFilesDir = getExternalFilesDir(null)
            val path = "/" + packageName + "/" + versionId + "/mp3/" + book + "_" + chapter + ".mp3"
            val file = File(externalFilesDir, path)
            if (file.exists()) {
                var play = true
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(this, Uri.fromFile(file))
                // The code uses metadata key 1 as the comma-separated times passed on to
                // setupCustomControls and key 4 as the version tag compared with audioVersion.
                val timeverses = retriever.extractMetadata(1)
                val fileVersion = retriever.extractMetadata(4)
                retriever.release()
                // A file whose version tag does not match is deleted and downloaded again
                if (audioVersion.contentEquals("16") && fileVersion.isNullOrEmpty()) {
                    Log.d("Entrei", "Entrei aqui no 16")
                } else if (!audioVersion.contentEquals(fileVersion)) {
                    // With audioVersion "16": tag "16" plays, an empty tag plays, and a tag such
                    // as "15" deletes the file and starts a new download, with play false so
                    // nothing starts now.
                    file.delete()
                    downloadAudio(versionId, "")
                    play = false
                }
                if (play) {
                    val intent = Intent(context, AudioPlaybackService::class.java)
                    intent.putExtra("audio_url", "/" + packageName + "/" + versionId + "/mp3/" + book + "_" + chapter + ".mp3")
                    intent.putExtra("title_url", books[BibleUtils.getBookIndex(book)] + " - " + chapter)
                    intent.putExtra("01O", book)
                    intent.putExtra("1", chapter!!)
                    intent.putExtra("speed", speed)
                    intent.action = "action_play"
                    // API 26 and later use startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent)
                    } else {
                        startService(intent)
                    }
                    // retryTimeVerses waits for the service to report playing before wiring the
                    // controls.
                    if (timeverses != null) {
                        retryTimeVerses(timeverses)
                    }
                }
            } else {
                // A missing file shows an alert with audio_error.
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(getString(R.string.audio_error)).setCancelable(true)
                    .setNegativeButton(getString(R.string.close)) { dialog, _ -> dialog.cancel() }
                val dialog = builder.create()
                dialog.show()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Formats milliseconds as mm:ss: 125000 gives minutes 2 and seconds 125 - 120 = 5, shown as
     * "02:05".
     */
    private fun showPlaybackPosition(timesa: Array<String>, position: Int) {
        highlightVerseAt(timesa, position)
        findViewById<SeekBar>(ViewIds.audioProgress).progress = position
        val currentTime = findViewById<TextView>(ViewIds.AT)
        val millis = position.toLong()
        currentTime.text = String.format(
            Locale.ENGLISH, "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        )
    }

    private fun showAudioPlayer(index: Int) {
        // The notes panel is shown only for the
        // "apostolica" version, and only when this verse has a note. The index must be within
        // `apoNotes`.
        if (coreLayout.visibility == View.GONE) {
            coreLayout.visibility = View.VISIBLE
            if (versionId.contentEquals("apostolica") && apoNotes[index] != null) {
                notesScroll.visibility = View.VISIBLE
            }
        }
        // Both floating buttons are hidden and made unclickable while the selection bar is up.
        if (fabVol.visibility == View.VISIBLE) {
            fabVol.hide()
            fabVol.isClickable = false
        }
        if (fabAva.visibility == View.VISIBLE) {
            fabAva.hide()
            fabAva.isClickable = false
        }
    }

    private fun onEmptyHook() {}

    private fun restartVerseSync(timeverses: String) {
        retryTimeVerses(timeverses)
    }

    // Opens the book list
    private val bookClickListener = View.OnClickListener {
        // Sets "tabcapo" to 1 before opening LivroActivity with request code 500; onActivityResult
        // only forwards results to the Facebook callback manager.
        preferencesEditor!!.putInt("tabcapo", 1)
        preferencesEditor!!.commit()
        try {
            startActivityForResult(Intent(this, LivroActivity::class.java), 500)
            overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down)
        } catch (_: Exception) {
        }
    }

    /**
     * Opens the full player: panel, header, title, options and info visible, the three compact
     * buttons gone, play visible and pause invisible, floating buttons hidden.
     */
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
        if (fabAva.visibility == View.VISIBLE) fabAva.hide()
        if (fabVol.visibility == View.VISIBLE) fabVol.hide()
    }

    /**
     * Only the panel container becomes GONE; the inner views get the same states as in
     * showAudioPanel, so the next showAudioPanel opens the same layout.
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
        if (fabAva.visibility == View.VISIBLE) fabAva.hide()
        if (fabVol.visibility == View.VISIBLE) fabVol.hide()
    }

    /**
     * For each selected row, the first word of the row's plain text is the verse label and the
     * part before any "-" goes into the key: a row starting "12" stores
     * "bookmark_<bookIndex>_<chapter>_12" with value "<book name> <chapter>: <text>". The row
     * indices go into bookmarked so the snackbar's undo can remove the same keys after the
     * selection is cleared.
     */
    private fun addBookmarks() {
        val bookmarked = IntArray(selectionArray.size)
        val i = verseCount
        for (j in 0 until i) {
            bookmarked[j] = 0
            if (selectionArray[j] == 1) {
                val verseText = Html.fromHtml(verses!![j].noti).toString()
                val words = verseText.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val verseLabel = words[0]
                val bookmarkValue = books[BibleUtils.getBookIndex(book)] + " " + chapter + ": " + verseText
                val labelParts = verseLabel.trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val bookmarkKey = BibleUtils.getBookIndex(book).toString() + "_" + chapter + "_" + labelParts[0]
                preferencesEditor!!.putString("bookmark_$bookmarkKey", bookmarkValue); preferencesEditor!!.commit()
                // Tells the backup service the bookmarks changed.
                backupManager!!.dataChanged()
                bookmarked[j] = 1
                try {
                    val bundle = Bundle()
                    // Analytics uses the raw book string, while the preference key uses
                    // BibleUtils.getBookIndex(book).
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book + "_" + chapter + "_" + verseLabel)
                    bundle.putString("versionsid", versionId)
                    analytics!!.logEvent("bookmark", bundle)
                } catch (e: Exception) {
                }
            }
        }

        Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), getString(R.string.bookmarkm), Snackbar.LENGTH_LONG)
            .setDuration(Snackbar.LENGTH_SHORT)
            .setAction(getString(R.string.undo)) {
                // Undo walks the bookmarked copy, since the selection is cleared right after the
                // snackbar is shown, and derives each key from the row text the same way as above.
                val limit = verseCount
                for (k in 0 until limit) {
                    if (bookmarked[k] == 1) {
                        val verseText = Html.fromHtml(verses!![k].noti).toString().trim()
                        val words = verseText.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val labelParts = words[0].trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        preferencesEditor!!.remove("bookmark_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + labelParts[0])
                        preferencesEditor!!.commit()
                        backupManager!!.dataChanged()
                        bookmarked[k] = 0
                    }
                }
            }.show()
        // hideControls already runs refreshVerses; the second call finds nothing selected and only
        // repeats the button updates.
        hideControls()
        refreshVerses()
    }

    /**
     * currentString becomes "first" or "first-last" in 1-based numbers, so rows 2, 4 and 5 give
     * "3-5", while shareText and firstToken come from the last selected row. The stored note is
     * read with firstToken, the selection is cleared, and AnotacoesNew opens with book, the
     * chapter extra, firstVerse and these values.
     */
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
                    currentString = (k + 1).toString()
                    currentStringg = (k + 1).toString()
                    idx++
                } else currentString = "$currentStringg-${k + 1}"
                val ver = Html.fromHtml(verses!![k].noti)
                shareText = ver.trim().toString()
                val splitString = shareText.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                firstToken = splitString[0]
                try {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book + "_" + chapter + "_" + firstToken)
                    bundle.putString("versionsid", versionId)
                    analytics!!.logEvent("notes", bundle)
                } catch (_: Exception) {
                }
            }
        }
        // Same key form loadVerses reads with "anotacoes_", using firstToken as the verse part.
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
        intent.putExtra("bibleoffline.sal.CAP", chapterExtra)
        intent.putExtra("bibleoffline.sal.VER", firstVerse.toString())
        intent.putExtra("bibleoffline.sal.BOL", true)
        startActivity(intent)
    }

    /**
     * With b true and audio already playing, this only toggles the player panel. Otherwise it logs
     * the event, applies the "niv" purchase check, plays the stored mp3 or downloads it, and
     * closes the selection.
     */
    private fun handleAudio(b: Boolean) {
        try {
            // If the service has not connected yet, reading playbackService throws; the catch logs
            // it and the method goes on to start audio.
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
        // With b true, all verse texts are joined with leading spaces; the result goes to
        // downloadAudio as its second argument.
        if (b) {
            try {
                val limit = verseCount
                for (j in 0 until limit) selVerse += " " + verses!![j].noti
            } catch (e: Exception) {
            }
        }
        Log.i(logTag, "STORAGE permission has already been granted. Displaying Storage preview.")
        Log.i(logTag, "$versionId $book $audioBought")
        // For "niv", books other than "01O" and "40N" need the "compra_niv" purchase; without it a
        // dialog offers NivLiveBuyActivity and nothing plays.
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
        // Same path that Mp3DownloadTask writes and playAudio reads.
        val path = File(
            getExternalFilesDir(null), "/" +
                    packageName + "/" +
                    versionId + "/mp3/" +
                    book + "_" +
                    chapter + ".mp3")
        if (!path.exists()) {
            downloadAudio(versionId, selVerse)
        } else {
            showAudioBibleSnackbar()
            playAudio()
        }
        hideControls()
        refreshVerses()
    }

    /**
     * Ends a selection: each selected row gets back its unselected "niv" text, its stored marker
     * color and its audio bar, and its flag is cleared. Then the selection bar closes, the
     * floating buttons return when both the bar and the audio panel are GONE, and the menu is
     * rebuilt. Each half swallows its own exceptions.
     */
    private fun refreshVerses() {
        try {
            val limit = verseCount
            for (i in 0 until limit) {
                if (selectionArray[i] == 1) {
                    if (versionId!!.contentEquals("niv")) {
                        if (noteColors[i]!! > 0) {
                            verses!![i].noti = verseNotes[i]
                            verses!![i].notiHTML = HtmlCompat.fromHtml(verseNotes[i].toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    // The verse part of the key is i + 1, so row 4 reads
                    // "cores_<bookIndex>_<chapter>_5".
                    highlightColors = preferences!!.getString("cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + (i + 1), "")
                    verses!![i].cores = highlightColors
                    verses!![i].getBookmarkBack = BibleUtils.bookmarkBackground(verses!![i].cores, context)
                    verses!![i].getTextColor = BibleUtils.textColor(verses!![i].cores, context, themeMode)
                    // The audio bar shows for firstVerse - 1 <= i < lastVerse. With the
                    // defaults 1 and 2, these are indices 0 and 1.
                    if ((i < lastVerse) && (firstVerse - 1 <= i)) {
                        verses!![i].audiobar = View.VISIBLE
                    } else {
                        verses!![i].audiobar = View.INVISIBLE
                    }
                    selectionArray[i] = 0
                }
            }
            adapter!!.notifyDataSetChanged()
        } catch (_: Exception) {
        }
        try {
            // The apostolica notes panel closes together with the bar.
            if (coreLayout.visibility == LinearLayout.VISIBLE) {
                coreLayout.visibility = LinearLayout.GONE
                if (versionId!!.contentEquals("apostolica")) notesScroll.visibility = ScrollView.GONE
            }
            if ((coreLayout.visibility == LinearLayout.GONE) && (findViewById<LinearLayout>(ViewIds.audioPanel).visibility == LinearLayout.GONE)
            ) {
                if ((fabVol.visibility == FloatingActionButton.GONE)) {
                    fabVol.show()
                    fabVol.isClickable = true
                }
                if ((fabAva.visibility == FloatingActionButton.GONE)) {
                    fabAva.show()
                    fabAva.isClickable = true
                }
            }
            invalidateOptionsMenu()
        } catch (_: Exception) {
        }
    }

    /**
     * Copies "<book name> <chapter>:<texts>" followed by a link built from versionId, book,
     * chapter and ss, the first selected verse in 1-based numbers (rows 2 and 3 give "3"), shows a
     * snackbar and clears the selection. ss stays "1" when nothing is selected.
     */
    private fun copyVerses() {

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        var text = ""
        val appName = getString(R.string.app_name)
        var ss = "1"
        var isFirst = true
        var index = 0
        while (index < verseCount) {
            if (selectionArray[index] == 1) {
                text = text + " " + Html.fromHtml(verses!![index].noti).toString().trim()
                if (isFirst) {
                    ss = "" + (index + 1)
                    isFirst = false
                }
                if (versionId.contentEquals("niv")) {
                    if (noteColors[index]!! > 0) {
                        // Removes note content between braces, then the empty braces, then double
                        // spaces: "a { x } b" becomes "a {} b", then "a  b", then "a b". It runs
                        // over all text gathered so far.
                        text = """(?<=\{).*?(?=\})""".toRegex().replace(text, "")
                        text = """\{\}""".toRegex().replace(text, "")
                        text = """  """.toRegex().replace(text, " ")
                    }
                }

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
        // The icon character is removed from the text before it is put on the clipboard.
        val clip = ClipData.newPlainText(getString(R.string.versiculo), books[BibleUtils.getBookIndex(book)]+" "+chapter+":"+text.replace("\ud83d\udcac", "").trim()+"\n https://bible-app.example/app/"+versionId+"/"+book+"/"+chapter+"/"+ss)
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

    /**
     * Copies the notes panel text with the book, chapter and the apo_biblia_menu name, then clears
     * the selection.
     */
    private fun copyExplanation() {
        val text = notesLayout.text.toString()

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val appName = getString(R.string.apo_biblia_menu)

        val clip = ClipData.newPlainText(getString(R.string.apo_biblia_menu), "Explicação da passagem "+books[BibleUtils.getBookIndex(book)]+" "+chapter+":"+text.replace("\ud83d\udcac", "")+" - "+appName)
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

    /**
     * verseNumbers lists the selected verses 1-based, joined by ";", so rows 2, 4 and 5 give
     * "3;5;6" and pageIndex becomes 2. With scrolldelay true shareVerse opens the image screen at
     * once; otherwise it shows the share options.
     */
    private fun shareSelectedVerses(scrolldelay: Boolean = false) {
        pageIndex = 0
        var verseNumbers = ""
        var verseText = ""
        var ss = 1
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

        // The app name in the shared text is replaced for "kja" and "apostolica".
        var appName = getString(R.string.app_name)
        if (versionId.contentEquals("kja")) {
            appName = "Bíblia KJA Offline"
        }
        if (versionId.contentEquals("apostolica")) {
            appName = getString(R.string.apo_biblia_menu)
        }
        // versionto is the text without the app name; txt is the same text with " - <app name>"
        // appended.
        val versionto = books[BibleUtils.getBookIndex(book)]+" "+chapter+":"+verseText.replace("\ud83d\udcac", "")
        val txt = books[BibleUtils.getBookIndex(book)]+" "+chapter+":"+verseText.replace("\ud83d\udcac", "")+" - "+appName
        // The text is gathered before hideControls, whose refreshVerses clears the selection.
        hideControls()
        invalidateOptionsMenu()
        shareVerse(txt, book, chapter!!, pageIndex!!, verseNumbers, versionto, scrolldelay)
    }

    /**
     * Finds the first time greater than the current position, in seconds after removing any
     * byte-order mark. At index 1 it seeks to 0; at index 2 or more it seeks to the entry two
     * before. Times 0,5,10,15 at 12 s find index 3 and seek to 5000 ms. Before the first time or
     * past the last nothing happens, and a non-numeric entry throws and is ignored.
     */
    private fun seekToPreviousVerse(tim: Array<String>) {
        val pos = playbackService.getCurrentPosition().toDouble()
        try {
            val realtime = pos * .001
            for (i in tim.indices) {
                val beg = tim[i]!!.replace("\ufeff", "").toDouble()
                if (realtime < beg) {
                    if (i >= 1) {
                        if (i == 1) {
                            playbackService.seekTo(0)
                        } else {
                            val nextTime =
                                tim[i - 2]!!.replace("\ufeff", "")
                                    .toDouble() * 1000
                            playbackService.seekTo(nextTime.toInt())
                        }
                    }
                    break
                }
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Skips "naotem" entries and seeks to the first time greater than the current position unless
     * that is the last entry. Times 0,5,10,15 at 7 s seek to 10000 ms; at 12 s index 3 is the last
     * entry and nothing happens.
     */
    private fun seekToNextVerse(tim: Array<String>) {
        val pos = playbackService.getCurrentPosition().toDouble()
        try {
            val realtime = pos * .001
            for (i in tim.indices) {
                if (tim[i]!!.contentEquals("naotem")) {
                    continue
                }
                val beg = tim[i]!!.replace("\ufeff", "").toDouble()
                if (realtime < beg) {
                    if (i < tim.size - 1) {
                        val nextTime =
                            tim[i]!!.replace("\ufeff", "").toDouble() * 1000
                        playbackService.seekTo(nextTime.toInt())
                    }
                    break
                }
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Swaps both play button icons and pauses or plays; after play, playTimes starts the polling
     * loop again, since it stopped when playback paused. An IllegalStateException from play pauses
     * again.
     */
    private fun togglePlayback(tim: Array<String>) {
        playbackService.getCurrentPosition()
        if (playbackService.isPlaying()) {
            findViewById<ImageButton>(R.id.playb).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            findViewById<ImageButton>(R.id.playba).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            playbackService.pause()
        } else {
            findViewById<ImageButton>(R.id.playb).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.playba).setImageResource(R.drawable.ic_pause_black_24dp)
            try {
                playbackService.play()
                playTimes(tim)
            } catch (e: IllegalStateException) {
                playbackService.pause()
            }
        }
    }

    /**
     * Reads "<filesDir>/unzipFolder/files/notas/<book>.json", an array of objects with "cap",
     * "veri", "verf" and "texto", and keeps the current chapter's notes. Each verse row then gets
     * every note covering it: a single-verse note as "3 : text", a range as "3-5 : text" on rows
     * 2, 3 and 4. A later matching note is placed above earlier ones, separated by a newline.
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
            Log.v("Pergunta Apo:", err.localizedMessage)
        }
        // Sized to the verse count even when the file is missing; json is then null and every
        // entry stays null.
        apoNotes = arrayOfNulls(Query!!.count)
        for (ij in 0 until Query!!.count) {
            if (json == null) {
                continue
            }
            for (i in listver.indices) {
                verseNumber = ij + 1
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
     * Marks the row whose index is that of the first time greater than the current position, so
     * times 0,5,10 at 7000 ms mark row 2. That row gets selectionArray 1 and the only visible
     * audio bar, and the list scrolls to it when isPositionVisible returns false.
     */
    private fun highlightVerseAt(tim: Array<String>, timelin: Int) {
        try {
            val realtime: Double = timelin * .001
            for (i in tim.indices) {
                val beg = tim[i]!!.replace("\ufeff", "").toDouble()
                if (realtime < beg) {
                    if (i < tim.size) {
                        // Only the verse now playing keeps the mark set by playback.
                        if (playingVerse != i) selectionArray[playingVerse] = 0
                        selectionArray[i] = 1
                        playingVerse = i
                        // A verse whose visibilidade is GONE gets its selection set but no bar or
                        // scroll.
                        if (verses!![i].visibilidade != View.GONE) {
                            for (ks in 0 until verseCount) {
                                // Only the playing verse gets audiobar VISIBLE, and every other
                                // verse gets INVISIBLE.
                                if(ks == i){
                                    verses!![ks].audiobar = View.VISIBLE
                                } else {
                                    verses!![ks].audiobar = View.INVISIBLE
                                }
                            }
                            adapter!!.notifyDataSetChanged()
                            // The list scrolls only when isPositionVisible(i) returns false.
                            // SNAP_TO_START puts the verse at the top of the list.
                            if (!isPositionVisible(i)) {
                                val smoothScroller = object : LinearSmoothScroller(this) {
                                    override fun getVerticalSnapPreference(): Int {
                                        return SNAP_TO_START
                                    }
                                }

                                smoothScroller.targetPosition = i

                                findViewById<RecyclerView>(R.id.verses).layoutManager!!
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

    private val copyExplanationListener = View.OnClickListener { view -> onCopyExplanationClick(this, view) }
    private val noOpListener = View.OnClickListener { view -> onNoOpClick(this, view) }

    /**
     * Flips the selection of a verse row. Deselecting restores the unselected "niv" text and the
     * stored marker color; selecting shows the note form, fills the apostolica notes panel, opens
     * the action bar, marks the matching marker button and paints the row "cinza". Positions at or
     * past verseCount change no selection, and when no row is left selected hideControls closes
     * the bar.
     */
    private fun toggleVerseSelection(
        position: Int
    ) {
        Log.d("Pergunta", "Cheguei no inicio 0")
        try {
            Log.d("Pergunta", "Cheguei no inicio")
            invalidateOptionsMenu()
            if (position < verseCount) {
                if (selectionArray[position] == 1) {
                    if (versionId!!.contentEquals("niv")) {
                        if (noteColors[position]!! > 0) {
                            verses!![position].noti = verseNotes[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(
                                verseNotes[position].toString(),
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                        }
                    }

                    highlightColors = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + (position + 1), ""
                    )
                    verses!![position].cores = highlightColors
                    verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(highlightColors, context)
                    verses!![position].getTextColor = BibleUtils.textColor(highlightColors, context, themeMode)
                    selectionArray[position] = 0
                } else {
                    selectionArray[position] = 1
                    if (versionId!!.contentEquals("niv")) {
                        if (noteColors[position]!! > 0) {
                            verses!![position].noti = noteTexts[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(
                                noteTexts[position].toString(),
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                        }
                    }
                    if (versionId!!.contentEquals("apostolica")) {
                        if (BibleUtils.hasApostolicaAccess(book, apostolicaPurchased)) {
                            // Without access the panel shows the buy text instead of the note.
                            notesLayout.text = apoNotes[position]
                        } else {
                            notesLayout.text = getString(R.string.apobuydialogtext) + "\n"
                        }
                        notesScroll.scrollTo(0, 0)

                        // A verse without a note keeps the panel hidden; showAudioPlayer below
                        // opens it only for a verse that has one.
                        if (apoNotes[position] == null) notesScroll.visibility = View.INVISIBLE
                    }
                    showAudioPlayer(position)

                    highlightColors = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + (position + 1), ""
                    )
                    // selButton is true only on the button whose color equals the verse's stored
                    // marker; colorCheckListener treats a tap on that button as clearing the
                    // marker.
                    for (bColor in colorItems.indices) {
                        colorItems[bColor]?.selButton =
                            colorItems[bColor]?.intCor == BibleUtils.bookmarkBackground(highlightColors, this)
                    }

                    findViewById<RecyclerView>(ViewIds.rvColors).adapter?.notifyDataSetChanged()

                    // "cinza" is the selected look; deselection or refreshVerses replaces it with
                    // the stored marker.
                    verses!![position].cores = "cinza"
                    verses!![position].getBookmarkBack = BibleUtils.bookmarkBackground(
                        verses!![position].cores, context
                    )

                    verses!![position].getTextColor = BibleUtils.textColor(
                        verses!![position].cores, context, themeMode
                    )

                }
            }
            adapter!!.notifyDataSetChanged()
            var stillSelected = false
            for (v in 0 until verseCount) if (selectionArray[v] == 1) stillSelected = true
            if (!stillSelected) {
                hideControls()
            }
            Log.d("Pergunta", "Cheguei no final")
        } catch (E: Exception) {
            Log.d("Pergunta", "Error pos = " + E.localizedMessage)
        }
    }

    /**
     * Counts a position as visible only between the first visible row and five rows above the
     * last: with rows 10 to 20 on screen, 10 to 15 count. When fewer than six rows show, no
     * position counts.
     */
    private fun isPositionVisible(position: Int): Boolean {
        try {
            val manager: LinearLayoutManager =
                findViewById<RecyclerView>(R.id.verses).layoutManager as GridLayoutManager
            val top = manager.findFirstVisibleItemPosition()
            val bottom = manager.findLastVisibleItemPosition() - 5
            if (top <= position && bottom >= position) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Called once playback runs: fills the player title as "<book name> <chapter> - <version
     * label>", opens the panel, sets the seek bar's max to the duration in milliseconds, splits
     * the times and starts playTimes, then wires the player buttons. Only NullPointerException is
     * caught.
     */
    private fun setupCustomControls(times: String?) {
        try {
            // The version label is book2 when set, otherwise BibleUtils.convertSQL(versionId).
            val bookTitle =
                if (book2 != null) book2.toString() else BibleUtils.convertSQL(versionId)
            val chapterInfo =
                findViewById<TextView>(ViewIds.BN2)
            chapterInfo.text = String.format(
                "%s %d - %s",
                books[BibleUtils.getBookIndex(book)], chapter, bookTitle
            )
            Log.v("Davi", "Entrei aqui no showCustom")
            showAudioPanel()
            findViewById<ImageButton>(ViewIds.minimize_button)
                .setOnClickListener { v -> onToggleControlsClick(this, v) }

            //Habilitar o botão bgMusic
            findViewById<Switch>(R.id.soundswitch).setOnCheckedChangeListener { button: CompoundButton,
                                                                              isChecked: Boolean ->
                onBgMusicCheckedChange(this, button, isChecked)
            }

            findViewById<Button>(ViewIds.exit).setOnClickListener { v -> onStopClick(this, v) }
            findViewById<Button>(ViewIds.exitLong).setOnClickListener { v -> onStopRefreshClick(this, v) }

            findViewById<SeekBar>(ViewIds.audioProgress).max =
                playbackService.getDuration()
            findViewById<TextView>(ViewIds.playRemainingTime).text =
                playbackService.getFormattedDuration()
            // The listener runs before the SeekBar handles the event and returns false, so the bar
            // still moves; seekTo gets the progress the bar had before this event.
            findViewById<SeekBar>(ViewIds.audioProgress).setOnTouchListener { view, motionEvent ->
                onNoteTouch(this, view, motionEvent)
            }
            if (times != null) {
                // "12.5,30.1," gives ["12.5", "30.1"], because dropLastWhile drops the empty tail.
                timeversesarray = times.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                timeversesarray = arrayOf("naotem")
            }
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
                onPlayVersesClick(v)
            }
            findViewById<ImageButton>(ViewIds.share_button).setOnClickListener { v ->
                shareSelectedVerses()
            }
//Vai para o próximo versículo
            findViewById<ImageButton>(ViewIds.next_verse).setOnClickListener { v ->
                onNextVerseClick(v)
            }
//vai para o versículo anterior
            findViewById<ImageButton>(ViewIds.previous_verse).setOnClickListener { v ->
                onPreviousVerseClick(v)
            }
            findViewById<Button>(ViewIds.Speed).text = formatSpeedLabel(speed!!)
            findViewById<Button>(ViewIds.Speed).setOnClickListener { v -> onSpeedClick(v) }

        } catch (n: NullPointerException) {
            Log.v("score error", n.toString())
        }
    }

    /**
     * Both click and long click toggle the row's selection; touches feed a gesture detector whose
     * horizontal flings change chapter.
     */
    private fun setupVersesAdapter() {
        adapter = MainCardAdapter(verses, this)

        adapter!!.setListener(object : MainCardAdapter.ItemClickListener {
            override fun onItemClick(position: Int, v: View) {
                Log.d("Pergunta","Vou clicar -1")
                Log.d("Pergunta", "onItemClick pos = $position")
                Log.d("Pergunta","Vou clicar 0")
                toggleVerseSelection(position)
                Log.d("Pergunta","Vou clicar 1")
            }

            override fun onItemLongClick(position: Int, v: View) {
                Log.d("Pergunta", "onItemLongClick pos = $position")
                toggleVerseSelection(position)
            }

            override fun onItemTouch(position: Int, v: View, motionEvent: MotionEvent) {
                gestureDetector.onTouchEvent(motionEvent)

            }

            // Built from the context field, which onCreate sets before calling setupVersesAdapter.
            private val gestureDetector: GestureDetector = GestureDetector(
                context,
                SwipeGestureListener()
            )

            inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
                // Distances in pixels and speeds in pixels per second: a fling must pass 50 px and
                // 100 px/s, so 80 px to the right at 300 px/s opens the previous chapter.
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
                    if (e1 != null) {
                        try {
                            val diffY: Float = e2.y - e1.y
                            val diffX: Float = e2.x - e1.x
                            Log.v("Pergunta", "SWIPE ${abs(diffX)} Velo: ${abs(velocityX)}")
                            // The larger of the two movements decides the direction; vertical
                            // flings are only logged.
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
                            return true
                        } catch (exception: Exception) {
                        }
                    }
                    return false
                }
            }

            fun onSwipeLeft() {
                openNextChapter()
                Log.d("Pergunta", "left 2")
            }

            fun onSwipeRight() {
                openPreviousChapter()
                Log.d("Pergunta", "right 2")
            }

            fun onSwipeBottom() {
                Log.d("Pergunta", "bottom 2")
            }

            fun onSwipeTop() {
                Log.d("Pergunta", "top 2")
            }
        })

        findViewById<RecyclerView>(R.id.verses).setAdapter(
            adapter
        )
    }

    // Fills the marker color bar and handles applying a marker to the selected verses
    private fun loadMarkerColors(){
        // Labels for the built-in marker buttons, each stored under its own key with the string
        // resource as default.
        val normalMessage = preferences!!.getString("MarkerAmarelo", getString(R.string.amarelo))
        val imperantMessage = preferences!!.getString("MarkerVermelho", getString(R.string.vermelho))
        val infoMessage = preferences!!.getString("MarkerVerde", getString(R.string.verde))
        val ignorarMessage = preferences!!.getString("MarkerAzul", getString(R.string.azul))
        val extraMessage = preferences!!.getString("MarkerLaranja", getString(R.string.laranja))
        val promessaMessage = preferences!!.getString("MarkerRosa", getString(R.string.rosa))
        val exemploMessage = preferences!!.getString("MarkerRoxo", getString(R.string.roxo))

        // user-defined marker colors, stored as hex codes
        val customColors = preferences!!.getStringSet("coresCustom", HashSet())
        // Custom colors come from the "coresCustom" set as hex codes without "#"; each label is
        // stored under "namemarker_<hex>" and defaults to the code itself. Their order follows the
        // set's iteration order.
        val listameucolor: MutableList<String> = customColors!!.toMutableList()
        for(c in 0 until listameucolor.size){
            val conttext=preferences!!.getString("namemarker_${listameucolor[c]}", listameucolor[c])
            colorItems.add(ColorButton("${listameucolor[c]}",Color.parseColor("#${listameucolor[c]}"), conttext,false,false))
        }
        colorItems.add(ColorButton("amarelo",this.resources.getColor(R.color.anotacoes_bible_offline_amarelo),normalMessage,false,false))
        colorItems.add(ColorButton("vermelho",this.resources.getColor(R.color.anotacoes_bible_offline_vermelho),imperantMessage,false,false))
        colorItems.add(ColorButton("verde",this.resources.getColor(R.color.anotacoes_bible_offline_verde),infoMessage,false,false))
        colorItems.add(ColorButton("azul",this.resources.getColor(R.color.anotacoes_bible_offline_azul),ignorarMessage,false,false))
        colorItems.add(ColorButton("laranja",this.resources.getColor(R.color.anotacoes_bible_offline_laranja),extraMessage,false,false))
        colorItems.add(ColorButton("rosa",this.resources.getColor(R.color.anotacoes_bible_offline_rosa),promessaMessage,false,false))
        colorItems.add(ColorButton("roxo",this.resources.getColor(R.color.anotacoes_bible_offline_roxo),exemploMessage,false,false))
        colorItems.add(ColorButton("more",this.resources.getColor(R.color.white), getString(R.string.more),true,false))
        val colorRecyclerView: RecyclerView = findViewById(ViewIds.rvColors)

        // Renames a marker. corCode is either "namemarker_<hex>", saved only while the hex is
        // still in "coresCustom", or a built-in key such as "MarkerVerde". A blank name shows an
        // error and closes without saving. The labels already in colorItems are not updated here.
        fun showEditDialog(activityd: TextoBiblicoActivity, editString: String, corCode: String) {
            val builder =
                AlertDialog.Builder(activityd)

            builder.setTitle(getString(R.string.editmarker))

            // Set up the input
            val inflater = activityd.layoutInflater
            val view: View = inflater.inflate(R.layout.coresnewdialog, null)
            val categoryEditText = view.findViewById<EditText>(R.id.categoryEditText)
            builder.setView(view)
            categoryEditText.setText(editString)
            builder.setPositiveButton(getString(R.string.save)) { dialog, which ->

                if(!categoryEditText.text.isBlank()){
                    if(corCode.contains("namemarker_")){
                        val pref = preferences!!.getStringSet("coresCustom", HashSet())
                        val listameucolor: MutableList<String> = pref!!.toMutableList()
                        for (a in 0 until listameucolor.size){
                            if(corCode.contentEquals("namemarker_${listameucolor[a]}")){
                                preferencesEditor!!.putString("namemarker_${listameucolor[a]}", "${categoryEditText.text}")
                            }
                        }
                    }else{
                        preferencesEditor!!.putString("${corCode}", "${categoryEditText.text}")
                    }

                    preferencesEditor!!.commit()

                    dialog.dismiss()
                } else {
                    categoryEditText.error = getString(R.string.new_macador_color)
                    Snackbar.make(
                        activityd.findViewById<CoordinatorLayout>(R.id.coordinator),
                        getString(R.string.new_macador_color),
                        Snackbar.LENGTH_LONG
                    )
                        .show()
                    dialog.dismiss()
                }
            }
            builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
                dialog.cancel()
            }

            builder.show()
        }

        // Applies the tapped marker to every selected row: tapping "verde" with rows 0 and 2
        // selected stores "verde" for both and shows a snackbar with the "MarkerVerde" label and
        // an edit action. "more" collects the selected verse numbers and texts for CoresNew, and a
        // button with selButton true clears the marker instead. Exceptions are printed and
        // dropped.
        val colorCheckListener = { item: ColorButton?, position:Int ->

            try {

                val  verseNumberArray = arrayListOf<String>()
                val  txtArray = arrayListOf<String>()
                var markerText=""
                var nameMarkerSaved=""
                var flaget= false

                var j=0
                for (xpos in 0 until verseCount) {
                    if (selectionArray[xpos] == 1) {
                        if (item?.nomeCor!!.contentEquals("amarelo")) {
                            setVerseColor("amarelo",xpos)

                            val prefse=preferences!!
                            markerText = prefse.getString("MarkerAmarelo", getString(R.string.amarelo)).toString()
                            nameMarkerSaved="MarkerAmarelo"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("azul")) {
                            setVerseColor("azul",xpos)
                            val prefse=preferences!!
                            markerText = prefse.getString("MarkerAzul", getString(R.string.azul)).toString()
                            nameMarkerSaved="MarkerAzul"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("verde")) {

                            setVerseColor("verde",xpos)

                            val prefse=preferences!!
                            markerText = prefse.getString("MarkerVerde", getString(R.string.verde)).toString()
                            nameMarkerSaved="MarkerVerde"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("vermelho")) {
                            setVerseColor("vermelho",xpos)
                            val prefse=preferences!!
                            markerText = prefse.getString("MarkerVermelho", getString(R.string.vermelho)).toString()
                            nameMarkerSaved="MarkerVermelho"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("laranja")) {
                            setVerseColor("laranja",xpos)

                            val prefse=preferences!!
                            markerText = prefse.getString("MarkerLaranja", getString(R.string.laranja)).toString()
                            nameMarkerSaved="MarkerLaranja"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("rosa")) {
                            setVerseColor("rosa",xpos)
                            val prefse=preferences!!
                            markerText = prefse.getString("MarkerRosa", getString(R.string.rosa)).toString()
                            nameMarkerSaved="MarkerRosa"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("roxo")) {
                            setVerseColor("roxo",xpos)
                            val prefse=preferences!!
                            markerText = prefse.getString("MarkerRoxo", getString(R.string.roxo)).toString()
                            nameMarkerSaved="MarkerRoxo"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("more")) {
                            verseNumberArray.add(j,verses!![xpos].versiculo)
                            txtArray.add(j,verses!![xpos].texto)
                            j++
                            println("Tiago Entrei More 2")
                            flaget= false

                        }else{
                            // Any other name is a custom hex code, whose label is stored under
                            // "namemarker_<hex>".
                            setVerseColor("${item?.nomeCor}",xpos)
                            val prefse=preferences!!
                            markerText = prefse.getString("namemarker_${item?.nomeCor}", item?.nomeCor).toString()
                            nameMarkerSaved="namemarker_${item?.nomeCor}"
                            flaget= true
                        }

                        // The color was written just above; setVerseColor("transparent") removes
                        // it again.
                        if (item.selButton) {
                            setVerseColor("transparent",xpos)
                            flaget= false
                        }

                    }

                }

                if(item?.nomeCor!!.contentEquals("more")){
                    println("Tiago Entrei More 3")
                    val intent = Intent(this, CoresNew::class.java)
                    // Carries the whole selectionArray, taken before the loop below clears it.
                    intent.putExtra("radif", selectionArray)//select true or false
                    intent.putExtra("livrod", book)
                    intent.putExtra("capd", chapter!!)
                    intent.putExtra("versiculoArray", verseNumberArray.toTypedArray())
                    intent.putExtra("textoArray", txtArray.toTypedArray())
                    intent.putExtra("bibleoffline.sal.LIVRO", book)
                    intent.putExtra("bibleoffline.sal.CAP", "${chapterExtra}")
                    intent.putExtra("bibleoffline.sal.VER", "${firstVerse}")
                    intent.putExtra("bibleoffline.sal.BOL", true)
                    startActivity(getIntent())
                    startActivity(intent)
                    println("Tiago Entrei More 4")
                    flaget=false
                }
                adapter!!.notifyDataSetChanged()

                // With the selection cleared, refreshVerses below only closes the bar and brings
                // back the floating buttons.
                for (xpos in 0 until verseCount) {
                    selectionArray[xpos] = 0
                }
                refreshVerses()
                updateBookmarkState()
                backupManager!!.dataChanged()

                // The snackbar appears only when a built-in or custom color was applied, not for
                // "more" or a cleared marker. setDuration(Snackbar.LENGTH_SHORT) overrides
                // LENGTH_LONG.
                if (flaget) {
                    Snackbar.make(
                        findViewById<CoordinatorLayout>(R.id.coordinator),
                        getString(R.string.snackmarkertext).format("${markerText}"),Snackbar.LENGTH_LONG)
                        .setDuration(Snackbar.LENGTH_SHORT).setAction(getString(R.string.eanotacoes_editar)) {

                            showEditDialog(this,"${markerText}", "${nameMarkerSaved}")

                        }.show()
                }
            } catch (e: Exception) {println("Tiago ${e.localizedMessage}")}

        }

        // set recycler view adapter
        // pass in the color items data object as well
        colorRecyclerView.adapter = MarkerAdapter(colorItems, this, colorCheckListener)

    }

    /**
     * adLoaded makes loadBanner run once per activity.
     */
    private fun initOnce(activity: TextoBiblicoActivity) {
        if (!activity.adLoaded) {
            activity.adLoaded = true
            activity.loadBanner()
        }
    }

    /**
     * Stops the service, then closes the player panel and the selection; onStopRefreshClick does
     * the same.
     */
    private fun onStopClick(activity: TextoBiblicoActivity, v: View) {
        activity.playbackService.stopPlayback()
        try {
            activity.hideAudioPanel()
            activity.refreshVerses()
        } catch (t: Exception) {
            // ignore
        }
    }

    /**
     * Closes the selection bar and the apostolica notes panel, brings back floating buttons whose
     * visibility is GONE, and runs refreshVerses to clear the selection; refreshVerses then finds
     * the bar already closed.
     */
    private fun hideControls() {
        coreLayout.visibility = View.GONE
        if (versionId.contentEquals("apostolica")) {
            notesScroll.visibility = View.GONE
        }

        if (fabVol.visibility == View.GONE) {
            fabVol.show()
            fabVol.isClickable = true
        }

        if (fabAva.visibility == View.GONE) {
            fabAva.show()
            fabAva.isClickable = true
        }
        refreshVerses()
    }

    private fun onHideClick(activity: TextoBiblicoActivity, v: View) {
        activity.hideControls()
    }

    private fun onStopRefreshClick(activity: TextoBiblicoActivity, v: View) {
        activity.playbackService.stopPlayback()
        try {
            activity.hideAudioPanel()
            activity.refreshVerses()
        } catch (t: Exception) {
            // ignore
        }
    }

    /**
     * Width in dp is pixels divided by density: 1080 px at density 2.75 gives 392. Before layout
     * the container width is 0, so the screen width is used.
     */
    private fun getAdSize(): AdSize {

        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(R.id.fl_adplaceholder).width.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun onReadClick(activity: TextoBiblicoActivity, v: View) {
        activity.shareExplanation()
    }

    /**
     * Returns false so the SeekBar still receives the touch.
     */
    private fun onNoteTouch(activity: TextoBiblicoActivity, view: View, event: MotionEvent): Boolean {
        activity.seekToSeekBarPosition(view)

        return false
    }

    /**
     * The positive button opens SubApostolicaActivity; the negative one does nothing.
     */
    fun showBuyDialog() {
        val activity = this

        val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.apobuydialogtext))
                .setTitle(getString(R.string.apobuydialogtitle))
                .setCancelable(true)
                .setPositiveButton(this.getString(R.string.nivbuydialogviewprice)) { dialog, which ->
                    activity.onSubscribeClick(dialog, which)
                }
                .setNegativeButton(this.getString(R.string.cancel)) { dialog, which ->
                    activity.onCancelClick(dialog, which)
                }
        builder.show()
    }

    private fun onBuyClick(activity: TextoBiblicoActivity, view: View) {
        activity.showBuyDialog()
    }

    private fun onTimeVersesClick(activity: TextoBiblicoActivity, v: View) {
        activity.togglePlayback(activity.timeversesarray)
    }

    private fun onPlayToggleClick(activity: TextoBiblicoActivity, v: View) {
        activity.refreshVerses()
    }

    private fun onTimeVersesLongClick(activity: TextoBiblicoActivity, v: View) {
        activity.togglePlayback(activity.timeversesarray)
    }

    /**
     * While more than 0.4 s remain and the service plays, it marks the current verse and posts
     * itself again 50 ms later through a runnable that also updates the seek bar and time label.
     * If the service has paused it pauses and clears the selection, ending the loop; within the
     * last 0.4 s it stops playback. A 60000 ms file loops until 59600 ms.
     */
    fun playTimes(timesa: Array<String>) {
        try {
            val currentPosition = playbackService.getCurrentPosition()

            // keeps polling every 50 ms until less than 0.4 s of audio is left
            if (currentPosition * 0.001 < playbackService.getDuration() * 0.001 - 0.4) {
                if (playbackService.isPlaying) {
                    val activity = this

                    // The runnable shows the position read in this call, 50 ms before it runs.
                    val runnable = Runnable { showPlaybackPosition(timesa, currentPosition); playTimes(timesa) }

                    if ((timesa.count() >= 1) && (timesa[0] !== "naotem")) {
                        activity.highlightVerseAt(timesa, currentPosition)
                    }

                    handler.postDelayed(runnable, 50)
                    return
                }

                playbackService.pause()
                refreshVerses()
                return
            }

            Log.v("Media", "Entrei final ")
            Log.v("Media", "Entrei final 2")

            playbackService.pause()
            playbackService.stopPlayback()

            refreshVerses()

        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * position counts the retries; once it passes 10 or playback has started, it goes back to 0
     * and the controls are set up with the times, even if playback never started.
     */
    fun retryTimeVerses(timeverses: String) {
        // while playback has not started, tries again a second later (at most about ten times)
        if (playbackService.isPlaying || position > 10) {
            position = 0
            setupCustomControls(timeverses)

        } else {
            val activity = this
            val runnable = Runnable { restartVerseSync(timeverses) }
            position++
            handler.postDelayed(runnable, 1000)
        }
    }

    /**
     * verse is the 0-based first selected row, so verse3 is its 1-based number. shareAsImage opens
     * ShareImageActivity at once; otherwise a dialog lists four options whose positions 0 to 3
     * onShareOptionSelected handles.
     */
    fun shareVerse(msg: String, bookName: String?, chapter: Int, verse: Int, svver: String, msg2: String, shareAsImage: Boolean) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"

        val chapter3 = chapter.toString()
        val verse3 = (verse + 1).toString()

        // Get the list of Android apps that handle this action:
        val resInfoList = packageManager.queryIntentActivities(share, 0)

        // Lists the apps that accept a plain-text send, then reverses that list.
        Collections.reverse(resInfoList)

        val actions = arrayOf("Facebook", "WhatsApp",
                getString(R.string.shareimagetext), getString(R.string.shareimageapps))

        val action_options = arrayOf(R.drawable.facebook48, R.drawable.whatsapp48,
                R.drawable.photos, R.drawable.more)

        val icon_adapter = IconArrayAdapter(this, actions, action_options)

        if (shareAsImage) {
            val bundle = Bundle()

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
                        onShareOptionSelected(bookName, chapter3, verse3, activity, msg, msg2, svver, dialogInterface, which)
                    }
                    .show()

            // Cancelling and dismissing both end the selection through refreshVerses.
            dialog.setOnCancelListener { dialogInterface -> onShareDialogDismiss(activity, dialogInterface) }
            dialog.setOnDismissListener { dialogInterface -> onNotesDialogDismiss(activity, dialogInterface) }
        }
    }

    /**
     * Forwards results to the Facebook callback manager; if its setup failed in onCreate, the
     * access throws and is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            // ignore
        }
    }

    private val langClickListener = View.OnClickListener {
        startActivity(Intent(this, LangSplitDialogActivity::class.java))
    }

    /**
     * True when an active network is connected or connecting.
     */
    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = this
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }

    /**
     * Mirrors Remote Config's "bannerrect"; loadVerses adds the ad row only when it is true.
     */
    val isReady: Boolean
        get() = bannerRect

    /**
     * Returns the history JSON as read in onCreate; saveReadingPosition writes new entries to
     * preferences, not to this field.
     */
    fun getVerses(): String? {
        return history
    }

    /**
     * Sends the notes panel text through the system chooser. In the local book initializer,
     * getBookIndex(book) still reads the field, because the local name takes effect only after its
     * declaration; after that, book in the text is the book's display name.
     */
    fun shareExplanation() {
        val explanation = notesLayout.text.toString()
        val explanationMenu = getString(R.string.apo_biblia_menu)
        // Reads the books list that onCreateOptionsMenu fills from versionId.
        val book = books[getBookIndex(book)]

        val explanationClean = explanation.replace("\ud83d\udcac", "")
        val text = "Explicação da passagem $book $chapter:$explanationClean - $explanationMenu"

        var intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        } catch (e: Exception) {
        }
    }

    /**
     * Rebuilds the action bar on each invalidateOptionsMenu: light themes tint the icons white,
     * the book and chapter buttons show the current position and open LivroActivity, and the
     * search, version and language items are hidden. audioEnabled and menuFlag are set to false on
     * every build.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            menu.clear()
            val inflater = menuInflater
            inflater.inflate(R.menu.new_menu_bible, menu)
            // lightTema selects white icons and button text; other themes get black text.
            if (lightTema(themeMode!!)) {
                val total = menu.size()
                for (i in 0 until total) {
                    val item = menu.getItem(i)
                    val icon = item.icon ?: continue
                    icon.mutate()
                    icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }

            // Book names are reloaded on every menu build so titles follow the current versionId.
            books = getBookNames(versionId, context!!)

            modeMenuItem = menu.findItem(R.id.bible_livros)
            val bookLayout = MenuItemCompat.getActionView(modeMenuItem)
            val livroView = bookLayout.findViewById<View>(R.id.bible_mode_livro)
            val livroButton = livroView as Button
            // book is null when the intent had no book extra; the button then keeps its layout
            // text.
            if (book != null) {
                titlivro = books[getBookIndex(book)]
                livroButton.text = titlivro
            }
            livroButton.setOnClickListener(bookClickListener)

            val capMenu = menu.findItem(R.id.bible_cap)
            chapterMenuItem = capMenu
            val capView = MenuItemCompat.getActionView(chapterMenuItem).findViewById<View>(R.id.bible_mode_cap)
            val capButton = capView as Button
            if (chapter != null) {
                capButton.text = chapter.toString()
            }
            capButton.setOnClickListener(bookClickListener)

            val searchMenu = menu.findItem(R.id.imagebusca)
            searchMenu.isVisible = false

            val versionMenu = menu.findItem(R.id.changeVer)
            versionMenu.isVisible = false

            val langMenu = menu.findItem(R.id.bible_lang)
            languageMenuItem = langMenu
            languageMenuItem.isVisible = false
            val langView = MenuItemCompat.getActionView(languageMenuItem).findViewById<View>(R.id.bible_mode_cap)
            val langButton = langView as Button
            if (book2 != null) {
                langButton.text = book2.toString()
            } else {
                langButton.text = convertSQL(versionId)
            }
            langButton.setOnClickListener(langClickListener)
            langButton.visibility = View.GONE

            // cor do texto de acordo com o tema
            if (lightTema(themeMode!!)) {
                capButton.setTextColor(Color.WHITE)
                livroButton.setTextColor(Color.WHITE)
                langButton.setTextColor(Color.WHITE)
            } else {
                capButton.setTextColor(Color.BLACK)
                livroButton.setTextColor(Color.BLACK)
                langButton.setTextColor(Color.BLACK)
            }
            capButton.setBackgroundResource(0)
            livroButton.setBackgroundResource(0)
            langButton.setBackgroundResource(0)
            audioEnabled = false
            menuFlag = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * removeCallbacksAndMessages(null) drops the pending playTimes and retry runnables, so both
     * loops stop with the screen; the service is unbound only while bound.
     */
    override fun onDestroy() {
        //Encerra o Ads
        adView?.destroy()
        handler.removeCallbacksAndMessages(null)

        audioHelper?.close()
        loaderC?.close()
        if (bound) {
            unbindService(audioConnection)
            bound = false
        }
        Log.v(logTag, "Entrei e Destroy o app")
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                //Fecha e Retorna para Activity Activity
                onBackPressed()
                return true
            }
            R.id.imagebusca -> {
                //Ativa a busca por palavra-chave
                val intent = Intent(this, NewBuscaActivity::class.java)
                startActivity(intent)
                return true
            }
            // Same path as the play button.
            R.id.imageaudio -> {
                handleAudio(true)
                return true
            }
            R.id.changeFont -> {
                //Registra no Firebase
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("changeFont", params)
                } catch (e: Exception) {
                    //Erro ignorado
                }

                val settingsFonts = Intent(this@TextoBiblicoActivity,
                        FontMainActivity::class.java)
                // The font screen receives the current book, raw chapter extra and firstVerse as
                // extras.
                settingsFonts.putExtra("bibleoffline.sal.LIVRO", book)
                settingsFonts.putExtra("bibleoffline.sal.CAP", chapterExtra)
                settingsFonts.putExtra("bibleoffline.sal.VER", firstVerse.toString())
                settingsFonts.putExtra("bibleoffline.sal.BOL", true)
                settingsFonts.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(settingsFonts)
                return true
            }
            R.id.changeVer -> {
                //Registra no Firebase
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("changeSplit", params)
                } catch (e: Exception) {
                    //Erro ignorado
                }

                //Ativa Activity Dialog Lang
                val splitIntent = Intent(this, LangSplitDialogActivity::class.java)
                startActivity(splitIntent)
                return true
            }

            // Clears the selection.
            R.id.imageclear -> {
                refreshVerses()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    override fun onPause() {
        super.onPause()
        Log.v(logTag, "Entrei final Pause")
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Arms the one-time scroll to firstVerse in onPostExecute.
        chapterNumber = 1
        adView?.resume()
    }

    override fun onStart() {
        super.onStart()
        Log.v(logTag, "START")
        try {
            val audio = Intent(this, AudioPlaybackService::class.java)
            // Binding is requested on each start; onDestroy unbinds.
            bindService(audio, audioConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            //Erro ignorado
        }

    }

    /**
     * Reads the theme's accent color.
     */
    fun loadAccentColor() {
        accentColor = getColorFromAttr(context!!, R.attr.colorAccent)
    }

    /**
     * Label for a playback speed; other values show as 1.00x.
     */
    fun formatSpeedLabel(speed: Float): String {
        if (speed == 0.75f) {
            return "0.75x"
        } else if (speed == 0.9f) {
            return "0.90x"
        } else if (speed == 1f) {
            return "1.00x"
        } else if (speed == 1.25f) {
            return "1.25x"
        } else if (speed == 1.5f) {
            return "1.50x"
        } else {
            return "1.00x"
        }
    }

    /**
     * Checking bound first keeps the lateinit playbackService from being read before the service
     * connects.
     */
    private fun isPlaying(): Boolean = bound && playbackService.isPlaying()

    /** After a chapter loads: the player panel is hidden unless audio is playing. */
    private fun updatePlayerUi() {
        runOnUiThread {
            try {
                if (!isPlaying()) hideAudioPanel()
            } catch (e: Exception) {
            }
        }
    }

    /** Playback was stopped: both play buttons show the play icon again. */
    private fun updatePlayerState() {
        findViewById<ImageButton>(R.id.playb).setImageResource(R.drawable.ic_play_arrow_black_24dp)
        findViewById<ImageButton>(R.id.playba).setImageResource(R.drawable.ic_play_arrow_black_24dp)
    }

    private fun updateBookmarkState() {
        invalidateOptionsMenu()
    }

    private fun onPlayClick(view: View) {
        handleAudio(true)
    }

    private fun onNotesClick(view: View) {
        openNoteEditor()
    }

    private fun onBookmarkClick(view: View) {
        addBookmarks()
    }

    /**
     * Guarded by isPlaying, so the press does nothing until audio runs.
     */
    private fun onPauseClick(view: View) {
        if (isPlaying()) togglePlayback(timeversesarray)
    }

    private fun onReloadClick(view: View) {
        refreshVerses()
    }

    private fun onPlayVersesClick(view: View) {
        togglePlayback(timeversesarray)
    }

    /** Swipe left: the next chapter, or the first chapter of the next book after the last one. */
    private fun openNextChapter() {
        val index = BibleUtils.getBookIndex(book)
        // An index below 65 moves to chapter 1 of index + 1; at 65 or above on the last chapter
        // nothing happens. chapterEnd comes from loadDatabases.
        if (chapter!! < chapterEnd!!) openChapter(book, chapter!! + 1)
        else if (index < 65) openChapter(BibleUtils.getBookCode(index + 1), 1)
    }

    /** Swipe right: the previous chapter, or the last chapter of the previous book. */
    private fun openPreviousChapter() {
        val index = BibleUtils.getBookIndex(book)
        // On chapter 1 of a book with index above 0, opens chapter lastChapter of the previous
        // book, the chapter count loadDatabases took for it.
        if (chapter!! > 1) openChapter(book, chapter!! - 1)
        else if (index > 0) openChapter(BibleUtils.getBookCode(index - 1), lastChapter!!)
    }

    /**
     * The chapter just opened becomes the position that the home reopens ("livro", "cap", "ver")
     * and the first history entry ("book@chapter@verse@seconds", read by HistoryActivity); the
     * others move down one place and the last drops out. A history that fails to parse stays as
     * stored.
     */
    private fun saveReadingPosition() {
        // The three values and the history go out in the single commit below.
        preferencesEditor!!.putString("livro", book).putInt("cap", chapter!!).putInt("ver", firstVerse)
        try {
            val entries = JSONArray(history)
            // Moves each entry one place down, overwriting the last: [A,B,C] becomes [A,A,B], then
            // the new entry replaces index 0, giving [N,A,B]. The time is in seconds.
            for (i in entries.length() - 1 downTo 1) entries.put(i, entries.get(i - 1))
            entries.put(0, "$book@$chapter@$firstVerse@${System.currentTimeMillis() / 1000}")
            preferencesEditor!!.putString("history", entries.toString())
        } catch (e: Exception) {
        }
        preferencesEditor!!.commit()
        backupManager!!.dataChanged()
    }

    /**
     * With "split" on, secondaryList shows the same chapter from the second version (the
     * "second.split" database that LangSplitDialogActivity installs), headed by its name.
     */
    private fun loadSecondVersion() {
        // Nothing happens when "split" is off; the list keeps its layout visibility.
        if (!preferences!!.getBoolean("split", false)) return
        val items = ArrayList<VerseItem>()
        try {
            // Runs on the background thread; use closes the helper and the cursor even when the
            // query fails.
            SecondDatabaseHelper(context).use { helper ->
                helper.readableDatabase.query("bible", arrayOf("versiculo", "texto"), "livro = ? and capitulo = ?",
                    arrayOf(book.toString(), chapter.toString()), null, null, null).use { c ->
                    while (c.moveToNext()) items.add(VerseItem().apply {
                        versiculo = c.getString(0)
                        texto = c.getString(1)
                        // Same generic format as the main list: four &nbsp entities, the verse
                        // number in small bold, then the text without note bodies.
                        notiHTML = HtmlCompat.fromHtml("&nbsp&nbsp&nbsp&nbsp<small><b>$versiculo</b></small> " +
                            Regex("(?<=<n>).*?(?=</n>)").replace(texto, ""), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        tyfontes = typefaces[typefaceIndex]
                        fonte = fontScale
                        modo = themeMode
                        linguaBan = preferences!!.getString("versaosplitCOD", "")
                        visibilidade = View.VISIBLE
                        audiobar = View.INVISIBLE
                        copyright = false
                        audiocopy = false
                        read = false
                        nvt = false
                        publicidade = false
                        getTextColor = BibleUtils.textColor("", context, themeMode)
                    })
                }
            }
        } catch (e: Exception) {
            Log.v(logTag, "split ${e.localizedMessage}")
        }
        // The first row carries the second version's name in bold as its title; an empty result
        // gets no title.
        items.firstOrNull()?.titulo = "<b>" + preferences!!.getString("versaosplitNAME", "") + "</b>"
        // The list is set up on the UI thread, since this runs inside doInBackground.
        runOnUiThread {
            val list = findViewById<RecyclerView>(R.id.secondaryList)
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = MainCardAdapter(items, this)
            list.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a new instance with only book and chapter extras and finishes this one. Without a
     * verse extra the new screen starts from the "ver" stored for this screen, reset to 1 by
     * loadDatabases when the new chapter is shorter.
     */
    private fun openChapter(code: String?, cap: Int) {
        val intent = Intent(this, TextoBiblicoActivity::class.java)
        intent.putExtra("bibleoffline.sal.LIVRO", code)
        intent.putExtra("bibleoffline.sal.CAP", cap.toString())
        startActivity(intent)
        finish()
    }

    /**
     * These helpers take the activity explicitly and reach its private members through it.
     */
    companion object {
        private val logTag: String = TextoBiblicoActivity::class.java.simpleName
        private val logTagSecondary: String = TextoBiblicoActivity::class.java.name
        private val OPTIONS = "Options"
        private val TAG = "MyActivity"
        private val TEXT_FRAGMENT = "TEXT_FRAGMENT"

        private fun onNotesDialogDismiss(activity: TextoBiblicoActivity, dialog: DialogInterface?) {
            activity.refreshVerses()
        }

        /**
         * From shareVerse, verseNumbers receives the first selected verse (1-based), shareLink the
         * full text with the app name, versionName the text without it, and verseList the ";"
         * list. which follows the actions array: 0 Facebook link share when ShareDialog can show
         * it, 1 WhatsApp text with link, 2 ShareImageActivity, 3 system chooser. Every choice is
         * logged as "share" and the selection is cleared.
         */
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
            when (which) {
                0 -> {
                    Log.i("Facebook", "Entrei no log do Facebook")
                    data.putString(FirebaseAnalytics.Param.METHOD, "Facebook")
                    if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                        Log.i("Facebook", "Entrei no log do Facebook 2")
                        // FacebookShareTask builds its link from pageIndex and uses shareLink as
                        // the quote.
                        activity.FacebookShareTask().execute(shareLink)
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
                    // setPackage limits the send to WhatsApp; when it is not installed
                    // startActivity throws and the catch drops it.
                    waIntent.setPackage("com.whatsapp")
                    try {
                        activity.startActivity(waIntent)
                    } catch (e: Exception) {
                    }
                }
                2 -> {
                    data.putString(FirebaseAnalytics.Param.METHOD, "Image")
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
            activity.analytics!!.logEvent("share", data)
            activity.refreshVerses()
        }

        private fun onShareDialogDismiss(activity: TextoBiblicoActivity, dialog: DialogInterface?) {
            activity.refreshVerses()
        }

        private fun onCopyExplanationClick(activity: TextoBiblicoActivity, v: View) {
            activity.copyExplanation()
        }

        /**
         * Switches the player between full and compact: when BP1 is visible it hides BP1, the time
         * labels, speed and linearLayout3, swaps exit for exitLong and shows share, playVersesLong
         * and previous_verse; the other branch reverses each of these.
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
            activity.onEmptyHook()
        }

          /**
           * Saves the choice, asks the service to refresh its background, then restarts the audio
           * flow: after hideAudioPanel, handleAudio(true) with audio playing finds the panel GONE
           * and opens it again.
           */
          private fun onBgMusicCheckedChange(
             activity: TextoBiblicoActivity,
             buttonView: CompoundButton, isChecked: Boolean
         ) {
            activity.preferencesEditor?.putBoolean("bgmusicpref", isChecked)
             activity.preferencesEditor?.commit()
             activity.bgMusic = isChecked
              activity.playbackService.refreshBackground()
              activity.backgroundKey =
                   if (!activity.bgMusic) "sfundo" else "16"
              try {
                 activity.hideAudioPanel()
                  activity.refreshVerses()
                  activity.handleAudio(true)
              } catch (ignored: Exception) {
              }
          }
    }
}
