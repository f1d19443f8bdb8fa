/*
 * Shows a reading plan as one pager tab per day, tracks the reader's progress in shared
 * preferences and opens the viewer for the chosen day. onCreate reads the "Options" preferences
 * and the intent extras, stores a start date the first time the plan is opened, and derives
 * daysElapsed from that date. setupTabs then builds the tabs, picks today's tab and fills the
 * missed-days summary through updateProgress, and setupViews loads the cover, the title and any
 * remote-config promotion. The date key and the per-day keys "${planId}_${i}_0" are shared by
 * progress counting, history reset and plan removal. setupTabs must run before setupViews, because
 * setupViews dereferences the action bar that setupTabs installs.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.CheckPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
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
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Picasso

import utils.BibleUtils
import app.bible.ui.TabsPagerAdapter
import app.model.PlanDay
import app.model.PlanoDiasInfo
import app.plan2.PlanFragment

import views.ViewIds

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class BoasVindasAnimation : AppCompatActivity() {

  companion object {
    /**
     * Tag used only for the notification log lines.
     */
    private const val logTag = "tracer"
  }

  // ---- Ads & UI ----
  private lateinit var adView: AdView
  /**
   * The global layout listener fires on every layout pass, so this flag limits loadAd to the first
   * pass.
   */
  private var adLoaded = false

  private lateinit var coordinator: CoordinatorLayout
  private lateinit var toolbar: Toolbar
  private lateinit var collapsingToolbar: CollapsingToolbarLayout
  private lateinit var appBar: AppBarLayout
  private lateinit var viewPager: ViewPager
  private lateinit var tabLayout: TabLayout
  private lateinit var fab: FloatingActionButton

  /**
   * Nullable, and every use goes through ?., so a layout without this view only leaves the text
   * unset.
   */
  private var missedDaysButton: Button? = null
  private lateinit var adapter: TabsPagerAdapter

  // ---- Estado / params ----
  private var language = "en"
  /**
   * Read from "modo". 0 keeps the default theme and turns on the scroll-driven icon colouring in
   * setupViews; any other value applies a theme and fixed white icons.
   */
  private var mode = 0
  /**
   * Ads are set up only when this is exactly false.
   */
  private var noAds: Boolean? = null
  /**
   * When it is 1, the first opening of a plan schedules the daily reminder.
   */
  private var pushEnabled = 0
  private var textSize = 18f
  /**
   * Index of the tab on screen. It is changed by the tab listener and by the CheckPlanoActivity
   * result, and it is read by the fab and the missed-days button.
   */
  var selectedTab = 0
  /**
   * Today's day index, capped at lastIndex. It is fixed in setupTabs and is the cutoff for
   * counting missed days.
   */
  private var currentDay = 0

  /**
   * Holds the EXTRA_PLANO_IMAGE extra. It is passed on as "imgPlano" in the reminder and forwarded
   * to CheckPlanoActivity.
   */
  private var planSubtitle: String? = null
  var planDescription: String? = null
    private set
  var planTitle: String? = null
    private set

  /**
   * Prefix of every preference key this screen reads or removes, and also the Firestore document
   * id and the name of the cover image.
   */
  var planId: String = "icf_boasvindas_1"
    private set

  /**
   * Moment the plan was first opened, restored from "${planId}_date".
   */
  private var startDate: Date? = null
  /**
   * Whole days from startDate to today. setupTabs uses it to choose the opening tab.
   */
  private var daysElapsed = 0
  /**
   * Parsed from a string extra: "30" gives 30, while a missing or non-numeric value gives 0 and so
   * no tabs.
   */
  private var totalDays = 0
  private var typedArray: android.content.res.TypedArray? = null
  /**
   * Set to totalDays - 1 in setupTabs. With totalDays 0 it is -1, and the loops over days do not
   * run.
   */
  var lastIndex = 0
    private set

  private var resetMarker = "zerado"

  /**
   * Built in setupViews, then reused as the preview image of the shared link.
   */
  private var imageUrl: String = ""
  private var clickLabel = "Cliquei 4 : "

  // ---- Prefs / Firebase ----
  private lateinit var prefs: SharedPreferences
  /**
   * One editor is reused for all writes. apply is used on first open, and commit where the next
   * step needs the write finished.
   */
  private lateinit var prefsEditor: SharedPreferences.Editor
  /**
   * dataChanged is called after writes so the platform backup picks up the changed preferences.
   */
  private lateinit var backupManager: BackupManager
  private lateinit var analytics: FirebaseAnalytics

  override fun onCreate(bundle: Bundle?) {
    backupManager = BackupManager(this)

    prefs = getSharedPreferences("Options", MODE_PRIVATE)
    prefsEditor = prefs.edit()
    noAds = prefs.getBoolean("compra_noads", false)
    mode = prefs.getInt("modo", 0)
    pushEnabled = prefs.getInt("pushplanoF", 0)

    // The theme must be set before super.onCreate and setContentView, or the views are inflated
    // with the default theme.
    if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, false))
    super.onCreate(bundle)
    setContentView(R.layout.reflexaotextoanimation)

    try {
      // If the locale lookup throws, language keeps "en".
      language = Locale.getDefault().language
    } catch (_: Exception) {}

    analytics = FirebaseAnalytics.getInstance(this)

    // ---- Intent extras ----
    val intent = intent
    planId = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO) ?: "icf_boasvindas_1"
    planTitle = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO) ?: ""
    totalDays = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL)?.toIntOrNull() ?: 0

    Log.e(
      "MyActivity",
      "Clicked on item  $totalDays at position ${intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL)}"
    )

    title = planTitle
    planDescription = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO)
    planSubtitle = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE)

    // ---- Datas / progresso do plano ----
    val nowDate = Date(System.currentTimeMillis())
    // A missing key returns nowDate.time itself, so equality with now marks the first opening of
    // this plan.
    var planoStarted = prefs.getLong("${planId}_date", nowDate.time)

    if (planoStarted == nowDate.time) {
      // Persisting the start time lets later openings count elapsed days from it instead of from
      // today.
      prefsEditor.putLong("${planId}_date", nowDate.time)
      prefsEditor.apply()

      if (pushEnabled == 1) {
        Log.v(logTag, "Ativando Notificação")
        scheduleNotification(planId, planTitle, planSubtitle, true)
      }

      // Logs "planoStart" only on the first opening, tagged with the plan id.
      val bundleScreen = Bundle().apply { putString("planosid", planId) }
      analytics.logEvent("planoStart", bundleScreen)
    }

    startDate = Date(planoStarted)
    // Both dates pass through stripTime before daysBetween. The result is the index of today's tab
    // before it is capped.
    daysElapsed = BibleUtils.daysBetween(BibleUtils.stripTime(startDate), BibleUtils.stripTime(nowDate))

    // ---- Ads ----
    if (noAds == false) {
      adView = AdView(this)
      val adListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {
          // The container turns black only once an ad has actually loaded.
          val frameAds = findViewById<FrameLayout>(ViewIds.adContainer)
          frameAds?.setBackgroundColor(Color.BLACK)
        }
      }
      adView.adListener = adListener

      val adContainer = findViewById<FrameLayout>(ViewIds.adContainer)
      adContainer.addView(adView)

      // The listener runs after layout, when the container has a width for createAdSize. The
      // listener stays attached, but the flag makes later passes do nothing.
      adContainer.viewTreeObserver.addOnGlobalLayoutListener {
        if (!adLoaded) {
          adLoaded = true
          loadAd()
        }
      }
    }

    // ---- Setup UI após layouts básicos ----
    setupTabs()
    setupViews()
    updateLoadingVisibility()

  }

  private fun removePlan() {
    // It removes the plan's own keys, "${planId}_date" and the per-day completion keys. The next
    // open therefore restarts the plan from today.
    for ( key in prefs.all.keys ) {
      if (isPlanKey(key)) {
        prefsEditor.remove(key)
      }
    }
    // commit is synchronous, so the keys are gone before the next activity starts.
    prefsEditor.commit()
    backupManager.dataChanged()

    // Both menu layouts open YourAppMainActivity.
    val xIntent = Intent(this, YourAppMainActivity::class.java)
    xIntent.putExtra("classw", "newplano")
    startActivity(xIntent)
  }

  /**
   * Counts completed days up to today, lists the unread days before today, and updates the button
   * text. Only plan ids containing "internet_academia" also get the percentage bar and the status
   * views.
   */
  private fun updateProgress() {
    val missedText = ArrayList<PlanDay>()

    // Date label of each missed day passed into PlanDay, in the device locale.
    val format = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    var count = 0
    // Indices up to and including lastIndex are scanned. A day counts as done when
    // "${planId}_${i}_0" is true. Today can add to count but is never listed as missed.
    for (i in 0..lastIndex ) {
      val planDate = BibleUtils.addDays(startDate, i)
      if (i <= currentDay) {
        val hasDone = prefs.getBoolean("${planId}_${i}_0", false)
        if (hasDone) {
          count++
        } else if (i < currentDay) {
          missedText.add(
            PlanDay(
              format.format(planDate),
              String.format("%s %s", getString(R.string.day), i + 1),
              "${planId}_${i}_0",
              planId,
              typedArray,
              i
            )
          )
        }
      }
    }

    // The plan is up to date when no day before today is unread. With currentDay 3 and day 1
    // unread, the button shows 1 day missing.
    if (missedText.isEmpty()) {
      missedDaysButton?.text = getString(R.string.diasemdiaplano)
    } else {
      missedDaysButton?.text = String.format(getString(R.string.diasfaltaplano), missedText.size)
    }
    if (planId.contains("internet_academia")) {
      // Integer percentage rounded down: 7 days done out of 30 gives 700 / 30 = 23.
      val progress = (count * 100 / totalDays)
      findViewById<ProgressBar>(ViewIds.planProgressBar).progress = progress
      findViewById<TextView>(ViewIds.progressPercent).text = "${progress}%"
      // Shows the tab on screen, 1-based, not the count of completed days.
      findViewById<TextView>(ViewIds.currentDayNumber).text = (selectedTab + 1).toString()
      findViewById<TextView>(ViewIds.progressCaption).text = getString(R.string.check_misseddays_4)

      // The all-done icon and the red warning are shown alternately, according to whether any day
      // before today is unread.
      if (missedText.isEmpty()) {
        findViewById<TextView>(ViewIds.progressStatus).text = getString(R.string.diasemdiaplano)
        findViewById<ImageView>(ViewIds.allDoneIcon).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.missedDaysWarning).visibility = View.GONE
      } else {
        findViewById<ImageView>(ViewIds.allDoneIcon).visibility = View.GONE
        findViewById<TextView>(ViewIds.missedDaysWarning).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.missedDaysWarning).setTextColor(Color.RED)
        findViewById<TextView>(ViewIds.missedDaysWarning).text =
          String.format(getString(R.string.check_misseddays_2), missedText.size)
        findViewById<TextView>(ViewIds.progressStatus).text = getString(R.string.check_misseddays_3)
      }
    }
  }

  // “abrir dia selecionado”
  private fun openSelectedDay() {

    // The tab's fragment supplies the day's items. If items2 is null, nothing is opened.
    val fragment = adapter.getItem(selectedTab) as PlanFragment
    val items = fragment.items2

    if (items != null) {

      // The first item's namecod picks the viewer: "texto", "versiculo", "video", "audio" or
      // "imagem". A null namecod becomes "vazio", and so does any other value in effect: neither
      // matches, and nothing opens.
      val namecod = items.get(0).namecod ?: "vazio"
      // putParcelableArrayListExtra needs an ArrayList, so the items are copied into one.
      val newArray = ArrayList(items)

      if ( namecod == "texto") {
        val intent = Intent(this, DevPlanoTextoActivity::class.java)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
        // Every viewer gets the same extras: the plan id, the tab index, version 0, the total day
        // count and the day's items.
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, selectedTab)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
        intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, newArray)
        // The viewer opens without the default transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
      }

      if ( namecod == "versiculo") {
        val intent = Intent(this, NewPlanoTexto::class.java)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, selectedTab)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
        intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, newArray)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
      }

      if ( namecod == "video") {
        val intent = Intent(this, VideoPlanoActivity::class.java)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, selectedTab)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
        intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, newArray)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
      }

      if ( namecod == "audio") {
        val intent = Intent(this, AudioPlanoActivity::class.java)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, selectedTab)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
        intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, newArray)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
      }

      if ( namecod == "imagem") {
        val intent = Intent(this, ImagemPlanoActivity::class.java)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, selectedTab)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
        intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, newArray)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
      }

    }

  }

  /**
   * Switches between the plain text block and the progress widgets. Plan ids containing
   * "internet_academia" show the progress widgets, the same ids updateProgress fills.
   */
  private fun updateLoadingVisibility() {

    if (planId.contains("internet_academia")) {
      findViewById<TextView>(ViewIds.regularPlanText).visibility = View.GONE

      findViewById<LinearLayout>(ViewIds.progressContainer).visibility = View.VISIBLE
      findViewById<ProgressBar>(ViewIds.planProgressBar).visibility = View.VISIBLE
      findViewById<ImageView>(ViewIds.progressImage).visibility = View.VISIBLE
    } else {
      findViewById<TextView>(ViewIds.regularPlanText).visibility = View.VISIBLE

      findViewById<LinearLayout>(ViewIds.progressContainer).visibility = View.GONE
      findViewById<ProgressBar>(ViewIds.planProgressBar).visibility = View.GONE
      findViewById<ImageView>(ViewIds.progressImage).visibility = View.GONE
    }

  }

  private fun setupViews() {

    // Toolbar / título de tela
    getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
    getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
    coordinator = findViewById(R.id.rootLayout)

    // The text size comes from a separate "pref" file, not from the "Options" preferences.
    val settings = getSharedPreferences("pref", MODE_PRIVATE)
    textSize = settings.getFloat("tamanhotexto", 18f)

    collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
    appBar = findViewById<AppBarLayout>(R.id.appBarLayout)

    // Imagem principal (capa do plano)
    val imagemPrincipal = findViewById<ImageView>(R.id.imagemPrincipal)
    // The cover image is named after the plan id. Picasso shows the grey gradient while loading
    // and on failure.
    imageUrl = "${BibleUtils.getBaseUrl()}/drawable/$planId.jpg"
    Picasso.get()
      .load(imageUrl)
      .placeholder(R.drawable.degrade_bgrey)
      .error(R.drawable.degrade_bgrey)
      .into(imagemPrincipal)

    // Título e Descrição
    findViewById<TextView>(R.id.string_titulo).text = planTitle
    val describeText = findViewById<TextView>(R.id.string_descricao)
    describeText.text = planDescription
    // The window stops using a translucent status bar and draws the system bar backgrounds itself.
    // The keyboard starts hidden.
    val w = window
    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

    // Promos via Remote Config
    try {
      // The five remote values are parallel "@"-separated lists, and position i in each describes
      // the same plan. For example, "a@b" with "false@true" promotes plan b using the second
      // subtitle, button text and link.
      val fb = FirebaseRemoteConfig.getInstance()
      promoActive = fb.getString("plano_promo_ativo")
      promoSubtitle = fb.getString("plano_promo_subtitle")
      promoButtonText = fb.getString("plano_promo_button_text")
      promoHttp = fb.getString("plano_promo_http")
      // "plano_promo" lista, separados por "@", os planos com promoção
      promoPlano = fb.getString("plano_promo")

      val promoPlanoList = promoPlano.split("@")
      val tamanho = promoPlanoList.size

      for ( i in 0 until tamanho) {
        if (promoPlanoList[i].contentEquals(planId)) {
          if (promoActive.split("@")[i].contentEquals("true")) {
            // Promoção ativa para este plano: mostra o botão com a promoção
            val button: Button = findViewById(R.id.button3)
            button.visibility = View.VISIBLE

            val subtitleList = promoSubtitle.split("@")
            val buttonTextList = promoButtonText.split("@")
            val linkList = promoHttp.split("@")
            val linkUrl = linkList[i]
            val text = subtitleList[i]

            // The promotion subtitle replaces the plan description on screen.
            describeText.text = text
            button.text = buttonTextList[i]

            // A click logs "clickBuyPlano" with the plan id before opening the promotion link.
            button.setOnClickListener {
              val bundle = Bundle()
              bundle.putString(FirebaseAnalytics.Param.ITEM_ID, planId)
              analytics.logEvent("clickBuyPlano", bundle)
              BibleUtils.openLink(
                this@BoasVindasAnimation,
                linkUrl,
                text
              )
            }

          }
        }
      }
    } catch (e: Exception) {
      // Any exception while reading or applying the promotion is logged, and the rest of the setup
      // continues.
      Log.v("audioscroll", e!!.localizedMessage)
    }

    // AppBar / Toolbar visuals por modo
    var layout: AppBarLayout
    layout = appBar
    // Themed modes keep a white back arrow whatever the app bar offset.
    if (mode != 0) {
      val icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
      icon!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
      getSupportActionBar()!!.setHomeAsUpIndicator(icon)
    } else {
      collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK)
      // In the default mode the icons change colour as the app bar collapses. An offset below -325
      // px, such as -400, gives black icons on the collapsed bar; an offset such as -100 gives
      // white icons over the cover.
      layout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
        val icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
        if (verticalOffset < -325) {
          icon!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
          getSupportActionBar()!!.setHomeAsUpIndicator(icon)
          val icon2 = ResourcesCompat.getDrawable(resources, R.drawable.ic_more_vert_black_24dp, null)
          icon2!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
          // toolbar was assigned in setupTabs, which runs before this listener can fire.
          toolbar.setOverflowIcon(icon2)
        } else {
          icon!!.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
          getSupportActionBar()!!.setHomeAsUpIndicator(icon)
          getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
          val icon3 = ResourcesCompat.getDrawable(resources, R.drawable.ic_more_vert_black_24dp, null)
          icon3!!.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
          toolbar.setOverflowIcon(icon3)
        }
      }
    }
  }

  /**
   * Wires the toolbar, pager, tabs, fab and missed-days button, then picks the opening tab and
   * fills the progress.
   */
  private fun setupTabs() {
    toolbar = findViewById(R.id.toolbar)
    viewPager = findViewById(R.id.tabanim_viewpager)
    tabLayout = findViewById(R.id.tabanim_tabs)
    missedDaysButton = findViewById(R.id.diasfaltaplano)

    fab = findViewById(R.id.floatingActionButton)
    // The fab opens the viewer for whichever tab is selected.
    fab.setOnClickListener {
      openSelectedDay()
    }
    fab.bringToFront()

    // --------------------
    // Listener for page changes
    // --------------------
    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabLayout.Tab) {
        selectedTab = tab.position
        // The counter reads "day n of total", using 1-based numbers.
        findViewById<TextView>(ViewIds.dayCounter).text =
          String.format(getString(R.string.diastotaisplano), selectedTab+1, lastIndex+1)

        // Each time the last tab is selected, "planoFinish" is logged again.
        if ( selectedTab == lastIndex) {
          val bundle = Bundle()
          bundle.putString("planosid",  planId)
          analytics.logEvent("planoFinish", bundle)
        }
      }

      override fun onTabUnselected(tab: TabLayout.Tab) {}
      override fun onTabReselected(tab: TabLayout.Tab) {}
    })
