/*
 * Runs a hymnal search screen. The user picks the hymnal with radio buttons and types a query, and
 * both are saved in the "Options" shared preferences. onCreate reads those preferences, sets the
 * theme, checks the radio button for the stored "hino" code and gives all four buttons one click
 * listener. onCreateOptionsMenu sets up the SearchView. On submit it commits "textpesq" and
 * "realpesq" and then starts HinarioBuscaResultActivity, which reads them from the same
 * preferences. A banner ad is added only when "compra_noads" is false, and it is loaded once after
 * the first layout and tied to the pause, resume and destroy callbacks.
 */
package com.pelnevio.hinario

import android.app.SearchManager
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import helpers.BaseContextHelper
import views.ViewIds
import utils.BibleUtils

class HinarioBuscaActivity : AppCompatActivity() {
    /**
     * Stored hymnal code from "hino", defaulting to "cc". Only "cc", "nc", "hcc" and "adv" map to
     * a radio button, so any other value leaves none checked.
     */
    private var hinoCode: String? = null
    private var pconfSetting: Int? = null
    /**
     * Read from "modo". A value of 0 keeps the manifest theme, and 1 or more switches the theme.
     * The value also decides whether menu icons are tinted white.
     */
    private var themeMode: Int = 0

    // Preferências
    private val preferencesName = "Options"
    /**
     * Stays null until onCreate. The listeners below use !!, so they rely on onCreate having
     * already set these fields.
     */
    private var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Only an exact false creates the ad. A null value skips it, just as a purchase does.
     */
    private var noAdsPurchased: Boolean? = null

    // AdView básica
    private lateinit var adView: AdView
    /**
     * The global layout listener fires on every layout pass. This flag makes loadAd run only on
     * the first pass.
     */
    private var adLoaded: Boolean = false

