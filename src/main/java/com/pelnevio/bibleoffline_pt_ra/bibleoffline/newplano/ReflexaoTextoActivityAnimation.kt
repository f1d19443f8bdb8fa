/*
 * Shows the overview screen for one reading plan, with one swipeable tab per day. It reads the
 * plan code, title and image from the launching Intent and stores the first-open date in the
 * "Options" preferences. The days elapsed since that date choose the opening tab. Read flags
 * stored per day drive the days-behind button. The header's title, description, icon and
 * background come from parallel resource arrays at planIndex, and a remote-config promotion can
 * replace the description. The FAB and the menu open the reading screens, erase or remove stored
 * progress, share a short link, and set or cancel a daily reminder. onCreate must run initViews,
 * which sets lastTabIndex and tabProgress, before setupViews and before onResume calls
 * updateDaysText.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.ViewPager
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Picasso
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import app.plan.DayListFragment
import views.ViewIds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import utils.BibleUtils
import app.bible.ui.CardItem
import app.bible.ui.TabsPagerAdapter

/**
 * Most fields are nullable but are assigned in onCreate and then dereferenced with !!, so the
 * methods below assume onCreate has run first.
 */
class ReflexaoTextoActivityAnimation : AppCompatActivity() {

    private var analytics: FirebaseAnalytics? = null
    var codPlano: String? = null
        private set
    /**
     * True only when codPlano is non-null and starts with "apo_". It switches every resource
     * lookup to the apo_ prefixed arrays. A null code selects the regular arrays.
     */
    private val apostolica get() = codPlano?.startsWith("apo_") == true
    /**
     * The one editor for the "Options" file, shared by onCreate, the menu actions, eraseHistory
     * and removePlan. Nothing is stored until apply or commit is called.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * The banner is created only when this is exactly false, so a null value also means no ad.
     */
    private var noAds: Boolean? = null
    /**
     * The day the plan has reached today: dayOffset capped at lastTabIndex. It is fixed after
     * initViews, while currentTab follows the user's tab selection.
     */
    private var tabProgress = 0
    private var dayOffset = 0
    /**
     * The tab on screen. It is updated by tab selection and by onActivityResult, and it is passed
     * as the day to every screen started from here.
     */
    var currentTab = 0
    /**
     * The stored "modo" value. Values of 1 or more apply a theme before the layout is inflated,
     * and any value other than 0 takes the white up-arrow branch in setupViews.
     */
    private var mode: Int? = null
    /**
     * The position of codPlano in the code array. The title, description, icon and background
     * arrays are all read at this position.
     */
    var planIndex = 0
        private set
    private var fab: FloatingActionButton? = null
    private var startDate: Date? = null
    private var planImage: String? = null
    private var planTitle: String? = null
    private var prefs: SharedPreferences? = null
    private var backupManager: BackupManager? = null
    /**
     * When this is 1 on a plan's first open, the daily reminder is scheduled automatically.
     */
    private var pushEnabled = 0
    /**
     * titles, subtitles and corpotexto are filled in setupViews; reading them earlier throws.
     * subtitles and corpotexto hold the same description strings, and sharePlan reads
     * subtitles[planIndex].
     */
    lateinit var titles: Array<String?>
    lateinit var subtitles: Array<String?>
    lateinit var corpotexto: Array<String?>
    /**
     * The five promo fields are '@'-separated lists from remote config. Position t in each list
     * belongs to the plan code at position t of promoList.
     */
    private var promoActive: String? = null
    private var promoSubtitle: String? = null
    private var promoButtonText: String? = null
    private var promoUrl: String? = null
    private var promoList: String? = null
    /**
     * The background image URL, set in setupViews and reused as the share preview image. It stays
     * empty until setupViews runs.
     */
    private var imageUrl = ""
    /**
     * The global layout listener fires on every layout pass; this flag limits loadAd to the first
     * pass.
     */
    private var adLoaded = false
    private var daysLeftButton: Button? = null
    /**
     * Index of the last day, which is the day count minus one. It is set in initViews right after
     * the pager is built.
     */
    var lastTabIndex = 0
        private set
    private var logPrefix = "Cliquei 4 : "
    /**
     * Created only when ads are enabled, so every later use first checks isInitialized.
     */
    private lateinit var adView: AdView
    private var toolbar: Toolbar? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var viewPager: ViewPager? = null