// --------------------


    setSupportActionBar(toolbar)

    // The adapter must be filled before setupWithViewPager, which takes the tab titles from it.
    setupAdapter(viewPager)

    tabLayout.setupWithViewPager(viewPager)

    // Define página atual com base nos dias decorridos
    lastIndex = totalDays - 1
    // Elapsed days are capped at the last tab. With 7 days, 10 elapsed days open tab 6 and 2
    // elapsed days open tab 2.
    if (daysElapsed > lastIndex ) {
      selectedTab = lastIndex
    } else {
      selectedTab = daysElapsed
    }
    currentDay = selectedTab

    // Opening the screen on or after the last day also logs "planoFinish".
    if ( currentDay == lastIndex) {
      val bundle = Bundle()
      bundle.putString("planosid",  planId)
      analytics.logEvent("planoFinish", bundle)
    }

    try {
      viewPager.currentItem = selectedTab
      val planDate = BibleUtils.addDays(startDate, selectedTab)
      SimpleDateFormat("MMM dd").format(planDate)

      findViewById<TextView>(ViewIds.dayCounter).text =
        String.format(getString(R.string.diastotaisplano), selectedTab+1, lastIndex+1)

      // The missed-days button opens CheckPlanoActivity with request code 99 for the selected tab.
      // Its result is handled in onActivityResult.
      missedDaysButton?.setOnClickListener {
        val intentext = Intent(this, CheckPlanoActivity::class.java)
        Log.v("Tracer", "Estou na TAB " + selectedTab)

        val fragment = adapter.getItem(selectedTab) as PlanFragment

        val items = fragment.items2

        if (items != null) {
          val newArray = ArrayList(items)
          intentext.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
          intentext.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, planTitle)
          intentext.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, planSubtitle)
          intentext.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, selectedTab)
          intentext.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
          intentext.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, newArray)
          startActivityForResult(intentext, 99)
        }
      }

      // updateProgress runs inside this try, so any exception from it is dropped silently.
      updateProgress()
    } catch (e: Exception) {
    }
  }

  /**
   * Adds one PlanFragment per day. Each tab is titled with the day number and the date, for
   * example "3\nMar 05" for index 2.
   */
  private fun setupAdapter(viewPager: ViewPager?) {
    adapter = TabsPagerAdapter(supportFragmentManager)

    // Keeps one page on each side of the current page alive.
    viewPager?.setOffscreenPageLimit(1)

    for (i in 0 until totalDays ) {
      val planDate = BibleUtils.addDays(startDate, i)
      var formatter = SimpleDateFormat("MMM dd")
      val formattedDate = formatter.format(planDate)

      adapter.addFragment(
        PlanFragment.newInstance(
          planId,
          i,
          totalDays
        ), "${i+1}\n${formattedDate}"
      )
    }
    viewPager?.setAdapter(adapter)
  }

  private var promoActive: String = ""
  private var promoSubtitle: String = ""
  private var promoButtonText: String = ""
  private var promoHttp: String = ""
  private var promoPlano: String = ""

  /**
   * The lookup falls back in this order: the given language, then "en", then "pt", then
   * "Devocional". For example, "es" with only "pt" present returns the "pt" entry. The found value
   * is cast to String.
   */
  fun pickLocalizedText(map: HashMap<String, Any?>?, lingua: String, tipo: String): String {
    var fallback = "Devocional"

    val textPlano = if (map?.get(lingua) != null) map.get(lingua) ?: fallback
                    else if (map?.get("en") != null) map.get("en") ?: fallback
                    else if (map?.get("pt") != null) map.get("pt") ?: fallback
                    else fallback

    return textPlano as String
  }


  /**
   * Handles only request 99. RESULT_OK moves the pager to the returned "tabPosition". Result 365
   * with "restart" true reopens this screen so it reads the preferences again.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    super.onActivityResult(requestCode, resultCode, intent)
    if (requestCode == 99) {
      if (resultCode == Activity.RESULT_OK) {
        selectedTab = intent!!.getIntExtra("tabPosition", 0)
        viewPager!!.setCurrentItem(selectedTab)
      }

      if (resultCode == 365) {
        val shouldRestart = intent!!.getBooleanExtra("restart", false)
        if (shouldRestart) {
          // Finishing and restarting with the same intent rebuilds the tabs and the progress from
          // scratch.
          finish()
          startActivity(getIntent())
        }
      }
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_reflexaotextoanimation, menu)
    return true
  }

  /**
   * adView exists only when ads were enabled, hence the isInitialized checks here and in onPause
   * and onResume.
   */
  override fun onDestroy() {
    super.onDestroy()
    if (::adView.isInitialized) {
      adView.destroy()
    }
  }

  override fun onPause() {
    super.onPause()
    if (::adView.isInitialized) {
      adView.pause()
    }
  }

  override fun onResume() {
    super.onResume()
    if (::adView.isInitialized) {
      adView.resume()
    }
  }

  /**
   * Both the request code and "notId" come from planId.hashCode(), so the same plan always maps to
   * the same PendingIntent. Repeated scheduling replaces the alarm, and cancel matches it.
   */
  protected fun scheduleNotification(planId: String?, planTitle: String?, planSubtitle: String?, activate: Boolean) {
    val calendar = Calendar.getInstance()
    // Calendar.HOUR moves the time 23 hours ahead of now.
    calendar.add(Calendar.HOUR, 23)
    Log.v("Plano Data: ", "" + calendar.time.toString())

    val intent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
    intent.putExtra("notId", planId?.hashCode() ?: 0)
    intent.putExtra("titPlano", planTitle)
    intent.putExtra("imgPlano", planSubtitle)

    // From Android S on, a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added
    // there.
    val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }

    val pendingIntent = PendingIntent.getBroadcast(
      applicationContext,
      planId?.hashCode() ?: 0,
      intent,
      flags
    )

    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    if (activate) {
      Log.v(logTag, "Notificação salva")
      // The first reminder fires 23 hours from now, then repeats every day.
      alarmManager.setRepeating(
        AlarmManager.RTC_WAKEUP,
        calendar.timeInMillis,
        AlarmManager.INTERVAL_DAY,
        pendingIntent
      )
    } else {
      alarmManager.cancel(pendingIntent)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        return true
      }

      // Schedules the reminder and records it both as "NEW_pushplanoF" in the default preferences
      // and as "pushplanoF" = 1 in "Options".
      R.id.ativa_not -> {
        scheduleNotification(planId, planTitle, planSubtitle, true)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this).edit()
        preferences.putBoolean("NEW_pushplanoF", true)
        prefsEditor.putInt("pushplanoF", 1)
        preferences.commit()
        prefsEditor.commit()
        backupManager.dataChanged()
        Snackbar.make(coordinator, getString(R.string.options_section_plans) + ": " + getString(R.string.ativa_not), Snackbar.LENGTH_LONG).show()
        return true
      }

      R.id.deativa_not -> {
        // Only cancels the alarm. The stored preference values are left as they were.
        scheduleNotification(planId, planTitle, planSubtitle, false)
        Snackbar.make(coordinator, getString(R.string.options_section_plans) + ": " + getString(R.string.deativa_not), Snackbar.LENGTH_LONG).show()
        return true
      }

      R.id.erasehistory -> {
        // Clears this plan's progress and reopens the screen.
        resetHistory()
        return true
      }
      R.id.infoplan -> {
        // Reads document planos/{planId}, maps it to PlanoDiasInfo and opens its "infoplano" entry
        // in the user's language.
        val db = FirebaseFirestore.getInstance()
        db.collection("planos")
          .document(planId)
          .get()
          .addOnSuccessListener { h ->
            if ( h != null ) {
              var planoInfo = h.toObject(PlanoDiasInfo::class.java)
              val infoplano = pickLocalizedText(planoInfo?.infoplano, language, "infoplano")
              BibleUtils.openLink(this, infoplano, planTitle)
            }
          }
        return true
      }

      R.id.removeplano -> {
        removePlan()
        return true
      }

      R.id.share_plano -> {
        sharePlan()
        // Sharing starts asynchronously, and the item is also passed to the base handling.
        return super.onOptionsItemSelected(item)
      }

      else -> return super.onOptionsItemSelected(item)
    }
  }

  /**
   * Builds a short dynamic link to the plan page, with the plan id as the query value and the
   * cover image, title and description as preview tags. On success it offers the link through the
   * system share chooser, with the description as subject. No failure listener is attached.
   */
  fun sharePlan() {
    val baseUrl = "https://plans.example/plano/?codplano="
    val fullUrl = baseUrl + planId

    val task = FirebaseDynamicLinks.getInstance().createDynamicLink()
      .setLink(Uri.parse(fullUrl))
      .setDomainUriPrefix("https://links.example")
      .setAndroidParameters(
        DynamicLink.AndroidParameters.Builder("YOUR_ANDROID_PACKAGE_NAME")
          .setMinimumVersion(832)
          .build()
      )
      .setIosParameters(
        DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
          .setAppStoreId("YOUR_APP_STORE_ID")
          .setMinimumVersion("7.0.5")
          .build()
      )
      .setSocialMetaTagParameters(
        DynamicLink.SocialMetaTagParameters.Builder()
          .setTitle(planTitle ?: "")
          .setImageUrl(Uri.parse(imageUrl))
          .setDescription(planDescription ?: "")
          .build()
      )
      .buildShortDynamicLink()

    task.addOnSuccessListener { shortLinkResult ->
      val shortLink = shortLinkResult.shortLink
      val subject = planDescription ?: ""

      val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, shortLink.toString())
        putExtra(Intent.EXTRA_SUBJECT, subject)
        type = "text/plain"
      }
      startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
    }
  }

  /**
   * Matches the date key and keys of the form planId_<digits>_<digits>. With planId "p1",
   * "p1_date" and "p1_3_0" match, while "p10_3_0" and "p1_x_0" do not. Regex.escape makes
   * characters in planId match literally.
   */
  private fun isPlanKey(key: String): Boolean =
    key == "${planId}_date" || Regex("${Regex.escape(planId)}_\\d+_\\d+").matches(key)

  /**
   * Removes the same keys as removePlan but stays on this screen. The restart then finds no date
   * key, so the plan starts again from today.
   */
  private fun resetHistory() {
    for ( key in prefs.all.keys ) {
      if (isPlanKey(key)) {
        prefsEditor.remove(key)
      }
    }
    prefsEditor.commit()
    finish()
    startActivity(getIntent())
  }

  /**
   * The ad unit and size must be set before loadAd, which is why this runs only after the
   * container has been laid out.
   */
  private fun loadAd() {
    adView.adUnitId = getString(R.string.banner_planosbiblicos)
    adView.adSize = createAdSize()
    val adRequest = AdRequest.Builder().build()
    adView.loadAd(adRequest)
  }

  /**
   * Converts the container width in pixels to dp for the anchored adaptive banner. For example,
   * 1080 px at density 2.75 gives 392 dp. If the container has not been measured yet, the screen
   * width is used instead.
   */
  private fun createAdSize(): AdSize {
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density = outMetrics.density
    var adWidthPixels = findViewById<FrameLayout>(ViewIds.adContainer).width.toFloat()

    if (adWidthPixels == 0f) {
      adWidthPixels = outMetrics.widthPixels.toFloat()
    }
    val adWidth = (adWidthPixels / density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
  }
}
