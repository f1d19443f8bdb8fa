/*
 * Shows a list of verse cards for either the saved bookmarks or the verses highlighted with one
 * colour marker, chosen from a spinner in the action bar. The data lives in the "Options"
 * SharedPreferences: keys "bookmark_<book>_<chapter>_<verse>" and
 * "cores_<book>_<chapter>_<verse>", where each cores_ value is a built-in colour name or a hex
 * code. The loaders collect and sort the matching keys, join them into one OR'd WHERE clause, read
 * the verse text from the "bible" table and wrap each verse in a VerseItem for BookmarkAdapter.
 * The "posicao" preference selects the list and indexes the markers list. Changing it, or deleting
 * data, commits the preferences, notifies BackupManager and recreates the activity so that
 * onCreate rebuilds everything.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import utils.BibleUtils
import app.bible.ui.BookmarkAdapter
import app.bible.ui.ColorItem
import app.bible.ui.VerseItem
import app.db.BibleDatabaseHelper
import app.main.ColorSpinnerAdapter
import app.main.ItemSelectListener
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import views.ViewIds
import java.io.IOException
import java.util.Arrays

class CardBookmark: AppCompatActivity(), ItemSelectListener {
    
    // Activity - Card Bookmark
    
    //variables
    private var mode: Int = 0
    /**
     * Hex codes of user-defined markers, read from the "coresCustom" string set.
     */
    private var customcolors: MutableSet<String>? = null
    lateinit var coresCustomArray: List<String>
    /**
     * Spinner entries in a fixed order: index 0 is the plain bookmark list, 1..7 are the built-in
     * colours in the same order as populateItems, and custom markers follow from index 8. The
     * stored "posicao" indexes this list, so the order must stay in step with populateItems.
     */
    private val markers: ArrayList<ColorItem> = ArrayList()
    private val spanCount = 8
    private val ADHEIGHT = 150
    private val ADUNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    private val BOOKMARK_FRAGMENT = "BOOKMARK_FRAGMENT"

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewItems: MutableList<Any>
    private lateinit var adapter: BookmarkAdapter
    private var adView: AdView? = null
    private var noAds = false
    /**
     * Set on the first layout pass so the banner is requested once, although the layout listener
     * fires on every pass.
     */
    private var adRequested = false

    private var dbHelper: BibleDatabaseHelper? = null
    private var bookName: Array<String>? = null
    private var verses: Array<String?>? = null
    private var sortKeys: Array<String?>? = null

    /**
     * Book indexes kept as decimal strings and parsed back with toInt wherever they are used; they
     * run parallel to chapters, verseNumbers and verses.
     */
    private var livros: Array<String?>? = null
    private var chapters: Array<Int?>? =null
    private var verseNumbers: Array<Int?>? =null
    /**
     * Snapshot of "posicao" taken in onCreate; onItemSelected compares against it to tell a real
     * change from the spinner's own initial selection.
     */
    private var posicao: Int? = null
    private var temaclaro: Boolean? = null
    private var cursor: Cursor? = null
    private lateinit var preferencias: SharedPreferences
    private lateinit var SettingsEditor: SharedPreferences.Editor
    private lateinit var backupManager: BackupManager
    private var parentView: ViewGroup? = null
    private var spinner: Spinner? = null

    private var versaob: String? = null

    private var amarelo: String? = null
    private var vermelho:String? = null
    private var verde: String? = null
    private var azul: String? = null
    private var laranja: String? = null
    private var rosa: String? = null
    private var roxo: String? = null
    private val OPTIONS = "Options"
    private val TAG = "MyActivity"

    /**
     * Picks the list source from the saved spinner position: 0 loads bookmarks, 1..7 load the
     * built-in colour by name, and any higher index loads the custom hex code stored in that
     * markers entry. Fills mRecyclerViewItems, so it must run after markers is built and before
     * the adapter is created.
     */
    private fun populateItems(){

        val position = preferencias.getInt("posicao",0)
        when (position) {

            0 -> loadBookmarks()
            1 -> loadMarkers("amarelo")
            2 -> loadMarkers("vermelho")
            3 -> loadMarkers("verde")
            4 -> loadMarkers("azul")
            5 -> loadMarkers("laranja")
            6 -> loadMarkers("rosa")
            7 -> loadMarkers("roxo")
            else -> loadMarkers(markers[position].colorCode)
        }
    }

    private fun showRemoveMarkerDialog() {

            AlertDialog.Builder(this).setTitle(getString(R.string.remove_color_marker))
                    .setMessage(getString(R.string.remove_color_marker_dialog))
                    .setPositiveButton(android.R.string.yes) { _: DialogInterface?, _: Int -> removeColorMarker() }
                    .setNegativeButton(android.R.string.no) { di: DialogInterface?, i: Int -> onRemoveMarkerCancelled(di, i) }
                    .show()
    }

    /**
     * Deletes the custom marker selected in the spinner. Every cores_ key whose value equals its
     * code exactly is removed, along with the code in "coresCustom" and its "namemarker_" name.
     * The position is reset to 0 so the recreated activity opens on bookmarks and not on an index
     * that may now point past the shortened markers list.
     */
    private fun removeColorMarker() {
            //Get the position and colortoRemove from this position
            var colortoRemove: String?
            val position = preferencias.getInt("posicao",0)
            colortoRemove = markers[position].colorCode
            // A null code becomes an empty string, so the equality test below still runs.
            if (colortoRemove==null){colortoRemove=""}

            //Get all keys from settings and delete all with current colortoRemove
            val keylist = preferencias.all.keys
            for (a in keylist){
                if (a.startsWith("cores_")){
                    val colora = preferencias.getString(a,"error")
                    // A missing value falls back to "error", which only matches if the code itself
                    // is "error".
                    if ((colora?:"error").contentEquals(colortoRemove))
                    {SettingsEditor.remove(a)}
                }
            }
            //Delete customMarker from SettingsEditor also
            customcolors=HashSet(preferencias.getStringSet("coresCustom",HashSet())!!)
            customcolors?.remove(colortoRemove)
            SettingsEditor.putStringSet("coresCustom",customcolors)
            SettingsEditor.remove("namemarker_"+colortoRemove)

            SettingsEditor.putInt("posicao",0)
            // commit writes synchronously, so recreate reads the updated values.
            SettingsEditor.commit()
            // Tells the backup service that the preferences changed.
            backupManager.dataChanged()
            recreate()

    }

    private fun onRemoveMarkerCancelled(di: DialogInterface?, i: Int) {

    }

    /**
     * Anchored adaptive banner size for the ad container width in dp. Before layout the container
     * width is 0, so the screen width is used instead; for example 1080 px at density 2.75 gives
     * 392 dp after truncation.
     */
    private val adSize: AdSize
     get(){
         val display = windowManager.defaultDisplay
         val outMetrics = DisplayMetrics()
         display.getMetrics(outMetrics)
         val density = outMetrics.density
         var adWidthPixels = findViewById<FrameLayout>(ViewIds.adViewContainer).width.toFloat()
         if (adWidthPixels==0f){
             adWidthPixels = outMetrics.widthPixels.toFloat()
         }
         val adWidth = (adWidthPixels/density).toInt()
         return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
     }

    /**
     * Uses the ad unit id from the string resource, sizes the banner with adSize and sends one
     * request.
     */
    private fun loadAd(){

        adView!!.setAdUnitId(getString(R.string.banner_vazios))

        adView!!.setAdSize(adSize)
        val mAdRequest = AdRequest.Builder().build()
        adView!!.loadAd(mAdRequest)
    }

    /**
     * Guard called from the global layout listener: only the first call reaches loadAd, because
     * the flag stays set for the life of the activity.
     */
    private fun loadAdWhenLaidOut(activity: CardBookmark) {
        if (!activity.adRequested) {
            activity.adRequested = true
            activity.loadAd()
        }
    }

    private fun showDeleteAllDialog() {
        AlertDialog.Builder(this).setTitle(getString(R.string.deleteall))
                .setMessage(getString(R.string.deletebook))
                .setPositiveButton(android.R.string.yes) { _: DialogInterface?, _: Int -> deleteAllBookmarks() }
                .setNegativeButton(android.R.string.no) { di: DialogInterface?, i: Int -> onDeleteAllCancelled(di, i) }
                .show()
    }

    /**
     * Removes every bookmark_ and cores_ key, which clears bookmarks and all colour highlights at
     * once. Custom marker definitions ("coresCustom" and "namemarker_" keys) and "posicao" are
     * kept.
     */
    private fun deleteAllBookmarks() {
        val keylist = preferencias.all.keys
        for (a in keylist){
            if ((a.startsWith("bookmark_")) || (a.startsWith("cores_"))){
                SettingsEditor.remove(a)
            }
        }
        SettingsEditor.commit()
        backupManager.dataChanged()
        recreate()
    }

    private fun onDeleteAllCancelled(di: DialogInterface?, i: Int) {

    }

    /**
     * Maps a stored marker value to a colour int. The seven built-in names use colour resources.
     * Any other value is treated as hex digits without "#", for example "FF8800" gives #FF8800.
     * Color.parseColor throws IllegalArgumentException for text that is not a valid colour, and
     * that exception reaches the caller.
     */
    fun getmarkercolor(TipoCor: String): Int{
        val transparent = resources.getColor(R.color.anotacoes_bible_offline_transparent)
        var item = transparent
        when {
            TipoCor.contentEquals("amarelo") -> item = resources.getColor(R.color.anotacoes_bible_offline_amarelo)
            TipoCor.contentEquals("azul") -> item = resources.getColor(R.color.anotacoes_bible_offline_azul)
            TipoCor.contentEquals("verde") -> item = resources.getColor(R.color.anotacoes_bible_offline_verde)
            TipoCor.contentEquals("vermelho") -> item = resources.getColor(R.color.anotacoes_bible_offline_vermelho)
            TipoCor.contentEquals("laranja") -> item = resources.getColor(R.color.anotacoes_bible_offline_laranja)
            TipoCor.contentEquals("rosa") -> item = resources.getColor(R.color.anotacoes_bible_offline_rosa)
            TipoCor.contentEquals("roxo") -> item = resources.getColor(R.color.anotacoes_bible_offline_roxo)
            else -> item  = Color.parseColor("#"+TipoCor)
        }
        return item
    }

    /**
     * Display name for a marker value. Built-in names return the labels loaded in onCreate, so it
     * must not be called before those fields are set. Other values look up "namemarker_<code>" and
     * fall back to the generic bookmark string when it is absent or null.
     */
    fun getmarkername(TipoCor: String): String? {
        val bookmark = getString(R.string.bookmark)
        var colormarker:String?
        when {
            TipoCor.contentEquals("amarelo") -> colormarker = amarelo
            TipoCor.contentEquals("azul") -> colormarker = azul
            TipoCor.contentEquals("verde") -> colormarker = verde
            TipoCor.contentEquals("vermelho") -> colormarker = vermelho
            TipoCor.contentEquals("laranja") -> colormarker = laranja
            TipoCor.contentEquals("rosa") -> colormarker = rosa
            TipoCor.contentEquals("roxo") -> colormarker = roxo
            else -> colormarker = preferencias.getString("namemarker_"+TipoCor,bookmark) ?: bookmark
        }
        return colormarker
    }
    
    /**
     * Returns a new array with all of first followed by all of second; loadBookmarks and
     * loadMarkers use it to join the results of two queries in key order.
     */
    fun <T> concatArrays(first: Array<T>, second: Array<T>): Array<T> {
        return first + second
    }

    /**
     * Builds the bookmark cards. With no bookmark_ keys, one placeholder card shows the resultado1
     * message at the last reading position ("livro", "cap", "ver"). Otherwise the keys are
     * normalised, sorted, turned into one or two SQL queries, and each result is paired with its
     * label by index.
     */
    private fun loadBookmarks(){

        mRecyclerViewItems = ArrayList()
        val keylist = preferencias.all.keys
        var matchCount = 0
        // The first pass only counts keys so that every parallel array can be allocated at its
        // exact size.
        for (a in keylist){if (a.startsWith("bookmark_")){matchCount++}}
        if (matchCount==0) {
            verses = arrayOfNulls(1)
            livros = arrayOfNulls(1)
            chapters = arrayOfNulls(1)
            verseNumbers = arrayOfNulls(1)
            livros!![0] = BibleUtils.getBookIndex(preferencias.getString("livro", "01O")).toString()
            chapters!![0] = preferencias.getInt("cap", 1)
            verseNumbers!![0] = preferencias.getInt("ver", 1)
            verses!![0] = getString(R.string.resultado1)
            mRecyclerViewItems.add(VerseItem("", verses!![0], "", livros!![0]!!.toInt(), chapters!![0], verseNumbers!![0],resources.getColor(R.color.fui_transparent), "bookmark"))
        } else{
            Log.v("bookmark2", "Jonas " + matchCount)
            sortKeys = arrayOfNulls(matchCount)
            var i = 0
            for (a in keylist) {
                if (a.startsWith("bookmark_")) {
                    val parts= a.split("_").toTypedArray()
                    try{
                        Log.v("Bookmark: ",a)
                        // Book, chapter and verse are zero-padded to three digits so that a plain
                        // string sort follows numeric order: "bookmark_2_10_5" becomes
                        // "bookmark_002_010_005" and sorts before "bookmark_002_100_001". A key
                        // whose book or chapter is not numeric is skipped by the outer catch.
                        val paddedBook = String.format("%03d",parts[1].toInt()) //book
                        val paddedChapter = String.format("%03d",parts[2].toInt()) // chapter
                        var  paddedVerse = "001"
                        try {
                            // A verse part such as "3-7" keeps only its first verse, 3. If the
                            // part is missing or not numeric, the default "001" stays.
                            val verseRange= parts[3].split("-").toTypedArray()
                            paddedVerse = String.format("%03d", verseRange[0].toInt()) //verse
                        }catch (e: Exception){}
                        sortKeys!![i] = "bookmark_" + paddedBook + "_" + paddedChapter + "_" + paddedVerse
                        i++
                    }catch (e: Exception){}
                }
            }

            Arrays.sort(sortKeys)

            verses = arrayOfNulls(matchCount)
            livros = arrayOfNulls(matchCount)
            chapters = arrayOfNulls(matchCount)
            verseNumbers = arrayOfNulls(matchCount)


            var firstQuery = ""
            var secondQuery = ""
            var color = IntArray(matchCount)
            var msgtype = arrayOfNulls<String>(matchCount)
            var colormarker = arrayOfNulls<String>(matchCount)
            var verse = arrayOfNulls<String>(matchCount)

            for (i in 0..matchCount-1) {
                try{

                // Splitting the padded key and calling toInt strips the padding again: "002"
                // becomes 2.
                val parts = sortKeys!![i]!!.split("_").toTypedArray()
                livros!![i] = parts[1].toInt().toString() //book
                chapters!![i] = parts[2].toInt() // chapter
                verseNumbers!![i] = parts[3].toInt() //verse

                }catch (e: Exception){ continue}
                try{
                sortKeys!![i] = "bookmark_"+livros!![i]+"_"+chapters!![i]+"_"+verseNumbers!![i]


                // Essa é a lista de itens para visualizar desde a lista do adaptador para funcionar o card view
                color[i] = resources.getColor(R.color.fui_transparent)
                // Every bookmark card gets a transparent colour, the generic bookmark label and
                // type "bookmark".
                colormarker[i] = (getString(R.string.bookmark))
                msgtype[i] = "bookmark"

                // the first 900 verses go into one query, the rest into a second one
                if (i<900) {
                    if (i==0) {
                        val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                        firstQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') " //first one
                    } else{ val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                        firstQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') OR " + firstQuery //more
                    }
                    // Card heading, built as the book name at that index followed by
                    // "chapter:verse", for example "<book name> 3:16".
                    verse[i] = (bookName!![livros!![i]!!.toInt()]+" "+chapters!![i]+":"+verseNumbers!![i])
                }
                else{
                    if (i==900) {
                        val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                        secondQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') " //first one
                    } else{ val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                        secondQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') OR " + secondQuery  }
                    verse[i] = (bookName!![livros!![i]!!.toInt()]+" "+chapters!![i]+":"+verseNumbers!![i])
                }

                }catch (e: Exception){ continue}
            }


            if (matchCount>900) {
                // Each query is sized for its share of the keys. Rows are placed by position, so
                // result i belongs to key i only when every key matches exactly one row and the
                // table sorts books the same way the padded keys do. Two keys for the same verse,
                // such as "1_1_1" and "1_1_1-3", return one row, which leaves the last slot null.
                verses =  concatArrays(queryVerses(firstQuery, 900), queryVerses(secondQuery, matchCount-900))
            }
            else {
                verses = queryVerses(firstQuery,matchCount)
            }


            for (i in 0..matchCount-1) {
                mRecyclerViewItems.add(VerseItem(verse[i], verses!![i], colormarker[i], livros!![i]!!.toInt(), chapters!![i], verseNumbers!![i], color[i], msgtype[i]))
            }
        }
    }
    
    /**
     * Spinner callback. setSelection in onCreateOptionsMenu fires it with the saved position,
     * which equals posicao, so nothing happens and no recreate loop starts. Any other position is
     * saved and the activity is recreated, so onCreate reloads the list for the new choice.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        println("Jonas - cliquei - " +pos+" - "+posicao)
        // when tapping item in marker spinner
        if (posicao!=pos){
            SettingsEditor.putInt("posicao", pos)
            SettingsEditor.commit()
            val dispatcher = parent // obter dispatcher
            // A Back down/up pair is sent to the spinner before the activity is
            // rebuilt.
            dispatcher.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) // disparar evento
            dispatcher.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) // disparar evento para soltar fecha
            recreate()}
    }

    /**
     * Same flow as loadBookmarks, but for cores_ keys whose stored value starts with markerColor.
     * A value that only begins with the requested code also matches. With no matches, one
     * placeholder card shows the marker1 message at the last reading position.
     */
    private fun loadMarkers(markerColor: String?){

        mRecyclerViewItems = ArrayList()
        val keylist = preferencias.all.keys
        var matchCount = 0
        for (a in keylist){
            if (a.startsWith("cores_")){
                val colora = preferencias.getString(a,"error")
                // A missing value becomes "error", which does not start with a colour code, so
                // such keys are not counted.
                if (colora!!.startsWith(markerColor!!)) { matchCount++}
            }
        }

        if (matchCount==0){
            verses = arrayOfNulls(1)
            livros = arrayOfNulls(1)
            chapters = arrayOfNulls(1)
            verseNumbers = arrayOfNulls(1)
            livros!![0] = BibleUtils.getBookIndex(preferencias.getString("livro", "01O")).toString()
            chapters!![0] = preferencias.getInt("cap", 1)
            verseNumbers!![0] = preferencias.getInt("ver", 1)
            verses!![0] = getString(R.string.marker1)
            mRecyclerViewItems.add(VerseItem("", verses!![0], "", livros!![0]!!.toInt(), chapters!![0], verseNumbers!![0],resources.getColor(R.color.fui_transparent), "cores"))
        }
        else{
            Log.v("bookmark2" , "Cores " + matchCount)
            sortKeys = arrayOfNulls(matchCount)
            var i = 0
            // Uses the same key set and the same test as the counting pass, so i ends at exactly
            // matchCount.
            for (a in keylist) {
                if (a.startsWith("cores_")) {
                    val colora = preferencias.getString(a,"error")
                    if (colora!!.startsWith(markerColor!!)) {

                        val parts = a.split("_").toTypedArray()
                        // Unlike loadBookmarks, no parse error is caught here and the verse part
                        // must be a plain number. A malformed cores_ key throws out of this
                        // method.
                        val paddedBook = String.format("%03d",parts[1].toInt())
                        val paddedChapter = String.format("%03d",parts[2].toInt())
                        val paddedVerse = String.format("%03d",parts[3].toInt())
                        sortKeys!![i] = "cores_"+paddedBook+"_"+paddedChapter+"_"+paddedVerse
                        Log.v("Bookmark: ", a)
                        i++
                    }
                }
            }

            Arrays.sort(sortKeys)
            verses = arrayOfNulls(matchCount)

            livros = arrayOfNulls(matchCount)
            chapters = arrayOfNulls(matchCount)
            verseNumbers = arrayOfNulls(matchCount)


            var firstQuery = ""
            var secondQuery = ""



            var color = IntArray(matchCount)
            var msgtype = arrayOfNulls<String>(matchCount)

            var colormarker = arrayOfNulls<String>(matchCount)
            var verse = arrayOfNulls<String>(matchCount)
            var colorItem=""
            for (i in 0 until matchCount) {
                val parts = sortKeys!![i]!!.split("_").toTypedArray()
                livros!![i] = parts[1].toInt().toString() //book
                chapters!![i] = parts[2].toInt() // chapter
                verseNumbers!![i] = parts[3].toInt() //verse

                // The key is rebuilt without padding so that it matches the stored preference key,
                // whose value gives this card's colour and name.
                sortKeys!![i] = "cores_"+livros!![i]+"_"+chapters!![i]+"_"+verseNumbers!![i]

                // Essa é a lista de itens para visualizar desde a lista do adaptador para funcionar o card view
                colorItem = preferencias.getString(sortKeys!![i],"error") ?: "error"
                // Each card takes its colour and label from its own stored value, which may be a
                // longer value that starts with markerColor.
                color[i] = getmarkercolor(colorItem)
                colormarker[i] = getmarkername(colorItem)
                println("Jonas - cores - 1  - "+ markerColor)
                println("Jonas - cores - 2  - "+ colorItem)
                println("Jonas - cores - 3  - "+ colormarker[i])
                println("Jonas - cores - 4  - "+color[i])

                msgtype[i] = "cores"

                 // the first 900 verses go into one query, the rest into a second one
                 if (i<900) {
                     if (i==0) {
                         val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                         firstQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') " //first one
                     } else{ val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                         firstQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') OR " + firstQuery //more
                         }
                     verse[i] = (bookName!![livros!![i]!!.toInt()]+" "+chapters!![i]+":"+verseNumbers!![i])
                 }
                else{
                    if (i==900) {
                        val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                        secondQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') " //first one
                    } else{ val book = BibleUtils.getBookCode(livros!![i]!!.toInt())
                        secondQuery = " ( livro = '" + book + "' and capitulo = '" + chapters!![i] + "' and versiculo = '" + verseNumbers!![i] + "') OR " + secondQuery  }
                    verse[i] = (bookName!![livros!![i]!!.toInt()]+" "+chapters!![i]+":"+verseNumbers!![i])
                }
            }

            // Same 900-clause split and positional pairing of rows as in loadBookmarks.
            if (matchCount>900) {
                verses =  concatArrays(queryVerses(firstQuery, 900), queryVerses(secondQuery, matchCount-900))

            }
            else {
                verses = queryVerses(firstQuery,matchCount)
            }
            Log.v("Bookmark2: ", firstQuery)
            for (i in 0 until matchCount) {
                mRecyclerViewItems.add(VerseItem(verse[i], verses!![i], colormarker[i], livros!![i]!!.toInt(), chapters!![i], verseNumbers!![i], color[i], msgtype[i]))
            }
            }
    }

    /**
     * Runs a SELECT of "texto" from "bible" with pquery as the WHERE text and returns an array of
     * exactly integer slots. Rows fill slots in ORDER BY order and slots without a row stay null.
     * The helper is created, prepared and opened on each call and closed at the end. Errors from
     * preparing or opening are ignored, and any error during the query ends filling early, leaving
     * the remaining slots null.
     */
    fun queryVerses (pquery: String, integer: Int?): Array<String?> {


        var verser = arrayOfNulls<String>(integer!!)
        dbHelper = BibleDatabaseHelper(this)
        try {
            dbHelper!!.prepareDatabase()
        } catch (e: IOException) {
        }
        try {
            dbHelper!!.openReadOnly()
        } catch (e: SQLException) {
        }
        try {
            val db = dbHelper!!.writableDatabase
            Log.v("Bookmark2: ", pquery)
            // ORDER BY is appended to the selection text. This works because the other clause
            // arguments are null, so nothing follows the WHERE text in the built statement.
            cursor = db.query("bible",
                    arrayOf("texto"),
                    pquery + " ORDER by livro,capitulo,versiculo",
                null, null, null, null)
            val func: Int = cursor?.getCount() ?: 0
            for (i in 0 until func) {
                cursor?.moveToPosition(i)
                // Cleans the stored text: replacement characters become "à", "{~}" markers are
                // dropped, and the lookbehind/lookahead regex removes whatever lies between <n>
                // and </n> while leaving the tags themselves.
                verser[i] = cursor?.getString(0)?.replace("\uFFFD", "à")?.replace("{~}", "")
                        ?.replace("(?<=<n>).*?(?=</n>)".toRegex(), "")
            }
            val cursor = cursor
            if(cursor != null){
                cursor.close()
            }
        } catch (e: Exception) {
        }
        dbHelper?.close()
        return verser

    }

    /**
     * Setup order matters. Preferences and the theme are read before super.onCreate so that
     * setTheme applies before any view is built. markers is filled before populateItems and before
     * the menu builds the spinner, both of which index it by "posicao". The adapter is created
     * only after populateItems has replaced mRecyclerViewItems.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Backup
        backupManager = BackupManager(this)

        preferencias = this.getSharedPreferences(OPTIONS, Context.MODE_PRIVATE)
        versaob = preferencias.getString("versaob", getString(R.string.versaob))
        SettingsEditor = preferencias.edit()

        temaclaro = true
        bookName = BibleUtils.getBookNames(versaob,this)
        mode = preferencias.getInt("modo",0)
        noAds = preferencias.getBoolean("compra_noads",false)
        posicao = preferencias.getInt("posicao",0)

        if (mode>=1){setTheme(BibleUtils.themeForMode(mode, temaclaro))}


        super.onCreate(savedInstanceState)
        setContentView(R.layout.cardbookmarkfragment)
        setTitle("")

        // Built-in marker labels can be renamed in preferences; the string resources are the
        // defaults.
        amarelo = preferencias.getString("MarkerAmarelo",getString(R.string.amarelo))
        vermelho = preferencias.getString("MarkerVermelho",getString(R.string.vermelho))
        verde = preferencias.getString("MarkerVerde",getString(R.string.verde))
        azul = preferencias.getString("MarkerAzul",getString(R.string.azul))
        laranja = preferencias.getString("MarkerLaranja",getString(R.string.laranja))
        rosa = preferencias.getString("MarkerRosa",getString(R.string.rosa))
        roxo = preferencias.getString("MarkerRoxo",getString(R.string.roxo))

        // The built-in entries carry an empty colour code. onCreateOptionsMenu uses that to show
        // the erase-marker action only for custom entries.
        markers.add(ColorItem(getString(R.string.bookmark), resources.getColor(R.color.anotacoes_bible_offline_transparent),""))
        markers.add(ColorItem(amarelo, resources.getColor(R.color.anotacoes_bible_offline_amarelo),""))
        markers.add(ColorItem(vermelho, resources.getColor(R.color.anotacoes_bible_offline_vermelho),""))
        markers.add(ColorItem(verde, resources.getColor(R.color.anotacoes_bible_offline_verde),""))
        markers.add(ColorItem(azul, resources.getColor(R.color.anotacoes_bible_offline_azul),""))
        markers.add(ColorItem(laranja, resources.getColor(R.color.anotacoes_bible_offline_laranja),""))
        markers.add(ColorItem(rosa, resources.getColor(R.color.anotacoes_bible_offline_rosa),""))
        markers.add(ColorItem(roxo, resources.getColor(R.color.anotacoes_bible_offline_roxo),""))


        // Custom markers are appended in the set's iteration order. A code that Color.parseColor
        // rejects is skipped, so later custom markers move down one index.
        customcolors=preferencias.getStringSet("coresCustom",HashSet())
        coresCustomArray = ArrayList(customcolors!!)
        println("Jonas - cores - "+coresCustomArray)
        for (i in coresCustomArray.indices) {
            val namecustommarker = preferencias.getString("namemarker_"+coresCustomArray[i], "Marcador Teste")
            try {
                markers.add(ColorItem(namecustommarker, Color.parseColor("#" + coresCustomArray[i]), coresCustomArray[i]))
            } catch (e: Exception) {
            }
        }

        mRecyclerView = findViewById(R.id.recycler_view)
        mRecyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerViewItems = ArrayList()
        populateItems()
        adapter = BookmarkAdapter(this, mRecyclerViewItems, parentView)
        mRecyclerView.adapter = adapter


        // The banner is created only when the "compra_noads" flag is false. The container turns
        // black once an ad has loaded, and the first request waits for a layout pass so that
        // adSize can read a real container width.
        if (!noAds) {
            adView = AdView(this)
            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(ViewIds.adViewContainer).setBackgroundColor(Color.BLACK)
                }
            })

            val adContainer = findViewById<FrameLayout>(ViewIds.adViewContainer)
            adContainer.addView(adView)
            findViewById<FrameLayout>(ViewIds.adViewContainer).viewTreeObserver
                    .addOnGlobalLayoutListener { loadAdWhenLaidOut(this@CardBookmark) }

        }


    }

    /**
     * Puts the marker spinner into the action view of the select_bookmark item, restores the saved
     * position, and shows the erase-marker item only when that entry has a non-empty colour code,
     * so built-in colours and the bookmark list cannot be removed through it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_bookmark, menu)
        val selectBookmarkMenuItem = menu.findItem(R.id.select_bookmark)
        val actionView = MenuItemCompat.getActionView(selectBookmarkMenuItem)

        spinner = actionView.findViewById<View>(R.id.bookmark_mode_spinner) as Spinner
        val colorAdapter: SpinnerAdapter = ColorSpinnerAdapter(this, R.layout.anotacoes_new_spinner, R.id.txt, markers, this, mode, true)
        spinner!!.adapter = colorAdapter
        val position = preferencias.getInt("posicao",0)
        spinner!!.setSelection(position)
        val MenuErase = menu.findItem(R.id.erasemarker)
        MenuErase.isVisible = markers[position].colorCode!=""
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The banner exists only when ads are enabled, hence the null checks here and in onPause and
     * onResume.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            adView!!.destroy()
        }
    }

    /**
     * Maps the home, erase-all and erase-marker actions. The two erase actions only open
     * confirmation dialogs, and the data is deleted from the positive button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.erasebookmark -> {
                showDeleteAllDialog()
                return true
            }
            R.id.erasemarker -> {
                showRemoveMarkerDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView!!.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }
}
