package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.model.BookVideoList
import app.model.VerseItem
import utils.BibleUtils

/**
 * Reading screen. It restores its state from the "Options" preferences, then lets the intent
 * extras choose the book, chapter and verse range to show.
 */
class TextoBiblicoActivity : AppCompatActivity() {

    companion object {
        private val logTag: String = TextoBiblicoActivity::class.java.simpleName
        private val logTagSecondary: String = TextoBiblicoActivity::class.java.name
    }

    private var apostolicaPurchased: Boolean? = null

    private var versionId: String = "acf"

    private var book: String? = null
    private var bookAbbrev: String? = null
    private var chapter: Int? = null
    private var verseCount: Int? = null
    private var bookIndex: Int? = null

    private var audioHelper: BibleDatabaseHelper? = null
    private var apostolHelper: ApostolicaDatabaseHelper? = null

    private var adShown: Boolean = false
    private var audioBought: Boolean? = null
    private var language: String? = null
    private var verseRange: String? = null
    private var verses: List<VerseItem>? = null
    private var mAdView: AdView? = null

    private var bookNames: Array<String>? = null
    lateinit var books: Array<String>
    lateinit var coreIndexes: Array<Int>
    lateinit var coreLayout: LinearLayout
    private var chapterCount: Int? = null

    private lateinit var audioConnection: DialogClickHandler

    private var selectedText: String? = null

    private val handler = Handler()
    private var audioVerseLimit: Int = 0
    private var audioEnabled: Boolean = true
    private var chapterEnd: Int? = null
    private var bgMusic: Boolean = false
    private var chapterTitle: String? = null

    private lateinit var clickListener: View.OnClickListener
    private var selectedVerse: ArrayList<String>? = null
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private lateinit var analytics: FirebaseAnalytics

    private var spacing: Int? = null

    private var bannerRect: Boolean = false

    private var saveAds: Boolean = false
    private var deepLink: Boolean? = null
    private var cachedCount: Int? = null
    private var fullScreen: Int? = null
    private var adsDisabled: Boolean = false
    private var firstConfig: Boolean? = null
    private var chapterStart: Int? = null
    private var purchaseState: Boolean? = null