    private var tabLayout: TabLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var textSize = 0f

    /**
     * Order matters: preferences and theme, then super.onCreate and the layout, then the Intent
     * extras, start date, day offset, plan index, ad, initViews and finally setupViews.
     */
    override fun onCreate(bundle: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0)
        pushEnabled = prefs?.getInt("pushplanoF", 0) ?: 0

        // setTheme must come before setContentView, otherwise the inflated layout keeps the
        // default theme.
        if (mode!! >= 1) {
            setTheme(BibleUtils.themeForMode(mode, false))
        }

        super.onCreate(bundle)
        setContentView(R.layout.reflexaotextoanimation)

        // Firebase
        analytics = FirebaseAnalytics.getInstance(this)


        val bundleInt = getIntent()
        codPlano = bundleInt.getStringExtra(EXTRA_PLANO)
        planTitle = bundleInt.getStringExtra(EXTRA_PLANO_TITULO)
        planImage = bundleInt.getStringExtra(EXTRA_PLANO_IMAGE)

        val currentDate = Date(System.currentTimeMillis())

        // Obtém a primeira data em que o Plano foi aberto (ou hoje, se ainda não foi salva)
        val startCal = prefs?.getLong("$codPlano" + "_date", currentDate.time)
        // getLong returns the default (now) when no start date is stored. So equality means this
        // is the first open: the date is saved and the first-open actions run. On later opens the
        // stored, older value differs.
        if (startCal == currentDate.time) {
            prefsEditor?.putLong("$codPlano" + "_date", currentDate.time)
            prefsEditor?.apply()
            if (pushEnabled == 1) {
                Log.v(LOG_TAG, "Ativando Notificação")
                // The reminder is scheduled only on a first open, and only if the user has enabled
                // plan notifications before.
                scheduleNotification(codPlano, planTitle, planImage, true)
            }

            val bundle = Bundle()
            bundle.putString("planosid", codPlano)
            // Because the start date is saved just above, planoStart is logged once per stored
            // start date.
            analytics!!.logEvent("planoStart", bundle)
        }

        // startCal is non-null here because prefs was assigned in this method, and on a first open
        // it equals now.
        startDate = Date(startCal!!)
        // Obtém a diferença entre hoje e a data inicial para preencher os Tabs já realizados
        dayOffset = BibleUtils.daysBetween(BibleUtils.stripTime(startDate), BibleUtils.stripTime(currentDate))


