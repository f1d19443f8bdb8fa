/*
 * Shows one hymn read from an SQLite table named after the chosen hymnal, using the "Options"
 * shared preferences for the hymnal code, hymn id, theme mode, font size and keep-screen-on flag.
 * onCreate reads those preferences, sets the hymn count and menu title for the hymnal code,
 * queries the row for the stored id and fills the hymn layout with TextViews, keeping the text and
 * title for the menu and for sharing. The next and previous buttons store a new id in preferences,
 * notify the BackupManager, then finish and restart the activity with the same intent so onCreate
 * loads the new hymn. When the no-ads flag is false, a banner ad is added and requested once, on
 * the first global layout. Sharing lists the ACTION_SEND text handlers; Facebook packages get the
 * text drawn into a bitmap, and any other app gets plain text.
 */
package com.pelnevio.hinario

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.facebook.CallbackManager
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareMediaContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import views.ViewIds

import java.util.Collections

import app.bible.ui.AppListAdapter
import utils.BibleUtils

import app.db.BibleDatabaseHelper

import helpers.BaseContextHelper

class HinarioMainActivity : AppCompatActivity() {
    /**
     * Created in onCreate and closed once the hymn is loaded; onDestroy closes it again.
     */
    private var database: BibleDatabaseHelper? = null
    private var prefs: SharedPreferences? = null
    /**
     * One editor is shared by the reset listener and both navigation handlers, and each of them
     * stores its change before starting an activity.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * This is null when prefs is null, and the ad block runs only when it is exactly false.
     */
    private var purchasedNoAds: Boolean? = null
    /**
     * Theme mode read from "modo": values of 1 or more select a theme before the layout is
     * inflated, and every value is passed to the colour helpers.
     */
    private var mode: Int = 0
    private var keepScreenOn: Int = 0
    private var callbackManager: CallbackManager? = null
    private var shareHelper: ShareDialog? = null
    private var adView: AdView? = null
    /**
     * The global layout listener fires on every layout pass, so this flag lets only the first pass
     * request an ad.
     */
    private var adRequested: Boolean = false

    private var hymnalCode = "cc"
    /**
     * This default and the one for menuTitle survive only when the stored hymnal code matches none
     * of the six codes checked in onCreate. In that case navigation wraps at 640.
     */
    private var hymnCount = 640
    private var menuTitle = "cc"
    private var hymnText = ""
    private var fontSize = 18f
    private var title = ""
    private var hymnId = 1
    /**
     * commit writes synchronously, so "hinotipo" is stored as 0 before HinarioTabMainActivity
     * starts.
     */
    private val resetListener = View.OnClickListener { view ->
        prefsEditor?.putInt("hinotipo", 0)
        prefsEditor?.commit()
        backupManager?.dataChanged()
        startActivity(Intent(this, HinarioTabMainActivity::class.java))
    }


    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        BaseContextHelper.install(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the Facebook callback manager so the share dialog's outcome reaches
        // the SDK. The manager is null if its creation failed.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)
        backupManager = BackupManager(this)
        prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        hymnalCode = prefs?.getString("hino", "cc") ?: "cc"
        purchasedNoAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0) ?: 0
        keepScreenOn = prefs?.getInt("power", 0) ?: 0
        fontSize = prefs?.getFloat("fonte", 18f) ?: 18f
        hymnId = prefs?.getInt("hinoid", 1) ?: 1
        // Any failure here is swallowed and leaves both fields null, so
        // getShareHelper()?.show(...) later does nothing.
        try {
            callbackManager = CallbackManager.Factory.create()
            shareHelper = ShareDialog(this)
        } catch (e: java.lang.Exception) {
        } catch (e: IllegalAccessError) {
        }

