/*
 * Shows a list of plans from a JSON string in Firebase Remote Config and opens BoasVindasAnimation
 * for the item the user taps. onCreate reads the theme settings and applies the theme before
 * super.onCreate, inflates the layout, then calls loadDevocionais before setupRecyclerView,
 * because the adapter is built from mDestaqueModel. A banner ad is created only when adsDisabled
 * is false. The pause, resume and destroy callbacks check that adView has been initialised before
 * they use it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.academia

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.AcademiaAdapter
import utils.BibleUtils
import com.google.gson.Gson
import app.model.AcademiaModelInfo
import com.pelnevio.bibleoffline_pt_ra.android.models.PlanoModel.AcademiaModel
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class AcademiaMainActivity : AppCompatActivity() {

    /**
     * Theme mode read from the "modo" preference. A value of 1 or more picks a theme through
     * BibleUtils.themeForMode, and 0 keeps the manifest theme.
     */
    private var mode: Int = 0
    private lateinit var adView: AdView
    /**
     * Guards the global layout listener. That listener fires on every layout pass, and this flag
     * keeps the banner from loading more than once.
     */
    private var adShown = false
    /**
     * Nullable. It is passed to themeForMode and compared with false, so a null value also skips
     * the banner block.
     */
    private var adsDisabled: Boolean? = null
    private var prefs: SharedPreferences? = null
    private var bibleVersion: String? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    private var backupManager: BackupManager? = null

    /**
     * Rebuilt by each loadDevocionais call. It must be assigned before setupRecyclerView reads it,
     * or the lateinit access throws.
     */
    private lateinit var mDestaqueModel: MutableList<AcademiaModel>

    /**
     * Four parallel lists where index i across all of them forms one item. The loop walks
     * devocionais_cod's indices, so any shorter list makes get(i) throw IndexOutOfBoundsException.
     */
    lateinit var devocionais_cod: ArrayList<String>
    lateinit var devocionais_title: ArrayList<String>
    lateinit var devocionais_subtitle: ArrayList<String>
    lateinit var devocionais_dias: ArrayList<Int>

    private lateinit var academiaAdapter: AcademiaAdapter

    // Views of activity_academia_main.
    private val rvNumbers: RecyclerView get() = findViewById(R.id.rvNumbers)
    /**
     * These getters call findViewById on every access, so they work only after setContentView.
     */
    private val adViewContainer: FrameLayout get() = findViewById(R.id.adViewContainer)

    private fun loadDevocionais() {
        // Method to load daily devotionals
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // A missing or empty key gives an empty string, which Gson parses to null. The lists are
        // then left unassigned and no items are built.
        val jsonString = if (mFirebaseRemoteConfig.getString("academialista").isNotEmpty()) {
            mFirebaseRemoteConfig.getString("academialista")
        } else ""

        val gson = Gson()
        val modelInfo: AcademiaModelInfo? = gson.fromJson(
            jsonString,
            AcademiaModelInfo::class.java
        )
        System.out.print(modelInfo)
        if (modelInfo != null) {
            devocionais_cod = modelInfo.academia_cod
            devocionais_title = modelInfo.academia_title
            devocionais_subtitle = modelInfo.academia_subtitle
            devocionais_dias = modelInfo.academia_dias
        }
        // A fresh list on each call, so calling this again does not add duplicate items.
        mDestaqueModel = ArrayList()

        // Only populate the model if devocionais_cod is initialized
        if (::devocionais_cod.isInitialized && devocionais_cod.size >= 1) {
            Locale.getDefault().language
            // Example: with codes ["a","b"], two models are built, each pairing dias, cod, title
            // and subtitle from the same index.
            for (i in devocionais_cod.indices) {
                mDestaqueModel.add(
                    AcademiaModel(
                        devocionais_dias.get(i),
                        devocionais_cod.get(i),
                        devocionais_title.get(i),
                        devocionais_subtitle.get(i)
                    )
                )
            }
        }
    }

    private fun setupRecyclerView(){
        rvNumbers.isNestedScrollingEnabled = false
        rvNumbers.adapter?.setHasStableIds(true)
        rvNumbers.setHasFixedSize(true)
        var mLayoutManager: LinearLayoutManager? = null
        // One column in portrait and two in landscape. GridLayoutManager extends
        // LinearLayoutManager, so the variable's type accepts either.
        mLayoutManager = GridLayoutManager(this,1)

        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = GridLayoutManager(this,2)
        }
        mLayoutManager.orientation = GridLayoutManager.VERTICAL
        rvNumbers.setLayoutManager(mLayoutManager)

        // Copied into a list of nullable items for the adapter, so later changes to mDestaqueModel
        // do not reach it.
        val itemsList: MutableList<AcademiaModel?> = mDestaqueModel.toMutableList()
        // When an item is tapped, a null item or null fields fall back to empty strings and 1 day
        // before they are sent as extras.
        academiaAdapter = AcademiaAdapter(itemsList, this) { c, position ->
            val plano = c?.cod ?: ""
            val titulo = c?.title ?: ""
            val subtitle = c?.subtitle ?: ""
            val dias = c?.dias ?: 1
            try {
                val intent = Intent(this, BoasVindasAnimation::class.java)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, plano)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, titulo)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_SUBTITLE, subtitle)
                // The plan code is sent a second time as the image extra.
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, plano)
                // The day count is sent as text, for example 30 becomes "30".
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, dias.toString())
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                // Any exception from starting the activity is caught and ignored, so the tap
                // simply does nothing.
                startActivity(intent)
            } catch (e: Exception) {}
        }
        rvNumbers.adapter = academiaAdapter
    }

    /**
     * Works out the banner width in dp as the container width in pixels divided by the display
     * density. Before layout the container is 0 wide, so the screen width is used instead, for
     * example 1080 px at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adViewContainer.getWidth().toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /** Called when leaving the activity  */
    public override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) {
            adView.pause()
        }
    }

    /** Called when returning to the activity  */
    override fun onResume() {
        if (::adView.isInitialized) {
            adView.resume()
        }
        super.onResume()
    }

    /** Called before the activity is destroyed  */
    public override fun onDestroy() {
        super.onDestroy()
        if (::adView.isInitialized) {
            adView.destroy()
        }
    }

    /**
     * Requires adView to be initialised. It is called from the layout listener so that getAdSize
     * can read the real container width.
     */
    private fun loadAd() {
        adView.adUnitId = getString(R.string.banner_devocionais)
        adView.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        adsDisabled = true
        mode = prefs?.getInt("modo", 0) ?: 0
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // inflated views.
        if (mode >= 1){
            setTheme(BibleUtils.themeForMode(mode, adsDisabled))
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_academia_main)


        rvNumbers.setHasFixedSize(true)
        var mLayoutManager: LinearLayoutManager? = null
        mLayoutManager = GridLayoutManager(this, 1)

        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = GridLayoutManager(this, 2)
        }
        mLayoutManager.orientation = GridLayoutManager.VERTICAL
        rvNumbers.setLayoutManager(mLayoutManager)

        // Loads the items first, because setupRecyclerView builds the adapter from mDestaqueModel.
        loadDevocionais()
        setupRecyclerView()

        setTitle(getString(R.string.academia_menu))

        // Only false enables the banner. true and null both skip the block, so adView stays
        // uninitialised.
        if (adsDisabled == false) {
            System.out.print("Ad nao entrei aqui 1")
            adView = AdView(this)
            adViewContainer.addView(adView)

            // Once an ad loads, the container background turns black behind the banner.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adViewContainer.setBackgroundColor(
                        Color.BLACK
                    )
                }

            }
            // Load the banner once the container has been laid out and its width is known
            adViewContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener {
                    System.out.print("Ad nao entrei aqui")
                    // Global layout runs again on every relayout, so adShown keeps loadAd to the
                    // first pass.
                    if (!adShown) {
                        System.out.print("Ad entrei aqui")
                        adShown = true
                        loadAd()
                    }
                }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar home arrow behaves like the system back action.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
