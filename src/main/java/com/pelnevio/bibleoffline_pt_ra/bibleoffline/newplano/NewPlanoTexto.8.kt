package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.media.MediaPlaybackService
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import views.ViewIds
import app.model.BookVideoList
import app.model.RowItem
import app.model.VerseItem
import r8.m_2
import utils.BibleUtils
import java.util.concurrent.ScheduledFuture

class NewPlanoTexto : AppCompatActivity() {
    private var extrapub: Boolean = false
    private var livroId: Int? = null
    private var off: Int = 0
    private var extraContent: String? = null
    private var extraStart: Int = 0
    private var r_invite: Int? = null
    private var position: Int = 0
    private var compra_NoADS: Boolean = false
    private var max: Int = 0
    private var config_first: Boolean? = null
    private var total: Int = 0
    private var compra_niv: Boolean? = null
    private var fonte: Float? = null
    private var speed_tipo: Float? = null
    lateinit var bookNames: Array<String>
    lateinit var capP: Array<Int?>
    private var context: Context? = null
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var entries: ArrayList<String>? = null
    lateinit var menuItem: MenuItem
    private var optionsMenuItem: MenuItem? = null
    private var loaded: Boolean = false
    private var bibleDatabaseHelper: BibleDatabaseHelper? = null
    private var apostolicaDatabaseHelper: ApostolicaDatabaseHelper? = null
    private var cursor: Cursor? = null
    lateinit var bookNames2: Array<String?>
    private var apostolica_niv: Boolean? = null
    private var currentText: String? = null
    lateinit var fabAva: FloatingActionButton
    private var chapterKey: String? = null
    private lateinit var notasbox: ScrollView
    private lateinit var notas: TextView
    private var history: String? = null
    private var readbool: Boolean = false
    lateinit var verP: Array<Int?>
    lateinit var mark: String
    lateinit var verfP: Array<Int?>
    private var modo: Int? = null
    private lateinit var adView: AdView
    private var orientacao: Int? = null
    private var itemsplano: ArrayList<RowItem>? = null
    private var espac: Int? = null
    private var memory2: MutableList<String>? = null
    private var fonte_tipo: Int = 0
    private var mediaBrowser: MediaBrowserCompat? = null
    private var power: Int? = null
    private var currpos: Int? = null
    private var salvarads: Boolean = false
    private var curra: Int? = null
    private var bannerrect: Boolean = false
    private var full: Int? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var scheduledFuture: ScheduledFuture<*>? = null
    private var rtitulos: Int? = null
    private var mModelVerses: List<VerseItem>? = null
    private var lastPlaybackState: PlaybackStateCompat? = null
    private var selectedOption: Int? = null
    private var lines: List<String> = ArrayList()