        // setTheme has to run before setContentView, or the inflated views would not use the
        // theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        setContentView(com.pelnevio.bibleoffline_pt_ra.hinario.R.layout.activity_hinario_main)
        if (keepScreenOn == 1) {  // 1 = On
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // These checks are independent and use exact matching. For example, "nc" gives 400 hymns,
        // so next from 400 wraps to 1.
        if (hymnalCode.contentEquals("hc")) {
            hymnCount = 640
            menuTitle = getString(R.string.hc_menu)
        }
        if (hymnalCode.contentEquals("cc")) {
            hymnCount = 581
            menuTitle = getString(R.string.cc_menu)
        }
        if (hymnalCode.contentEquals("nc")) {
            hymnCount = 400
            menuTitle = getString(R.string.nc_menu)
        }
        if (hymnalCode.contentEquals("hcc")) {
            hymnCount = 613
            menuTitle = getString(R.string.hcc_menu)
        }
        if (hymnalCode.contentEquals("ccb")) {
            hymnCount = 450
            menuTitle = getString(R.string.ccb_menu)
        }
        if (hymnalCode.contentEquals("adv")) {
            hymnCount = 610
            menuTitle = getString(R.string.adv_menu)
        }
        //Seta as cores:
        findViewById<LinearLayout>(ViewIds.mainLayout).setBackgroundColor(BibleUtils.backgroundColor(this, mode))
        //Banco de dados:
        this.database = BibleDatabaseHelper(this)
        try {
            database?.prepareDatabase()
        } catch (ioe: java.io.IOException) {
            throw Error("Unable to create database")
        }
        try {
            database?.openReadOnly()
        } catch (sqle: android.database.SQLException) {
            throw sqle
        }
        try {
            // Converts 12 dp to pixels with rounding: at density 2.0 this is 24.0 + 0.5 = 24.5,
            // truncated to 24.
            val hPadding = (12.0f * resources.displayMetrics.density + 0.5f).toInt()
            val db: SQLiteDatabase? = database?.getWritableDatabase()
            // Selects the rows of the hymnal's table whose id matches hymnId. The loop below
            // builds one TextView per row, so zero rows add no text.
            val cursor: Cursor = db!!.query(hymnalCode, arrayOf("titulo", "id", "texto"), "id = '" + hymnId + "'", null, null, null, null)
            try {
            val hnos = arrayOfNulls<TextView>(cursor.count)
            hymnText = ""
            for (i in 0 until cursor.count) {

                cursor.moveToPosition(i)
                hnos[i] = TextView(this)
                // Replaces U+FFFD with "à" and a "c" followed by a combining cedilla with a
                // precomposed "ç". hymnText joins every row with no separator.
                hnos[i]!!.text = cursor.getString(2).replace("\uFFFD", "à").replace("c\u0327", "ç")
                hymnText += hnos[i]!!.text.toString()
                hnos[i]!!.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                hnos[i]!!.textSize = fontSize
                hnos[i]!!.setTextColor(BibleUtils.textColor(this, mode))
                hnos[i]!!.isFocusable
                // Only the last view gets a 250 px bottom padding, which leaves empty space below
                // the end of the hymn.
                if (i == (cursor.count - 1)) {
                    hnos[i]!!.setPadding(hPadding, 0, hPadding, 250)
                } else {
                    hnos[i]!!.setPadding(hPadding, 0, hPadding, 0)
                }
                // View ids are the 0-based row indexes.
                hnos[i]!!.id = i
                findViewById<LinearLayout>(ViewIds.hymnLayout).addView(hnos[i])
            }
            try {
                // This reads the cursor's current position, which after the loop is the last row.
                // With zero rows the cursor stays before the first row, getString throws, and
                // title stays empty.
                title = cursor.getString(0).replace("\uFFFD", "à").replace("c\u0327", "ç")
            } catch (e: Exception) {

            }

            } finally {
                // The cursor is closed even when building the views throws. That exception is then
                // logged by the outer catch, and the screen shows no hymn text.
                cursor.close()
            }
            database?.close()
        } catch (exception: Exception) {
            Log.e("HinarioMainActivity", "Unable to load hymn", exception)
        }

        //Verifica se comprou a versão sem anúncio:
        if (purchasedNoAds == false) {
            // The ad view is created here but gets no unit id or size until loadAd runs after
            // layout.
            adView = AdView(this)
            adView?.setAdListener(object : AdListener() {

                override fun onAdLoaded() {
                    //Seta o fundo como preto:
                    findViewById<FrameLayout>(ViewIds.adViewContainer).setBackgroundColor(Color.BLACK)


                }
            })
            findViewById<FrameLayout>(ViewIds.adViewContainer).addView(adView)
            // The listener stays registered for every layout pass, and loadAdOnce turns all calls
            // after the first into no-ops. Waiting for layout gives the container a real width for
            // computeAdSize.
            findViewById<FrameLayout>(ViewIds.adViewContainer).getViewTreeObserver()
                    .addOnGlobalLayoutListener { loadAdOnce(this) }
        }
        findViewById<FloatingActionButton>(ViewIds.nextButton)
                .setOnClickListener { view ->
                    onNextHymn(this, view)
                }
        findViewById<FloatingActionButton>(ViewIds.nextButton)
                .bringToFront()
        findViewById<FloatingActionButton>(ViewIds.previousButton)
                .setOnClickListener { view ->
                    onPreviousHymn(this, view)
                }
        findViewById<FloatingActionButton>(ViewIds.previousButton)
                .bringToFront()
        // The action bar title is left empty because the hymn title is shown in the menu's action
        // view instead.
        setTitle("")
    }

