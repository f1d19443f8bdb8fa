/*
 * Shows a Bible dictionary as a scrollable list of terms, each tied to a book, chapter and verse
 * parsed from its reference text. For Portuguese versions the entries come from a bundled
 * "term|reference" string array. For other versions they come from the `dicionario` table of a
 * database file, which is downloaded into app storage on first use. Parsing fills five parallel
 * arrays, which `buildResultList` turns into `BookItem` rows for `VerseCardAdapter`; it also
 * collects two-character prefixes that drive the jump picker and the floating letter label.
 * `onCreate` must allocate `letters` and `lettersIndex` before any load runs; search filtering and
 * collapse always work from the full `mNotesInfo` list.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario

import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import utils.BibleUtils
import app.bible.ui.VerseCardAdapter
import app.db.PlayServicesDatabaseHelper
import app.model.BookItem
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.util.Locale

/**
 * Activity behind the dictionary screen; it is its own SearchView listener, so typed text reaches
 * `onQueryTextChange`.
 */
class DicionarioActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    private val prefsName = "Options" // Nome das Preferências

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null //BACKUP AUTOMÁTICO
    private var modo = 0 //TEMA ESCURO
    /**
     * Number of loaded entries; it sets the size of all five parallel arrays when they are
     * reallocated.
     */
    private var entryCount = 0
    private var noAds: Boolean? = null //COMPRA REMOVER OS ANUNCIOS
    var bibleVersion: String? = null //VERSÃO DA BIBLIA
        private set

    /**
     * Index i in `resultTitles`, `resultTexts`, `books`, `chapters` and `verses` describes one
     * entry; the five are always reallocated together with `entryCount` elements.
     */
    private lateinit var resultTitles: Array<String?> // Declare resultTitles as a property
    private lateinit var resultTexts: Array<String?> // Declare resultTexts as a property

    var dbHelper: PlayServicesDatabaseHelper? = null
    private var cursor: Cursor? = null

    lateinit var chapters: Array<Int?>
    lateinit var verses: Array<Int?>
    lateinit var books: Array<String?>
    private var progressDialog: ProgressDialog? = null
    private var adapter: VerseCardAdapter? = null
    /**
     * Full, unfiltered list in load order; search, search collapse and `NotesScrollListener` all
     * read it, and the scroll listener indexes it by adapter position.
     */
    private lateinit var mNotesInfo: ArrayList<BookItem> // Lista de notas
    /**
     * Parallel to `lettersIndex`: `letters[k]` is a title prefix and `lettersIndex[k]` is the list
     * position of the first entry with it. Only `buildResultList` fills them, and it only appends.
     */
    private lateinit var letters: ArrayList<String>
    private lateinit var lettersIndex: ArrayList<Int>

    private var adView: AdView? = null
    /**
     * The global layout listener fires on every layout pass; this flag lets `loadAd` run only on
     * the first one.
     */
    private var adRequested = false

    private val fragmentTag = "DICIONARIO_FRAGMENT"

    // IMPLEMENTAÇÃO DO CARREGADOR DE TEXTO - DOWNLOADER
    var dbFilePath = ""
        /**
         * Set in `onCreate` to the app's files directory plus the chosen file name; `DownloadTask`
         * writes the downloaded bytes here.
         */
        private set
    /**
     * Placeholder only; `onCreate` overwrites it from `BibleUtils.getBaseUrl()` before any
     * download starts.
     */
    private var downloadUrl =
        "https://storage.example/dicionario/libplayservices.jpg"

    private lateinit var alphabet: Array<String>

    /**
     * Stores the book, chapter and verse of the clicked item in the preferences.
     */
    private val itemClickListener = View.OnClickListener { view ->

        // Get the index of the book, chapter and verse that the user has clicked on.
        val position = view.id

        // The clicked view's id is used as the index into the parallel arrays. For book code "41N"
        // with chapter 78, the stored array entry itself is rewritten to chapter 5, verse 15, so
        // later clicks on that item also see the new values.
        if (books[position]!!.contentEquals("41N")) {
            if (chapters[position] != null && chapters[position] == 78) {
                chapters[position] = 5
                verses[position] = 15
            }
        }
        // Saved under "livro", "cap" and "ver"; a null chapter or verse is saved as 1.
        prefsEditor!!.putString("livro", books[position])
        prefsEditor!!.putInt("cap", chapters[position] ?: 1)
        prefsEditor!!.putInt("ver", verses[position] ?: 1)

        // Commit all preference changes:
        prefsEditor!!.commit()
    }

    /**
     * Lists the collected prefixes in a dialog. Choosing item k scrolls the list so that position
     * `lettersIndex[k]` sits at the top, with offset 0; the positions refer to the unfiltered
     * list.
     */
    private fun showLetterPicker() {
        // Setup the strings for letter items.
        val builder = AlertDialog.Builder(this)

        val arrayAdapter = ArrayAdapter(this, android.R.layout.select_dialog_item, letters)

        builder.setNegativeButton(getString(android.R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }

        builder.setAdapter(arrayAdapter) { _, which ->
            val llm = findViewById<RecyclerView>(R.id.temasList).layoutManager as LinearLayoutManager?
            llm!!.scrollToPositionWithOffset(lettersIndex[which], 0)
        }
        builder.show()
    }


    // ########################### RESULT/NOTES BLOCK ######################################
    private fun buildResultList(): List<BookItem> {
        // Builds one `BookItem` per entry and replaces `mNotesInfo`. The book code goes into both
        // `verses` and `livro`, and a null chapter or verse becomes 0.
        mNotesInfo = ArrayList()
        var lastNote = ""

        for (i in resultTitles.indices) {
            val info = BookItem()
            info.verses = books[i]
            info.title = resultTitles[i]
            info.subtitle = resultTexts[i]
            info.cap = chapters[i] ?: 0
            info.ver = verses[i] ?: 0
            info.livro = books[i]

            // `nota` is the first two characters of the trimmed title, or the only one if the
            // title is one character long: "  Abraão" gives "Ab" and "A" gives "A". A null or
            // blank title throws here.
            val trimmedLetter = resultTitles[i]?.trim()?.substring(0, 1)
            var twoChars = trimmedLetter

            val trimmedStr = resultTitles[i]?.trim()
            if (trimmedStr!!.length > 1)
                twoChars = trimmedStr.substring(0, 2)

            info.nota = twoChars.toString()

            // Only neighbouring entries are compared. For titles "Abel", "Abraão", "Acaz" this
            // gives letters ["Ab","Ac"] and indexes [0,2]. The same prefix is recorded again if it
            // comes back after a different one.
            if (info.nota != lastNote) //Notetype
            {
                letters.add(info.nota)
                lettersIndex.add(i)
                lastNote = info.nota
            }

            mNotesInfo.add(info)
        }

        return mNotesInfo
    }

    /**
     * Keeps, in their original order, the items whose prefix or title contains the query, ignoring
     * case in the default locale. An empty query matches every item, because every string contains
     * "".
     */
    private fun filterNotes(notes: List<BookItem>, query: String): List<BookItem> {
        val lowerCaseQuery = query.lowercase(Locale.getDefault())
        val filteredNoteInfos: MutableList<BookItem> = ArrayList()

        for (noteInfo in notes) {
            val note = noteInfo.nota.lowercase(Locale.getDefault())
            val title = noteInfo.title.lowercase(Locale.getDefault())
            if (note.contains(lowerCaseQuery) || title.contains(lowerCaseQuery)) {
                filteredNoteInfos.add(noteInfo)
            }
        }

        return filteredNoteInfos
    }

    // ########################### GOOGLE FUNCTIONS BLOCK ######################################
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = findViewById<View>(R.id.ad_view_container).width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this,
                adWidth
            )
        }

    /**
     * Unit id and size must be set before `loadAd`. This runs from the global layout listener, so
     * `adSize` can read a measured container width.
     */
    private fun loadAd() {
        //DEFINIR PARAMETROS AO ANUNCIO
        adView?.adUnitId = getString(R.string.banner_dicionariobiblico)
        adView?.setAdSize(adSize)
        val builder: AdRequest.Builder = AdRequest.Builder()
        val adRequest: AdRequest = builder.build()
        adView?.loadAd(adRequest)
    }

    /**
     * For non-Portuguese versions, reads every row of `dicionario` (`termo`, `descricao`) sorted
     * by `termo`. Column 1 is the reference text that gets parsed, and column 0 the title. Any
     * exception in the load is logged and hides the spinner, leaving the list unset.
     */
    private fun queryLetter(context: Context, letterNo: Int) {
        try {
            alphabet = resources.getStringArray(R.array.alfa_arrays)
            if (!BibleUtils.isPortuguese(bibleVersion)) {
                val db = dbHelper!!.writableDatabase
                val columns = arrayOf("termo", "descricao")
                cursor = db.query(
                    "dicionario",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    "termo" + " ASC"
                )
            }
            Log.v("dicionario", "termo like '" + alphabet[letterNo - 1] + "%'")

            // With no cursor, the count is 0, so all arrays are empty and the list shows no rows.
            entryCount = cursor?.count ?: 0
            resultTitles = arrayOfNulls(entryCount)
            resultTexts = arrayOfNulls(entryCount)
            books = arrayOfNulls(entryCount)
            chapters = arrayOfNulls(entryCount)
            verses = arrayOfNulls(entryCount)

            for (i in 0 until entryCount) {
                cursor?.moveToPosition(i)
                books[i] = BibleUtils.bookCode(cursor?.getString(1))
                // The reference is split on ':'. The chapter comes from the last two characters
                // before the first colon; the verse comes from the start of the second part,
                // taking 1, 2 or 3 characters depending on its length.
                val array = cursor?.getString(1)!!.split(":").toTypedArray()

                chapters[i] = 1
                verses[i] = 1

                // Without a colon, the defaults chapter 1 and verse 1 stay.
                if (array.size >= 2) {
                    try {
                        // ";", " ", ",", ")" and "." are stripped before `toInt`. For "Gn 12:3"
                        // the last two characters "12" give chapter 12; for "Ex 3:14" they are "
                        // 3", which gives 3.
                        chapters[i] = array[0].substring(
                            array[0].length - 2,
                            array[0].length
                        )
                            .replace(";", "").replace(" ", "").replace(",", "")
                            .replace(")", "").replace(".", "").toInt()
                    } catch (e: NumberFormatException) {
                        chapters[i] = 1
                        Log.v("dicionario 1", e.localizedMessage)
                    }

                    // For "Jo 3:16", "16" has length 2 and gives 16. For "5, 7", length 4, the
                    // first three characters "5, " strip down to "5". For "14a" the result "14a"
                    // is not a number, so the verse stays 1.
                    if (array[1].length > 1) {
                        if (array[1].length == 2) {
                            try {
                                verses[i] = array[1].substring(0, 2)
                                    .replace(";", "").replace(" ", "").replace(",", "")
                                    .replace(")", "").replace(".", "").toInt()
                            } catch (e: NumberFormatException) {
                                verses[i] = 1
                                Log.v("dicionario 3", e.localizedMessage)
                            }
                        } else {
                            try {
                                verses[i] = array[1].substring(0, 3)
                                    .replace(";", "").replace(" ", "").replace(",", "")
                                    .replace(")", "").replace(".", "").toInt()
                            } catch (e: NumberFormatException) {
                                verses[i] = 1
                                Log.v("dicionario 4", e.localizedMessage)
                            }
                        }
                    } else if (array[1].isNotEmpty()) {
                        try {
                            verses[i] = array[1].substring(0, 1)
                                .replace(";", "").replace(" ", "").replace(",", "")
                                .replace(")", "").replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 2", e.localizedMessage)
                        }
                    }
                }
                resultTitles[i] = cursor?.getString(0)
                resultTexts[i] = cursor?.getString(1)
            }

            // `buildResultList` appends to `letters`, so `onCreate` must already have created
            // them; the spinner is hidden only after the adapter is attached.
            adapter = VerseCardAdapter(buildResultList(), applicationContext)
            findViewById<RecyclerView>(R.id.temasList).adapter = adapter
            findViewById<View>(R.id.progressBarCenter).visibility = View.GONE
        } catch (ex: Exception) {
            Log.v("dicionario", ex.toString())
            findViewById<View>(R.id.progressBarCenter).visibility = View.GONE
        } finally {
            // The cursor can be closed here because every value has already been copied into the
            // arrays.
            cursor?.close()
        }
    }

    // ############################### SEARCHVIEW BLOCK #######################################
    override fun onQueryTextChange(newText: String): Boolean {
        // Runs on every keystroke against the full list. If the adapter or `mNotesInfo` does not
        // exist yet, for example during a download, the exception is only logged.
        try {
            // Filter the result list with the new query
            val filteredList = filterNotes(mNotesInfo, newText)

            // Pass the filtered list to the adapter and update the RecyclerView
            adapter!!.replaceItems(filteredList)
        } catch (ex: Exception) {
            Log.v("dicionario", ex.localizedMessage)
        }
        return true
    }

    /**
     * Returning false leaves submit to the SearchView default; filtering has already happened as
     * the text changed.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    // ########################### MAIN BLOCK #############################################
    override fun onCreate(savedInstanceState: Bundle?) {
        //BACKUP AUTOMÁTICO
        backupManager = BackupManager(this)

        // Carrega as preferências:
        prefs = getSharedPreferences(
            prefsName, MODE_PRIVATE
        )
        // `itemClickListener` writes through this single editor.
        prefsEditor = prefs?.edit()
        //COMPRA REMOVER OS ANUNCIOS
        noAds = prefs?.getBoolean("compra_noads", false)
        //TEMA ESCURO
        modo = prefs?.getInt("modo", 0)!!
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))

        //TEMA ESCURO OU CLARO
        if (modo >= 1) {
            // The theme is applied before `super.onCreate` and `setContentView`, so views inflated
            // from the layout pick it up.
            setTheme(BibleUtils.themeForMode(modo, true))
        }

        super.onCreate(savedInstanceState)

        //TEMA ESCURO
        setContentView(R.layout.activity_temas_main)

        Log.v("dicionario", "Entrei 1")

        // IMPLEMENTAÇÃO DO CARREGADOR DE TEXTO - DOWNLOADER
        val libName = if (BibleUtils.isPortuguese(bibleVersion)) {
            "libplayservicesPT.jpg"
        } else {
            "libplayservices.jpg"
        }
        // The file name depends on the version, so Portuguese and other versions read and write
        // different paths under `filesDir`.
        downloadUrl = BibleUtils.getBaseUrl() + "/dicionario/$libName"
        dbFilePath = "$filesDir/$libName"

        // new result data structures
        letters = ArrayList()
        lettersIndex = ArrayList()

        findViewById<RecyclerView>(R.id.temasList).setHasFixedSize(true)
        val llm = LinearLayoutManager(this)
        llm.orientation = LinearLayoutManager.VERTICAL
        // The same layout manager is passed to `NotesScrollListener`, which asks it for the first
        // visible position.
        findViewById<RecyclerView>(R.id.temasList).layoutManager = llm

        // the listener that shows the letter of the first visible item
        findViewById<RecyclerView>(R.id.temasList).addOnScrollListener(
            NotesScrollListener(llm, this)
        )
        Log.v("dicionario", "Entrei 2")

        // Portuguese versions never touch the database. Each array item must contain a '|',
        // because `split[1]` is read; resource order is kept, with no sorting, so prefix positions
        // follow that order.
        if (BibleUtils.isPortuguese(bibleVersion)) {
            val stringArray = resources.getStringArray(R.array.dicionariopt)
            entryCount = stringArray.size
            resultTitles = arrayOfNulls(entryCount)
            resultTexts = arrayOfNulls(entryCount)
            books = arrayOfNulls(entryCount)
            chapters = arrayOfNulls(entryCount)
            verses = arrayOfNulls(entryCount)

            for (i in 0 until entryCount) {
                val line = stringArray[i]
                val split = line.split("|")

                // The same colon parsing as in `queryLetter` runs on the text after the '|'.
                books[i] = BibleUtils.bookCode(split[1])
                val array = split[1].split(":").toTypedArray()

                chapters[i] = 1
                verses[i] = 1

                if (array.size >= 2) {
                    try {
                        chapters[i] = array[0].substring(array[0].length - 2, array[0].length)
                            .replace(";", "").replace(" ", "").replace(",", "")
                            .replace(")", "").replace(".", "").toInt()
                    } catch (e: NumberFormatException) {
                        chapters[i] = 1
                        Log.v("dicionario 1", e.localizedMessage)
                    }

                    if (array[1].length > 1) {
                        if (array[1].length == 2) {
                            try {
                                verses[i] = array[1].substring(0, 2)
                                    .replace(";", "").replace(" ", "").replace(",", "")
                                    .replace(")", "").replace(".", "").toInt()
                            } catch (e: NumberFormatException) {
                                verses[i] = 1
                                Log.v("dicionario 3", e.localizedMessage)
                            }
                        } else {
                            try {
                                verses[i] = array[1].substring(0, 3)
                                    .replace(";", "").replace(" ", "").replace(",", "")
                                    .replace(")", "").replace(".", "").toInt()
                            } catch (e: NumberFormatException) {
                                verses[i] = 1
                                Log.v("dicionario 4", e.localizedMessage)
                            }
                        }
                    } else if (array[1].isNotEmpty()) {
                        try {
                            verses[i] = array[1].substring(0, 1)
                                .replace(";", "").replace(" ", "").replace(",", "")
                                .replace(")", "").replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 2", e.localizedMessage)
                        }
                    }
                }

                // The title is the text before the '|' and the reference text is the text after
                // it.
                resultTitles[i] = split[0]
                resultTexts[i] = split[1]
            }

            adapter =
                VerseCardAdapter(buildResultList(), applicationContext)
            findViewById<RecyclerView>(R.id.temasList).adapter = adapter
            findViewById<View>(R.id.progressBarCenter).visibility = View.GONE
        } else {
            // Open our helper database:
            dbHelper =
                PlayServicesDatabaseHelper(this)

            // If the database file is already present, it is prepared, opened and loaded at once.
            // Otherwise the download runs first, and `onPostExecute` repeats these same steps.
            if (dbHelper!!.databaseExists()) {
                // Access the database:
                try {
                    dbHelper!!.prepareDatabase()
                } catch (ioe: IOException) {
                    // An `IOException` is turned into an `Error`, which nothing in this class
                    // catches, so the activity fails to start.
                    throw Error("Unable to create database")
                }

                try {
                    dbHelper!!.openDatabase()
                } catch (sqle: SQLException) {
                    throw sqle
                }
                queryLetter(this, 1)

            } else
            //download from InternetStorage
            {
                // Runs asynchronously, so `onCreate` returns with the spinner still visible and no
                // adapter yet.
                DownloadTask().execute(downloadUrl)
            }
        }

        // Cria o adView.
        if (noAds == false) {
            // An ad is built only when the stored flag is exactly false; the default read is
            // false, so ads show until the flag is set.
            adView = AdView(this)
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The container turns black only after an ad has actually loaded.
                    findViewById<View>(R.id.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            }

            // Add the ad view to the ad container.
            val adContainer = findViewById<ViewGroup>(R.id.ad_view_container)
            adContainer.addView(adView)
            // The listener is never removed, so `adRequested` is what limits `loadAd` to one call,
            // made once the container has been measured.
            findViewById<View>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener {
                if (!adRequested) {
                    adRequested = true
                    loadAd()
                }
            }
        }

        title = getString(R.string.dicionario)

        // Set the floating action button to jump:
        findViewById<View>(R.id.floatButton).setOnClickListener { showLetterPicker() }
        Log.v("dicionario", "Entrei 3")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.menu_temas_biblia, menu)

        //TEMA ESCURO
        val menuColor = BibleUtils.lightTema(modo)
        // `mutate()` gives each icon its own state, so the white filter does not spread to other
        // users of the same drawable resource.
        if (menuColor) {
            val drawalbeItemNum = menu.size()
            for (i in 0 until drawalbeItemNum) {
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

        val menuItem = menu.findItem(R.id.action_search)
        // The action view must be a `SearchView`, otherwise this cast throws.
        val searchView = MenuItemCompat.getActionView(menuItem) as SearchView
        searchView.setOnQueryTextListener(this)
        MenuItemCompat.setOnActionExpandListener(
            menuItem,
            object : MenuItemCompat.OnActionExpandListener {
                // Closing search puts back the full list; if no adapter exists yet, the exception
                // is dropped silently.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    // Restore the original list of items when the SearchView is closed
                    try {
                        adapter!!.replaceItems(mNotesInfo)
                    } catch (ex: Exception) {
                    }
                    // Returning true lets the collapse go ahead.
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }
            })
        return true
    }

    override fun onDestroy() {
        // The ad is destroyed here, with the database closing, before the activity itself is torn
        // down.
        dbHelper?.close()
        adView?.destroy()
        super.onDestroy()
    }


    // ########################### BACK BUTTON BLOCK ######################################
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's home arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        adView?.resume()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Rows already live in the arrays, so closing the database does not empty the shown list;
        // nothing in this class reopens it on restart.
        dbHelper?.close()
    }

    // ########################### SUPPORT CLASS BLOCK ######################################
    inner class DownloadTask : AsyncTask<String?, String?, String?>() {

        /**
         * `doInBackground` always returns null, so success is passed to `onPostExecute` through
         * this field as "true" or "false".
         */
        private var result: String = ""

        override fun doInBackground(vararg urls: String?): String? {
            try {
                val url = URL(urls[0])
                val connection = url.openConnection()
                connection.connect()

                // If the server sends no length, the value is -1 and the percentages come out
                // negative; a length of 0 makes the division throw, and the catch marks the
                // download failed.
                val lenghtOfFile = connection.contentLength
                // Bytes are read through `url.openStream()`, a separate stream from the connection
                // that was used only for the length.
                val input = BufferedInputStream(url.openStream())
                try {
                    val output: OutputStream = FileOutputStream(dbFilePath)
                    try {
                        // The file is copied 1 KB at a time. For a 2,048,000-byte file, 1,024,000
                        // bytes read gives progress "50".
                        val data = ByteArray(1024)
                        var total: Long = 0
                        var count: Int
                        // `read` returns -1 at end of stream; `count` holds the number of bytes
                        // actually filled in this pass.
                        while (input.read(data).also { count = it } != -1) {
                            total += count.toLong()

                            publishProgress("" + (total * 100 / lenghtOfFile).toInt())

                            output.write(data, 0, count)
                        }
                    } finally {
                        // The nested finally blocks close the output first and then the input,
                        // even when a read or write fails.
                        output.close()
                    }
                } finally {
                    input.close()
                }
                result = "true"
            } catch (e: Exception) {
                Log.v("dicionario", e.localizedMessage)
                result = "false"
            }
            return null
        }

        /**
         * Runs on the UI thread before the background work. The horizontal bar's default maximum
         * of 100 matches the percentages sent. Cancelling the dialog only closes it; the task
         * keeps running.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            progressDialog = ProgressDialog(this@DicionarioActivity)
            progressDialog?.setMessage(getString(R.string.progress_downloading))
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog?.setCancelable(true)
            progressDialog?.show()
        }

        override fun onProgressUpdate(vararg progress: String?) {
            if (progressDialog != null) {
                // Each percentage is sent as a string and turned back into an Int here.
                progressDialog?.progress = progress[0]!!.toInt()
            }
        }

        /**
         * Runs on the UI thread after the copy. On success, for non-Portuguese versions, it builds
         * the helper and loads the list the same way `onCreate` does. An `Error` from
         * `prepareDatabase` is not an `Exception`, so it escapes both handlers.
         */
        override fun onPostExecute(s: String?) {
            try {
                progressDialog?.dismiss()

                if (result.equals("true", ignoreCase = true)) {
                    try {
                        if (!BibleUtils.isPortuguese(bibleVersion)) {
                            // Open our helper database:
                            dbHelper = PlayServicesDatabaseHelper(
                                this@DicionarioActivity
                            )

                            try {
                                dbHelper?.prepareDatabase()
                            } catch (ioe: IOException) {
                                throw Error("Unable to create database")
                            }

                            try {
                                dbHelper?.openDatabase()
                            } catch (sqle: SQLException) {
                                throw sqle
                            }
                            queryLetter(this@DicionarioActivity, 1)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (ex: Exception) {
                Log.v("dicionario", ex.localizedMessage)
            }
        }
    }

    /**
     * Nested class that holds its own activity reference, so it can read the private `mNotesInfo`.
     */
    class NotesScrollListener(
        private val llm: LinearLayoutManager,
        private val activity: DicionarioActivity
    ) : RecyclerView.OnScrollListener() {
        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int
        ) {
            super.onScrolled(recyclerView, dx, dy)

            try {
                // On every scroll event, the prefix of the first visible row goes into
                // `letterFloat`. An empty list returns -1 here, and the failed lookup is only
                // logged.
                val index = llm.findFirstVisibleItemPosition()

                val letterView = activity.findViewById<TextView>(R.id.letterFloat)
                letterView.text =
                    activity.mNotesInfo[index].nota
            } catch (ex: Exception) {
                Log.v("dicionario", ex.localizedMessage)
            }
        }
    }
}
