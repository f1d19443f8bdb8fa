/*
 * Presents a three-page picker (book, chapter, verse) over an offline Bible database and remembers
 * the reader's place in SharedPreferences under "livro", "cap" and "ver". Activity fields hold the
 * shared state: the chosen book code, chapter and verse, and the chapter and verse counts read
 * from the "bible" table. Each pick on one page updates that state, commits it, and calls
 * notifyDataSetChanged; getItemPosition returns POSITION_NONE, so every page is rebuilt from the
 * new values before the pager moves to the next page. A verse pick logs an analytics event and
 * opens the reading screen. The activity also handles book-name search, alphabetical sorting, a
 * list or grid toggle, and an optional adaptive banner ad.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.SlidingTabLayout
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo.IntroCapituloAPOActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history.HistoryActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.introducao.IntroducaoGeralActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.IntroducaoMsgActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import app.db.BibleDatabaseHelper
import utils.BibleUtils
import app.bible.ui.BookInfo
import app.bible.ui.BookListAdapter
import app.bible.ui.ChapterAdapter
import app.bible.ui.ChapterGridAdapter
import app.bible.ui.IndexComparator
import app.bible.ui.LetterIconDrawable
import java.io.IOException
import java.text.Normalizer
import java.util.ArrayList
import java.util.Arrays

/**
 * Acts as the SearchView listener for the book list. Its state is loaded from the "Options"
 * preferences in onCreate, and BookPagerAdapter reads it whenever a page is built.
 */
class LivroActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    /**
     * Read from the "compra_noads" preference. When true, no AdView is created and the floating
     * button keeps its default margin.
     */
    var adsRemoved = false
        private set
    /**
     * Makes the ad load only once, even though the global layout listener that starts the load
     * fires on every layout pass.
     */
    private var adLoaded = false


    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var context: Context? = null

    /**
     * Number of grid columns, computed once in onCreate as screen width divided by a per-size item
     * width. The chapter, verse and book grids all use it.
     */
    var gridColumns = 0
        private set

    /**
     * Distinct chapters of selectedBook, which sets how many cells the chapter page shows. It is
     * recounted whenever a book is picked.
     */
    var chapterCount = 0
    /**
     * Distinct verses of selectedBook at the current chapter, which sets how many cells the verse
     * page shows. It is recounted whenever a book or chapter is picked.
     */
    var verseCount = 0
    var chapter = 0
    var verse = 0
    /**
     * Book code, as stored under the "livro" preference and used in every SQL filter on the
     * "bible" table.
     */
    var selectedBook: String? = null
    var bibleVersion: String? = null
        private set

    lateinit var adapter: BookListAdapter
    lateinit var verseAdapter: ChapterGridAdapter

    lateinit var gridAdapter: ChapterAdapter

    /**
     * The full book list built for page 0 in list mode. Collapsing the search restores it and
     * filterBooks searches it. It stays null until list mode has built page 0 at least once.
     */
    private var books: MutableList<BookInfo>? = null

    lateinit var dbHelper: BibleDatabaseHelper
    lateinit var bookNames: Array<String>
    lateinit var bookAbbreviations: Array<String>

    /**
     * Maps each display position to the book's index in the default order. It holds 0..n-1
     * unsorted, or the sorted permutation in alphabetical mode. Every lookup of a book code or
     * abbreviation by position goes through it.
     */
    lateinit var bookIndexes: Array<Int>

    /**
     * 0 keeps the default order and 1 sorts alphabetically. It is read from the "sort" preference,
     * and a change only takes effect after the activity restarts.
     */
    var sortMode = 0
        private set
    var themeMode = 0
        private set

    /**
     * Chooses list or grid for page 0. It is reread from the "gridon" preference each time a page
     * is built, so the FAB toggle takes effect on the next rebuild.
     */
    var gridOn = false

    /**
     * Assigned only in onCreateOptionsMenu. Any earlier use throws, and the callers wrap it in
     * try/catch.
     */
    lateinit var searchItem: MenuItem
    lateinit var sortItem: MenuItem

    private lateinit var adView: AdView

    private var analytics: FirebaseAnalytics? = null

    private val tag = "maintag"

    /**
     * Matches books whose title, lowercased and stripped of accents, contains the query treated
     * the same way. For example, "GÊN" becomes "gen" and matches "Gênesis". When models is null
     * the NullPointerException is caught and an empty list is returned. It also scrolls the
     * recycler back to the top.
     */
    private fun filterBooks(models: List<BookInfo>?, query: String): List<BookInfo> {
        var query = query
        val filteredModeList: MutableList<BookInfo> = ArrayList()
        try {

            query = query.lowercase()
            query = removeAccents(query)


            for (model in models!!) {
                var text = model.title
                text = text.lowercase()
                text = removeAccents(text)
                if (text.contains(query)) {
                    filteredModeList.add(model)
                }
            }
            findViewById<RecyclerView>(R.id.recycler).scrollToPosition(0)
        } catch (e: Exception) {
        }
        return filteredModeList
    }


    // Verses in the selected book's current chapter, for the verse page.
    private fun countVerses(database: SQLiteDatabase): Int {
        val cursor = database.query(
            "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
            "livro = ? and capitulo = ? group by versiculo",
            arrayOf(selectedBook, chapter.toString()), null, null, null
        )
        val count = cursor.count
        cursor.close()
        return count
    }

    /**
     * Converts the ad container width from pixels to dp for the adaptive banner API. Before layout
     * the container width is 0, so it falls back to the full screen width. For example, 1080 px at
     * density 2.75 gives 392 dp.
     */
    private fun computeAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // Reads the container's current width. It is non-zero only after layout, which is why
        // loadAd is deferred to the global layout listener.
        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_container).width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * The ad unit and size must both be set before loadAd. Any failure is swallowed, so the
     * container simply stays empty.
     */
    private fun loadAd() {
        try {
            adView.setAdUnitId(getString(R.string.banner_vazios))
            adView.setAdSize(computeAdSize())
            val request = AdRequest.Builder().build()
            adView.loadAd(request)
        } catch (e: Exception) {
        }
    }

    /**
     * The positive button opens the subscription screen. The negative button does nothing beyond
     * dismissing the dialog.
     */
    fun showBuyDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.apobuydialogtext))
            .setTitle(getString(R.string.apobuydialogtitle))
            .setCancelable(true)

            .setPositiveButton(getString(R.string.nivbuydialogviewprice)) { dialog: DialogInterface?, id: Int ->
                startActivity(Intent(this, com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity::class.java))
            }

            .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface?, id: Int ->
            }
        builder.show()
    }

    /**
     * NFD splits each accented letter into its base letter followed by combining marks, and the
     * regex deletes those marks. For example, "ê" becomes "e".
     */
    fun removeAccents(str: String): String {
        var str = str
        str = Normalizer.normalize(str, Normalizer.Form.NFD)
        str = Regex("[\\p{InCombiningDiacriticalMarks}]").replace(str, "")
        return str
    }

    /**
     * Filtering only applies when the query is non-empty. Clearing the text leaves the last
     * filtered list shown until the search collapses, and the collapse handler restores the full
     * list.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        val filteredModelList: List<BookInfo> = filterBooks(books, newText)
        if (newText.length >= 1) {
            adapter.setItems(filteredModelList)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * The order matters here. Preferences and theme are read before super.onCreate, the book order
     * is fixed before the pager is built, and the counts are queried before pages that depend on
     * them are shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        context = this
        backupManager = BackupManager(context)
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        editor = preferences!!.edit()

        // Defaults of book "01O", chapter 1 and verse 1 apply on first launch.
        selectedBook = preferences!!.getString("livro", "01O")
        chapter = preferences!!.getInt("cap", 1)
        verse = preferences!!.getInt("ver", 1)

        bibleVersion = preferences!!.getString("versaob", getString(R.string.versaob))
        bookNames = BibleUtils.getBookNames(bibleVersion, context)
        // Starts filled with nulls despite the cast. Both branches of the sort block below fill
        // every slot before any page reads it.
        bookIndexes = arrayOfNulls<Int>(bookNames.size) as Array<Int>
        sortMode = preferences!!.getInt("sort", 0)

        themeMode = preferences!!.getInt("modo", 0)
        val tabCapo = preferences!!.getInt("tabcapo", 0)

        adsRemoved = preferences?.getBoolean("compra_noads", false) ?: false
        gridOn = preferences!!.getBoolean("gridon", false)

        // Portuguese abbreviations are used when the version matches "pt", and English ones
        // otherwise. They are indexed by a book's default-order index.
        val checkLingua = BibleUtils.checkLingua(bibleVersion, "pt")
        bookAbbreviations = if (checkLingua) {
            resources.getStringArray(R.array.ablivros_pt)
        } else {
            resources.getStringArray(R.array.ablivros_en)
        }


        // Appends this screen's class name to a growing numbered list of preference keys. For
        // example, with tfragment_size 4, "tfragment_4" is written and the size becomes 5. It runs
        // on each creation, including the restart after a sort toggle.
        val tfragment_size = preferences!!.getInt("tfragment_size", 0)
        editor!!.putString("tfragment_$tfragment_size", LivroActivity::class.java.getSimpleName())
        editor!!.putInt("tfragment_size", tfragment_size + 1)
        editor!!.commit()

        // setTheme must run before super.onCreate and setContentView so that the inflated views
        // pick up the theme's attributes.
        if (themeMode >= 1) {
            setTheme(BibleUtils.themeForMode(themeMode, true))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragmentlivro_main)



        analytics = FirebaseAnalytics.getInstance(this)

        // Alphabetical order: sort by the accent-free names and remember the original indexes
        if (sortMode == 1) {
            val books = arrayOfNulls<String>(bookNames.size)
            for (j in bookNames.indices) books[j] = Normalizer.normalize(bookNames[j], Normalizer.Form.NFD)
            // After NFD, removing everything outside ASCII drops the combining marks, so accented
            // and plain letters sort together.
            for (k in books.indices) books[k] = books.get(k)!!.replace("[^\\p{ASCII}]".toRegex(), "")

            val indexComparator = IndexComparator(books as Array<String>?)
            bookIndexes = indexComparator.indices()

            Arrays.sort(bookIndexes, indexComparator)

            val sortedarray = arrayOfNulls<String>(bookNames.size)

            for (l in sortedarray.indices) sortedarray[l] = bookNames.get(bookIndexes.get(l))

            bookNames = sortedarray as Array<String>
        } else {
            // The identity mapping means display position equals default index in the unsorted
            // order.
            for (i in bookNames.indices) {
                bookIndexes[i] = i
            }
        }

        findViewById<ViewPager>(R.id.viewpager).adapter = BookPagerAdapter()
        findViewById<SlidingTabLayout>(R.id.sliding_tabs).setFittingChildren(true)
        findViewById<SlidingTabLayout>(R.id.sliding_tabs).setTabType(SlidingTabLayout.TabType.TEXT)
        // Themes 1 and 15 keep the tab layout's default title color. Every other theme forces
        // black titles.
        if (themeMode != 1 && themeMode != 15) {
            findViewById<SlidingTabLayout>(R.id.sliding_tabs).setTitleColor(ContextCompat.getColor(this, R.color.black))
        }
        val colorAccent = BibleUtils.getColorFromAttr(this, R.attr.colorAccent)
        findViewById<SlidingTabLayout>(R.id.sliding_tabs)
            .setSelectedIndicatorColors(colorAccent)
        findViewById<SlidingTabLayout>(R.id.sliding_tabs).setViewPager(findViewById(R.id.viewpager))
        // Keeps the menu in step with the page: scrolling rebuilds it, and a selection hides or
        // shows items directly.
        findViewById<ViewPager>(R.id.viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Fires on every scroll frame. onCreateOptionsMenu then re-applies search and
                    // sort visibility for the current page.
                    invalidateOptionsMenu()
                }

                // Hides the soft keyboard and keeps search and sort to page 0 only. On page 0,
                // search shows only in list mode, and sort visibility is left as it was. When
                // nothing has focus, currentFocus is null and the catch skips the rest.
                override fun onPageSelected(i:Int) {
                    try {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        val view = currentFocus
                        val binder = view!!.windowToken
                        imm.hideSoftInputFromWindow(binder, 0)

                        if (i > 0) {
                            searchItem.setVisible(false)
                            sortItem.setVisible(false)
                        } else {
                            searchItem.setVisible(!gridOn);
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onPageScrollStateChanged(i:Int) {
                }
            }
            )

        // Picks an item width by screen width. For example, 600 px uses 80 for 7 columns, 1080 px
        // uses 120 for 9 columns, and 1440 px uses 228 for 6 columns.
        val screenWidth = windowManager.defaultDisplay.width
        val itemWidth = if (screenWidth < 720) {
            80
        } else {
            if (screenWidth >= 1024) {
                228
            } else {
                120
            }
        }
        gridColumns = screenWidth / itemWidth


        dbHelper = BibleDatabaseHelper(context)

        // A copy failure turns into an Error, which ends startup because every page needs the
        // database.
        try {
            dbHelper.prepareDatabase()
        } catch (e: IOException) {
            throw Error("Unable to create database")
        }

        try {
            dbHelper.openReadOnly()
        } catch (sqle: SQLException) {
            throw sqle
        }
        // Counts chapters in the restored book and verses in the restored chapter, so pages 1 and
        // 2 have sizes before any pick. Failures leave both counts at 0.
        try {
            val database: SQLiteDatabase = dbHelper.writableDatabase
            var cursor: Cursor = database.query(
                "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
                "livro = '$selectedBook' group by capitulo",
                null, null, null, null
            )
            chapterCount = cursor.count
            cursor.close()


            cursor = database.query(
                "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
                "livro = '$selectedBook' and capitulo = '$chapter' group by versiculo",
                null, null, null, null
            )
            verseCount = cursor.count
            cursor.close()
        } catch (ex: Exception) {
        }

        // The "tabcap" extra or a one-shot "tabcapo" preference opens the chapter page directly.
        // The preference is reset to 0 so it only acts once.
        val action = intent.getStringExtra("tabcap")
        if (action != null && action.contentEquals("tabcap")) {
            findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        }

        if (tabCapo == 1) {
            findViewById<ViewPager>(R.id.viewpager).currentItem = 1
            editor!!.putInt("tabcapo", 0)
            editor!!.commit()
        }

        // ViewPager does not accept a limit below 1 and falls back to its default, so neighbouring
        // pages are still built ahead of time.
        findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = 0

        // The AdView is created only here. The lifecycle methods below check isInitialized because
        // it stays unset when ads are removed.
        if (!adsRemoved) {
            adView = AdView(this)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(R.id.ad_container).setBackgroundColor(Color.BLACK)
                }
            })

            findViewById<FrameLayout>(R.id.ad_container).addView(adView)
            // Defers the request until layout has given the container a real width, and the flag
            // limits it to the first layout.
            findViewById<FrameLayout>(R.id.ad_container).viewTreeObserver.addOnGlobalLayoutListener {
                if (!adLoaded) {
                    adLoaded = true
                    loadAd()
                }
            }
        }
    }


    /**
     * Clears the menu and inflates it again, because invalidateOptionsMenu calls this repeatedly
     * while paging. Icons are tinted white when BibleUtils.lightTema reports the theme that way.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.clear()
        menuInflater.inflate(R.menu.menu_history_book, menu)

        try {
            if (BibleUtils.lightTema(themeMode)) {
                for (i in 0 until menu.size()) {
                    val drawable = menu.getItem(i).icon
                    drawable?.mutate()?.setColorFilter(
                        ContextCompat.getColor(
                            this, R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }


            searchItem = menu.findItem(R.id.action_search)
            sortItem = menu.findItem(R.id.sort)

            // Routes typing to onQueryTextChange through this activity's listener.
            val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView.setOnQueryTextListener(this)

            MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Restores the unfiltered list when search closes. In grid mode adapter may be
                // uninitialized, which throws.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {


                    adapter.setItems(books)

                    return true
                }
            })

            // Mirrors onPageSelected, so a rebuilt menu keeps items hidden off page 0.
            if (findViewById<ViewPager>(R.id.viewpager).currentItem > 0) {
                searchItem.setVisible(false)
                sortItem.setVisible(false)
            } else {
                searchItem.setVisible(!gridOn)
            }
        } catch (e: Exception) {
        }

        return true
    }

    /**
     * Builds each of the three pages from the same layout and configures them by position: 0 for
     * books, 1 for chapters and 2 for verses. Every rebuild reads the activity's current book,
     * counts and mode.
     */
    inner class BookPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            var button: Button

            val view = layoutInflater.inflate(R.layout.livrolista, container, false)

            // Each page reads the preference again so the FAB icon shows the mode the toggle would
            // switch to.
            gridOn = preferences!!.getBoolean("gridon", false)
            if (gridOn) {
                view.findViewById<FloatingActionButton>(R.id.fab)
                    .setImageResource(R.drawable.ic_view_list_black_24dp)
            } else {
                view.findViewById<FloatingActionButton>(R.id.fab)
                    .setImageResource(R.drawable.ic_grid_on_black_24dp)
            }
            // Flips the list or grid preference, rebuilds every page and returns to the book page.
            view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener() { v: View? ->
                if (gridOn) {
                    editor!!.putBoolean("gridon", false)
                    editor!!.commit()
                    val mViewPager: ViewPager = findViewById<ViewPager>(R.id.viewpager)
                    mViewPager.adapter!!.notifyDataSetChanged()
                    mViewPager.currentItem = 0
                } else {
                    editor!!.putBoolean("gridon", true)
                    editor!!.commit()
                    val mViewPager: ViewPager = findViewById<ViewPager>(R.id.viewpager)
                    mViewPager.adapter!!.notifyDataSetChanged()
                    mViewPager.currentItem = 0
                }
            }
            view.findViewById<FloatingActionButton>(R.id.fab).bringToFront()


            // Lifts the FAB above the banner by the banner height in pixels plus 67.
            if (!adsRemoved) {
                val lp =
                    view.findViewById<FloatingActionButton>(R.id.fab).layoutParams as RelativeLayout.LayoutParams
                lp.setMargins(0, 0, 0, computeAdSize().getHeightInPixels(this@LivroActivity) + 67)
                view.findViewById<FloatingActionButton>(R.id.fab).layoutParams = lp
            }


            container.addView(view)
            // The book page shows either a list with progress and letter icons, or a grid of
            // abbreviations, depending on gridOn.
            if (position == 0) {
                view.findViewById<FloatingActionButton>(R.id.fab).show()
                view.findViewById<Button>(R.id.button).visibility = View.GONE

                view.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
                view.findViewById<RecyclerView>(R.id.recycler)
                    .setItemAnimator(DefaultItemAnimator())

                gridOn = preferences!!.getBoolean("gridon", false)
                if (!gridOn) {
                    val layoutManager =
                        LinearLayoutManager(context)
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
                    // The last book's default index is converted to its display position when
                    // sorted. If the code is missing, indexOf returns -1.
                    var lastBook: Int = BibleUtils.getBookIndex(selectedBook)

                    if (sortMode == 1) {
                        val indexes: List<Int> = bookIndexes.toList()
                        val indexOf: Int = indexes.indexOf(lastBook)
                        lastBook = indexOf
                    }
                    layoutManager.scrollToPositionWithOffset(lastBook, 0)
                    view.findViewById<RecyclerView>(R.id.recycler).setLayoutManager(layoutManager)

                    // The list is rebuilt from scratch on every rebuild of page 0, and filterBooks
                    // and the collapse handler use it.
                    books = ArrayList<BookInfo>()
                    for (i in bookNames.indices) {
                        // In the default order, display indexes 39 and up use icon_colors and the
                        // rest use biblia_texto. Sorted order uses biblia_texto for every book.
                        val color: Int = if (sortMode != 1) {
                            if (i >= 39) {
                                ContextCompat.getColor(
                                    this@LivroActivity, R.color.icon_colors
                                )
                            } else {
                                ContextCompat.getColor(
                                    this@LivroActivity, R.color.biblia_texto
                                )
                            }
                        } else {
                            ContextCompat.getColor(
                                this@LivroActivity, R.color.biblia_texto
                            )
                        }


                        val book = BookInfo()
                        book.key = bookNames[i]
                        // Reading progress per book comes from "readtotal_" plus the book code.
                        // For example, 3 of 50 chapters gives integer 300/50 = 6, so "6%" and
                        // "3/50".
                        val chaptersRead = preferences!!.getInt(
                            "readtotal_" + BibleUtils.getBookCode(bookIndexes[i]),
                            0
                        )
                        val chapterCount = BibleUtils.getChapterCount(BibleUtils.getBookCode(bookIndexes[i]))
                        val percentage = chaptersRead * 100 / chapterCount
                        book.level = (i + 20).toByte()
                        book.subtitle = "$percentage%"
                        book.label = "$chaptersRead/$chapterCount"
                        // Marks only the row at the last-read position.
                        book.enabled = lastBook == i
                        // The default icon text is the first two letters of the name without
                        // spaces. Versions matching "pt" or "en" replace it with the stored
                        // abbreviation.
                        var initial_book = bookNames[i].replace(" ", "").substring(0, 2)
                        if (BibleUtils.checkLingua(bibleVersion, "pt")) {
                            initial_book = bookAbbreviations[bookIndexes[i]]
                        }
                        if (BibleUtils.checkLingua(bibleVersion, "en")) {
                            initial_book = bookAbbreviations[bookIndexes[i]]
                        }

                        book.icon = LetterIconDrawable(initial_book, color)
                        book.description = BibleUtils.getBookCode(bookIndexes[i])
                        books!!.add(book)
                    }

                    // A tap reads the book code from the row's tag. It then resets to chapter 1
                    // and verse 1, recounts chapters and verses, commits the position and moves to
                    // the chapter page. Chapter must be 1 before countVerses runs.
                    adapter = BookListAdapter(books) { view, bookPosition: Int ->
                        try {
                            selectedBook = view.tag.toString()
                            val database = dbHelper.writableDatabase
                            val cursor = database.query(
                                "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
                                "livro = '$selectedBook' group by capitulo",
                                null, null, null, null
                            )
                            chapterCount = cursor.count
                            cursor.close()
                            chapter = 1
                            verseCount = countVerses(database)
                            editor!!.putString("livro", selectedBook)
                            editor!!.putInt("cap", 1)
                            editor!!.putInt("ver", 1)
                            editor!!.commit()
                            val mViewPager = findViewById<ViewPager>(R.id.viewpager)
                            mViewPager.adapter!!.notifyDataSetChanged()
                            mViewPager.currentItem = 1
                        } catch (e: Exception) {
                        }
                    }

                    try {
                        view.findViewById<RecyclerView>(R.id.recycler).setAdapter(adapter)
                    } catch (e: Exception) {
                    }
                } else

                {
                    // Builds the same icon abbreviations as the list mode, in display order, as
                    // grid labels.
                    val shortBookNames = arrayOfNulls<String>(bookNames.size)
                    for (i in bookNames.indices) {
                        var initial_book = bookNames[i].replace(" ", "").substring(0, 2)

                        if (BibleUtils.checkLingua(bibleVersion, "pt")) {
                            initial_book = bookAbbreviations[bookIndexes[i]]
                        }
                        if (BibleUtils.checkLingua(bibleVersion, "en")) {
                            initial_book = bookAbbreviations[bookIndexes[i]]
                        }
                        shortBookNames[i] = initial_book
                    }
                    val shortBookList: List<String?> = shortBookNames.toList()
                    view.findViewById<RecyclerView>(R.id.recycler).layoutManager =
                        GridLayoutManager(context, gridColumns)

                    gridAdapter =
                        ChapterAdapter(shortBookList, themeMode) { view, bookPosition: Int ->
                            try {
                                // A grid cell has no tag, so the display position is mapped back
                                // through bookIndexes to get the book code.
                                selectedBook = BibleUtils.getBookCode(bookIndexes[bookPosition])

                                val database = dbHelper.writableDatabase
                                val cursor = database.query(
                                    "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
                                    "livro = '$selectedBook' group by capitulo",
                                    null, null, null, null
                                )
                                chapterCount = cursor.count
                                cursor.close()
                                chapter = 1
                                verseCount = countVerses(database)
                                editor!!.putString("livro", selectedBook)
                                editor!!.putInt("cap", 1)
                                editor!!.putInt("ver", 1)
                                editor!!.commit()
                                val mViewPager = findViewById<ViewPager>(R.id.viewpager)
                                mViewPager.adapter!!.notifyDataSetChanged()
                                mViewPager.currentItem = 1
                            } catch (e: Exception) {
                            }
                        }
                    try {
                        view.findViewById<RecyclerView>(R.id.recycler).adapter = gridAdapter
                    } catch (e: Exception) {
                    }
                }
            }
            // The chapter page has a button whose target depends on the version. "apostolica"
            // versions open the chapter intro when access is granted and otherwise offer the
            // purchase. "msgpt" versions open the message intro, and all other versions open the
            // general intro. The selected book is passed as "livro" in each case.
            if (position == 1) {
                try {
                    view.findViewById<RecyclerView>(R.id.recycler)
                        .setHasFixedSize(true)
                    view.findViewById<RecyclerView>(R.id.recycler)
                        .setItemAnimator(DefaultItemAnimator())
                    view.findViewById<FloatingActionButton>(R.id.fab).hide()


                    // The let block returns bibleVersion, so it is the version that gets tested.
                    if (BibleUtils.checkLingua(
                            selectedBook.let { bibleVersion },
                            "apostolica"
                        )
                    ) {
                        button = view.findViewById(R.id.button)
                        button.visibility = View.VISIBLE
                        button.setOnClickListener(View.OnClickListener { view: View? ->
                            val sharedPreferences = preferences!!
                            // The purchase flag is read at click time, so a purchase made
                            // meanwhile counts without a rebuild.
                            val isPremium = sharedPreferences.getBoolean("compra_apostolica", false)


                            if (BibleUtils.hasApostolicaAccess(selectedBook, isPremium)) {
                                val intentcap = Intent(
                                    this@LivroActivity,
                                    IntroCapituloAPOActivity::class.java
                                )
                                intentcap.putExtra("livro", selectedBook)
                                startActivity(intentcap)
                            } else {
                                showBuyDialog()
                            }
                        })
                    } else {
                        if (BibleUtils.checkLingua(bibleVersion, "msgpt")) {
                            button = view.findViewById(R.id.button)
                            button.visibility = View.VISIBLE
                            button.setOnClickListener(View.OnClickListener { view: View? ->
                                val intentcap = Intent(
                                    this@LivroActivity,
                                    IntroducaoMsgActivity::class.java
                                )
                                intentcap.putExtra("livro", selectedBook)
                                startActivity(intentcap)
                            })
                        } else {
                            button = view.findViewById(R.id.button)
                            button.visibility = View.VISIBLE
                            button.setOnClickListener(View.OnClickListener { view: View? ->
                                val intentintro = Intent(
                                    this@LivroActivity,
                                    IntroducaoGeralActivity::class.java
                                )
                                intentintro.putExtra("livro", selectedBook)
                                startActivity(intentintro)
                            })
                        }
                    }
                    // Themes 1 and 15 use white button text, matching the tab title rule in
                    // onCreate.
                    if (themeMode == 1 || themeMode == 15) {
                        view.findViewById<Button>(R.id.button).setTextColor(Color.WHITE)
                    } else {
                        view.findViewById<Button>(R.id.button).setTextColor(Color.BLACK)
                    }

                    view.findViewById<Button>(R.id.button).setAllCaps(false)

                    view.findViewById<RecyclerView>(R.id.recycler).layoutManager =
                        GridLayoutManager(context, gridColumns)
                    // Sized by chapterCount. A tap turns the zero-based cell into a chapter number
                    // (cell 0 is chapter 1), recounts verses, resets the verse to 1, commits,
                    // rebuilds and moves to the verse page.
                    verseAdapter = ChapterGridAdapter(
                        chapterCount,
                        themeMode,
                        true,
                        context,
                        selectedBook
                    ) { view, chapterPosition: Int ->
                        val database = dbHelper.writableDatabase
                        chapter = chapterPosition + 1
                        val cursor = database.query(
                            "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
                            "livro = '$selectedBook' and capitulo = '$chapter' group by versiculo",
                            null, null, null, null
                        )
                        verseCount = cursor.count
                        cursor.close()
                        editor!!.putInt("cap", chapter)
                        editor!!.putInt("ver", 1)
                        editor!!.commit()
                        val mViewPager = findViewById<ViewPager>(R.id.viewpager)
                        mViewPager.adapter!!.notifyDataSetChanged()
                        mViewPager.currentItem = 2
                    }
                    view.findViewById<RecyclerView>(R.id.recycler).adapter = verseAdapter
                } catch (e: Exception) {
                }
            }
            // The verse page shows verseCount cells and no button or FAB.
            if (position == 2) {
                try {
                    view.findViewById<RecyclerView>(R.id.recycler)
                        .setHasFixedSize(true)
                    view.findViewById<RecyclerView>(R.id.recycler)
                        .setItemAnimator(DefaultItemAnimator())
                    view.findViewById<FloatingActionButton>(R.id.fab).hide()
                    view.findViewById<Button>(R.id.button)
                        .setVisibility(View.GONE)
                    view.findViewById<RecyclerView>(R.id.recycler).setLayoutManager(
                        GridLayoutManager(this@LivroActivity, gridColumns)
                    )


                    verseAdapter = ChapterGridAdapter(
                        verseCount,
                        themeMode,
                        false,
                        context,
                        ""
                    ) { view, versePosition: Int ->
                        try {
                            // Converts the zero-based cell into a verse number. The event id joins
                            // book, chapter and verse, for example "01O_3_16".
                            verse = versePosition + 1
                            val bundle = Bundle()
                            bundle.putString(
                                FirebaseAnalytics.Param.ITEM_ID,
                                "${selectedBook}_${chapter}_$verse"
                            )
                            bundle.putString("versionsid", bibleVersion)
                            analytics!!.logEvent("verses", bundle)
                            // The verse is committed before the reading screen starts, so the full
                            // position is in preferences by then.
                            editor!!.putInt("ver", verse)
                            editor!!.commit()
                            // Both branches start YourAppMainActivity with no extras.
                            val toogleValue = preferences?.getInt("escolheumenu", 1) ?: 1
                            val intent = Intent(context!!, YourAppMainActivity::class.java)
                            if (toogleValue == 1) {
                                val intents =
                                    Intent(context!!, YourAppMainActivity::class.java)
                                startActivity(intents)
                            } else {
                                startActivity(intent)
                            }
                        } catch (e: Exception) {
                        }
                    }


                    view.findViewById<RecyclerView>(R.id.recycler).adapter = verseAdapter
                } catch (e: Exception) {
                }
            }
            return view
        }

        /**
         * Pages are plain views, so removing the view is all the cleanup needed.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return 3
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return `object` === view
        }

        // Forces every page to be rebuilt on notifyDataSetChanged
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.livro)
                1 -> return getString(R.string.capitulo)
                2 -> return getString(R.string.versiculo)
            }
            return super.getPageTitle(position)
        }
    }

    /**
     * Sort flips the stored mode between 0 and 1, then finishes and restarts with the same intent
     * so onCreate reorders the names. History opens its own screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.sort -> {
                sortMode = preferences!!.getInt("sort", 0)
                if (sortMode == 0) {
                    editor!!.putInt("sort", 1)
                    editor!!.commit()
                    sortMode = 1
                } else {
                    editor!!.putInt("sort", 0)
                    editor!!.commit()
                    sortMode = 0
                }
                finish()
                // Starting with the same intent keeps any "tabcap" extra, so the restart lands on
                // the same page the original launch did.
                startActivity(intent)
                true
            }

            R.id.history_book -> {
                startActivity(Intent(this, HistoryActivity::class.java))
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Forwards pause, resume and destroy to the banner, only when one was created.
     */
    public override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) { adView.pause() }
    }

    public override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) { adView.resume() }
    }

    public override fun onDestroy() {
        super.onDestroy()
        if (::adView.isInitialized) { adView.destroy() }
    }

}