    /**
     * Returns an adaptive banner size from the container width in dp. For example, 1080 px at
     * density 2.625 gives 411 dp. If the container has not been laid out yet, it uses the full
     * screen width.
     */
    private fun computeAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val layout: FrameLayout = findViewById(ViewIds.adViewContainer)
        var adWidthPixels = layout.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * The unit id and size have to be set before loadAd. This runs at most once, through
     * loadAdOnce.
     */
    private fun loadAd() {
        if (adView != null) {
            adView?.setAdUnitId(getString(R.string.banner_hinarios))
            adView?.setAdSize(computeAdSize())

            val adRequest = AdRequest.Builder().build()
            adView?.loadAd(adRequest)
        }
    }

    private fun loadAdOnce(activity: com.pelnevio.hinario.HinarioMainActivity) {
        // Only ask for ads once.
        if (activity.adRequested) {
            return
        }

        activity.adRequested = true
        loadAd()
    }

    /**
     * Wraps from the last hymn to hymn 1; for "cc", next from 581 gives 1. apply updates the
     * in-memory preferences at once, so the restarted activity reads the new id.
     */
    private fun onNextHymn(activity: HinarioMainActivity, view: View) {
        val lastHymnId: Int = (activity.hymnId)
        if (lastHymnId == hymnCount)
        {
            prefsEditor?.putInt("hinoid", 1)
            prefsEditor?.apply()

        } else
        {
            prefsEditor?.putInt("hinoid", lastHymnId + 1)
            prefsEditor?.apply()
        }
        backupManager?.dataChanged()
        // Finishing and then starting the same intent runs onCreate again, which reloads
        // everything using the stored id.
        activity.finish()
        activity.startActivity(activity.intent)
    }

    /*Loads the previous hymn
    */
    private fun onPreviousHymn(activity: HinarioMainActivity, view: View) {
        // Wraps from hymn 1 to hymnCount, for example to 581 for "cc".
        val lastHymnId: Int = activity.hymnId
        if (lastHymnId == 1)
        {
            prefsEditor?.putInt("hinoid", hymnCount)
            prefsEditor?.commit()
        } else
        {
            prefsEditor?.putInt("hinoid", lastHymnId - 1)
            prefsEditor?.commit()
        }
        backupManager?.dataChanged()
        activity.finish()
        activity.startActivity(activity.intent)
    }


    /**
     * Puts the hymn title on the menu's action-view button and makes tapping it run resetListener.
     * Any exception is swallowed, so the menu then appears without this styling.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            menuInflater.inflate(R.menu.hinario_menu, menu)
            val titleItem: MenuItem? = menu?.findItem(R.id.hinario_hino)
            val actionView = MenuItemCompat.getActionView(titleItem)
            val titleView = actionView.findViewById<View>(R.id.hinariotit_mode_button)

            val btn_view = (titleView as TextView)
            btn_view.text = title
            btn_view.setOnClickListener(resetListener)

            val isLightMode = BibleUtils.lightTema(mode)
            //Dark theme:
            if (!isLightMode) {
                btn_view.setTextColor(Color.BLACK)
                btn_view.setBackgroundResource(R.drawable.border_textview_black)
            }
            //Set menu icons white:
            else {
                for (lDrawableIndex in 0 until (menu?.size() ?: 0)) {
                    val drawable: Drawable? = menu?.getItem(lDrawableIndex)?.icon
                    if (drawable != null) {
                        // mutate gives this item its own drawable state, so the white filter does
                        // not change other uses of the same resource.
                        drawable.mutate()
                        drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                    }
                }
                btn_view.setTextColor(Color.WHITE)
                btn_view.setBackgroundResource(R.drawable.border_textview_white)
            }
        } catch (e: Exception) {
        }
        return super.onCreateOptionsMenu(menu)
    }

    /** Called before the activity is destroyed.  */
    override fun onDestroy() {
        // The database may already be closed after onCreate; it is closed again here.
        database?.close()
        adView?.destroy()
        super.onDestroy()
    }

