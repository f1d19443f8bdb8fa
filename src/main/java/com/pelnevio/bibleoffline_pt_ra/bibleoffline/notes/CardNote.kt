/*
 * Lists the user's verse notes, stored in the "Options" preferences under keys containing
 * "anotacoes_", as cards that can be searched, exported as text or all deleted. onCreate scans the
 * preferences and parses each key into book, chapter and verse. It sorts the keys and fills four
 * parallel arrays: livro, caps, ver and resultados (the note text). buildInfoNotas turns those
 * arrays into the LabelItem list held in infoNotas, which search filters and collapsing the search
 * restores. With no notes, one placeholder row is shown and versaoEmpty is true. Unless the no-ads
 * flag is set, an adaptive banner is loaded once after the first layout.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import utils.BibleUtils
import app.bible.ui.NotesAdapter
import app.bible.ui.LabelItem
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import views.ViewIds
import java.io.File
import java.io.FileWriter
import java.util.Locale

class CardNote : AppCompatActivity(), SearchView.OnQueryTextListener {

    /**
     * Nullable, but assigned at the start of onCreate before any use, which is why later code
     * dereferences it with !!.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private lateinit var backupManager: BackupManager

    private var container: ViewGroup? = null
    private lateinit var livro: Array<String?>
    private lateinit var bookNames: Array<String?>
    private var resultados: Array<String?>? = null
    private lateinit var nomeAnotacoes: MutableList<String>
    private lateinit var caps: Array<Int?>
    private lateinit var ver: Array<Int?>
    private var versaob: String? = null
    /**
     * True when the list shows the placeholder row instead of real notes; it blanks the row labels
     * and is handed to the adapter.
     */
    private var versaoEmpty = false
    private var modo = 0

    private lateinit var adapter: NotesAdapter
    private lateinit var infoNotas: MutableList<LabelItem>
    private var notesFiltradas: List<LabelItem>? = null

    private lateinit var adView: AdView
    /**
     * Read from "compra_noads"; when true, adView is never created, so the lifecycle methods check
     * isInitialized before touching it.
     */
    private var semanuncios = false
    /**
     * Guards loadAdOnce, because the global layout listener fires on every layout pass, not just
     * the first.
     */
    private var bannerCarregado = false
    private val PREF_OPTIONS = "Options"
    private val TAG_FRAG = "NOTES_FRAGMENT"

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        versaob = prefs?.getString("versaob", getString(R.string.versaob))
        bookNames = BibleUtils.getBookNames(versaob, this)
        modo = prefs?.getInt("modo", 0) ?: 0
        semanuncios = prefs?.getBoolean("compra_noads", false) ?: false
        prefsEditor = prefs?.edit()

        // The theme has to be set before super.onCreate and setContentView, or the layout inflates
        // with the default theme.
        if (modo >= 1) setTheme(BibleUtils.themeForMode(modo, true))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cardnotesfragment)

        // Keys are counted with contains, so any key holding "anotacoes_" anywhere counts, and
        // this count sizes the arrays below.
        val all = prefs!!.all
        var qtd = 0
        for ((key) in all) {
            if (key.contains("anotacoes_")) qtd++
        }

        // With no notes, one row is built from the current reading position, using "livro", "cap"
        // and "ver" with defaults 1, and the placeholder text.
        if (qtd == 0) {
            resultados = arrayOfNulls(1)
            livro = arrayOfNulls(1)
            caps = arrayOfNulls(1)
            ver = arrayOfNulls(1)
            livro[0] = BibleUtils.getBookIndex(prefs?.getString("livro", "01O")).toString()
            caps[0] = prefs?.getInt("cap", 1) ?: 1
            ver[0] = prefs?.getInt("ver", 1) ?: 1
            resultados?.set(0, getString(R.string.resultado2))
            versaoEmpty = true
        } else {
            versaoEmpty = false
            nomeAnotacoes = ArrayList()
            for ((key) in all) {
                if (key.contains("anotacoes_")) {
                    try {
                        Log.v("Notas 0", key)
                        // A key such as "anotacoes_1_2_3" splits into four parts; a key with fewer
                        // parts throws here and is skipped by the catch, and a "null" part is read
                        // as 1.
                        val str = key.split("_").toTypedArray()
                        Log.v("Notas 0", "" + str.size)
                        if (str[1].contentEquals("null")) str[1] = "1"
                        if (str[2].contentEquals("null")) str[2] = "1"
                        if (str[3].contentEquals("null")) str[3] = "1"
                        // Padding to three digits makes a plain string sort follow numeric order:
                        // "anotacoes_002_…" sorts before "anotacoes_010_…", whereas unpadded "10"
                        // would sort before "2".
                        val s1 = String.format("%03d", str[1].toInt())
                        val s2 = String.format("%03d", str[2].toInt())
                        Log.v("Notas 100", "Nao deu pau")
                        val s3 = String.format("%03d", str[3].toInt())
                        Log.v("Notas 101", "Deu pau")
                        nomeAnotacoes.add("anotacoes_${s1}_${s2}_$s3")
                    } catch (e: Exception) {
                        Log.v("Notas 0", e.toString())
                    }
                }
            }

            try {
                nomeAnotacoes.sort()
                // The arrays are sized by qtd, but nomeAnotacoes can be shorter when keys were
                // skipped above, leaving the trailing slots null.
                resultados = arrayOfNulls(qtd)
                livro = arrayOfNulls(qtd)
                caps = arrayOfNulls(qtd)
                ver = arrayOfNulls(qtd)
                for (i in nomeAnotacoes.indices) {
                    Log.v("Notas 05", "${nomeAnotacoes[i]} $i")
                    val strings = nomeAnotacoes[i].split("_").toTypedArray()
                    if (strings[1].contentEquals("null")) strings[1] = "1"
                    if (strings[2].contentEquals("null")) strings[2] = "1"
                    if (strings[3].contentEquals("null")) strings[3] = "1"
                    // toInt strips the padding, so "010" becomes "10", and the key is rebuilt
                    // unpadded to match the stored form. A stored "anotacoes_null_2_3" is rebuilt
                    // as "anotacoes_1_2_3", which is a different key, so its lookup returns
                    // "error".
                    livro[i] = strings[1].toInt().toString()
                    caps[i] = strings[2].toInt()
                    ver[i] = strings[3].toInt()
                    nomeAnotacoes[i] = "anotacoes_${livro[i]}_${caps[i]}_${ver[i]}"
                    resultados?.set(i, prefs?.getString(nomeAnotacoes[i], "error") ?: "error")
                }
            } catch (e: Exception) {
                Log.v("Notas 1", e.toString())
            }
        }

        val mRecyclerView: RecyclerView = findViewById(R.id.cardList)
        mRecyclerView.setHasFixedSize(true)
        val lManager = LinearLayoutManager(this)
        lManager.orientation = LinearLayoutManager.VERTICAL
        mRecyclerView.layoutManager = lManager

        // Covers the case where the try above failed before resultados was assigned, falling back
        // to the placeholder row.
        if (resultados == null) {
            versaoEmpty = true
            resultados = arrayOfNulls(1)
            resultados?.set(0, getString(R.string.resultado2))
        }

        // buildInfoNotas also assigns infoNotas, which search and collapsing the search rely on.
        // notesFiltradas keeps this full list, and export writes it regardless of the current
        // search.
        notesFiltradas = buildInfoNotas(resultados!!)
        adapter = NotesAdapter(notesFiltradas!!, this, container, versaoEmpty)
        mRecyclerView.adapter = adapter
        title = getString(R.string.anotacoes)

        if (!semanuncios) {
            adView = AdView(this)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(ViewIds.adViewContainer).setBackgroundColor(Color.BLACK)
                }
            })
            findViewById<FrameLayout>(ViewIds.adViewContainer).addView(adView)

            // Waiting for layout lets getAdSize read the container's real width.
            findViewById<FrameLayout>(ViewIds.adViewContainer).viewTreeObserver.addOnGlobalLayoutListener {
                loadAdOnce()
            }
        }
    }

    private fun loadAdOnce() {
        if (!bannerCarregado) {
            bannerCarregado = true
            loadAd()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notes, menu)

        // Each icon is mutated before tinting so the white filter does not change the drawable's
        // state shared with other users of it.
        if (BibleUtils.lightTema(modo)) {
            for (i in 0 until menu.size()) {
                val icon = menu.getItem(i).icon
                if (icon != null) {
                    icon.mutate()
                    icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(this)

        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Collapsing the search puts back the full, unfiltered list.
                adapter.setNotes(infoNotas)
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onQueryTextSubmit(query: String): Boolean = false
    /**
     * Runs on every keystroke; an empty query keeps every note, since contains("") is always true.
     */
    override fun onQueryTextChange(query: String): Boolean {
        val filteredNotes = filterNotes(infoNotas, query)
        adapter.setNotes(filteredNotes)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::adView.isInitialized) {
            adView.destroy()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.exportnotes -> { exportNotes(); true }
            R.id.erasenotes -> { confirmDeleteAll(); true }
            android.R.id.home -> { onBackPressed(); true }
            else -> super.onOptionsItemSelected(item)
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
     * Builds one LabelItem per index. The note text goes to subtitle and "Book chapter:verse" to
     * label, and the book, chapter and verse numbers go into iconRes, badgeRes and flagDrawable.
     */
    private fun buildInfoNotas(result: Array<String?>): MutableList<LabelItem> {
        infoNotas = ArrayList()

        try {
            for (i in result.indices) {
                val info = LabelItem().apply {
                    subtitle = result[i]
                    label = if (versaoEmpty) "" else {
                        // bookNames is indexed by book number. A null slot or a bad index throws here,
                        // and the catch below keeps only the entries built before it.
                        bookNames[livro[i]!!.toInt()] + " " + caps[i] + ":" + ver[i]
                    }
                    iconRes = livro[i]!!.toInt()
                    badgeRes = caps[i]
                    flagDrawable = ver[i]
                }
                infoNotas.add(info)
            }
        } catch (e: Exception) {
            // entries built before the failure are kept
        }

        return infoNotas
    }

    private fun exportNotes() {
        try {
            // Each note becomes its label line, its text line and a blank line.
            var texto = ""
            notesFiltradas?.let {
                for (i in it.indices) {
                    texto = texto + it[i].label + "\n" + it[i].subtitle + "\n\n"
                }
            }
            // The file lives in the external cache directory and is overwritten on each export
            // (append is false).
            val file: File = File(applicationContext.getExternalCacheDir(), getString(R.string.anotacoes) + "-" + getString(R.string.app_name) + ".txt")
            val myOutWriter = FileWriter(file, false)
            myOutWriter.use { it.write(texto) }

            // The authority is the package name plus ".provider". Any exception in this method
            // ends the export without showing a message.
            val uri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.anotacoes) + " - " + getString(R.string.app_name))
            }
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        } catch (e: TransactionTooLargeException) {
        } catch (e: Exception) {
        }
    }

    private fun filterNotes(infoNotas: List<LabelItem>, searchText: String): List<LabelItem> {
        val search = searchText.lowercase(Locale.getDefault())
        // Case-insensitive substring match against either the note text or its reference,
        // lowercased with the default locale.
        return infoNotas.filter { info ->
            info.subtitle.lowercase(Locale.getDefault()).contains(search) || info.label.lowercase(Locale.getDefault()).contains(search)
        }
    }

    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The container width in pixels is used, falling back to the screen width before layout.
        // It is then converted to dp: 1080 px at density 2.625 gives 411 dp.
        var adWidthPixels = findViewById<FrameLayout>(ViewIds.adViewContainer).width.toFloat()
        if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadAd() {
        // The unit id and size must both be set before loadAd is called.
        adView.adUnitId = getString(R.string.banner_vazios)
        adView.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun confirmDeleteAll() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.deleteall))
            .setMessage(getString(R.string.deletenotes))
            .setPositiveButton(android.R.string.yes) { _, _ ->
                deleteAllNotes()
            }
            .setNegativeButton(android.R.string.no) { _, _ ->
                // nada
            }
            .show()
    }

    private fun deleteAllNotes() {
        // Removes every preference whose key contains "anotacoes_" and leaves all other options
        // untouched.
        for (s in prefs!!.all) {
            if (s.key.contains("anotacoes_")) {
                prefsEditor!!.remove(s.key)
            }
        }
        // commit writes synchronously, so the recreated activity reads the emptied preferences.
        // dataChanged then asks the backup service to schedule a backup of the change.
        prefsEditor!!.commit()
        backupManager.dataChanged()
        // Recreating reruns onCreate, which now finds no notes and shows the placeholder row.
        recreate()
    }
}