        // The array named by the plan code holds one entry per day, and its length sets the number
        // of tabs. The plan code must name an existing array resource, since getIdentifier returns
        // 0 for an unknown name.
        val summaries = resources.obtainTypedArray(
            resources.getIdentifier(
                codPlano,
                "array",
                packageName
            )
        )
        // The list of plan codes, used only to find planIndex.
        val resPlanos = resources.obtainTypedArray(if (apostolica) R.array.apo_string_cod else R.array.string_cod)
        planIndex = 0
        var i = 0
        val length = resPlanos.length()
        // Keeps the last matching index. If the code is not found, planIndex stays 0, and titles,
        // images and icons for index 0 are shown. The arrays string_titulo, string_descricao,
        // image_fundo and image_icon are read at the same index as string_cod (their apo_
        // counterparts for an Apostólica plan).
        while (i < length) {
            if (resPlanos.getString(i)!!.contentEquals(codPlano!!)) {
                planIndex = i
            }
            i++
        }
        if (noAds == false) {
            adView = AdView(this)
            // The container turns black only once an ad has actually arrived.
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    val loadedLayout = findViewById<FrameLayout>(ViewIds.adContainerView)
                    loadedLayout.setBackgroundColor(Color.BLACK)
                }
            })
            val frameLayout = findViewById<FrameLayout>(ViewIds.adContainerView)
            frameLayout.addView(adView)
            // Loading waits for the first layout so that adSize can read the container's measured
            // width. onLoadAdOnce turns every later layout pass into a no-op.
            findViewById<FrameLayout>(ViewIds.adContainerView).viewTreeObserver.addOnGlobalLayoutListener { this.onLoadAdOnce() }
        }
        initViews(summaries)
        // initViews has already consumed summaries (its length and the day tabs), so both arrays
        // can be recycled here and must not be read afterwards.
        summaries.recycle()
        resPlanos.recycle()
        // This must follow initViews, which calls setSupportActionBar; setupViews dereferences
        // supportActionBar with !!.
        setupViews()
    }

    private fun onLoadAdOnce() {
        if (!adLoaded) {
            adLoaded = true
            loadAd()
        }
    }

    /**
     * The ad unit and size have to be set before loadAd. This runs only once per activity, through
     * onLoadAdOnce.
     */
    private fun loadAd() {
        adView.setAdUnitId(getString(R.string.banner_planosbiblicos))
        adView.setAdSize(adSize)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Adaptive banner width in dp is the container width in pixels divided by the screen density
     * (outMetrics.density). Before layout the container width is 0, so
     * the screen width is used instead. Example: 1080 px at density 2.625 gives 411 dp.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidthPixels =
                findViewById<FrameLayout>(ViewIds.adContainerView).width.toFloat()
            val adSize = (if (adWidthPixels == 0f) true else false).let { if (it) outMetrics.widthPixels.toFloat() else adWidthPixels }
            val adWidth = (adSize / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }


    /**
     * Binds the toolbar, pager, tabs and buttons, builds one tab per day, then moves to today's
     * tab and fills the day counter and the days-behind button.
     */
    private fun initViews(summaries: TypedArray) {

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        viewPager = findViewById<View>(R.id.tabanim_viewpager) as ViewPager
        tabLayout = findViewById<View>(R.id.tabanim_tabs) as TabLayout
        daysLeftButton = findViewById(R.id.diasfaltaplano)

        // FAB
        fab = findViewById<View>(R.id.floatingActionButton) as FloatingActionButton
        // Opens the reading screen for the day of the tab currently shown.
        fab!!.setOnClickListener {openPlan()
               }
        fab!!.bringToFront()

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The counter shows "day currentTab+1 of lastTabIndex+1". For example, selecting
                // the fifth tab of a 30-day plan shows 5 and 30.
                currentTab = tab.position

                // Primeiro o dia atual (currentTab+1), depois o total de dias no plano
                Log.v("Plano: ", "" + planIndex)

                findViewById<TextView>(ViewIds.dayCounterText).text =
                    String.format(getString(R.string.diastotaisplano), currentTab + 1, lastTabIndex + 1)
                // planoFinish is logged every time the last tab is selected, so one session can
                // log it more than once.
                if (currentTab == lastTabIndex) {
                    val bundle = Bundle()
                    bundle.putString("planosid", codPlano)
                    analytics!!.logEvent("planoFinish", bundle)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        setSupportActionBar(toolbar)
        // The adapter must be assigned before setupWithViewPager, because the tabs take their
        // labels from the adapter's page titles.
        setupPager(viewPager, summaries)
        tabLayout!!.setupWithViewPager(viewPager)

        // Example: a 30-entry day array gives 29.
        lastTabIndex = summaries.length() - 1

        // Example: with a start 2 days ago, the third tab (index 2) opens. With a start 40 days
        // ago in a 30-day plan, the last tab (index 29) opens.
        if (dayOffset > lastTabIndex) {
            currentTab = lastTabIndex
        } else {
            currentTab = dayOffset
        }
        tabProgress = currentTab

        // Reaching the last day on opening also counts as finishing the plan.
        if (tabProgress == lastTabIndex) {
            val bundle = Bundle()
            bundle.putString("planosid", codPlano)
            analytics!!.logEvent("planoFinish", bundle)
        }
        // Abrindo direto o Tab que o usuário parou:
        try {
            viewPager!!.setCurrentItem(currentTab)

            val date = BibleUtils.addDays(startDate, currentTab)
            val format = SimpleDateFormat("MMM dd")
            format.format(date)

            findViewById<TextView>(ViewIds.dayCounterText).text =
                String.format(getString(R.string.diastotaisplano), currentTab + 1, lastTabIndex + 1)

            // Opens the day-checking screen with request code 99 and the current tab. Its result
            // is handled in onActivityResult.
            daysLeftButton?.setOnClickListener {
                val intent = Intent(this, CheckPlanoActivity::class.java)
                Log.v("PlanTab", "Estou na TAB $currentTab")
                intent.putExtra(EXTRA_PLANO, codPlano)
                intent.putExtra(EXTRA_PLANO_TITULO, planTitle)
                intent.putExtra(EXTRA_PLANO_IMAGE, planImage)
                intent.putExtra(EXTRA_PLANO_TAB, currentTab)
                startActivityForResult(intent, 99)
            }
            // This runs after tabProgress and lastTabIndex are set above, which the count depends
            // on.
            updateDaysText()
        } catch (e:Exception) {

        }

    }

    /**
     * Refreshes the days-behind text when the user returns, since the reading screens may have
     * marked days as read. The ad resumes only if it was created.
     */
    public override fun onResume() {
        super.onResume()
        updateDaysText()
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) {
            adView.pause()
        }
    }

    /**
     * Adds one DayListFragment per day, in day order. Each tab title is the day number, a line
     * break and the date in "MMM dd" form in the default locale. For example, pos 2 gives the
     * title "3" above the start date plus two days.
     */
    private fun setupPager(pager: ViewPager?, summaries: TypedArray) {
        val adapter = TabsPagerAdapter(supportFragmentManager)

        var pos = 0
        // Keeps two pages on each side of the current one alive while swiping.
        pager?.offscreenPageLimit = 2
        val totalDaysInPlan = summaries.length()

        while (pos < totalDaysInPlan) {
            val day = pos + 1

            val date = BibleUtils.addDays(startDate, pos)

            val format = SimpleDateFormat("MMM dd")
            val tab = format.format(date)

            val TabInfo = "$day\n$tab"
            adapter.addFragment(
                DayListFragment.newInstance(
                    codPlano, pos
                ), TabInfo
            )
            pos++
        }
        pager!!.adapter = adapter
    }

    /**
     * Sets the days-behind button from the stored read flags and tabProgress.
     */
    private fun updateDaysText() {

        // Conta os dias já marcados como lidos até o dia atual do plano
        var c = 0
        // Counts days marked as read, stored under "<codPlano>_<i>_0", for the days before
        // tabProgress. Example: tabProgress 5 with days 0 to 4 read gives c = 5, so today's
        // reading is not counted, read or not.
        for (i in 0 until lastTabIndex) {
            if (i < tabProgress) {
                if (prefs!!.getBoolean("$codPlano" + "_" + i + "_" + "0", false)) {
                    c++
                }
            }
        }

        // Example: with tabProgress 5 and three of days 0 to 4 read, c is 3 and the button shows 2
        // days behind. With all five read, it shows the up-to-date text.
        if (c >= tabProgress) {
            daysLeftButton!!.text =
                getString(R.string.diasemdiaplano)
        } else {
            val quantosFaltam = tabProgress - c

            daysLeftButton!!.text =
                String.format(getString(R.string.diasfaltaplano), quantosFaltam)
        }
    }




    /**
     * Fills the collapsing header from the parallel plan arrays at planIndex, applies any
     * remote-config promotion for this plan, and sets the up-arrow colouring for the current mode.
     */
    private fun setupViews() {

        val resources = resources

        // supportActionBar is non-null only because initViews already called setSupportActionBar.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        coordinatorLayout = findViewById<View>(R.id.rootLayout) as CoordinatorLayout
        val sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        textSize = sharedPreferences.getFloat("tamanhotexto", 18f)


        // Titles and descriptions are parallel to the code array, so planIndex selects this plan's
        // entries.
        val resPlanos = resources.obtainTypedArray(if (apostolica) R.array.apo_string_titulo else R.array.string_titulo)
        val resSubtitlesPlanos = resources.obtainTypedArray(if (apostolica) R.array.apo_string_descricao else R.array.string_descricao)
        try {
            titles = arrayOfNulls(resPlanos.length())
            subtitles = arrayOfNulls(resSubtitlesPlanos.length())
            corpotexto = arrayOfNulls(resSubtitlesPlanos.length())

            var i = 0
            val length = resSubtitlesPlanos.length()
            while (i < length) {
                val cardItem = CardItem()
                titles[i] = resPlanos.getString(i)
                subtitles[i] = resSubtitlesPlanos.getString(i)
                corpotexto[i] = resSubtitlesPlanos.getString(i)
                i++
            }
        } catch (e: Exception) {
        }

        val summaries = resources.obtainTypedArray(if (apostolica) R.array.apo_image_icon else R.array.image_icon)
        val backgrounds = resources.obtainTypedArray(if (apostolica) R.array.apo_image_fundo else R.array.image_fundo)

        collapsingToolbar = findViewById<View>(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout
        // Uses the title at planIndex, which is the first plan's title when the code was not
        // found.
        collapsingToolbar!!.title = titles.get(planIndex)

        appBarLayout = findViewById<View>(R.id.appBarLayout) as AppBarLayout

        val imageView = findViewById<View>(R.id.imagemPrincipal) as ImageView
        val uriInicial = BibleUtils.getBaseUrl()
        // Built as base URL + "/drawable/" + background name + ".jpg", and kept for the share
        // preview in sharePlan.
        imageUrl =
            uriInicial + "/drawable/" + backgrounds.getString(planIndex) + ".jpg"
        Picasso.get().load(uriInicial + "/drawable/" + backgrounds.getString(planIndex) + ".jpg")
            .placeholder(R.drawable.degrade_bgrey) // Imagem de fundo padrão em degradê
            .error(R.drawable.degrade_bgrey) // Em caso de erro, também usar a imagem de fundo degradê
            .into(imageView)

        // Uses the vector resource id at planIndex in the icon array. If that entry has no
        // resource id, the default 0 is passed.
        val drawable = VectorDrawableCompat.create(
            resources,
            summaries.getResourceId(
                planIndex,
                0
            ), theme
        )
        (findViewById<View>(R.id.image_icon) as ImageView).setImageDrawable(drawable)

        (findViewById<View>(R.id.string_titulo) as TextView).text = resPlanos.getString(planIndex)

        val stringPlanoFread = findViewById<View>(R.id.string_descricao) as TextView
        stringPlanoFread.text = resSubtitlesPlanos.getString(planIndex)
        resPlanos.recycle()
        resSubtitlesPlanos.recycle()
        summaries.recycle()
        backgrounds.recycle()
        val window: Window = getWindow()
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window paint an opaque status bar itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        Log.d(logPrefix, planIndex.toString() + " ")
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)



        // Each promo list is split on '@'. Example: with plano_promo "a@b" and plano_promo_ativo
        // "false@true", plan b is at position 1 and is active, so the button shows entry 1 of the
        // text list and opens entry 1 of the URL list. Every list needs an entry at that position.
        // A missing entry throws, and the exception is logged by the catch below.
        try {

            val remoteConfig = FirebaseRemoteConfig.getInstance()


            promoActive = remoteConfig.getString("plano_promo_ativo")

            promoSubtitle = remoteConfig.getString("plano_promo_subtitle")


            promoButtonText = remoteConfig.getString("plano_promo_button_text")

            promoUrl = remoteConfig.getString("plano_promo_http")

            promoList = remoteConfig.getString("plano_promo")
            val ListCod = promoList!!.split("@").toTypedArray()
            var t = 0
            val u = ListCod.size
            while (t < u) {
                if (ListCod[t].contentEquals(codPlano!!)) {
                    val promoActiveArray = promoActive!!.split("@").toTypedArray()
                    if (promoActiveArray[t].contentEquals("true")) {
                        val btnProVPlus = findViewById<View>(R.id.button3) as Button
                        btnProVPlus.visibility = View.VISIBLE
                        val subPromoArray = promoSubtitle!!.split("@").toTypedArray()


                        val buttonTextArray = promoButtonText!!.split("@").toTypedArray()

                        val urlPromoArray = promoUrl!!.split("@").toTypedArray()
                        val urlPromo = urlPromoArray[t]


                        val descPromo = subPromoArray[t]

                        // The promo subtitle replaces the plan description in the header.
                        stringPlanoFread.text = descPromo
                        btnProVPlus.text = (buttonTextArray[t])

                        // Logs clickBuyPlano with the plan code as the item id, then opens the
                        // promo link.
                        btnProVPlus.setOnClickListener {
                            val bundle = Bundle()
                            bundle.putString(
                       FirebaseAnalytics.Param.ITEM_ID, codPlano
                            )
                            analytics!!.logEvent("clickBuyPlano", bundle)

                            BibleUtils.openLink(
                                this, urlPromo, descPromo)
                        }
                    }
                }
                t++
            }
        } catch (e: java.lang.Exception) {
            Log.v("audioscroll", e.localizedMessage)
        }


        // Dark mode
        val AppBarLayout_black = findViewById<AppBarLayout>(R.id.appBarLayout)
        // A non-zero mode keeps a fixed white up arrow. In mode 0 the arrow and overflow colours
        // follow the header's collapse state.
        if (mode != 0) {
            val upArrow = ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.ic_arrow_white_black_24dp, null
            )


            upArrow!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
            // If it is the light
        } else {
            collapsingToolbar!!.setCollapsedTitleTextColor(Color.BLACK)

            // verticalOffset becomes more negative as the header collapses. Below -325 px the
            // icons turn black for the light collapsed toolbar; otherwise they stay white over the
            // image. For example, -400 gives black and -100 gives white.
            AppBarLayout_black.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                // Collapsed
                val upArrow = ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.ic_arrow_white_black_24dp, null
                )

                if (verticalOffset < -325) {
                    upArrow!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                    supportActionBar!!.setHomeAsUpIndicator(upArrow)
                    val upArrow2 = ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.ic_more_vert_black_24dp, null
                    )
                    upArrow2!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)

                    toolbar!!.overflowIcon = upArrow2
                } else {
                    upArrow!!.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
                    supportActionBar!!.setHomeAsUpIndicator(upArrow)
                    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    val upArrow2 = ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.ic_more_vert_black_24dp, null
                    )
                    upArrow2!!.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
                    toolbar!!.overflowIcon = upArrow2
                }
            })
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar, if it is present.
        menuInflater.inflate(R.menu.menu_reflexaotextoanimation, menu)
        return true
    }





    /**
     * Devotional plans always open DevPlanoTextoActivity. Intro plans open it only on the first
     * tab, so an intro plan on tab 3 opens NewPlanoTexto. Every branch passes the code, the tab
     * and step 0, without a transition animation.
     */
    private fun openPlan() {
        if (BibleUtils.isDevotionalPlan(codPlano)) {
            val intent = Intent(this, DevPlanoTextoActivity::class.java)
            intent.putExtra(EXTRA_PLANO, codPlano)
            intent.putExtra(EXTRA_PLANO_TAB, currentTab)
            intent.putExtra(EXTRA_PLANO_TAB_VER, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        } else if (BibleUtils.isIntroPlan(codPlano) && currentTab == 0) {
            val intent = Intent(this, DevPlanoTextoActivity::class.java)
            intent.putExtra(EXTRA_PLANO, codPlano)
            intent.putExtra(EXTRA_PLANO_TAB, currentTab)
            intent.putExtra(EXTRA_PLANO_TAB_VER, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)

        } else {

            // Opens reading new version
            val intent = Intent(this, NewPlanoTexto::class.java)
            intent.putExtra(EXTRA_PLANO, codPlano)
            intent.putExtra(EXTRA_PLANO_TAB, currentTab)
            intent.putExtra(EXTRA_PLANO_TAB_VER, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::adView.isInitialized) {
            adView.destroy()
        }
    }

    /**
     * Each handled item returns true, except share, which returns the superclass result. Items
     * that are not handled fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return when (id) {
            R.id.erasehistory -> {
                eraseHistory()
                true
            }

            R.id.removeplano -> {
                removePlan()
                true
            }


            R.id.infoplan -> {

                // Two plan codes open web pages instead of the info screen. For socorreme, a
                // language containing "pt" picks the Portuguese page.
                if (codPlano!!.contentEquals("socorreme")) {
                    var thisURL = "https://appinfo.example/informations-socorre-me/"
                    try {
                        if (Locale.getDefault().language != null) {
                            val lang = Locale.getDefault().language
                            if (lang.contains("pt")) {
                                thisURL = "https://readingplans.example/informacoes-sobre-o-socorre-me/"
                            }
                        }
                    } catch (e: Exception) {
                    }
                    BibleUtils.openLink(this, thisURL, "Socorre-me")
                } else if (codPlano!!.contentEquals("defensoresliberdade")) {
                    val thisURL = "https://shortlink.example/campaign"
                    val intent = Intent("android.intent.action.VIEW")
                    intent.setData(Uri.parse(thisURL))
                    startActivity(intent)
                } else {
                    // Every other plan opens the in-app info screen with the same code, title and
                    // image extras this screen received.
                    val intent = Intent(this, InfoPlanoActivity::class.java)
                    intent.putExtra(EXTRA_PLANO, codPlano)
                    intent.putExtra(EXTRA_PLANO_TITULO, planTitle)
                    intent.putExtra(EXTRA_PLANO_IMAGE, planImage)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                }
                true
            }

            R.id.share_plano -> {
                sharePlan()
                super.onOptionsItemSelected(item)
            }

            // Schedules this plan's reminder and stores the choice in two places: a boolean in the
            // default preferences and 1 under pushplanoF in "Options". commit writes them
            // synchronously, and dataChanged asks the backup service to include the change.
            R.id.ativa_not -> {
                scheduleNotification(codPlano, planTitle, planImage, true)
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val prefsEditorPadrao = prefs.edit()
                prefsEditorPadrao.putBoolean("NEW_pushplanoF", true)
                prefsEditor!!.putInt("pushplanoF", 1)
                prefsEditorPadrao.commit()
                prefsEditor!!.commit()

                backupManager!!.dataChanged()

                Snackbar.make(
                    coordinatorLayout!!,
                    getString(R.string.options_section_plans) + ": " + getString(R.string.ativa_not),
                    Snackbar.LENGTH_LONG
                )
                    .show()
                true
            }

            // Cancels this plan's alarm only; the stored pushplanoF values are left as they are.
            R.id.deativa_not -> {

                scheduleNotification(codPlano, planTitle, planImage, false)

                Snackbar.make(
                    coordinatorLayout!!,
                    getString(R.string.options_section_plans) + ": " + getString(R.string.deativa_not),
                    Snackbar.LENGTH_LONG
                )
                    .show()
                true
            }

            android.R.id.home -> {
                onBackPressed()
                true
            }


            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun eraseHistory() {
        // Removes the plan's own keys, the start date included. Reopening therefore starts the
        // plan again from today and logs planoStart again.
        for (key in prefs!!.all.keys) {
            if (isPlanKey(key)) {
                prefsEditor!!.remove(key)
            }
        }
        // commit writes synchronously, so the keys are gone before the screen relaunches.
        prefsEditor!!.commit()
        finish()
        // Relaunches with the same launching Intent, so onCreate runs again for this plan without
        // a stored start date.
        startActivity(intent)
    }

    /**
     * Matches "<code>_date", "<code>_<n>_<n>" and "<code>_devotional_<n>". Regex.escape makes any
     * special characters in the code literal. Example for code "john": "john_3_0" and "john_date"
     * match, while "johnny_3_0" and "john_3" do not. codPlano must be non-null.
     */
    private fun isPlanKey(key: String): Boolean = key == "${codPlano}_date" ||
        Regex("${Regex.escape(codPlano!!)}_(\\d+_\\d+|devotional_\\d+)").matches(key)

    /**
     * Removes the same keys as eraseHistory, notifies the backup service and opens
     * YourAppMainActivity. This activity itself is not finished here.
     */
    private fun removePlan() {
        for (key in prefs!!.all.keys) {
            if (isPlanKey(key)) {
                prefsEditor!!.remove(key)
            }
        }
        prefsEditor!!.commit()
        backupManager!!.dataChanged()

        // Both menu layouts open YourAppMainActivity.
        val settingsIntent = Intent(this, YourAppMainActivity::class.java)
        settingsIntent.putExtra("classw", "newplano")

        startActivity(settingsIntent)
    }


    /**
     * Builds a short dynamic link for the plan with a preview that uses the title, imageUrl and
     * subtitles[planIndex], so setupViews must have run first. Only a success listener is
     * attached, and it opens a text/plain share chooser with the link as the text and the
     * description as the subject.
     */
    fun sharePlan() {


        val URL = "https://readingplans.example/plano/?codplano=$codPlano"


        val dynamicLink = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(Uri.parse(URL))
            .setDomainUriPrefix("https://share.readingplans.example")
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder("YOUR_ANDROID_PACKAGE_NAME")
                    .setMinimumVersion(832) // Version
                    .build()
            )
            .setIosParameters(
                DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                    .setAppStoreId("YOUR_APP_STORE_ID") // AppStore id
                    .setMinimumVersion("7.0.5") // Version
                    .build()
            )
            .setSocialMetaTagParameters( DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle(planTitle ?: "")
                .setImageUrl(Uri.parse(imageUrl))
                .setDescription(subtitles[planIndex] ?: "")
                .build())
            .buildShortDynamicLink()
        dynamicLink.addOnSuccessListener { task: ShortDynamicLink ->
            val uri: Uri? = task.shortLink
            val dynamicLink = uri.toString()
            val describe = subtitles[planIndex] ?: ""

            val textShare = Intent()
            textShare.action = Intent.ACTION_SEND
            textShare.putExtra(Intent.EXTRA_TEXT, dynamicLink)
            textShare.putExtra(Intent.EXTRA_SUBJECT, describe.toString())
            textShare.type = "text/plain"
            startActivity(
                Intent.createChooser(
                    textShare,
                    getString(R.string.share)
                )
            )
        }


    }


    /**
     * The first alarm is set 23 hours from now and then repeats every day. For example, enabling
     * it at 20:00 first fires at 19:00 the next day. Repeating alarms may be delivered inexactly
     * on newer Android versions.
     */
    protected fun scheduleNotification( cod: String?, titPlano: String?,  imgPlano: String?, goAlarm: Boolean) {
        //Set up calendar
        val calendar: Calendar = Calendar.getInstance()
        calendar.add(Calendar.HOUR, 23)
        Log.v("Plano Data: ", ""+calendar.time.toString())

        val notIntent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
        // The notification id and the PendingIntent request code both come from cod.hashCode(),
        // which Kotlin gives as 0 for a null code.
        notIntent.putExtra("notId", cod.hashCode())
        notIntent.putExtra("titPlano", titPlano)
        notIntent.putExtra("imgPlano", imgPlano)


        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. From
        // Android 12 a mutability flag is required, hence FLAG_IMMUTABLE.
        var flag = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
        val notPendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            cod.hashCode(),
            notIntent,
            flag
        )

        //Set up the AlarmManager
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        //Set up your next notification to be shown at 23 Hours from now.
        if (goAlarm) {
            Log.v(LOG_TAG, "Notificação salva")
            am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                notPendingIntent
            )
        } else {
            // Cancelling matches on the request code and on Intent equality, which ignores extras.
            // The PendingIntent rebuilt above therefore cancels the alarm set for the same code.
            am.cancel(notPendingIntent)
        }
    }


    // -----------------------
    // Constants
    // ------------------------
    companion object {
        /**
         * Keys for the Intent extras that this screen and the plan screens it starts exchange.
         */
        const val EXTRA_PLANO = "bibleoffline.newplano.PLANO"
        const val EXTRA_PLANO_TITULO = "bibleoffline.newplano.PLANO_TITULO"
        const val EXTRA_PLANO_DESCRICAO = "bibleoffline.newplano.PLANO_DESCRICAO"
        const val EXTRA_PLANO_IMAGE = "bibleoffline.newplano.PLANO_IMAGE"
        const val EXTRA_PLANO_TAB = "bibleoffline.newplano.PLANO_TAB"
        const val EXTRA_PLANO_TAB_VER = "bibleoffline.newplano.PLANO_TAB_VER"
        const val EXTRA_PLANO_TAB_TOTAL = "bibleoffline.newplano.PLANO_TAB_TOTAL"
        const val EXTRA_PLANO_MODEL = "bibleoffline.newplano.PLANO_MODEL"
        const val EXTRA_PLANO_WITHAUDIO = "bibleoffline.newplano.PLANO_WITHAUDIO"
        // Names the plan search uses for the same extras: the plan code (also the name of its day array),
        // title, description and day count.
        const val EXTRA_NAMECOD = EXTRA_PLANO
        const val EXTRA_DATECOD = EXTRA_PLANO
        const val EXTRA_TITLE = EXTRA_PLANO_TITULO
        const val EXTRA_DESCRIPTION = EXTRA_PLANO_DESCRICAO
        const val EXTRA_PLANO_SUBTITLE = EXTRA_PLANO_DESCRICAO
        const val EXTRA_IMG_PROGRESS = EXTRA_PLANO_TAB_TOTAL
        // Names the marker screen uses for the same extras: the plan's tab and the step in it.
        const val EXTRA_START_INDEX = EXTRA_PLANO_TAB
        const val EXTRA_END_INDEX = EXTRA_PLANO_TAB_VER
        const val EXTRA_VERSE_INDEX = EXTRA_PLANO_TAB_VER

        private const val LOG_TAG = "planno"

    }

    /**
     * For request 99, RESULT_OK jumps to the returned tabPosition (0 if absent). Result code 365
     * with restart set to true relaunches this screen with its original Intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                currentTab = data!!.getIntExtra("tabPosition", 0)
                viewPager!!.setCurrentItem(currentTab)
            }
             if (resultCode == 365) {
                 if (data!!.getBooleanExtra("restart", false)) {
                     // Reinicia a Activity
                     finish()
                     startActivity(intent)
                 }
             }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