    // Limpa o texto de pesquisa salvo
    private val clearSearchListener = View.OnClickListener {
        this.prefsEditor!!.putString("textpesq", "")
        this.prefsEditor!!.commit()
        this.backupManager!!.dataChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(com.pelnevio.bibleoffline_pt_ra.hinario.R.menu.busca_menu, menu)

        if (BibleUtils.lightTema(themeMode)) {
            // In a light theme every menu icon is tinted white.
            val menuSize = menu!!.size()
            for (i in 0 until menuSize) {
                val item = menu.getItem(i)
                val icon = item.icon
                // marcar como mutate para não afetar outros drawables compartilhados
                icon?.mutate()
                icon?.setColorFilter(
                    ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.SRC_ATOP)
            }
        }


        // Associate searchable configuration with the SearchView
        val searchItem = menu?.findItem(com.pelnevio.bibleoffline_pt_ra.hinario.R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        // Shows the search field expanded at once instead of as a collapsed icon.
        searchView.setIconifiedByDefault(false)
        searchView.requestFocus() // foco imediato na busca
        searchView.setQueryHint(getString(R.string.search_hint_hino))
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // commit writes synchronously, so the query and flag are on disk before the
                // results activity starts and reads them.
                this@HinarioBuscaActivity.prefsEditor!!.putString("textpesq", query)
                this@HinarioBuscaActivity.prefsEditor!!.putBoolean("realpesq", true)
                this@HinarioBuscaActivity.prefsEditor!!.commit()
                this@HinarioBuscaActivity.backupManager!!.dataChanged()
                this@HinarioBuscaActivity.startActivity(Intent(this@HinarioBuscaActivity, HinarioBuscaResultActivity::class.java))

                // Returning false leaves the SearchView free to also run its default submit
                // handling.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing does nothing. Only a submitted query is stored.
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        BaseContextHelper.install(this)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backupManager = BackupManager(this)
        preferences = getSharedPreferences(preferencesName, MODE_PRIVATE)
        prefsEditor = preferences?.edit()
        hinoCode = preferences?.getString("hino", "cc")
        noAdsPurchased = preferences?.getBoolean("compra_noads", false)
        // getSharedPreferences returns a usable object, so this !! only unwraps the safe-call
        // result.
        themeMode = preferences?.getInt("modo", 0)!!

        // setTheme must run before setContentView so the layout inflates with the chosen theme.
        if (themeMode >= 1) {
            setTheme(BibleUtils.themeForMode(themeMode, true))
        }

        setContentView(com.pelnevio.bibleoffline_pt_ra.hinario.R.layout.activity_hinario_busca)

        // The "adv" button is always hidden and so cannot be tapped. It is still checked below
        // when the stored code is "adv", which keeps that stored choice as it is.
        findViewById<RadioButton>(ViewIds.radioAdv).visibility = View.INVISIBLE

        pconfSetting = preferences?.getInt("pconf", 0)

        if (hinoCode!!.contentEquals("cc"))
            findViewById<RadioButton>(ViewIds.radioCc).isChecked = true

        if (hinoCode!!.contentEquals("nc"))
            findViewById<RadioButton>(ViewIds.radioNc).isChecked = true

        if (hinoCode!!.contentEquals("hcc"))
            findViewById<RadioButton>(ViewIds.radioHcc).isChecked = true

        if (hinoCode!!.contentEquals("adv"))
            findViewById<RadioButton>(ViewIds.radioAdv).isChecked = true

        // One listener serves all four buttons. It checks each one in order, so if more than one
        // were checked, the last match (adv) would be the value written. If none is checked,
        // nothing is put but commit still runs.
        val onClickListener = View.OnClickListener {
            if (findViewById<RadioButton>(ViewIds.radioCc).isChecked())
                this.prefsEditor!!.putString("hino", "cc")


            if (findViewById<RadioButton>(ViewIds.radioNc).isChecked())
                this.prefsEditor!!.putString("hino", "nc")


            if (findViewById<RadioButton>(ViewIds.radioHcc).isChecked())
                this.prefsEditor!!.putString("hino", "hcc")


            if (findViewById<RadioButton>(ViewIds.radioAdv).isChecked())
                this.prefsEditor!!.putString("hino", "adv")

            this.prefsEditor!!.commit()

            // This tells the backup service that the preferences changed, so the new choice is
            // included in the next backup.
            this.backupManager!!.dataChanged()
        }

        findViewById<RadioButton>(ViewIds.radioCc).setOnClickListener(onClickListener)
        findViewById<RadioButton>(ViewIds.radioNc).setOnClickListener(onClickListener)
        findViewById<RadioButton>(ViewIds.radioHcc).setOnClickListener(onClickListener)
        findViewById<RadioButton>(ViewIds.radioAdv).setOnClickListener(onClickListener)

        //Anúncios Google Play
        if (noAdsPurchased == false) {
            // adView is created only in this branch, which is why the lifecycle methods check
            // isInitialized first.
            adView = AdView(this)
            adView.setAdListener(object : AdListener() {
                // The black background is applied only after an ad has actually loaded, so the
                // container keeps its layout look while empty.
                override fun onAdLoaded() {
                    // Pinta o fundo do container de preto
                    this@HinarioBuscaActivity.findViewById<FrameLayout>(ViewIds.adContainer).setBackgroundColor(Color.BLACK)
                }
            })

            val container = findViewById<FrameLayout>(ViewIds.adContainer)
            container.addView(adView)

            // Carrega o anúncio uma única vez, após o layout do container
            container.getViewTreeObserver().addOnGlobalLayoutListener {
                if (!adLoaded) {
                    adLoaded = true
                    loadAd()
                }
            }
        }

        title = getString(R.string.hinarios_menu)

    }


    /**
     * Runs only from the layout listener, by which point adView exists and the container has been
     * measured.
     */
    private fun loadAd() {
        // Certifica-se que o AdView tenha id e tamanho definidos antes de carregar
        // Obter tamanho do banner adaptativo (com base na largura disponível)
        adView.setAdUnitId(getString(R.string.banner_buscahinarios))
        // This getter is evaluated at this moment, so the banner's width comes from the
        // container's current measured width.
        adView.setAdSize(adSize)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /** Determine the adaptive anchored banner AdSize.  */

    private val adSize: AdSize
        get() {
            // Obter largura disponível em DP
            val display = windowManager.getDefaultDisplay()
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density
            // For example, a width of 1080 px with a density of 2.625 gives 411 dp after
            // truncation.
            var adWidthPixels = findViewById<FrameLayout>(ViewIds.adContainer).getWidth().toFloat()
            // Em alguns casos o width do container pode ser 0 no início; usar widthPixels como fallback
            if (adWidthPixels == 0F) {
                // A container that still reports 0 would yield a zero-width banner, so the full
                // screen width is used instead.
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()

            // Criar o AdSize (adaptativo, âncora)
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The action bar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Resume the AdView.
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    override fun onPause() {
        // The ad is paused before the activity is, mirroring onResume, which resumes the ad only
        // after super.
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Destroy the AdView.
        if (::adView.isInitialized) {
            // The ad is destroyed before super.onDestroy so its resources are released while the
            // activity is still valid.
            adView.destroy()
        }
        super.onDestroy()
    }


}
