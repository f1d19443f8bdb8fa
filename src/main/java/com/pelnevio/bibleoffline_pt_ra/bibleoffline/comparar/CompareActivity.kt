/*
 * Shows one Bible verse side by side in the reader's own version and in the versions chosen in
 * preferences. The position is kept in bookCode, bookIndex, chapter and verse. The plus and minus
 * buttons move it with wraparound and then call loadVerses. loadVerses runs fetchVerses in the
 * background: it reads the reader's version from the local database, fetches the other versions
 * from a web service, and swaps the new rows into the shared items list on the main thread. The
 * RecyclerView adapter is then rebuilt over that list, and tapping a row copies the verse.
 * Preferences must be read before the theme is set, and the theme must be set before
 * super.onCreate.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.comparar

import android.app.backup.BackupManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter2.VerseAdapter
import utils.BibleUtils
import app.databinding.ActivityCompareBinding
import app.db.BibleDatabaseHelper
import app.model.CompareJsonModelInfo
import app.model.BookInfo
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Tela de comparação de versões bíblicas.
 */
class CompareActivity : AppCompatActivity() {
    /**
     * bookCode and bookIndex must name the same book, because bookIndex indexes the book-name
     * arrays while bookCode goes into queries and URLs; the default "01O" pairs with index 0.
     */
    private var bookCode = "01O"
    private var chapter = 1
    private var verse = 1
    private var bookIndex = 0
    /**
     * Read from the "modo" preference; values of 1 or more choose a theme in onCreate, and
     * lightTema(mode) decides the menu icon tint.
     */
    private var mode = 0

    /**
     * The reader's own version, always shown as the first row and read from the local database,
     * not the web; it is also put into the copied link.
     */
    private var bibleVersion = "acf"
    private lateinit var binding: ActivityCompareBinding


    private lateinit var adapter: VerseAdapter

    private var adView: AdView? = null
    /**
     * Shared with every VerseAdapter built by setupRecyclerView and changed only on the main
     * thread.
     */
    private val items = ArrayList<BookInfo>()
    /**
     * Each load takes the next number, and a fetch only publishes its rows if its number is still
     * current; e.g. two quick taps start loads 1 and 2, and if load 1 finishes last its rows are
     * dropped.
     */
    @Volatile private var loadGeneration = 0

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var adsRemoved = false
    /**
     * The global-layout listener fires on every layout pass, so this flag lets loadAd run only
     * once, after the container has a measured width.
     */
    private var adLayoutHandled = false

    private lateinit var backupManager: BackupManager

    /**
     * Steps forward one verse, rolling over to the next chapter or book; e.g. on the last verse of
     * a book's final chapter it moves to chapter 1 verse 1 of the next book index. countVerses
     * queries the database on the calling thread each time.
     */
    private fun nextVerse() {
        if (verse == countVerses(bookCode, chapter)) {
            if (chapter == BibleUtils.getChapterCount(bookCode)) {
                // Index 65 is treated as the last book, pairing with previousVerse, which wraps
                // index 0 back to 65.
                if (bookIndex == 65) {
                    chapter = 1
                    bookCode = "01O"
                    bookIndex = 0
                    verse = 1
                } else {
                    bookIndex++
                    bookCode = BibleUtils.getBookCode(bookIndex)
                    chapter = 1
                    verse = 1
                }
            } else {
                chapter++
                verse = 1
            }
        } else {
            verse++
        }
        loadVerses()
    }

    /**
     * Faz o download dos versículos da API e carrega a interface com os itens
     *
     * Extrai as informações web e faz a pesquisa no banco local,
     * adiciona os itens a lista para ser exibida
     */
    private fun loadVerses() {
        (binding.loadingBar).visibility = View.VISIBLE
        (binding.wifiOffIcon).visibility = View.GONE

        // fetchVerses runs off the main thread and builds its own list, which replaces items on the
        // main thread unless a newer load has started; the adapter is rebuilt inside uiThread.
        val generation = ++loadGeneration
        // The network read and database queries in fetchVerses must stay off the main thread.
        doAsync {
            fetchVerses(generation)

            // Anko posts this after the runOnUiThread block that fetchVerses queued, so the list
            // is replaced before the adapter is rebuilt; if the fetch failed, the adapter is
            // rebuilt over the previous rows.
            uiThread {
                setupRecyclerView()
                (binding.loadingBar).visibility = View.GONE
            }
        }
    }

