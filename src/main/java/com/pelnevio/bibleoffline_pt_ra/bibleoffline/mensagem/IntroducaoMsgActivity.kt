/*
 * Shows either the introduction of one Bible book or a preface, read as HTML from the app's Bible
 * database, inside a collapsing app bar whose cover image Picasso loads from the server. onCreate
 * reads the saved preferences first, applies the theme, wires up the toolbar and reads the "tipo"
 * extra that picks the text. It then calls loadText and, unless the no-ads purchase flag is set,
 * adds a banner ad that loads once the ad container has been laid out. The pause, resume and
 * destroy callbacks reach the banner only when it was created.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.squareup.picasso.Picasso

import app.db.BibleDatabaseHelper
import utils.BibleUtils
import views.ViewIds

import java.io.IOException

class IntroducaoMsgActivity : AppCompatActivity() {
    // database
    private var database: BibleDatabaseHelper? = null

    // preferences
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    // Backup Manager for Backup/Restore Preferences
    private var backupManager: BackupManager? = null

    /**
     * Display mode from preferences: 0 keeps the default theme and collapse-dependent icon
     * tinting, while any value of 1 or more selects a theme through BibleUtils.themeForMode and
     * white toolbar icons.
     */
    private var modo = 0
    private var cursor: Cursor? = null
    private var compraNoAds = false
    lateinit var livros: Array<String>

    private lateinit var adView: AdView
    /**
     * Set by loadAdOnce so the layout listener, which fires on every layout pass, starts at most
     * one ad request.
     */
    private var adLoaded = false

    /**
     * Book code used as the "livro" filter in the introducao table, as the cover image file name
     * and, through BibleUtils.getBookIndex, to pick the title from livros.
     */
    private var livro = "01O"
    private var linguaBan = "acf"
    private var fontSize = 18f
    /**
     * "introducao" queries the introducao table for the current book, and any other value queries
     * the whole prefacio table.
     */
    private var tipo: String = "introducao"

    // Tints the up arrow and overflow icon depending on how far the app bar is collapsed
    private fun updateToolbarIcons(activity: IntroducaoMsgActivity, toolbar: Toolbar, baseline: AppBarLayout, offset: Int) {
            val upArrow = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_arrow_white_black_24dp, null)
            // The offset is the app bar's vertical offset and grows more negative as the bar
            // collapses. Past 200 px (for example -250) the icons turn black to match the
            // collapsed black title. At -100 they stay white over the cover image.
            if (offset < -200) {
                Log.v("introducao", "$offset - 1")
                upArrow!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                activity.supportActionBar!!.setHomeAsUpIndicator(upArrow)
                // mutate() keeps the color filter from reaching other users of the same overflow
                // drawable state.
                val overflowIcon = toolbar.overflowIcon?.mutate()
                overflowIcon?.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                toolbar.overflowIcon = overflowIcon
            } else {
                Log.v("introducao", "$offset - 2")
                upArrow!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
                activity.supportActionBar!!.setHomeAsUpIndicator(upArrow)
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                val overflowIcon = toolbar.overflowIcon?.mutate()
                overflowIcon?.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
                toolbar.overflowIcon = overflowIcon
            }
        }

//################# INTRODUCAO ##################//

    private fun loadText() {
        // Create Database Object
        database = BibleDatabaseHelper(this)

        // Try to prepare database
        try {
            // If preparing or opening the database fails, a toast shows the exception and the
            // method returns, leaving the text view unfilled.
            database!!.prepareDatabase()
        } catch (IOE: IOException) {
            Log.e("introducao", "prepareDatabase", IOE)
            Toast.makeText(this, IOE.toString(), Toast.LENGTH_LONG).show()
            return
        }

        // Try to open the database
        try {
            database?.openReadOnly()
        } catch (SQLE: SQLException) {
            Log.e("introducao", "openReadOnly", SQLE)
            Toast.makeText(this, SQLE.toString(), Toast.LENGTH_LONG).show()
            database?.close()
            return
        }

        val db = database?.writableDatabase

        // Only the introduction for the current book is selected. The preface query passes an
        // empty selection and so reads every row.
        if(tipo.equals("introducao")){
            cursor = db?.query("introducao", arrayOf("texto"), "livro = ?", arrayOf(livro), null, null, null)
        }else{
            cursor = db?.query("prefacio", arrayOf("texto"), "", null, null, null, null)
        }

        var text = ""
        // Each row overwrites text, so only the last row's "texto" survives. With 3 rows the
        // result is row 2, and an empty or null cursor leaves "".
        for (i in 0 until (cursor?.count ?: 0)) {
            cursor?.moveToPosition(i)
            text = cursor?.getString(0) ?: ""
        }

        // Both the cursor and the database are closed before any view is touched, so nothing stays
        // open past this method.
        cursor?.close()
        database?.close()

        // The trailing line breaks add blank space below the text at the end of the scrolling
        // content.
        text = "$text<br><br><br><br><br><br>"

        val versiculos = findViewById<TextView>(ViewIds.textContent)
        // The two-argument fromHtml needs API 24 (N). Older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            versiculos.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        }else{
            versiculos.text = Html.fromHtml(text)
        }
        // TextView.setTextSize(float) reads the value as sp, so the saved "fonte" preference
        // (default 18) is in sp.
        versiculos.textSize = fontSize
    }

//###################### ADMOB //###################//

