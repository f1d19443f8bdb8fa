/*
 * Lets the user reorder and remove the Bible versions picked for comparison, stored as a JSON
 * string list under "versoesselecionadas" in the "Options" preferences. onCreate reads
 * preferences, applies the theme and inflates the layout, then loadVersions fills items on a
 * background thread before setupRecyclerView builds the list on the UI thread. The current version
 * is placed first and the drag callback refuses slot 0, while every drag end or removal rewrites
 * the stored list from index 1 onward. Unless ads were bought, a banner is loaded once its
 * container has been laid out.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.comparar

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import app.adapter2.MovieAdapter
import utils.BibleUtils
import app.databinding.ActivityOrderVersionBinding
import app.model.LanguageItem
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class OrdenarVersaoctivity : AppCompatActivity() {

    /**
     * Both are set in onCreate; the single editor is reused by every saveStringList call.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    private var backupManager: BackupManager? = null

    private lateinit var adView: AdView

    /**
     * Values of 1 or more pick a theme through BibleUtils before super.onCreate runs.
     */
    private var mode: Int = 0
    private lateinit var binding: ActivityOrderVersionBinding
    private var noAds = false

    private lateinit var adapter: MovieAdapter

    /**
     * The global layout listener fires on every layout pass, so this flag keeps loadAd to one
     * call.
     */
    private var adLoaded = false

    val viewCache = mutableMapOf<Int, View>()

    /**
     * Matched against field 0 of each pref_lang_new entry to find the version pinned at index 0.
     */
    private var bibleVersion = "acf"

    /**
     * Shared list: loadVersions fills it, the adapter shows it, onMove swaps it and
     * saveSelectedVersions reads it, so positions here must match adapter positions.
     */
    private val items = mutableListOf<LanguageItem>()
    private var savedItems: MutableList<LanguageItem> = mutableListOf()

    private val itemTouchHelper: ItemTouchHelper by lazy {
        // Callback responsável por animar e reordenar o arrasto de itens.
        ItemTouchHelper(SwipeMoveCallback())
    }

    /**
     * Drag is allowed in all four directions; the 0 disables swiping.
     */
    private inner class SwipeMoveCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0) {
        // direções de arrasto (cima, baixo, início, fim)
        // 0: sem direções de swipe
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // item sendo arrastado
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Dimmed while dragged; clearView restores full opacity.
                viewHolder?.itemView?.alpha = 0.5f
            }
        }

        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int
        ) {
            // Swipe não é usado.
        }

        /**
         * Exchanges two entries in place, e.g. swap(1, 2) on [a, b, c] gives [a, c, b].
         */
        fun <T> MutableList<T>.swap(index1: Int, index2: Int) {
            val tmp = this[index1]
            this[index1] = this[index2]
            this[index2] = tmp
        }

        override fun clearView(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder
        ) {
            super.clearView(recyclerView, viewHolder)
            viewHolder.itemView.alpha = 1f
            // clearView runs once when the gesture ends, so the order is stored once per drag
            // rather than on every step of the move.
            saveSelectedVersions()
        }

        override fun onMove(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val adapter = recyclerView.adapter as MovieAdapter
            // Adapter positions are used directly as indices into items.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // Slot 0 is refused as source or target so the current version stays first; true is still returned,
            // so the helper keeps tracking the drag.
            if (from >= 1 && to >= 1) {
                items.swap(from, to)
                adapter.notifyItemMoved(from, to)
            }
            return true
        }
    }

    private fun loadVersions() {

        // Cleared first so a second load does not append duplicates.
        items.clear()
        // Each entry is a semicolon-separated string; field 0 is the version code and fields 1 to
        // 3 are passed to LanguageItem unchanged.
        val languagesList = ArrayList(listOf(*resources.getStringArray(R.array.pref_lang_new)))
        val sizeLangs = languagesList.size

        val versionArray = languagesList.toTypedArray()

        val versoesSelecionadas = readStringList("versoesselecionadas")//sempre carregando das preferências.


        // First pass puts the current version at index 0; its last constructor argument is true,
        // while entries added below get false.
        for (i in 0..sizeLangs - 1) {
            val arrayLang: List<String>? = versionArray[i]?.split(";")
            if (bibleVersion == arrayLang?.get(0)) {

                val item = LanguageItem(
                    arrayLang?.get(0),
                    arrayLang?.get(1),
                    arrayLang?.get(2),
                    arrayLang?.get(3), false,
                    true,
                    true
                )
                items.add(item)
            }
        }

        // Second pass follows the stored order, so the screen shows the saved order; stored codes
        // with no matching entry are skipped, and if nothing is stored readStringList gives null
        // and the loop does not run.
        versoesSelecionadas?.forEachIndexed { index, selectedVersionCod ->
            for (i in 0..sizeLangs - 1) {
                val arrayLang: List<String>? = versionArray[i]?.split(";")
                if (selectedVersionCod == arrayLang?.get(0)) {

                    items.add(
                        LanguageItem(
                            arrayLang?.get(0),
                            arrayLang?.get(1),
                            arrayLang?.get(2),
                            arrayLang?.get(3), false,
                            true,
                            false
                        )
                    )

                }
            }
        }
        savedItems = items
    }

    private fun loadVersionsAsync() {
        // items is filled off the main thread; setupRecyclerView waits for uiThread so the adapter
        // never sees a half-built list.
        doAsync {
            // Carregamento da versão em threads
            loadVersions()

            uiThread {
                setupRecyclerView()
            }
        }
    }


    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // Uses the container's laid-out width; 0 means no layout yet, so the screen width is used
        // instead.
        val widthPixels = binding.adViewContainer.width.toFloat()

        val  density = outMetrics.density
        var adWidthPixels = widthPixels
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Pixels are turned into dp for the adaptive size, e.g. 1080 px at density 2.625 gives
        // 411.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }


    /** Sets up banner ad and loads an ad request. */
    private fun loadAd() {
        // Unit id and size must be set before loadAd; this runs only from the layout listener,
        // after the width is known.
        adView.setAdUnitId(getString(R.string.banner_devocionais))
        adView.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

    }


    private fun saveSelectedVersions() {
        var selectedVersions: MutableList<String> = arrayListOf()
        // Index 0 is skipped so the current version is never stored: [current, A, B] saves the
        // codes of A and B.
        items.forEachIndexed { index, item ->

            if (index >= 1) {
                selectedVersions.add(item.linguaCod.toString())
            }
        }
        selectedVersions = selectedVersions.toMutableList()

        saveStringList(ArrayList(selectedVersions), "versoesselecionadas")
    }
    // Configura o RecyclerView.
    private fun setupRecyclerView() {
        // Attaching the helper is what enables drag reordering.
        itemTouchHelper.attachToRecyclerView(binding.recyclerView)

        adapter = MovieAdapter()
        // items itself is submitted, and later changes are reported with notifyItemMoved and
        // notifyDataSetChanged rather than by submitting a new list.
        adapter.differ.submitList(items)
        adapter.setDetailsListener {
            // Clicou para remover um item do recyclerview.
            items.remove(it)
            adapter.notifyDataSetChanged()
            saveSelectedVersions()
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

    }


    /** Carregando a lista com as versões salvas do SharedPreference */
    fun readStringList(key: String?): ArrayList<String>? {
        val gson = Gson()
        val json: String = prefs?.getString(key, "") ?: ""
        // TypeToken keeps the element type so Gson builds an ArrayList of String; a missing key
        // reads as "", which Gson parses to null.
        val type = object : TypeToken<ArrayList<String>>() {}.type
        return gson.fromJson(json, type)  //json é o valor lido do Shared.
    }

    //Salvando a lista Selecionadas nos SharedPreferences
    fun saveStringList(list: ArrayList<String>?, key: String?) {
        val gson = Gson()
        val json = gson.toJson(list)
        // apply writes in the background; dataChanged then asks the backup service to schedule a
        // backup of the changed preferences.
        prefsEditor?.putString(key, json)
        prefsEditor?.apply()
        backupManager?.dataChanged()
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()

        // Preferences are read before super.onCreate because the theme has to be set before any
        // view is created.
        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        mode = prefs?.getInt("modo", 0)!!
        // Falls back to the versaob string resource, then to "acf".
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob)) ?: "acf"

        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(savedInstanceState)

        binding = ActivityOrderVersionBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Carregamento de Versões.
        loadVersionsAsync()

        // With ads bought adView is never created, which is why the lifecycle methods check
        // isInitialized.
        if (!noAds) {
            adView = AdView(this)
            binding.adViewContainer.addView(adView)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The container turns black only once an ad has arrived.
                    binding.adViewContainer.setBackgroundColor(Color.BLACK)
                }
            });

            binding.adViewContainer.viewTreeObserver.addOnGlobalLayoutListener {
                if (!adLoaded) {
                    adLoaded = true
                    // Call loadAd here to be sure that the ad container has been laid out
                    // and we can read its width.
                    loadAd()
                }
            }
        }

        title = getString(R.string.comparar_reorder)

    }

    override fun onDestroy() {
        super.onDestroy()
        // destroy, pause and resume are called only if the banner was created.
        if ( ::adView.isInitialized) adView.destroy()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {// close this activity and return to preview activity (if there is any)
                // The toolbar up arrow behaves like the back button.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        if ( ::adView.isInitialized) adView.pause()
    }

    override fun onResume() {
        if ( ::adView.isInitialized) adView.resume()
        super.onResume()

    }

}