    private var typefaces: Array<Typeface> = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)

    private var bookname: String? = "01O"

    private var book: String = "acf"
    private var capitulo: Int = 1
    private var ver: Int = 1
    private var verfim: Int = 1

    private var jesusRed: Boolean = true
    private var deep_link: Boolean? = null
    private var videoID: String? = null
    private var audioFile: String? = null
    private var sfundo: Boolean = false

    private val browserCallback = BrowserConnectionCallback()
    private var controllerCallback: ControllerCallback? = null

    // Reads the saved settings and the plan's reading position, then sets up
    // the verse list, the note buttons, the ad banner and the media browser.
    override fun onCreate(savedInstanceState: Bundle?) {

        //----------------------------------------------------------------------
        try {
            // An Exception or IllegalAccessError here is ignored, so setup continues without these
            // two fields.
            callbackManager = m_2.a_2.a()
            shareDialog = r9.a_2(this)
        } catch (t: Exception) {
        } catch (t: IllegalAccessError) {
        }

        //----------------------------------------------------------------------
        context = this
        backupManager = BackupManager(context as NewPlanoTexto)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences!!.edit()

        salvarads = preferences!!.getBoolean("salvarads", false)
        // These elvis fallbacks repeat the getter defaults, so a missing key and a null result end
        // the same way.
        bookname = preferences?.getString("livro", "01O") ?: "01O"
        capitulo = preferences?.getInt("cap", 1) ?: 1
        ver = preferences?.getInt("ver", 1) ?: 1
        fonte = preferences!!.getFloat("fonte", 18f)
        espac = preferences!!.getInt("espac", 0)
        fonte_tipo = preferences!!.getInt("fonte_tipo", 0)
        modo = preferences!!.getInt("modo", 0)
        power = preferences!!.getInt("power", 0)
        rtitulos = preferences!!.getInt("rtitulos", 0)
        orientacao = preferences!!.getInt("news2_762", 0)
        config_first = preferences!!.getBoolean("config_first", false)
        book = preferences?.getString("versaob", getString(R.string.versaob)).toString()
        deep_link = preferences!!.getBoolean("deep_link", false)
        full = preferences!!.getInt("full", 0)
        // The default history holds twenty identical placeholder entries.
        history = preferences!!.getString("history", "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]")
        livroId = BibleUtils.getBookIndex(bookname)
        off = 0
        r_invite = preferences!!.getInt("rinvite", 0)
        compra_niv = preferences!!.getBoolean("compra_niv", false)
        speed_tipo = preferences!!.getFloat("speed_tipo", 1.0f)
        mark = "read_" + bookname + "_" + capitulo
        readtotal = "readtotal_" + bookname!!
        readbool = preferences!!.getBoolean(mark, false)
        jesusRed = preferences?.getBoolean("jesus_red", true) ?: true
        apostolica_niv = preferences!!.getBoolean("compra_apostolica", false)
        compra_NoADS = preferences!!.getBoolean("compra_noads", false)
        sfundo = preferences?.getBoolean("bgmusicpref", true) ?: true

        // COR ----------------------------------------------
        if (modo!! >= 1) {
            setTheme(BibleUtils.themeForMode(modo, true))
        }
        // setTheme has to run before super.onCreate and setContentView, or the inflated views keep
        // the default theme. The saved mode only replaces the theme when it is 1 or more.
        super.onCreate(savedInstanceState)
        loadAccentColor()
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        bannerrect = mFirebaseRemoteConfig.getBoolean("bannerrect")
        val rootView = layoutInflater.inflate(R.layout.mainnew_fragment_new2, null) //Passe null como parâmetro.
        // The screen is kept on only when the saved power setting is exactly 1.
        if (power != null && power == 1) rootView.keepScreenOn = true

        // -----------------------------------------------
        setContentView(rootView)
        try {
            // -----------------------------------------------
            var memoryfirebase = ""
            // The remote-config key depends on the language of the version: "livro_<book>" for
            // Portuguese, "livro_en_<book>" for English. Other versions leave the key empty and
            // skip the video lookup.
            if (BibleUtils.isPortuguese(book)) {
                memoryfirebase = "livro_$bookname"
            }
            if (BibleUtils.checkLingua(book, "en")) {
                memoryfirebase = "livro_en_" + bookname
            }
            if (memoryfirebase.contains("livro")) {
                // An empty remote value is replaced by "{}" so parsing yields a list with no
                // videos instead of failing.
                val jsonStr = if (!mFirebaseRemoteConfig.getString(memoryfirebase).isEmpty()) mFirebaseRemoteConfig.getString(memoryfirebase) else """{}"""
                val booksvideo = sh.e_2().i(jsonStr, BookVideoList::class.java)
                if (booksvideo.video != null) {
                    // The video list is indexed by chapter, so chapter 3 uses element 2. A chapter
                    // past the end of the list leaves videoID null.
                    if (booksvideo.video.size >= capitulo) {
                        videoID = booksvideo.video[capitulo - 1]
                    }
                }
            }
            memoryfirebase = "bgmusic"
            val jsonStr2 = if (!mFirebaseRemoteConfig.getString(memoryfirebase).isEmpty()) mFirebaseRemoteConfig.getString(memoryfirebase) else """{}"""
            val booksvideo2 = sh.e_2().i(jsonStr2, BookVideoList::class.java)
            // -----------------------------------------------------------
            if (booksvideo2.video != null) {
                // The music switch is made visible only when the current version appears in the
                // "bgmusic" list. Each non-matching entry before a match hides it again, and break
                // keeps it visible once matched. An empty list leaves its visibility untouched.
                for (versaobg in booksvideo2.video) {
                    if (versaobg.contentEquals(book)) {
                        (findViewById<View>(ViewIds.bgMusicSwitch) as Switch).visibility = View.VISIBLE
                        // The audio name follows the saved background-music preference, and the
                        // switch mirrors the same value.
                        audioFile = if (!sfundo) "sfundo" else "16"
                        (findViewById<View>(ViewIds.bgMusicSwitch) as Switch).isChecked = sfundo
                        break
                    }
                    (findViewById<View>(ViewIds.bgMusicSwitch) as Switch).visibility = View.INVISIBLE
                }
            }
        } catch (ep: Exception) {
            Log.v(LOG_TAG, ep.toString())
        }

        // ************ DADOS DO PLANO *******************
        val intent = intent
        extraStart = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        extraContent = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        position = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        total = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0)
        itemsplano = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        extrapub = intent.getBooleanExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_WITHAUDIO, false)

        var varTemp: String?
        val csontent = FirebaseCrashlytics.getInstance()
        varTemp = extraContent
        // Crashlytics gets "vazio" when the activity was opened without a plan code.
        if (varTemp == null) {
            varTemp = "vazio"
        }
        csontent.setCustomKey("cod_plano", varTemp)

        // Plan items are turned into entries one for one, so memory2 and itemsplano share indices
        // and max equals their size. Only "versiculo" items with a note supply a real entry. All
        // others get the "01O_1_1" placeholder so positions stay aligned.
        if (itemsplano != null) {
            memory2 = ArrayList()
            val size = itemsplano?.size ?: 0
            max = size
            for (i in 0 until size) {
                val namecod = itemsplano?.get(i)?.namecod ?: "zerado"
                if (namecod.contentEquals("versiculo")) {
                    var paragrafo = "01O_1_1"
                    val nota = itemsplano?.get(i)?.nota
                    if (nota != null) {
                        paragrafo = nota
                    }
                    memory2?.add(i, paragrafo)
                } else {
                    memory2?.add(i, "01O_1_1")
                }
            }
        } else {
            // Without a model list, the plan comes from a string-array resource named by the plan
            // code. Its element at extraStart holds ";"-separated entries. If the lookup fails,
            // the error is swallowed, memory2 stays null and max stays 0.
            try {
                val res = resources
                val resourceId = res.getIdentifier(extraContent, "array", packageName)
                val ta = res.obtainTypedArray(resourceId)
                val paragrafo = ta.getString(extraStart)
                memory2 = paragrafo?.split(";")?.toMutableList()
                max = memory2?.size ?: 0
            } catch (ignored: Exception) {
            }
        }

        // These four arrays are sized by max and filled in parallel, so index i of each describes
        // the same reading.
        bookNames2 = arrayOfNulls(max)
        capP = arrayOfNulls(max)
        verP = arrayOfNulls(max)
        verfP = arrayOfNulls(max)
        for (i in 0 until max) {
            // Each plan entry is "book_chapter[_firstVerse[_lastVerse]]". For example, "01O_3_5_9"
            // reads chapter 3, verses 5 to 9, and "01O_3_5" reads only verse 5. "01O_3" reads
            // verses 1 to 200, which covers the whole chapter.
            val temp = memory2?.get(i)?.split("_")?.toTypedArray()
            bookNames2[i] = temp?.get(0)
            // Spaces are stripped from the chapter segment before parsing. Any other non-digit
            // text makes toInt throw, and nothing in this loop catches it.
            capP[i] = temp?.get(1)?.replace(" ", "")?.replace("    ", "")?.toInt()

            //membros do Plano
            verP[i] = 1
            verfP[i] = 1
            // An entry with three or more segments uses its own verse range. Two segments fall
            // through to the 1 to 200 whole-chapter range.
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
        if (position < 0) position = 0
        // A valid plan position overrides the values loaded from preferences above. A missing end
        // verse falls back to the start verse.
        try {
            bookname = bookNames2[position] ?: "01O"
            capitulo = capP[position] ?: 1
            ver = verP[position] ?: 1
            verfim = verfP[position] ?: ver
        } catch (ignored: Exception) {
        }

        Log.v("NewPlanoTexto", ver.toString() + " - " + verfim)
        // The read-mark key is "read_<book>_<chapter>". It is rebuilt here because the plan may
        // have changed the book and chapter since it was first computed from preferences.
        mark = "read_" + bookname + "_" + capitulo
        readtotal = "readtotal_" + bookname
        readbool = preferences!!.getBoolean(mark, false)

        // LOAD LANGUAGES
        val stringArray = resources.getStringArray(R.array.pref_lang_new)
        val curr_l = ArrayList(listOf(*stringArray))
        val count = curr_l.size
        val langs = arrayOfNulls<String>(count)
        curr_l.toArray(langs)
        for (i in 0 until count) {
            // Each language entry is ";"-separated, with the version code first and the chapter
            // key third. If several entries match, the last one wins.
            val temp = langs[i]?.split(";")
            if (temp?.get(0)?.contentEquals(book)!!) {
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
        // A grid with one span lays rows out like a vertical list.
        val llm = GridLayoutManager(this, 1)
        llm.A2(LinearLayoutManager.VERTICAL)
        (findViewById<View>(ViewIds.recyclerView)
                as RecyclerView).layoutManager = llm
        // The scroll listener is attached only when ads were not bought and the "bannerrect"
        // remote flag is on.
        if (!compra_NoADS) {
            Log.v("ads", "Entrei Scroll -1")
            if (bannerrect) {
                Log.v("ads", "Entrei Scroll 0")
                (findViewById<View>(ViewIds.recyclerView) as RecyclerView).l(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        Log.v("ads", "Entrei Scroll 1")
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Any exception in this listener is swallowed. One example is mModelVerses
                        // being indexed before the verses finish loading.
                        try {
                            if (!adsPaused) {
                                val ok = recyclerView.layoutManager as GridLayoutManager
                                val last = ok.b2()
                                var posicao = ok.Z1()
                                // adItemVisible is reset on every scroll and set again only if an
                                // ad row is among the visible rows first..last.
                                adItemVisible = false
                                // Pauses the banner while an ad row is on screen and no audio is playing
                                if (posicao <= last) {
                                    while (true) {
                                        val publ = mModelVerses!![posicao].publicidade
                                        if (publ) {
                                            // While audio is playing, an ad row is marked through
                                            // estudos and the banner is left alone.
                                            if (MediaControllerCompat.getMediaController(this@NewPlanoTexto).c().g() == PlaybackStateCompat.STATE_PLAYING) {
                                                mModelVerses!![posicao].estudos = true
                                            } else {
                                                adItemVisible = true
                                                if (this@NewPlanoTexto::adView.isInitialized) {
                                                    (findViewById<View>(ViewIds.adContainer) as FrameLayout).visibility = View.INVISIBLE
                                                    adView.c()
                                                }
                                            }
                                        }
                                        if (posicao == last) {
                                            break
                                        }
                                        posicao++
                                    }
                                }
                                // The banner is restored only if it was hidden, so ordinary
                                // scrolling does not repeat the call.
                                if (!adItemVisible && this@NewPlanoTexto::adView.isInitialized) {
                                    if ((findViewById<View>(ViewIds.adContainer) as FrameLayout).visibility == View.INVISIBLE) {
                                        (findViewById<View>(ViewIds.adContainer) as FrameLayout).visibility = View.VISIBLE
                                        adView.d()
                                    }
                                }
                            }
                        } catch (ok: Exception) {
                        }
                    }
                })
            }
        }
        // The list starts empty so the adapter setup below never sees null.
        mModelVerses = ArrayList()
        setupVerseList()
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        contentLayout = findViewById<View>(R.id.hscrollcores) as LinearLayout

        notasbox = findViewById<View>(R.id.scrollnotas) as ScrollView

        notas = findViewById<View>(R.id.textnotas) as TextView
        // Note text is 2 units smaller than the reading text. With the default 18 it is 16.
        notas.setTextSize(fonte!! - 2)

        // ******************* LETRA DO APP **********************************
        notas.setTypeface(typefaces[fonte_tipo])

        // ******** BOTÕES DO NOTAS E COMPARTILHAR ********************
        val FavTexto2 = this
        val fabcopiarnota = findViewById<View>(R.id.fabcopiarnota) as FloatingActionButton
        fabcopiarnota.setOnClickListener { view -> FavTexto2.onNextClick(view) }

        val sharefab = findViewById<View>(R.id.fabsharenota) as FloatingActionButton
        sharefab.setOnClickListener { view -> FavTexto2.onNotesShare(view) }
        val compraniv = findViewById<View>(R.id.fabbuy) as FloatingActionButton
        compraniv.setOnClickListener { view -> FavTexto2.onNivBuy(view) }
        // The copy and share buttons always get the same call, and the buy button gets the other
        // one. Which side gets which depends on whether the book is unlocked for the saved
        // purchases.
        if (BibleUtils.hasApostolicaAccess(bookname, apostolica_niv)) {
            fabcopiarnota.t()
            sharefab.t()
            compraniv.l()
        } else {
            fabcopiarnota.l()
            sharefab.l()
            compraniv.t()
        }
        notas.setTextColor(BibleUtils.textColor(this, modo))
        frame.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, modo))
        contentLayout.setBackgroundColor(BibleUtils.backgroundColor(this, modo))
        (findViewById<View>(ViewIds.secondaryRecyclerView) as RecyclerView).setBackgroundColor(BibleUtils.backgroundColor(this, modo))
        (findViewById<View>(ViewIds.bottomLayout) as LinearLayout).setBackgroundColor(BibleUtils.backgroundColor(this, modo))
        (findViewById<View>(ViewIds.firstToolButton) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(ViewIds.secondToolButton) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(ViewIds.thirdToolButton) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(ViewIds.fourthToolButton) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(ViewIds.fifthToolButton) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(ViewIds.sixthToolButton) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        (findViewById<View>(ViewIds.seventhToolButton) as ImageButton).setColorFilter(BibleUtils.textColor(this, modo), PorterDuff.Mode.SRC_ATOP)
        // For "apostolica", these colors override the ones set just above, so this block must stay
        // after them.
        if (book.contentEquals("apostolica")) {
            contentLayout.setBackgroundColor(BibleUtils.secondaryBackgroundColor(this, modo))
            (findViewById<View>(ViewIds.secondaryRecyclerView) as RecyclerView).setBackgroundColor(BibleUtils.backgroundColor(this, modo))
            notasbox.setBackgroundResource(BibleUtils.backgroundResource(this, modo))
        }
        bookNames = BibleUtils.getBookNames(book, context!!)
        setupBookMenu()
        (findViewById<View>(ViewIds.audioToggleButton) as ImageButton).setOnClickListener { view -> FavTexto2.onAudioToggle(view) }
        (findViewById<View>(ViewIds.prevButton) as ImageButton).setOnClickListener { view -> FavTexto2.onPrevClick(view) }
        (findViewById<View>(ViewIds.stopButton) as ImageButton).setOnClickListener { view -> FavTexto2.onStopClick(view) }
        (findViewById<View>(ViewIds.playButton) as ImageButton).setOnClickListener { view -> FavTexto2.onPlayClick(view) }
        (findViewById<View>(ViewIds.notesButton) as ImageButton).setOnClickListener { view -> FavTexto2.onNotesButtonClick(view) }
        fabAva = findViewById<View>(R.id.fabava) as FloatingActionButton
        fabAva.backgroundTintList = ColorStateList.valueOf(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        // The last reading of the plan shows a check mark instead of the next arrow
        var drawable: Drawable? = VectorDrawableCompat.create(resources, R.drawable.ic_chevron_right_black_24dp, theme)
        // The last reading of the plan, at position max - 1, gets the check icon.
        if (position == max - 1) {
            drawable = VectorDrawableCompat.create(resources, R.drawable.ic_check_black_24dp, theme)
        }
        drawable!!.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        fabAva.setImageDrawable(drawable)
        fabAva.setOnClickListener { view -> FavTexto2.onNextButtonClick(view) }
        fabAva.bringToFront()
        fabVol = findViewById<View>(R.id.fabvol) as FloatingActionButton
        fabVol.setOnClickListener { view -> FavTexto2.onAudioClick(view) }
        fabVol.bringToFront()
        fabVideo = findViewById<View>(R.id.fabvideo) as FloatingActionButton
        fabVideo.setOnClickListener { view -> FavTexto2.onVideoClick(view) }
        fabVideo.bringToFront()
        (findViewById<View>(ViewIds.coordinatorLayout) as CoordinatorLayout).bringToFront()
        animateReelButton(true)
        if (position == 0) {
            fabVol.l()
        }

        // ************************ CARREGANDO CONTEÚDO (AD) ************************
        Log.v(LOG_TAG, "onCreateView 1 Antes AD")
        // The banner is built only when ads were not bought. Any failure while creating it is
        // ignored and the container stays as laid out.
        if (!compra_NoADS) {
            try {
                adView = AdView(this)
                adView.setAdListener(object : AdListener() {
                    override fun m() {
                        (findViewById<View>(ViewIds.adContainer) as FrameLayout).setBackgroundColor(Color.BLACK)
                    }
                })
                (findViewById<View>(ViewIds.adContainer) as FrameLayout).addView(adView)
                val alvo = findViewById<View>(ViewIds.adContainer) as FrameLayout
                // The global layout listener is never removed here, so loadAdOnce is called on
                // every layout pass of the tree, not just the first.
                alvo.viewTreeObserver.addOnGlobalLayoutListener { loadAdOnce(FavTexto2) }
            } catch (ex: Exception) {
            }
        } else {
            (findViewById<View>(ViewIds.adContainer) as FrameLayout).visibility = View.GONE
        }
        (findViewById<View>(ViewIds.hideButton) as ImageButton).setOnClickListener { view -> FavTexto2.onHideClick(view) }
        // ******************************* TASK - CARREGA TEXTOS NOS ARRAYS *******************************
        CarregaBancoTask().execute()

        // ACTION BAR ---------------------------------------------
        val ab0 = getSupportActionBar()
        ab0!!.r(true)
        // ACTION BAR ---------------------------------------------
        (findViewById<View>(ViewIds.bottomLayout) as LinearLayout).setOnTouchListener { view, motionEvent -> FavTexto2.onTouchAudio(view, motionEvent) }
        // ***************************************************** MEDIA SESSION *****************************
        val component = ComponentName(getApplicationContext(), MediaPlaybackService::class.java)
        val cbb = browserCallback
        // The browser is only constructed here and this method never calls connect.
        mediaBrowser = MediaBrowserCompat(this, component, cbb, null)
        setupListeners()
    }

    companion object {
        private val LOG_TAG = NewPlanoTexto::class.java.simpleName
        private val TAG = NewPlanoTexto::class.java.simpleName
    }
}
