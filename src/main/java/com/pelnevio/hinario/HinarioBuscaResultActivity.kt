/*
 * Runs a text search over one hymn table and lists the titles of matching hymns; tapping one saves
 * the table and hymn id to preferences and opens the hymn screen. onCreate reads the search text
 * and table key from the "Options" preferences and turns separators into SQL wildcards. It copies
 * each matching row into parallel title, key and id lists, then closes the cursor and database
 * before building the list, so the adapter works only on those lists. Unless the no-ads purchase
 * flag is set, a banner is added and loaded after the first layout pass, and the lifecycle methods
 * pause, resume and destroy it.
 */
package com.pelnevio.hinario

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import views.ViewIds

import utils.BibleUtils

import app.db.BibleDatabaseHelper

import helpers.BaseContextHelper

import ui.notes.adapter.NoteAdapter

import java.io.IOException

class HinarioBuscaResultActivity : AppCompatActivity() {
    private var dbHelper: BibleDatabaseHelper? = null
    /**
     * Number of list rows: the cursor count, or 1 when the placeholder row is used.
     */
    private var resultCount = 0

    private var cursor: Cursor? = null
    var currentHino: String? = null
    /**
     * Parallel to titles by position; the click handler indexes it with the adapter position, so
     * both lists must be filled in the same order.
     */
    val hinoIds: MutableList<Int> = ArrayList()

    private var mode = 0
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    private var backupManager: BackupManager? = null

    private val hinoKeys: MutableList<String> = mutableListOf()
    private val titles: MutableList<String> = mutableListOf()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        BaseContextHelper.install(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        mode = prefs?.getInt("modo", 0) ?: 1
        // Mode 0 keeps the manifest theme; any other mode is applied here, before setContentView,
        // so the inflated views use it.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        setContentView(com.pelnevio.bibleoffline_pt_ra.hinario.R.layout.activity_hinario_busca_resultado)
        title = getString(R.string.hinarios_menu)
        Log.e("Jorund", "1")
        dbHelper = BibleDatabaseHelper(this)
        Log.e("Jorund", "2")
        try {
            dbHelper?.prepareDatabase()
        } catch (ioe: IOException) {
        }
        try {
            dbHelper?.openReadOnly()
        } catch (sqle: SQLException) {
        }
        Log.e("Jorund", "3")
        val chave = prefs?.getString("textpesq", "") ?: ""
        val db = dbHelper!!.writableDatabase
        // Commas, plus signs and spaces become wildcards, so "amor de deus" becomes "amor%de%deus"
        // and matches those words in order with any text between them.
        val pattern = chave.replace(",", "%")
            .replace("+", "%")
            .replace(" ", "%")

        currentHino = prefs?.getString("hino", "cc")
        // The table name is whatever "hino" holds in prefs, with "cc" as the default; the leading
        // "% " makes a match start after a space, and the second pattern matches text that starts
        // with the first word.
        cursor = db.query(currentHino, arrayOf("id", "titulo", "texto"), "texto like ? or texto like ? order by id", arrayOf("% $pattern%", "$pattern%"), null, null, null)

        Log.e("Jorund --", (cursor?.count ?: 0).toString())
        // With no match, one placeholder row is shown with the resultado_hino text and the stored
        // "hinoid" (default 1), so tapping it reopens the last hymn of the current table.
        if (cursor?.count == 0) {
            resultCount = 1
            for (i in 0..0) {
                cursor?.moveToPosition(i)
                titles.add(i, getString(R.string.resultado_hino))
                hinoKeys.add(i, currentHino?: "cc")
                hinoIds.add(i, prefs?.getInt("hinoid", 1) ?: 1)
            }
        } else {
            resultCount = cursor?.count ?: 0
            for (i in 0 until resultCount) {
                cursor?.moveToPosition(i)
                titles.add(i, cursor?.getString(1) ?: "")
                hinoKeys.add(i, currentHino?: "cc")
                // The id column is read as text and parsed; a null id becomes 1.
                hinoIds.add(i, (cursor?.getString(0)?: "1").toInt())
            }
        }
        // Everything the list needs is already copied, so the cursor and helper can be closed
        // before the views are set up.
        cursor?.close()
        dbHelper?.close()
        Log.e("Jorund", "4")
        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)

        // A one-column vertical grid with dividers behaves as a plain vertical list.
        val sglm = GridLayoutManager(this, 1)
        sglm.orientation = GridLayoutManager.VERTICAL
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = sglm
        val itemDecoration: RecyclerView.ItemDecoration = DividerItemDecoration(this, sglm.orientation)
        findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(itemDecoration)

        Log.e("MyActivity", "Clicked on item  $titles")
        // The position selects the id from hinoIds; the table and id are written with apply, which
        // saves in the background, and dataChanged asks the backup service to back up the changed
        // preferences before HinarioMainActivity opens.
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = NoteAdapter(titles, this) { itemDto: String, position: Int ->
            Log.e("MyActivity", "Clicked on item  $itemDto at position $position")
            prefsEditor?.putString("hino", currentHino)
            prefsEditor?.putInt("hinoid", hinoIds[position])
            prefsEditor?.apply()
            backupManager?.dataChanged()
            startActivity(Intent(this, HinarioMainActivity::class.java))
        }
        Log.e("Jorund", "5")

        // When "compra_noads" is true, adView is never assigned, which is why onPause, onResume
        // and onDestroy check isInitialized first.
        if (prefs?.getBoolean("compra_noads", false) != true) {
            adView = AdView(this).apply {
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // The container turns black only after an ad has actually loaded.
                        this@HinarioBuscaResultActivity.findViewById<FrameLayout>(ViewIds.adViewContainer).setBackgroundColor(Color.BLACK)
                    }
                }
            }

            //Register AdView
            // The banner is attached now but loaded only after layout, when the container has a
            // width.
            findViewById<ViewGroup>(ViewIds.adViewContainer).addView(adView)

            //Setup ViewTreeObserver
            findViewById<FrameLayout>(ViewIds.adViewContainer).viewTreeObserver.addOnGlobalLayoutListener { onGlobalLayoutReady(this) }
        }
    }

    override fun onDestroy() {
        dbHelper?.close()
        //Free AdView
        if (::adView.isInitialized) {
            adView.destroy()

        }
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
        super.onPause()
        //Pause AdView
        if (::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        //Resume AdView
        if (::adView.isInitialized) {
            adView.resume()

        }
    }

    override fun onStop() {
        super.onStop()
        dbHelper?.close()
    }

    /**
     * Width in dp is the container's pixel width divided by density, falling back to the screen
     * width if the container has not been laid out yet; for example, 1080 px at density 2.75 gives
     * 392 dp.
     */
    private val adSize: AdSize
        private get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = findViewById<FrameLayout>(ViewIds.adViewContainer).width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private fun loadAd() {
        // The unit id and size must both be set before loadAd; the size reads the container width,
        // so this must run after layout.
        adView.adUnitId = getString(R.string.banner_vazios)
        adView.adSize = adSize

        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private lateinit var adView: AdView
    /**
     * The global layout listener fires on every layout pass and is never removed, so this flag
     * keeps loadAd to a single call.
     */
    private var adLayoutDone = false

    // Loads the banner only once, after the first layout pass gives the container its width
    private fun onGlobalLayoutReady(activity: HinarioBuscaResultActivity) {
        if (!activity.adLayoutDone) {
            activity.adLayoutDone = true
            activity.loadAd()
        }
    }
}
