/*
 * Shows an exit confirmation screen that places a banner ad when ad removal has not been bought.
 * onCreate reads the "Options" preferences to pick the theme and decide on ads, then inflates the
 * layout and wires both buttons. It defers the ad until a layout pass, so computeAdSize can
 * measure the container before loadAd requests the banner.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.fechar

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import views.ViewIds

class FecharActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    private var backupManager: BackupManager? = null
    private var mode = 0
    /**
     * Only the value false leads to an ad, so a null here acts like a purchase.
     */
    private var noAds: Boolean? = null

    /**
     * The global layout listener fires on every layout pass and is never removed, so this flag
     * keeps the load to one.
     */
    private var adLoaded = false
    private lateinit var adView : AdView

    /**
     * Converts pixels to dp by dividing by density. Example: a 1080 px container at density 2.5
     * gives 432 dp, and a zero height falls back to 250 px, which becomes 100 dp.
     */
    private fun computeAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = findViewById<FrameLayout>(ViewIds.adContainer).width.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        var height = findViewById<FrameLayout>(ViewIds.adContainer).height.toFloat()

        if (height == 0f) {
            height = 250f
        }

        val adWidth = (adWidthPixels / density).toInt()
        val adHeight = (height / density).toInt()

        Log.v("Fechar", "adWidht: $adWidth adHeight: $adHeight")

        return AdSize.getInlineAdaptiveBannerAdSize(adWidth, adHeight)
    }

    private var prefsEditor : SharedPreferences.Editor ? =null
    private fun loadAd(){
        adView.adUnitId = getString(R.string.banner_saida)
        adView.adSize= computeAdSize()

        val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()

        try {
            adView.loadAd(adRequest)
        } catch (e: OutOfMemoryError) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = this.getSharedPreferences(
            "Options", MODE_PRIVATE
        )
        prefsEditor = prefs?.edit()

        noAds= prefs?.getBoolean("compra_noads", false)

        mode = prefs?.getInt("modo", 0) ?: 0
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; mode 0 keeps the default.
        if (mode >= 1) {
            this.setTheme(BibleUtils.themeForMode(mode,true))
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fechar)

        this.findViewById<AppCompatButton>(ViewIds.exitButton).setOnClickListener{
            // Closes this activity and those below it in the task that share its affinity, so the
            // app is left instead of going back.
            finishAffinity()
        }
        this.findViewById<AppCompatButton>(ViewIds.backButton).setOnClickListener{

            onBackPressed()
        }

        if (noAds==false) {

            // adView is created only on this path, which is also the only one that reaches loadAd.
            adView = AdView(this)
            val container = findViewById<ViewGroup>(ViewIds.adContainer)
            container.addView(adView)
            // Load the ad once, after the container has been laid out and its size is known
            val viewTreeObserver = findViewById<FrameLayout>(ViewIds.adContainer).viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener {
                if (!adLoaded) {
                    adLoaded = true
                    loadAd()
                }
            }
        }
    }
}
