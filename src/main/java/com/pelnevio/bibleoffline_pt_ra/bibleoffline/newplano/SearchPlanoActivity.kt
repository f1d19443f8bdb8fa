package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import utils.BibleUtils
import app.bible.ui.DividerDecoration
import app.model.PlanInfo
import app.model.RowItem
import app.plans.PlanSearchAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano.PlanoDefault
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation

// SearchPlanoActivity é nossa Activity com capacidade de pesquisa
class SearchPlanoActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    private lateinit var adView: AdView
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var modo = 0
    private var noAds: Boolean? = null
    private var versaoBiblia: String? = null

    private lateinit var ca: PlanSearchAdapter
    private var itemRow: MutableList<RowItem> = mutableListOf()
    private var itemCodigo: List<String> = listOf()
    private var itemPlanosCat: List<String> = listOf()
    private var itemPlanoList: List<String> = listOf()
    private var itemPlanoCod: List<String> = listOf()
    private var itemPlanoDestaque: List<String> = listOf()
    private var itemTextoTitulo: List<String> = listOf()
    private var itemTextoResumo: List<String> = listOf()
    private var itemTextoImg: List<Int> = listOf()

    private fun itemAdd() {

        //preenche nossa classe
        for (index in itemCodigo.indices) {
            // Every list is indexed by the positions of itemCodigo, so the title, summary and
            // image lists must be at least as long. If remote config gave no codes, no rows are
            // added.
            val row = RowItem()
            row.title = itemTextoTitulo[index]
            row.titulobtn = itemTextoResumo[index]
            row.namecod = itemCodigo[index]
            row.imgprogress = itemTextoImg[index]
            itemRow.add(row)
        }
    }

    private fun initRecyclerView() {  // RecyclerView

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter?.setHasStableIds(true)

        recyclerView.addItemDecoration(DividerDecoration(this))
        recyclerView.layoutManager = LinearLayoutManager(this)

        val clickHandler = object : (RowItem?, Int) -> Unit {

            override fun invoke(item: RowItem?, position: Int) {
                onItemClick(item, position)
            }

            fun onItemClick(item: RowItem?, position: Int) {
                val c = item?.namecod ?: ""
                val c3 = item?.title ?: ""
                val c5 = item?.titulobtn ?: ""

                // When item is null the code is "" and the image value falls back to 1. The empty
                // code falls through to the final branch.
                val c6 = item?.imgprogress ?: 1


                // The checks run in order: "default" must match exactly, then "apo_" is tested
                // before "internet_", so a code that contains both opens the apostolic plan.
                if (c.contentEquals("default")) {//intent for default plan
                    val intent1 = Intent(this@SearchPlanoActivity, PlanoDefault::class.java)
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent1)
                } else if (c.contains("apo_")) {//intent for apostolic plans
                    // An apostolic plan opens the plan screen, which reads the apo_ arrays for its code.
                    val i = Intent(this@SearchPlanoActivity, ReflexaoTextoActivityAnimation::class.java)
                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_NAMECOD, c)//plan nameCod
                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_TITLE, c3)//title plan
                    // The code c is sent as both the name code and the date code.
                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_DATECOD, c)//dateCod use for string of days
                    startActivity(i)
                } else if (c.contains("internet_")) {//intent for internet files

                    try {
                        val i = Intent(this@SearchPlanoActivity, BoasVindasAnimation::class.java)
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_NAMECOD, c)//plan nameCod
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_TITLE, c3)//title plan
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_DESCRIPTION, c5)//description
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_DATECOD, c)//dateCod use for string of days
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_IMG_PROGRESS, c6.toString())//msg plan cod
                        i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(i)
                    } catch (ignored: Exception) {
                    }
                } else { //initiate ReflexaoTextoAnimation
                    try {
                        val i = Intent(this@SearchPlanoActivity, ReflexaoTextoActivityAnimation::class.java)
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_NAMECOD, c)//plan nameCod
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_TITLE, c3)//title plan
                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_DATECOD, c)//dateCod use for string of days
                        startActivity(i)
                    } catch (ignored: Exception) {
                    }
                }

            }
        }

        // The adapter gets a copy, so itemRow always keeps the full list. Filtering and the
        // collapse reset both start from it.
        ca = PlanSearchAdapter(itemRow.toMutableList(), this@SearchPlanoActivity, clickHandler)
        recyclerView.adapter = ca
    }

    /**
     * Returns the live full list, not a copy.
     */
    fun getItems(): MutableList<RowItem> {
        return itemRow
    }

    /**
     * Matching is a case-insensitive substring test on the title or titulobtn. For example, "Paz"
     * matches a title "Plano de Paz". An empty query keeps every item.
     */
    private fun filterItems(items: List<RowItem>, query: String): List<RowItem> {
        val lowerCaseQuery = query.lowercase()
        val filteredList = mutableListOf<RowItem>()

        for (item in items) {
            val title = item.title?.lowercase() ?: ""
            val description = item.titulobtn?.lowercase() ?: ""

            if (title.contains(lowerCaseQuery) || description.contains(lowerCaseQuery)) {
                filteredList.add(item)
            }
        }
        return filteredList
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Always returns true, so the SearchView treats the change as handled.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        try {
            val filteredList = filterItems(itemRow, newText)
            ca.updateItems(filteredList) // Chama o método updateItems
        } catch (ignored: Exception) {
        }
        return true
    }

    /**
     * Order matters: the theme must be set before super.onCreate, and the remote lists must be
     * loaded before itemAdd, which must run before initRecyclerView builds the adapter from
     * itemRow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Backup on cloud
        backupManager = BackupManager(this)

        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()

        // noAds Compra prefs
        noAds = prefs?.getBoolean("compra_noads", false)

        // Get modo
        modo = prefs?.getInt("modo", 0)!!

        // versaoBiblia
        versaoBiblia = prefs?.getString("versaob", getString(R.string.versaob))

        // O modo claro/escuro é setado antes do OnCreate e define o tema ideal
        if (modo >= 1) {
            // The theme is applied only when modo is 1 or more. With 0, the default from prefs,
            // the manifest theme stays.
            setTheme(BibleUtils.themeForMode(modo, true)) // APP / Biblia
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_plano)

        // noAds is a nullable Boolean, so this is true only for a stored false. adView stays
        // uninitialized when ads are off, which is why the lifecycle methods check isInitialized.
        if (noAds == false) {

            adView = AdView(this)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Código para carregar somente após propagandas carregarem
                    val adContainer: FrameLayout = findViewById(R.id.ad_view_container)
                    adContainer.setBackgroundColor(Color.BLACK)
                }
            }

            // Banner
            val adContainer: FrameLayout = findViewById(R.id.ad_view_container)
            adContainer.addView(adView)

            // Start loading the ad in the background.
            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                private var adLoaded = false
                override fun onGlobalLayout() {
                    if (adLoaded) return
                    adLoaded = true
                    loadAd()

                }
            })
        }

        // Loading Firebase Remotamente
        loadRemoteConfig()

        itemAdd()

        initRecyclerView()


    }

    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            // A container width of 0 means it has not been laid out yet, so the full screen width
            // is used instead.
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp for the adaptive banner. For example, 1080 px at density 2.625
        // gives 411 dp.
        val adWidth = (adWidthPixels / density).toInt()

        // Determine the ad size to request from the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadAd() {
        // Set the adaptive ad size on the ad view.
        adView.adUnitId = getString(R.string.banner_dicionariobiblico)
        adView.setAdSize(getAdSize())
        // Start loading the ad in the background.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    fun loadRemoteConfig() {
        val remoteConfigFB = FirebaseRemoteConfig.getInstance()

        // Obter valor de rc
        val string1 = remoteConfigFB.getString("planos_online_destaque")
        var valuejson1 = ""
        if (string1.isNotEmpty()) { // checar por esta string retornar vazia
            valuejson1 = remoteConfigFB.getString("planos_online_destaque")
        }

        val string2 = remoteConfigFB.getString("planos_online_texto")
        var valuejson2 = ""
        if (string2.isNotEmpty()) {
            valuejson2 = remoteConfigFB.getString("planos_online_texto")
        }

        // Transformar Json em dados

        val plu = Gson().fromJson(valuejson1, PlanInfo::class.java)
        val tex = Gson().fromJson(valuejson2, PlanInfo::class.java)

        // When a key is missing or fails to parse into a PlanInfo, these fields keep their empty
        // defaults and the list shows no rows.
        if (plu != null) {
            itemCodigo = plu.string_cod // recebemos array de codigos
            itemPlanoDestaque = plu.destaque // recebemos array de destaque ou não
            itemTextoImg = plu.date_cod // recebemos lista local de imagens
            itemPlanosCat = plu.cat_list // recebemos lista de categorias online
            itemPlanoCod = plu.cat_cod // recebemos array dos codigos para as categorias

        }

        if (tex != null) {
            itemTextoTitulo = tex.string_titulo
            itemTextoResumo = tex.string_descricao
            itemPlanoList = tex.string_cat

        }

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    // Called when leaving the activity
    override fun onPause() {
        // adView exists only when ads were enabled in onCreate.
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    // Called when returning to the activity
    override fun onResume() {
        if (::adView.isInitialized) {
            adView.resume()
        }
        super.onResume()
    }

    // Called before the activity is destroyed
    override fun onDestroy() {
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Inflate the menu to add items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_temas_biblia, menu)

        // Inverter Cores / 30 - Converter Drawable xml (vetor) para icones no menu de acordo com Tema claro/escuro
        if (BibleUtils.lightTema(modo)) {
            for (i in 0 until menu.size()) {

                val drawable = menu.getItem(i).icon

                if (drawable != null) {

                    // mutate gives this icon its own drawable state, so the white filter does not
                    // tint other users of the same drawable.
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        val searchItem = menu.findItem(R.id.action_search)

        // note that we need to use MenuItemCompat here for backwards compatibility
        searchItem.expandActionView()

        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(this)

        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            // When search closes, the full list is shown again whatever the last filter was.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                try {
                    ca.updateItems(getItems())
                } catch (ignored: Exception) {
                }

                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { // 02 - Ao clicar na seta voltar para onde estava
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
