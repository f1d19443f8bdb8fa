/*
 * Shows a searchable list of Bible versions read from a string resource and lets the user toggle
 * which ones are stored as a JSON list under "versoesselecionadas" in the "Options" preferences.
 * onCreate reads the theme, ad and current-version settings before calling super.onCreate. It then
 * builds the list on a background thread and attaches the RecyclerView on the UI thread, so the
 * adapter only exists after that callback has run. The search field filters the in-memory list by
 * case-insensitive, accent-free substring matching. Unless ads were removed, an adaptive banner is
 * sized from its container and loaded once, after the first layout pass.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.comparar

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.adapter2.LanguageAdapter
import utils.BibleUtils
import app.databinding.ActivityAddVersionBinding
import app.model.LanguageItem
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.lang.reflect.Type
import java.text.Normalizer

class AdicionarVersaoActivity : AppCompatActivity() {

    /**
     * Index in languages of the version stored as current, used to scroll the list to it.
     */
    private var savedPosition = 0
    private val languages = ArrayList<LanguageItem>()
    private lateinit var adapter: LanguageAdapter

    private lateinit var binding: ActivityAddVersionBinding
    /**
     * Theme mode read from "modo"; values of 1 or more switch the activity theme.
     */
    private var mode = 0

    private var adView: AdView? = null
    private var adsRemoved = false
    /**
     * Set on the first global layout callback so the banner is requested only once.
     */
    private var adLayoutHandled = false

    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var bibleVersion: String = "acf"

    /**
     * Each resource entry is split on ";" into at least four fields: the code, then three texts
     * passed in order to LanguageItem. This runs off the UI thread from onCreate.
     */
    private fun loadLanguages() {
        // Carrega todos os itens necessários
        languages.clear()
        val languagesArray = resources.getStringArray(R.array.pref_lang_new)
        val cleanedLanguages = ArrayList<String>(listOf(*languagesArray))

        val numLanguages = cleanedLanguages.size
        val tmpList = cleanedLanguages.toTypedArray()

        val selectedVersionsList = loadStringList("versoesselecionadas")

        // Adiciona os idiomas e verificar se a versão está selecionada
        for (i in 0 until numLanguages) {
            val fields = tmpList[i].split(";").toTypedArray()
            val langCod = fields[0]
            // Only the code "0" is marked as downloaded.
            var isDownloaded = langCod == "0"
            // Verifica se o código de idioma está presente na lista de versões selecionadas
            var isSelected = selectedVersionsList != null && selectedVersionsList.contains(langCod)

            var isCurrent = langCod == bibleVersion

            // Codes with these prefixes are left out of the list. savedPosition is read before the
            // add, so it equals the new item's index: if 5 items are already listed, the current
            // version gets position 5.
            if (!langCod.startsWith("msgpt") && !langCod.startsWith("nbv") && !langCod.startsWith("apostolica")) {
                if (isCurrent) {
                    savedPosition = languages.size
                }
               languages.add(LanguageItem(
                    langCod,
                    fields[1],
                    fields[2],
                    fields[3],
                    isDownloaded,
                    isSelected,
                    isCurrent
                ))
            }
        }
    }

    /**
     * The query and each item's three text fields lose their accents and are lowercased, and a
     * match in any field keeps the item. For example, "portugues" matches "Português". An empty
     * query matches every item, which restores the full list.
     */
    private fun filterLanguages(query: String) {
        val filteredLanguages = ArrayList<LanguageItem>()
        val normalizedQuery = removeAccents(query)

        for (language in languages) {
            // Acessa diretamente as propriedades do LanguageItem
            val languageText = removeAccents(language.linguaTexto ?: "")
            val languageName = removeAccents(language.idioma ?: "")
            val languageCode = removeAccents(language.linguaCodTexto ?: "")

            // Filtra pelo texto da língua, nome do idioma ou código da língua
            if (languageText.lowercase()
                    .contains(normalizedQuery.lowercase()) || languageName.lowercase()
                    .contains(normalizedQuery.lowercase()) || languageCode.lowercase()
                    .contains(normalizedQuery.lowercase())
            ) {
                filteredLanguages.add(language)
            }
        }
        // Atualiza os dados do adaptador com a lista filtrada
        if (filteredLanguages.isNotEmpty()) {
            adapter.setDataSet(filteredLanguages)
        }
    }

    /**
     * Converts the container width from pixels to dp: 1080 px at density 2.75 gives 392 dp, which
     * sets the anchored adaptive banner for the current orientation. Before layout the width is 0,
     * so the screen width is used.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = binding.adViewContainer.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Expects adView to be set, which onCreate does only when ads are not removed.
     */
    private fun loadAd() {
        adView!!.setAdUnitId(getString(R.string.banner_devocionais))
        adView!!.setAdSize(this.adSize)

        val adRequest = AdRequest.Builder().build()
        // Begin loading your ad.
        adView!!.loadAd(adRequest)
    }

    /**
     * The global layout listener fires on every layout pass. The flag limits the ad setup and
     * request to the first pass, when the container already has a width.
     */
    private fun loadAdOnce() {
        if (!adLayoutHandled) {
            adLayoutHandled = true
            loadAd()
        }
    }

    private fun setupRecyclerView() {
        // The adapter receives the same list that loadLanguages filled, so this must run after
        // loading has finished.
        adapter = LanguageAdapter(languages, this)
        // Cria o novo layout
        val layoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        binding.versionList.setLayoutManager(layoutManager)
        binding.versionList.setAdapter(adapter)
        binding.versionList.scrollToPosition(savedPosition)

        // Listener para escolher versão.
        adapter.setOnLanguageSelected { item ->
            var newSelection: MutableList<String?> = ArrayList()
            val selectedVersions = loadStringList("versoesselecionadas")
            if (selectedVersions != null) {
                if (selectedVersions.isEmpty()) {
                    item.linguaCod?.let { newSelection.add(it) }
                } else {
                    var contem = false
                    var contaPos = 0
                    for(e in selectedVersions) {
                        if (e == item.linguaCod) {
                            contem = true
                            if (item.isChecked) {
                                newSelection.clear()
                                newSelection = selectedVersions.toMutableList()
                                newSelection.add(item.linguaCod)
                            } else {
                                newSelection.clear()
                                newSelection = selectedVersions.toMutableList()
                                // contaPos is the match's index in the stored list. For example,
                                // with stored ["acf","nvi"], unchecking "nvi" removes index 1 and
                                // leaves ["acf"].
                                newSelection.removeAt(contaPos)
                            }

                        }
                        contaPos++
                    }
                    if (!contem) {
                        newSelection.clear()
                        newSelection = selectedVersions.toMutableList()
                        newSelection.add(item.linguaCod)
                    }
                }
            } else {
               item.linguaCod?.let { newSelection.add(it) }
            }
            saveStringList(ArrayList(newSelection.distinct()), "versoesselecionadas")
        }
    }


    /**
     * NFD splits a letter such as "ã" into "a" plus a combining tilde, which the regex then
     * removes.
     */
    private fun removeAccents(input: String): String {
        // Normaliza a string para separar os acentos dos caracteres base
        val normalized = Normalizer.normalize(input, Normalizer.Form.NFD)
        // Remove os diacríticos (acentos)
        val pattern = Regex("[\\p{InCombiningDiacriticalMarks}]")
        return pattern.replace(normalized, "")
    }

    fun loadStringList(key: String): ArrayList<String?>? {
        val gson = Gson()
        // A missing key yields an empty string, and callers handle a null result from Gson.
        val json = preferences?.getString(key, "") ?: "" // Valor padrão vazio
        val type: Type =
            object : TypeToken<ArrayList<String?>?>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * apply() writes in the background, and dataChanged() asks the backup service to back up the
     * changed preferences.
     */
    fun saveStringList(list: ArrayList<String?>, key: String) {
        val gson = Gson()
        val json = gson.toJson(list)
        preferencesEditor?.putString(key, json)
        preferencesEditor?.apply()
        backupManager?.dataChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)

        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        adsRemoved = preferences?.getBoolean("compra_noads", false) ?: false
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob)) ?: "acf"
        // setTheme must come before super.onCreate and inflation for the theme to take effect.
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true))
        super.onCreate(savedInstanceState)
        binding = ActivityAddVersionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The resource parsing runs off the main thread. The RecyclerView is only wired on the UI
        // thread once the list is complete.
        doAsync {
            loadLanguages()
            uiThread {
                setupRecyclerView()
            }
        }

        // Define AdView
        if (!adsRemoved) {
            // The banner is created only when the "compra_noads" flag is false.
            adView = AdView(this)
            binding.adViewContainer.addView(adView)
            adView!!.setAdListener(object: AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The container turns black only after an ad has actually loaded.
                    binding.adViewContainer.setBackgroundColor(Color.BLACK)
                }
            })
            // The ad size depends on the container's laid-out width, so loading waits for a layout
            // pass.
            binding.adViewContainer.viewTreeObserver
                .addOnGlobalLayoutListener {
                    loadAdOnce()
                }
        }
        title = getString(R.string.comparar_adicionar_versao)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_search, menu)
        // In light themes the menu icons are tinted white. mutate() keeps the tint from changing
        // other uses of the same drawable.
        if (BibleUtils.lightTema(mode)) {
            val size = menu.size()
            for (i in 0 until size) {
                val item = menu.getItem(i)
                val drawable = item.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(this, R.color.white),
                            BlendModeCompat.SRC_ATOP
                        )
                    )
                }
            }
        }
        val item = menu.findItem(R.id.app_bar_search)
        val searchView = item.actionView as SearchView
        // Keeps the search field expanded instead of showing only an icon.
        searchView.setIconifiedByDefault(false)
        searchView.setQueryHint(getString(R.string.search_hint))
        searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Filters on every keystroke. Returning false leaves any default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                filterLanguages(newText)
                return false
            }
        })
        return true
    }

    // Called when leaving the activity
    public override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    // Called when returning to the activity
    override fun onResume() {
        adView?.resume()
        super.onResume()
    }

    // Called before the activity is destroyed
    public override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow behaves like the system back action.
        if (id == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
