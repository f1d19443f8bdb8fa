/*
 * Lists the plans described by parallel resource arrays as cards in a RecyclerView. Each card is
 * marked checked when its code appears in any saved preference key. Two tab buttons switch between
 * all plans and checked ones, and the chosen tab is persisted so it is restored on the next
 * launch. The search action filters the full list live by title or description. The banner-ad
 * helpers size, load and forward lifecycle calls to an AdView only when one has been created.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import utils.BibleUtils
import app.bible.ui.CardAdapter
import app.bible.ui.CardItem
import views.ViewIds
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.util.Locale

class PlanosApoActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var showAds: Boolean? = null
    /**
     * Saved tab: 0 shows all plans, 1 shows favorites.
     */
    private var tabIndex: Int? = null
    private var mode = 0
    /**
     * Guards loadAdOnce so repeated layout passes start at most one ad request.
     */
    private var adLoaded = false
    private lateinit var adView: AdView
    private var adapter: CardAdapter? = null
    /**
     * The full, unfiltered card list set by loadContacts. Every filter reads from it, so filtered
     * views never shrink it.
     */
    private lateinit var contacts: MutableList<CardItem>
    private val favoritesClickListener = View.OnClickListener { v -> onFavoritesClick(v) }
    private val allClickListener = View.OnClickListener { v -> onAllClick(v) }

    /**
     * An empty query matches every card, so this restores the full list. It then stores tab 0 with
     * a synchronous commit and tells the backup service the data changed.
     */
    private fun onAllClick(v: View) {
        Log.v("Plano", "easter")
        val filteredModelList = filterContacts(contacts, "")
        adapter!!.setItems(filteredModelList)
        findViewById<View>(ViewIds.allIndicator).setBackgroundColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        findViewById<View>(ViewIds.favoritesIndicator).setBackgroundColor(0)
        prefsEditor!!.putInt("aba_planos", 0)
        prefsEditor!!.commit()
        backupManager!!.dataChanged()
    }

    /**
     * Shows only checked cards, moves the accent colour to the favorites indicator and persists
     * tab 1.
     */
    private fun onFavoritesClick(v: View) {
        Log.v("Plano", "easter")
        val filteredModelList = filterFavorites(contacts)
        adapter!!.setItems(filteredModelList)
        findViewById<View>(ViewIds.allIndicator).setBackgroundColor(0)
        findViewById<View>(ViewIds.favoritesIndicator).setBackgroundColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        prefsEditor!!.putInt("aba_planos", 1)
        prefsEditor!!.commit()
        backupManager!!.dataChanged()
    }

    /**
     * Reads six typed arrays index by index, so every array needs at least numberofBooks entries.
     * It also assigns the contacts field as a side effect, and every TypedArray is recycled after
     * the loop.
     */
    private fun loadContacts(numberofBooks: Int): MutableList<CardItem> {
        contacts = ArrayList()
        val res = resources
        val icons = res.obtainTypedArray(R.array.apo_image_icon)
        val iconFundo = res.obtainTypedArray(R.array.apo_image_fundo)
        val iconFundoDegrade = res.obtainTypedArray(R.array.apo_image_degrade)
        val title = res.obtainTypedArray(R.array.apo_string_titulo)
        val description = res.obtainTypedArray(R.array.apo_string_descricao)
        val cod = res.obtainTypedArray(R.array.apo_string_cod)
        for (i in 0 until numberofBooks) {
            val contact = CardItem()
            // A missing icon entry yields resource id 0.
            contact.iconDrawable = VectorDrawableCompat.create(res, icons.getResourceId(i, 0), theme)
            contact.planId = iconFundo.getString(i)
            contact.backgroundDrawable = iconFundoDegrade.getDrawable(i)
            contact.title = title.getString(i)
            contact.description = description.getString(i)
            contact.tag = cod.getString(i)
            contact.checked = false
            // A plan counts as checked when any saved preference key contains its code
            val keys = prefs!!.all.keys
            for (key in keys) {
                // The match is a case-sensitive substring test, so the code may sit anywhere in
                // the key name; for example, code "abc" matches the key "x_abc_1".
                if (key.contains("${cod.getString(i)}", ignoreCase = false)) {
                    contact.checked = true
                }
            }
            contacts.add(contact)
        }
        icons.recycle()
        iconFundo.recycle()
        iconFundoDegrade.recycle()
        title.recycle()
        description.recycle()
        cod.recycle()
        return contacts
    }

    /**
     * Lower-cases the query, titles and descriptions with the default locale, then keeps cards
     * whose title or description contains the query. For example, "PAZ" matches the title "Plano
     * da Paz". A null list, title or description throws.
     */
    private fun filterContacts(
        models: List<CardItem>?,
        query: String
    ): MutableList<CardItem> {
        val lowerCaseQuery = query.lowercase(Locale.getDefault())
        val filteredModelList: MutableList<CardItem> = ArrayList()
        for (model in models!!) {
            val descriptionText = model.description!!.lowercase(Locale.getDefault())
            val titleText = model.title!!.lowercase(Locale.getDefault())
            if (descriptionText.contains(lowerCaseQuery) || titleText.contains(lowerCaseQuery)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    /**
     * Relies on the checked flags computed in loadContacts, so it reflects the preferences as they
     * were when the list was built.
     */
    private fun filterFavorites(models: List<CardItem>?): MutableList<CardItem> {
        val filteredModelList: MutableList<CardItem> = ArrayList()
        for (model in models!!) {
            val isFavorite = model.checked
            if (isFavorite) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    /**
     * Uses the container's width, or the screen width while the container has not been laid out
     * and reports 0. It converts pixels to dp for the adaptive banner; for example, 1080 px at
     * density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(ViewIds.adViewContainer).width.toFloat()
        if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadAd() {
        adView.adUnitId = getString(R.string.banner_buscahinarios)
        adView.adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * The global-layout listener fires on every layout pass and is never removed, so this flag
     * keeps it to a single ad load.
     */
    private fun loadAdOnce() {
        if (!adLoaded) {
            adLoaded = true
            loadAd()
        }
    }

    /**
     * Returning false leaves submit handling to the SearchView's default behaviour.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = false

    /**
     * Each keystroke filters the full list afresh, so deleting characters widens the results
     * again.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        val filteredModelList = filterContacts(contacts, newText)
        adapter!!.setItems(filteredModelList)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        showAds = true
        tabIndex = prefs?.getInt("aba_planos", 0)
        mode = prefs?.getInt("modo", 0) ?: 0
        // The theme must be applied before super.onCreate and setContentView to affect the
        // inflated views.
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_reflexoes)
        // The grid has one column in portrait and two in landscape.
        var layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        }
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager
        setTitle(getString(R.string.apo_planos_menu))
        // The card count is taken from the apo_image_fundo array's length.
        val iconFundo = resources.getStringArray(R.array.apo_image_fundo)
        val numberOfBooks = iconFundo.size
        adapter = CardAdapter(loadContacts(numberOfBooks), this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        if (showAds == false) {
            adView = AdView(this)
            // On a successful load, the container background is set to black.
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(ViewIds.adViewContainer).setBackgroundColor(Color.BLACK)
                }
            })
            val adContainer = findViewById<FrameLayout>(ViewIds.adViewContainer)
            adContainer.addView(adView)
            findViewById<FrameLayout>(ViewIds.adViewContainer).viewTreeObserver
                .addOnGlobalLayoutListener { loadAdOnce() }
        }
        findViewById<Button>(ViewIds.favoritesButton)
            .setOnClickListener(favoritesClickListener)
        findViewById<Button>(ViewIds.allButton)
            .setOnClickListener(allClickListener)
        // The screen starts on the "all" tab. If tab 1 was saved, performClick runs the favorites
        // handler, which refilters, recolours the indicators and stores 1 again.
        findViewById<View>(ViewIds.allIndicator).setBackgroundColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        findViewById<View>(ViewIds.favoritesIndicator).setBackgroundColor(0)
        if (tabIndex == 1) findViewById<View>(ViewIds.favoritesButton).performClick()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reflexao, menu)
        // In light theme modes each menu icon is mutated before tinting, so the white filter does
        // not change the shared drawable used elsewhere.
        if (BibleUtils.lightTema(mode)) {
            for (i in 0 until menu!!.size()) {
                val drawable = menu.getItem(i).icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(
                        ContextCompat.getColor(this, R.color.white),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        val item = menu!!.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.setOnQueryTextListener(this)
        MenuItemCompat.setOnActionExpandListener(
            item,
            object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    // Collapsing the search view restores the full, unfiltered list.
                    adapter!!.setItems(contacts)
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }
            })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // adView is lateinit and assigned only in onCreate's ad branch, so every lifecycle call
        // checks isInitialized first.
        if (::adView.isInitialized) adView.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        if (::adView.isInitialized) adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) adView.resume()
    }

}