//Implementing ‘Ad Request for Anchored Adaptive Banner Ad Sizes’
    private val adSize: AdSize
        get() {
            // Step 2 - Determine the screen width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels: Float
            val adContainer = findViewById<FrameLayout>(ViewIds.adContainer)
            // The container's width is 0 until it has been laid out. In that case the full screen
            // width is used instead.
            adWidthPixels = adContainer.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            // The adaptive banner API wants dp. For example, 1080 px at density 2.75 gives 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private fun loadAd() {
        // Step 1 - Set the ad unit ID on the AdView
        adView.adUnitId = getString(R.string.banner_versoes)
        // Reading adSize measures the ad container, which is why loadAd runs from the layout
        // listener rather than directly in onCreate.
        adView.adSize = adSize

        // Step 3 - Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Step 4 - Start loading the ad in the background.
        adView.loadAd(adRequest)
    }

    /**
     * Preferences are read before super.onCreate because setTheme has to run before the activity
     * creates its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Backup Manager
        backupManager = BackupManager(this)

        // Access the app preferences file
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        // Load a set of saved preferences for the app
        modo = prefs?.getInt("modo", 0) ?:1
        livro = prefs?.getString("livro", "01O")?:"01O"
        linguaBan = prefs?.getString("versaob", getString(R.string.versaob))?:"acf"
        compraNoAds = prefs?.getBoolean("compra_noads", false)?:false
        livros = BibleUtils.getBookNames(linguaBan, this)
        fontSize = prefs?.getFloat("fonte", 18f)?:18f

        if (modo >= 1) {
            setTheme(BibleUtils.themeForMode(modo, false))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introducao_msg)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Any exception from enabling the up button is swallowed so the screen still opens.
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        } catch (e: Exception) {
        }

        val toolbarLayout: CollapsingToolbarLayout = findViewById(R.id.toolbar_layout)
        val baseline: AppBarLayout = findViewById(R.id.app_bar)
        // In mode 0 the icon colors follow the collapse offset. Otherwise the up arrow is tinted
        // white once and never changes.
        if (modo == 0) {
            toolbarLayout.setCollapsedTitleTextColor(Color.BLACK)
            toolbarLayout.setExpandedTitleColor(Color.WHITE)
            baseline.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { iBaseline, offset ->
                updateToolbarIcons(this, toolbar, iBaseline, offset)
            })
        } else {
            toolbarLayout.setCollapsedTitleTextColor(Color.WHITE)
            toolbarLayout.setExpandedTitleColor(Color.WHITE)
            val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
            upArrow!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
        }

        if (intent != null) {
            // A missing "tipo" extra falls back to showing the book introduction.
            tipo = intent.getStringExtra("tipo")?:"introducao"
        }

        loadText()

        // Ads are only shown when the no-ads purchase was not made
        if (!compraNoAds) {
            // Step 1 - Create an AdView.
            adView = AdView(this)
            // Once a creative loads, the container turns black so any height difference from the
            // placeholder shows as black.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Step 5 - The AdView fills the width of its parent and the height is determined by the aspect
                    // ratio of the creative.

                    // To minimize layout shift, the ad container's background is set to black so that
                    // if the loaded ad has a different height than the placeholder, the background
                    // color will show for the difference.
                    findViewById<FrameLayout>(ViewIds.adContainer).setBackgroundColor(Color.BLACK)
                }
            }

            val adContainer = findViewById<FrameLayout>(ViewIds.adContainer)
            adContainer.addView(adView)

// Since we're loading the banner based on the adContainerView size, we need to wait until this
// view is laid out before we can get the width.
            findViewById<FrameLayout>(ViewIds.adContainer).viewTreeObserver.addOnGlobalLayoutListener {
                // This listener is never removed and runs on each layout pass. loadAdOnce turns
                // every call after the first into a no-op.
                loadAdOnce(this@IntroducaoMsgActivity)
            }
        }

        // With tipo "introducao" the title is the localized book name from livros, at the index
        // BibleUtils.getBookIndex returns for livro.
        var title = livros[BibleUtils.getBookIndex(livro)]
        val serverUrl = BibleUtils.getBaseUrl()
        var bkImage = serverUrl + "/res/drawable/introducao/" + livro + ".jpg"

        // The preface uses a fixed image and title, replacing the book-based ones set just above.
        if(tipo.equals("prefacio")){
            bkImage = serverUrl + "/res/drawable/introducao/msgpt.jpg"
            title = "A MENSAGEM"
        }

        setTitle(title)

        val mImageView = findViewById<ImageView>(ViewIds.coverImage)
        Picasso.get()
            .load(bkImage)
            .into(mImageView)
    }

    override fun onDestroy() {
        super.onDestroy()

        // adView is a lateinit assigned only when ads are shown, so every lifecycle call checks
        // isInitialized first to avoid an UninitializedPropertyAccessException.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun loadAdOnce(activity: IntroducaoMsgActivity) {
        // The flag is set before loadAd runs, so a layout pass triggered while the request starts
        // cannot issue a second one.
        if (!activity.adLoaded) {

            activity.adLoaded = true

            activity.loadAd()

        }
    }

    override fun onPause() {
        super.onPause()
        if (this::adView.isInitialized) {
            // Pausing the banner while the activity is in the background, and resuming it below,
            // keeps the ad's activity in step with the screen's visibility.
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (this::adView.isInitialized) {
            adView.resume()
        }
    }
}