    /**
     * Works in two stages. If the request or the local read throws, it shows the offline snackbar
     * and icon and returns without touching items. If parsing the response throws, it keeps the
     * rows gathered so far, which is at least the local one.
     */
    private fun fetchVerses(generation: Int) {
        // The preference holds a JSON array of version codes; a missing key gives an empty list.
        val selectedVersions = loadStringList("versoesselecionadas")

        // selectedVersions is an ArrayList, so it goes into the query through toString, e.g.
        // ["acf", "nvi"] becomes "[acf, nvi]", URL-encoded.
        val url = BibleUtils.getBaseUrl() + "/ws/busca_compare.php?codbook=$bookCode&chapter=$chapter&verse=$verse&versao=" + URLEncoder.encode("$selectedVersions", "UTF-8")
        val responseJson: String
        val fetched = ArrayList<BookInfo>()

        try {
            // A blocking read of the whole response body.
            responseJson = URL(url).readText()

            val initialBookArray = BibleUtils.getBookNames(bibleVersion, applicationContext)
            val verseText = readVerseText(this, bookCode, chapter.toString(), verse.toString())
            val languages = getLanguageNames(bibleVersion)

            // Added before any web rows, so the reader's version stays first even when the service
            // returns nothing usable.
            fetched.add(BookInfo(bookCode, initialBookArray[bookIndex], chapter, verse, bibleVersion,
                languages[1], languages[0], verseText)
            )
        } catch (e: Exception) {
            // fetchVerses runs in doAsync: views are touched on the UI thread only.
            runOnUiThread {
                Snackbar.make(binding.root.rootView, getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show()
                (binding.wifiOffIcon).visibility = View.VISIBLE
            }

            return
        }

        try {
            val verses = Gson().fromJson(responseJson, CompareJsonModelInfo::class.java)

            // Each master entry becomes one row, and entries with null text are skipped. The
            // cleanup keeps the <n> and </n> tags but drops their contents, so "a<n>12</n>b"
            // becomes "a<n></n>b".
            for (v in verses.master) {
                val bookArray = BibleUtils.getBookNames(v.versao, applicationContext)
                // A null version becomes "", which matches no entry, so both language names stay
                // empty.
                val languages = getLanguageNames(v.versao ?: "")

                if (v.text != null)
                    fetched.add(
                        BookInfo(bookCode, bookArray[bookIndex], chapter, verse, v.versao, languages[1],
                            languages[0], (v.text ?: "").replace("\uFFFD", "à").replace("<J>", " ").replace("</J>", " ")
                                .replace("{~}", "").replace("(?<=<n>).*?(?=</n>)".toRegex(), ""))
                    )
            }
        } catch (e: Exception) {}

        // Only the newest load may replace the list; older results are discarded here.
        runOnUiThread {
            if (generation == loadGeneration) {
                items.clear()
                items.addAll(fetched)
            }
        }
    }

    /**
     * Gives the adaptive banner width in dp, using the container width or the screen width if the
     * container has not been laid out yet; e.g. 1080 px at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        var adWidthPixels = binding.adViewContainer.width.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = widthPixels
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Percorre o array com as línguas e extrai o nome dependendo da abreviatura
     *
     * @param versionCode código da versão
     * @return Devolve os dois nomes associados à versão correspondente.
     */
    private fun getLanguageNames(versionCode: String): ArrayList<String> {
        // Two placeholders make indexes 0 and 1 valid even when no entry matches.
        val names = ArrayList<String>()
        names.add("")
        names.add("")

        val langVersions = this.resources.getStringArray(R.array.pref_lang_new)

        // Each entry is split on ';' and matched by its first field; fields 1 and 2 become the
        // names, and a later match overwrites an earlier one.
        for (v in langVersions)
            if (v.split(";")[0] == versionCode) {
                names[0] = v.split(";")[1]
                names[1] = v.split(";")[2]
            }

        return names
    }

    private fun loadAd() {
        // Called once, from the layout listener set up in onCreate.
        adView?.setAdUnitId(getString(R.string.banner_devocionais))
        adView?.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
    }

    /**
     * Função que efetivamente faz a leitura do versículo
     *
     * Irá extrair o texto dos versículos consultando o banco de dados local.
     *
     * @param context contexto da aplicação
     * @param book Abreviatura do livro bíblico
     * @param chapter Capítulo
     * @param verse Versículo ou bloco com mais de uma versículo a ser exibido, exemplo 1-3.
     * @return Todo o texto dos versículos em uma única String.
     */
    private fun readVerseText(context: Context, book: String, chapter: String, verse: String): String {
        var bible: String
        var result = ""

        // Failures while preparing or opening the helper are swallowed, and any query error leaves
        // the result empty.
        val myDBHelper = BibleDatabaseHelper(context)
        try {
            myDBHelper.prepareDatabase()
        } catch (ioe: IOException) {
        }
        try {
            myDBHelper.openReadOnly()
        } catch (sqle: SQLException) {
        }

        try {
            val db = myDBHelper.writableDatabase
            // By default the query matches exactly one verse number.
            var verseBlock = "livro = ? and capitulo = ? and versiculo = ?"
            var selectionArgs = arrayOf(book, chapter, verse)

            //Tela para montar o array para selecionar blocos de versículos.
            val arrayVerse = verse.split( "-").toTypedArray()

            //Tratar arrays que vem com -
            arrayVerse.indexOfLast { it.isNotEmpty() }.let {
                if (it >= 0)
                    arrayVerse.sliceArray(0..it)
                else
                    emptyArray()
            }.let { out ->
                if (out.size >= 2) {
                    verseBlock = "livro = ? and capitulo = ? and ( versiculo >= ? and versiculo <= ? )"
                    selectionArgs = arrayOf(book, chapter, out[0], out[1])
                }
            }
            val projectionColumns = arrayOf("texto", "capitulo", "versiculo", "livro")
            // Matching rows are joined in cursor order with no separator.
            val c = db.query("bible", projectionColumns, verseBlock, selectionArgs, null, null, null)
            for (i in 0 until c.count) {
                c.moveToPosition(i)
                bible = c.getString(0)
                // Same cleanup as the web text, except the <J> tags, which are replaced once on
                // the joined result.
                val str = bible.replace("\uFFFD", "à").replace("{~}", "").replace("(?<=<n>).*?(?=</n>)".toRegex(), "")

                result += str
            }
            c.close()
        } catch (e: Exception) {
        }
        try {
            myDBHelper.close()
        } catch (e: Exception) {}

        return result.replace("<J>", " ").replace("</J>", " ")
    }

    /**
     * A new adapter is built on every load over the shared items list, and a new click listener is
     * attached each time.
     */
    private fun setupRecyclerView() {
        adapter = VerseAdapter(items, this)
        val layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.setLayoutManager(layoutManager)
        binding.recyclerView.setAdapter(adapter)
        adapter!!.setOnVerseClickListener { verseItem ->
            val bookName = verseItem.livrotexto
            val chapter = verseItem.cap
            val verse = verseItem.ver
            Log.d("Compare", "$bookName $chapter $verse")

            //Copies verse to clipboard
            val clipboard = ContextCompat.getSystemService(applicationContext, ClipboardManager::class.java)

            // Removes that character sequence from the row text before trimming.
            val verseText = verseItem.texto
                ?.replace("\uD83D\uDCAC", "")
                ?.trim()

            // The clipboard text is "book chapter:text" on the first line, then a link path built
            // from the activity's version, the row's book code, chapter and verse.
            val text =
                ("$bookName $chapter:$verseText" + "\n https://verses.example/app/"
                        + getBibleVersion() + "/" + verseItem.livrocod + "/" + chapter + "/" + verse)
            val clip = ClipData.newPlainText(getString(R.string.versiculo), text)
            clipboard!!.setPrimaryClip(clip)
            Snackbar.make(binding.root.rootView, getString(R.string.copiarm), Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Pesquisa a quantidade de versículos de um capítulo.
     *
     * Esta consulta serve para que o leitor consiga navegar entre os versículos
     * corretamente sem a necessidade de consultar a web.
     * Esta consulta é feita localmente.
     * Faz a consulta no banco de dados dos versos do livro e capítulo informados.
     *
     * @param book Livro a ser consultado
     * @param chapter Capítulo do livro
     * @return Quantidade de versos do capítulo enviado
     */
    private fun countVerses(book: String, chapter: Int): Int {
        // The query groups by versiculo, so the count is the number of distinct verse numbers in
        // the chapter, and 0 if the chapter is absent. Navigation calls this on the main thread.
        val myDBHelper = BibleDatabaseHelper(applicationContext)
        try {
            myDBHelper.prepareDatabase()
        } catch (ioe: IOException) {
            System.out.print(ioe)
        }

        try {
            myDBHelper.openReadOnly()
        } catch (sqle: SQLException) {
            System.out.print(sqle)
        }

        val db = myDBHelper.writableDatabase

        val verseBlock = "livro = ? and capitulo = ? group by versiculo"
        val projectionColumns = arrayOf("livro", "capitulo", "versiculo", "texto")
        val c = db.query("bible", projectionColumns, verseBlock, arrayOf(book, chapter.toString()), null, null, null)
        val count = c.count

        c.close()
        myDBHelper.close()
        return count
    }

    /**
     * Steps back one verse, landing on the last verse of the previous chapter or book. Before the
     * first verse of book index 0, it wraps to book index 65, chapter 22, at that chapter's last
     * verse.
     */
    private fun previousVerse() {
        if (verse == 1) {
            if (chapter == 1) {
                if (bookIndex == 0) {
                    chapter = 22
                    bookCode = "66N"
                    bookIndex = 65
                    verse = countVerses("66N", 22)
                } else {
                    bookIndex--
                    bookCode = BibleUtils.getBookCode(bookIndex)
                    chapter = BibleUtils.getChapterCount(bookCode)
                    verse = countVerses(bookCode, chapter)
                }
            } else {
                chapter--
                verse = countVerses(bookCode, chapter)
            }
        } else {
            verse--
        }
        loadVerses()
    }

    /**
     * A missing key gives "", Gson returns null for empty input, and the elvis operator turns that
     * into an empty list.
     */
    fun loadStringList(key: String): ArrayList<String> {
        val gson = Gson()
        val json = prefs?.getString(key, "") ?: ""
        val type = object : TypeToken<ArrayList<String>>() {

        }.type

        return gson.fromJson<ArrayList<String>>(json, type) ?: ArrayList()
    }

    fun getBibleVersion(): String {
        return bibleVersion
    }

    /**
     * initializeVariables must run first so prefs exists, and setTheme must come before
     * super.onCreate for the theme to apply to this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        backupManager = BackupManager(this)
        initializeVariables()

        mode = prefs?.getInt("modo", 0)!!
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob)) ?: "acf"
        if (mode >= 1)
            setTheme(BibleUtils.themeForMode(mode, true))

        super.onCreate(savedInstanceState)
        binding = ActivityCompareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extras "livrod", "capd" and "verd" set the starting position, and bookIndex is
        // derived from the book code so the two stay in step.
        val bundle = intent.extras
        if (bundle != null) {
            try {
                bookCode = bundle.getString("livrod", "")
                bookIndex = BibleUtils.getBookIndex(bookCode)
                chapter = bundle.getInt("capd", 1)
                verse = bundle.getInt("verd", 1)
            } catch (e: Exception) {
                Log.v("Compare", e.toString())
            }
        }

        binding.versionButton.setOnClickListener {
            val intent = Intent(
                applicationContext,
                AdicionarVersaoActivity::class.java
            )
            startActivity(intent)
        }

        binding.minusButton.setOnClickListener {
            previousVerse()
        }

        binding.plusButton.setOnClickListener {
            nextVerse()
        }

        // The banner is created only when the "compra_noads" preference is false.
        if (!adsRemoved) {
            adView = AdView(this)
            binding.adViewContainer.addView(adView)
            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The container background turns black only once an ad has actually loaded.
                    binding.adViewContainer.setBackgroundColor(Color.BLACK)
                }
            })

            binding.adViewContainer.viewTreeObserver.addOnGlobalLayoutListener {
                if (!adLayoutHandled) {
                    adLayoutHandled = true
                    loadAd()
                }
            }
        }

        binding.versionButton.setText("+ " + getString(R.string.comparar_adicionar_versao))
        setTitle(getString(R.string.comparar_versoes))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_reorder, menu)

        // In light modes each menu icon is tinted white.
        val isLightMode = BibleUtils.lightTema(mode)

        if (isLightMode) {
            for(i in 0 until menu.size()){
                val item = menu.getItem(i)
                val drawable = item.icon

                if (drawable != null)
                {
                    // If we don't mutate the drawable, then all drawable's with this id will have a color
                    // filter applied to it.
                    drawable.mutate()
                    drawable.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }

            R.id.reorder -> {
                val intent = Intent(
                    applicationContext,
                    OrdenarVersaoctivity::class.java
                )
                startActivity(intent)

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        // Reloads on every resume, which gives the first load after onCreate and picks up changes
        // made in the version-picker or reorder screens.
        loadVerses()

        adView?.resume()
        super.onResume()
    }

    private fun initializeVariables() {
        // All settings here, including the theme mode, version, selected versions and ad purchase
        // flag, come from the private "Options" preferences file.
        prefs = getSharedPreferences("Options", AppCompatActivity.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        adsRemoved = prefs?.getBoolean("compra_noads", false) ?: false
    }
}