    /// <summary>
    /// Handle action bar actions click
    /// </summary>
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) { //Aqui é preciso colocar o ID do botão desejado:
            R.id.hinario_pesquisa -> {
                startActivity(Intent(this, HinarioBuscaActivity::class.java))
                true
            }
            R.id.hinario_share -> {
                val app = getString(R.string.app_name)
                // The shared text is the hymn text, a newline, the menu title, " - " and the app
                // name.
                shareText("$hymnText\n$menuTitle - $app")
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /** Called when leaving the activity.  */
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    /** Called when returning to the activity.  */
    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    fun getShareHelper(): ShareDialog? {
        return shareHelper
    }

    /**
     * Lists the activities that accept ACTION_SEND of "text/plain", in reversed query order, in a
     * dialog built on AppListAdapter. The chosen entry decides whether an image or plain text is
     * sent.
     */
    fun shareText(msg: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val resInfo = packageManager.queryIntentActivities(intent, 0)
        Collections.reverse(resInfo)
        // Create the custom dialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.share))
        val adapter = AppListAdapter(this, R.layout.list_action, resInfo.toTypedArray())

        builder.setAdapter(adapter) { _, i: Int ->
            val info = adapter.getItem(i) as ResolveInfo
            val pkgName = info.activityInfo.packageName
            // Facebook already has share type
            if (pkgName.contains("facebook")) {
                // Check if the share dialog can show this content
                if (ShareDialog.canShow(ShareContent::class.java)) {
                    // The bitmap is rendered on a background thread, and the dialog is shown back
                    // on the UI thread.
                    doAsync {
                        // Render text to bitmap (asynchronously)
                        val bitmap = renderTextToBitmap(msg)
                        val photo = SharePhoto.Builder()
                                .setBitmap(bitmap)
                                .build()
                        val content = ShareMediaContent.Builder()
                                .addMedium(photo)
                                .build()
                        uiThread {
                            // Show content in the share dialog
                            getShareHelper()?.show(content)
                        }
                    }
                }
            } else {// Android default type
                val shareIntent = Intent(Intent.ACTION_SEND)
                val actInfo = info.activityInfo
                // An explicit component sends the text straight to the chosen activity, without a
                // second system chooser.
                shareIntent.setClassName(actInfo.packageName, actInfo.name)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg)
                startActivity(shareIntent)
            }
        }
        builder.create().show()
    }

    /**
     * Draws the text on a white bitmap 504 px wide, wrapping it at 484 px and offsetting it by 20
     * px horizontally and 10 px vertically. The height is the layout height plus 20; for example,
     * a 300 px layout gives a 504×320 bitmap.
     */
    fun renderTextToBitmap(mes: String): Bitmap {
        Log.i("Facebook", "Entrei no log do Facebook :$mes")
        // Specify some bitmap properties
        val w = 504
        // Create bitmap
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.textSize = 30.0f
        // Render text to new static layout:
        val staticLayout = StaticLayout(mes, textPaint, w - 20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true)
        // Ajust height
        val mHeight = staticLayout.height + 20
        val bitmap = Bitmap.createBitmap(w, mHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Draw a static layout on canvas
        val paint = Paint()
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        // Fills the whole bitmap white before drawing. The text paint keeps its default colour,
        // black.
        canvas.drawPaint(paint)
        // save and restore keep the translate from affecting any drawing after the layout.
        canvas.save()
        canvas.translate(20.toFloat(), 10.toFloat())
        staticLayout.draw(canvas)
        canvas.restore()
        // Return new bitmap
        return bitmap
    }

}
