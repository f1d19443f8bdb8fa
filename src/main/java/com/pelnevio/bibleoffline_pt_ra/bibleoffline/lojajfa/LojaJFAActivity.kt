/*
 * Shows a store screen whose items come from a JSON string in Firebase Remote Config, listed in a
 * RecyclerView grid with one column in portrait and two in landscape. onCreate reads saved options
 * and applies a theme, then builds the list through loadRemoteConfig. It wires each item tap to
 * log an analytics event and then open either a purchase screen chosen by the item type or an
 * external link. A banner path waits for the first global layout to size an adaptive ad to its
 * container, but it runs only when adsEnabled is false.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lojajfa

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import adapter.DestaqueAdapter
import views.ViewIds
import app.model.DestaqueModel
import app.model.LojaJFAModelInfo
import com.google.gson.Gson
import utils.BibleUtils
import java.util.Locale

class LojaJFAActivity : AppCompatActivity() {

    /**
     * Stored app options
     */
    private var prefs: SharedPreferences? = null
    /**
     * Editor for prefs object
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * Backup manager
     */
    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from the "modo" option
     */
    private var mode = 0
    /**
     * The banner ad is shown only when this is false
     */
    private var adsEnabled: Boolean? = null
    /**
     * Value of the "versaob" option
     */
    private var version: String? = null
    /**
     * AdView
     */
    private var adView: AdView? = null
    /**
     * Items shown in the store list
     */
    private lateinit var mDestaqueModel: MutableList<DestaqueModel>
    /**
     * Whether the banner ad load was started
     */
    private var adLoaded = false
    /**
     * Store item lists read from remote config
     */
    lateinit var lojajfa_cod: ArrayList<String>
    /**
     * The four lists are read together by index, so entry i of each describes the same store item.
     */
    lateinit var lojajfa_link: ArrayList<String>
    lateinit var lojajfa_title: ArrayList<String>
    lateinit var lojajfa_subtitle: ArrayList<String>

    /**
     * FIREBASE
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Method to load Destaques JSON from Firebase Remote Config
     */
    private fun loadRemoteConfig() {
        // Remote Config returns an empty string for a key with no value, so s ends up empty in
        // that case.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.getString("lojajfa").let {
            val s = if (it.isNotEmpty()) remoteConfig.getString("lojajfa") else ""
            // Gson returns null for empty input, so the lists keep their earlier values or stay
            // uninitialized.
            val modelInfo = Gson().fromJson(s, LojaJFAModelInfo::class.java)
            if (modelInfo != null) {
                lojajfa_cod = modelInfo.lojajfa_cod
                lojajfa_link = modelInfo.lojajfa_link
                lojajfa_title = modelInfo.lojajfa_title
                lojajfa_subtitle = modelInfo.lojajfa_subtitle
            }
            // The list is rebuilt from scratch on every call, so items from earlier loads never
            // carry over.
            mDestaqueModel = arrayListOf()
            // The isInitialized check covers the case where no JSON was ever parsed; reading
            // lojajfa_cod without it would throw.
            if (::lojajfa_cod.isInitialized && lojajfa_cod.size >= 1) {
                Locale.getDefault().language
                for (i in (0..<lojajfa_cod.size)) {
                    // Each item takes link, title, code, subtitle and the code again from index i.
                    // The other three lists must be at least as long as lojajfa_cod, or this
                    // throws IndexOutOfBoundsException.
                    mDestaqueModel.add(DestaqueModel(lojajfa_link[i], lojajfa_title[i], lojajfa_cod[i], lojajfa_subtitle[i], lojajfa_cod[i]))
                }
            }
        }
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.75 gives 392 dp after truncation.
     */
    private fun computeAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density: Float = outMetrics.density
        val layout = findViewById<FrameLayout>(ViewIds.adContainer)
        var adWidthPixels = layout.width.toFloat()
        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Sets the unit ID and computed size before requesting an ad; with adView null, every step is
     * skipped through the null-checked calls.
     */
    private fun loadBannerAd() {
        adView?.adUnitId = getString(R.string.banner_devocionais)
        adView?.setAdSize(computeAdSize())
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
    }

    /**
     * Options are read and the theme is set before super.onCreate, so the chosen theme applies
     * when the layout is inflated.
     */
    override fun onCreate(bundle: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        // adsEnabled is set to true here whatever the stored options say, and both the theme
        // choice and the banner check below read it.
        adsEnabled = true
        mode = prefs?.getInt("modo", 0) ?: 0
        version = prefs?.getString("versaob", getString(R.string.versaob))
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Mode 0 keeps the default theme; 1 or higher picks one through BibleUtils using the mode
        // and the ads flag.
        if (mode >= 1 ) {
            setTheme(BibleUtils.themeForMode(mode, adsEnabled))
        }
        super.onCreate(bundle)
        setContentView(R.layout.activity_devocionais)

        findViewById<RecyclerView>(views.ViewIds.recyclerView).let {
            it.setHasFixedSize(true)
        }

        // Orientation for RecyclerView Layout
        var llm: LinearLayoutManager = GridLayoutManager(this, 1)
        val screenOrientation = resources.configuration.orientation
        // Landscape switches to a two-column grid, and both cases scroll vertically.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            llm = GridLayoutManager(this, 2)
        }
        llm.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(views.ViewIds.recyclerView).layoutManager = llm

        // Get JSON from Firebase Remote Config
        loadRemoteConfig()

        // Send data to RecyclerView
        findViewById<RecyclerView>(views.ViewIds.recyclerView).adapter = DestaqueAdapter(mDestaqueModel, this) { itemDto, i ->
            // De acordo com o item de menu, a ação pode ser setada ou não.

                val bundle = Bundle()
                // Every tap is logged as a lojajfa event with the item type as ITEM_ID before any
                // navigation happens.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemDto.tipo)
                firebaseAnalytics.logEvent("lojajfa",bundle)

                // Four fixed type values open in-app purchase screens; any other type goes to
                // BibleUtils.openLink with the item's caption and comment.
                if(itemDto.tipo.contentEquals("noads")){
                    val intent = Intent(this, com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveAdsActivity::class.java)
                    startActivity(intent)
                }else if(itemDto.tipo.contentEquals("apostolica")){
                    val intent = Intent(this, SubApostolicaActivity::class.java)
                    startActivity(intent)
                }else if(itemDto.tipo.contentEquals("msgpt")){
                    val intent = Intent(this, BuyMsgActivity::class.java)
                    startActivity(intent)
                }else if(itemDto.tipo.contentEquals("nivlive")){
                    val intent = Intent(this, NivLiveBuyActivity::class.java)
                    startActivity(intent)
                } else {
                    BibleUtils.openLink(this, itemDto.caption, itemDto.comment)
                }


        }

        // Set the title for the content
        setTitle(getString(R.string.lojajfa))

        // ADS BANNER
        // Create the adView.
        if (adsEnabled == false) {
            // adsEnabled is a nullable Boolean, so the banner is built only when it is exactly
            // false; true or null skip this block.
            adView = AdView(this)
            val adContainer = findViewById<FrameLayout>(ViewIds.adContainer)
            adContainer.addView(adView)
            // The container turns black only after an ad has actually loaded.
            adView?.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    findViewById<FrameLayout>(ViewIds.adContainer) .setBackgroundColor(Color.BLACK)
                }
            })
            // Since we're loading the banner based on the adContainerView size, we need
            // to wait until this view is laid out before we can get the width.
            findViewById<FrameLayout>(ViewIds.adContainer).viewTreeObserver.addOnGlobalLayoutListener {
                // The global layout listener fires on every layout pass and is never removed, so
                // adLoaded makes the ad load start only once.
                if (!adLoaded) {
                    adLoaded = true
                    loadBannerAd()
                }
            }
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        adView?.resume()
    }

    /**
     * Maps the toolbar home button to back navigation and reports it handled; other items go to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true
        when (item.itemId) {
            android.R.id.home ->
                onBackPressed()
            else -> handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    public override fun onPause() {
        super.onPause()
        adView?.resume()
    }

    /**
     * Resumes the banner, if one exists, before the activity's own resume.
     */
    override fun onResume() {
        adView?.resume()
        super.onResume()
    }
}
