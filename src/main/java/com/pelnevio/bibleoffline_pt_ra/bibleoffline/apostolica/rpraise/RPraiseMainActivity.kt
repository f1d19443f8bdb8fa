/*
 * Shows a searchable list of songs downloaded as JSON, with an optional banner ad at the bottom.
 * onCreate reads theme and ad-purchase preferences, sets up the RecyclerView and starts loadSongs,
 * which downloads and parses on a background thread and then installs a new StudyAdapter on the UI
 * thread. Each change to the search text filters the full items list by nota or title and hands
 * the subset to the adapter, and collapsing the search restores the full list. When ads are
 * enabled, the ad container's first layout pass triggers a single ad load sized to its width, and
 * the pause, resume and destroy callbacks are passed on to that AdView.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.rpraise

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import app.adapter.StudyAdapter
import views.ViewIds
import app.model.BookItem
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.MusicaModel
import utils.BibleUtils

import java.net.URL

class RPraiseMainActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode = 0
    /**
     * Stays null until onCreate reads it, and the ad is built only when it reads exactly false.
     */
    private var noAds: Boolean? = null
    private var version: String? = null
    private var adapter: StudyAdapter? = null
    /**
     * Holds the full unfiltered list, replaced as a whole by loadSongs; filtering builds new lists
     * and never changes this one.
     */
    private var items: MutableList<BookItem> = ArrayList()
    var recyclerView: RecyclerView? = null
    private var letterView: TextView? = null
    private var floatButton: FloatingActionButton? = null
    private var letterIndex = 0
    private var adView: AdView? = null
    /**
     * Guard for showAdOnce, needed because the layout listener is never removed and runs on every
     * layout pass.
     */
    private var adShown = false

    private var jsonUrl = "https://storage.example/res/xml/renascerpraise.json"

    private fun loadSongs() {
        doAsync {
            val loaded: MutableList<BookItem> = ArrayList()

            // The request always uses this rebuilt address, so the field's initial value is never
            // fetched.
            jsonUrl = BibleUtils.getBaseUrl() + "/res/xml/renascerpraise.json"
            val gson = Gson()
            // Blocking network read, allowed only because it runs inside doAsync; nothing here
            // catches a failure, so a thrown exception skips the uiThread block and leaves items
            // and adapter as they were.
            val json = String(URL(jsonUrl).readBytes(), Charsets.UTF_8)
            val listSongs = gson.fromJson(json, Array<MusicaModel.MusicaModelInfo>::class.java)
            // Counts albums, not tracks: it advances after each album, so albums of 3 and 2 tracks
            // give notas RP1, RP1, RP1, RP2, RP2.
            var index = 1

            // Gson yields null for empty input, in which case an empty list is still installed
            // below.
            if (listSongs != null) {
                for (album in listSongs) {
                    for (track in album.musicas) {
                        val item = BookItem().apply {
                            this.verses = BibleUtils.toVerses(track.letra)
                            this.title = track.titulo
                            this.nota = "RP$index"
                        }
                        loaded.add(item)
                    }
                    index++
                }
            }
            // Views and items are touched only on the UI thread, the same thread where
            // onQueryTextChange reads items.
            uiThread {
                items = loaded
                adapter = StudyAdapter(items, applicationContext)
                recyclerView?.adapter = adapter
            }
        }
    }

    /**
     * Case-insensitive substring match on nota or title, so "rp2" matches both RP2 and RP21; an
     * empty query keeps every item, and a null list yields an empty result.
     */
    private fun filterSongs(modelList: List<BookItem>?, query: String): List<BookItem> {

        val lowerCaseQuery = query.lowercase()
        val filteredModelList: MutableList<BookItem> = ArrayList()
        modelList?.forEach { item ->

            val nota = item.getNota().lowercase()
            val title = item.getTitle().lowercase()
            if (nota.contains(lowerCaseQuery) || title.contains(lowerCaseQuery)) {
                filteredModelList.add(item)
            }

        }
        return filteredModelList

    }

    /**
     * Returning false leaves the submit to the SearchView's default handling, since filtering
     * already happened as the text changed.
     */
    override fun onQueryTextSubmit(query: String): Boolean {

        // Método invocado cuando ya se ha tecleado algo y se oprime el botón de búsqueda del teclado

        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {

        // Método invocado cada vez que se cambia el texto

        val filteredModelList: List<BookItem> = filterSongs(items, newText)
        // Before the songs finish loading the adapter is null, so typing then filters nothing.
        adapter?.setItems(filteredModelList)

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs!!.getInt("modo", 0)
        version = prefs?.getString("versaob", getString(R.string.versaob))

        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it; mode 0 keeps the manifest theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temas_main)

        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        recyclerView = findViewById<View>(R.id.temasList) as RecyclerView

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView?.setHasFixedSize(true)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView?.layoutManager = layoutManager
        // Runs after the layout manager is set; the adapter arrives later, when the download
        // completes.
        loadSongs()
        letterView = findViewById<View>(R.id.letterFloat) as TextView
        floatButton = findViewById<View>(R.id.floatButton) as FloatingActionButton
        letterIndex = 0
        // The letter overlay and its button start hidden with the index reset to the first
        // position.
        floatButton?.hide()
        letterView?.visibility = View.GONE

        // Compared with false rather than negated, so a null value shows no ad.
        if (noAds == false) {
            adView = AdView(this)
            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(ViewIds.adContainer).setBackgroundColor(Color.BLACK)
                }
            })

            (findViewById<View>(ViewIds.adContainer) as FrameLayout).addView(adView)
            // Waiting for layout lets computeAdSize read the container's real width instead of
            // zero.
            findViewById<FrameLayout>(ViewIds.adContainer).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    showAdOnce()
                }
            })
        }
        // Hidden right away, not when the songs arrive.
        findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
    }

    private fun computeAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The width is 0 if the container has not been laid out yet, so the screen width is used
        // instead; for example 1080 px at density 2.625 gives an ad width of 411 dp.
        var adWidthPixels = findViewById<FrameLayout>(ViewIds.adContainer).width.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadAd() {

        // Start loading the ad in the background.
        adView!!.setAdUnitId(getString(R.string.banner_hinarios))
        // The unit id and size must both be set before loadAd is called.
        adView!!.setAdSize(computeAdSize())
        val adRequest = AdRequest.Builder().build()
        adView!!.loadAd(adRequest)
    }

    private fun showAdOnce() {
        if (!adShown) {
            adShown = true
            loadAd()
        }
    }

    // Obtiene el menú definido en el archivo XML: res/menu/menu_temas_biblia.xml

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_temas_biblia, menu)
        // In light themes every menu icon is tinted white; mutate keeps the tint from spreading to
        // other users of the same drawable.
        val white = BibleUtils.lightTema(mode)
        if (white) {
            val size = menu.size()
            for (i in 0 until size) {
                val item = menu.getItem(i)
                val drawable = item.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        val searchMenuItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = searchMenuItem.actionView as SearchView

        searchView.setOnQueryTextListener(this)

        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Puts back the full list, undoing any filter left by the search text.
                adapter?.setItems(items)
                return true // Return true to collapse action view
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true // Return true to expand action view
            }
        })

        return true
    }

    /**
     * Releases the ad view before the activity goes; adView is null when ads were never built.
     */
    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        // Pauses the ad before the activity itself pauses.
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the ad only after the activity has resumed, mirroring onPause.
        if (adView != null) {
            adView!!.resume()
        }
    }
}