    /**
     * Order matters: preferences are read, the theme is set, super.onCreate runs, then the layout
     * is inflated. Only after that are the views looked up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            callbackManager = r8.m_2.a_2.a()
            shareDialog = r9.a_2(this)
        } catch (e: Exception) {
        } catch (e2: IllegalAccessError) {
        }

        context = this
        backupManager = BackupManager(context)

        // Every setting used by this screen is read from this single private "Options" file.
        preferences = getSharedPreferences(
            "Options",
            Context.MODE_PRIVATE
        )
        preferencesEditor = preferences!!.edit()

        saveAds =
            preferences!!.getBoolean("salvarads", false)

        book = preferences!!.getString(
            "livro",
            "01O"
        )

        chapter = preferences!!.getInt(
            "cap",
            1
        )
        fontIndex = preferences!!.getInt(
            "ver",
            1
        )
        Log.v(
            TextoBiblicoActivity.logTag,
            "CAP " + chapter!!
        )

        Log.v(
            TextoBiblicoActivity.logTag,
            "VER " + fontIndex
        )

        fontScale = preferences!!.getFloat(
            "fonte",
            18f
        )
        spacing = preferences!!.getInt(
            "espac",
            0
        )
        audioVerseLimit = preferences!!.getInt(
            "fonte_tipo",
            0
        )
        chapter2 = preferences!!.getInt(
            "modo",
            0
        )
        keepScreenOn = preferences!!.getInt(
            "power",
            0
        )
        chapterStart = preferences!!.getInt(
            "rtitulos",
            0
        )
        newsCount = preferences!!.getInt(
            "news2_762",
            0
        )
        firstConfig =
            preferences!!.getBoolean("config_first", false)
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

        // The default is a JSON array of twenty identical "@"-separated entries.
        history = preferences!!.getString(
            "history",
            "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]"
        )

        // This is computed from the stored book, before the intent extra replaces it.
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
        readKey = "read_" +
            book + "_" + chapter
        readTotalKey = "readtotal_" +
            book!!

        alreadyRead = preferences!!.getBoolean(readKey, false)
        // The safe call with ?: true makes a missing preference read as enabled.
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
        if (chapter2!! >= 1) {
            setTheme(
                BibleUtils.themeForMode(
                    chapter2,
                    true
                )
            )
        }

        // This stays after setTheme so the chosen theme is in place first.
        super.onCreate(savedInstanceState)

        showBuyDialog()

        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        bannerRect =
            mFirebaseRemoteConfig.getBoolean("bannerrect")

        setContentView(R.layout.mainnew_fragment_new2)


        // An empty "bgmusic" value falls back to "{}". Gson then yields an object whose video is
        // null, so the switch keeps its layout visibility. Malformed JSON is only logged.
        try {
            val mCalls = mFirebaseRemoteConfig.getString(
                "bgmusic"
            )
            var jsonObj = """{}"""

            if (mCalls.isNotEmpty()) {
                jsonObj = mFirebaseRemoteConfig.getString(
                    "bgmusic"
                )
            }

            val gson = Gson()
            val vidBook = gson.fromJson(jsonObj, BookVideoList::class.java)
            if (vidBook.video != null) {
                // Each entry that doesn't match versionId hides the switch. The first match shows
                // it and stops the loop, so it ends visible only when some entry equals versionId.
                // An empty list leaves it untouched.
                for (bookIt in vidBook.video!!) {
                    if (bookIt.contentEquals(versionId)) {
                        (`_$_findCachedViewById`(R.id.soundswitch) as Switch).visibility =
                            View.VISIBLE
                        // Background music is on by default ("bgmusicpref" defaults to true), so
                        // this key is "16" unless the user turned it off.
                        backgroundKey = if (!bgMusic) {
                            "sfundo"
                        } else {
                            "16"
                        }
                        (`_$_findCachedViewById`(R.id.soundswitch) as Switch).isChecked = bgMusic

                        break
                    } else {
                        (`_$_findCachedViewById`(R.id.soundswitch) as Switch).visibility =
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


        val intent = intent
        // Intent extras replace the book and chapter loaded from preferences. A missing extra
        // leaves the field null instead of keeping the stored value.
        book = intent.getStringExtra(
            "bibleoffline.sal.LIVRO"
        )
        bookAbbrev = intent.getStringExtra(
            "bibleoffline.sal.CAP"
        )
        verseRange = intent.getStringExtra(
            "bibleoffline.sal.VER"
        )

        if (bookAbbrev != null) {
            // The "CAP" extra holds the chapter number as text. A non-numeric value throws
            // NumberFormatException and ends onCreate.
            chapter = Integer.parseInt(bookAbbrev)

        } else {
            chapter = null
        }

        // The verse extra holds a single verse or a "first-last" range
        val man3 = verseRange?.split("-".toRegex())
            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()

        // "5-9" gives fontIndex 5 and alternateMode 9. "7" gives 7 for both. A trailing dash
        // ("5-") is dropped by dropLastWhile and reads as the single verse 5. With no extra, both
        // keep their values from preferences and field defaults.
        if (man3 != null && man3.size >= 2) {
            fontIndex = Integer.parseInt(man3[0])
            alternateMode = Integer.parseInt(man3[1])
        } else {
            if (man3 != null) {
                fontIndex = Integer.parseInt(man3[0])
                alternateMode = Integer.parseInt(man3[0])
            }

        }

        // The keys are rebuilt because the intent extras have just replaced book and chapter. For
        // book "01O" and chapter 3 this gives "read_01O_3" and "readtotal_01O".
        readKey = "read_" +
            book + "_" + chapter

        readTotalKey = "readtotal_" +
            book

        alreadyRead = preferences!!.getBoolean(readKey, false)

        val languages = resources.getStringArray(R.array.pref_lang_new)
        var listLanguages = ArrayList(listOf(*languages))

        val arrayListLanguages = arrayOfNulls<String>(listLanguages.size)
        listLanguages.toArray(arrayListLanguages)

        // Each entry is ";"-separated: field 0 is compared with versionId and field 2 becomes
        // language. When several entries match, the last one wins. A matching entry with fewer
        // than three fields throws.
        for (lCatch in 0 until arrayListLanguages.size) {
            val langU = arrayListLanguages[lCatch]?.split(";")

            if (langU?.get(0)?.contentEquals(versionId)!!) {
                language = langU!![2]
            }
        }

        verseCount = 0
        chapterCount = 0

        // Only 1 means fullscreen. Any other value, including the default 0, forces
        // non-fullscreen. The opposite flag is cleared each way so a change in preferences takes
        // effect in both directions.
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

        title = ""

        val gridLayoutManager = GridLayoutManager(this, 1)
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        (`_$_findCachedViewById`(R.id.verses) as RecyclerView).layoutManager = gridLayoutManager

        if (!adsDisabled) {

            Log.v(
                "ads", "Entrei Scroll -1"
            )

            if (bannerRect) {
                Log.v(
                    "ads", "Entrei Scroll 0"
                )
                (`_$_findCachedViewById`(R.id.verses) as RecyclerView).addOnScrollListener(object :
                    RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        Log.v(
                            "ads", "Entrei Scroll 1"
                        )
                    }

                    // The banner check is skipped while isPlaying() is true. Any failure, such as
                    // a -1 position from an empty list, is swallowed so scrolling never crashes.
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        try {
                            if (!isPlaying()) {
                                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                                val totalItemCount =
                                    layoutManager.findLastVisibleItemPosition()
                                val visibleItemCount =
                                    layoutManager.findFirstVisibleItemPosition()
                                // Cleared before the scan so a true left over from an earlier
                                // scroll doesn't keep the banner hidden.
                                setSharingMode(false)
                                // Hide and pause the banner while an ad row is on screen
                                for (c in visibleItemCount..totalItemCount) {
                                    val item = verses!![c]
                                    if (item.publicidade) {
                                        setSharingMode(true)
                                        if (mAdView != null) {
                                            (`_$_findCachedViewById`(R.id.fl_adplaceholder) as FrameLayout).visibility =
                                                View.INVISIBLE
                                            mAdView!!.pause()
                                        }
                                    }
                                }
                                // The banner is resumed only when it is currently INVISIBLE, so
                                // resume isn't repeated on every scroll frame.
                                if (!isSharingMode()
                                    &&
                                    mAdView != null &&
                                    (`_$_findCachedViewById`(R.id.fl_adplaceholder) as FrameLayout).visibility == View.INVISIBLE
                                ) {
                                    (`_$_findCachedViewById`(R.id.fl_adplaceholder) as FrameLayout).visibility =
                                        View.VISIBLE
                                    mAdView!!.resume()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                        }
                    }
                })
            }
        }

        // The list is reset to empty before refreshVerses fills it.
        verses = ArrayList<VerseItem>()

        refreshVerses()

        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar

        // Only the value 1 keeps the screen on; the flag is never cleared here.
        if (keepScreenOn == 1)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        analytics = FirebaseAnalytics.getInstance(this)

        coreLayout =
            findViewById<View>(R.id.hscrollcores) as LinearLayout

        notesScroll = findViewById<View>(R.id.scrollnotas) as ScrollView
        notesLayout = findViewById<View>(R.id.textnotas) as TextView
        // Notes are drawn 2 units smaller than verses; the default 18 gives 16.
        notesLayout.textSize = fontScale!! - 2
        // "fonte_tipo" indexes typefaces directly: 0 default, 1 monospace, 2 sans serif, 3 serif.
        // Any stored value outside 0..3 throws here.
        notesLayout.typeface = typefaces[audioVerseLimit]
        val copiarNota = findViewById<View>(R.id.fabcopiarnota) as FloatingActionButton
        copiarNota.setOnClickListener { view -> copyExplanation(this, view) }
        val compartilhar = findViewById<View>(R.id.fabsharenota) as FloatingActionButton
        compartilhar.setOnClickListener { view -> copyVerses(this, view) }
        val fabbuyshare = findViewById<View>(R.id.fabbuy) as FloatingActionButton
        fabbuyshare.setOnClickListener { view -> onFabBuyClick(this, view) }
        // Copy and share for notes are offered only with notes access. Otherwise only the buy
        // button shows.
        if (BibleUtils.hasApostolicaAccess(book, apostolicaPurchased)) {
            copiarNota.show()
            compartilhar.show()
            fabbuyshare.hide()
        } else {
            copiarNota.hide()
            compartilhar.hide()
            fabbuyshare.show()
        }
        notesLayout.setTextColor(BibleUtils.textColor(this, chapter2))
        mRel.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, chapter2))
        coreLayout.setBackgroundColor(BibleUtils.backgroundColor(this, chapter2))
        (`_$_findCachedViewById`(R.id.secondaryList) as RecyclerView).setBackgroundColor(
            BibleUtils.backgroundColor(
                this, chapter2
            )
        )
        (`_$_findCachedViewById`(R.id.lltop) as LinearLayout).setBackgroundColor(
            BibleUtils.backgroundColor(this, chapter2)
        )
        (`_$_findCachedViewById`(R.id.imageButton1) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, chapter2),
            PorterDuff.Mode.SRC_ATOP
        )
        (`_$_findCachedViewById`(R.id.imageButton2) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, chapter2),
            PorterDuff.Mode.SRC_ATOP
        )
        (`_$_findCachedViewById`(R.id.imageButton3) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, chapter2),
            PorterDuff.Mode.SRC_ATOP
        )
        (`_$_findCachedViewById`(R.id.imageButton4) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, chapter2),
            PorterDuff.Mode.SRC_ATOP
        )
        (`_$_findCachedViewById`(R.id.imageButton5) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, chapter2),
            PorterDuff.Mode.SRC_ATOP
        )
        (`_$_findCachedViewById`(R.id.imageButton6) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, chapter2),
            PorterDuff.Mode.SRC_ATOP
        )
        (`_$_findCachedViewById`(R.id.imageButton7) as ImageButton).setColorFilter(
            BibleUtils.textColor(this, chapter2),
            PorterDuff.Mode.SRC_ATOP
        )

        // For "apostolica", the colours set just above are overridden, and the notes scroll gets a
        // background resource.
        if (versionId.contentEquals("apostolica")) {
            coreLayout.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, chapter2))
            (`_$_findCachedViewById`(R.id.secondaryList) as RecyclerView).setBackgroundColor(
                BibleUtils.backgroundColor(
                    this, chapter2
                )
            )

            notesScroll.setBackgroundResource(BibleUtils.backgroundResource(this, chapter2))
        }

        books = BibleUtils.getBookNames(versionId, context!!)
        loadNotes()

        (`_$_findCachedViewById`(R.id.ibOne) as ImageButton).setOnClickListener { view ->
            onPlayClick(
                this,
                view
            )
        }

        (`_$_findCachedViewById`(R.id.ibSeven) as ImageButton).setOnClickListener { view ->
            onNotesClick(
                this,
                view
            )
        }

        (`_$_findCachedViewById`(R.id.ibSix) as ImageButton).setOnClickListener { view ->
            onBookmarkClick(
                this,
                view
            )
        }

        (`_$_findCachedViewById`(R.id.ibTwo) as ImageButton).setOnClickListener { view ->
            onPauseClick(
                this,
                view
            )
        }

        (`_$_findCachedViewById`(R.id.ibThree) as ImageButton).setOnClickListener { view ->
            onReloadClick(
                this,
                view
            )
        }



        fabAva = findViewById<View>(R.id.fabava) as FloatingActionButton

        fabAva.setBackgroundTintList(
            ColorStateList.valueOf(
                BibleUtils.getColorFromAttr(this, R.attr.colorAccent)
            )
        )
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

        fabVol.bringToFront()
        (`_$_findCachedViewById`(R.id.cscroll) as CoordinatorLayout).bringToFront()

        // Both buttons start hidden.
        fabAva.hide()
        fabVol.hide()

        Log.v(TextoBiblicoActivity.logTag, "onCreateView 1 Antes AD")
        if (!adsDisabled) {
            try {
                mAdView = AdView(this)
                mAdView!!.setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        (`_$_findCachedViewById`(R.id.fl_adplaceholder) as FrameLayout).setBackgroundColor(Color.BLACK)
                    }
                })
                (`_$_findCachedViewById`(R.id.fl_adplaceholder) as FrameLayout).addView(mAdView)
                val viewTreeObserver2 = (`_$_findCachedViewById`(R.id.fl_adplaceholder) as FrameLayout).viewTreeObserver
                // The listener stays registered, so initOnce runs on every layout pass of the
                // placeholder, not only the first.
                viewTreeObserver2.addOnGlobalLayoutListener {
                    initOnce(
                        this@TextoBiblicoActivity
                    )
                }

            } catch (e: Exception) {
            }
        } else {
            (`_$_findCachedViewById`(R.id.fl_adplaceholder) as FrameLayout).visibility = View.GONE
        }

        (`_$_findCachedViewById`(R.id.buysubs) as ImageButton).setOnClickListener { view ->
            onBuyClick(
                this,
                view
            )
        }


        // This starts after every view and listener above is wired.
        BackgroundLoadTask().execute()


        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private var chapter2: Int? = null
    private var keepScreenOn: Int? = null
    private lateinit var notesScroll: ScrollView
    private lateinit var notesLayout: TextView
    private var history: String? = null
    /**
     * Overwritten from "ver" in onCreate. alternateMode keeps 2 only when there is no verse extra.
     */
    private var fontIndex: Int = 1
    private var alternateMode: Int = 2
    private var alreadyRead: Boolean = false
    private var fontScale: Float? = null
    private var newsCount: Int? = null
    private var speed: Float? = null
    private var position: Int = 0
    private var bookmarkMenuItem: MenuItem? = null
    private var colorIndex: Int = 0
    private var context: Context? = null
    /**
     * The order must match the indexes stored under "fonte_tipo".
     */
    private var typefaces: Array<Typeface> = arrayOf(
        Typeface.DEFAULT, Typeface.MONOSPACE,
        Typeface.SANS_SERIF, Typeface.SERIF
    )
    private var backgroundKey: String? = null
    private var back: Boolean = false
}
