/*
 * Shows one verse per day of the year. The day number picks an entry from a bundled string array,
 * and a matching entry in a remote-config list replaces it. loadVerse then reads that verse from
 * the local bible database and displays it. onCreate loads today's verse, and the menu's forward
 * and back items step the day, reload, and update the date label made in onCreateOptionsMenu.
 * Every button listener reads the last loaded verse from verseTitle, bookCode, chapter and verse
 * to copy it, save it for the main screen, or share it as text or image, and the banner stays
 * hidden while the share dialog is open.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.ClipboardManager
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import com.facebook.CallbackManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import app.db.BibleDatabaseHelper
import com.google.gson.Gson
import app.model.VerseDayModel
import app.model.VerseReference
import utils.BibleUtils
import app.bible.ui.IconArrayAdapter
import views.ViewIds

import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale

class VerseDayActivity : AppCompatActivity() {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode from the "modo" preference. At 1 or more it selects a theme through
     * BibleUtils.themeForMode, and it also decides whether menu icons are tinted.
     */
    private var mode = 0
    /**
     * Read once in onCreate. When it is true adView is never assigned, so every other use of
     * adView checks isInitialized first.
     */
    var noAds: Boolean? = null
    var bibleVersion: String? = null
    var bookCode: String? = null
    var verseTitle: String? = null
    lateinit var verseList: Array<String>
    lateinit var bookNames: Array<String>
    private var databaseHelper: BibleDatabaseHelper? = null
    private var callbackManager: CallbackManager? = null

    /**
     * Facebook share dialog made in onCreate. It stays null if creation throws, and ShareTask's
     * safe call then shares nothing.
     */
    var adHelper: ShareDialog? = null
    private var dateView: TextView? = null
    private lateinit var adView: AdView
    /**
     * The global layout listener fires on every layout pass, and this flag limits it to a single
     * banner load.
     */
    private var adRequested = false
    /**
     * 1-based day of the year being shown. onCreate sets it to today and the menu items step it.
     */
    private var julianDay = 0
    /**
     * Kept as the strings read from the database. Listeners convert them with toInt, which throws
     * on text that is not a plain number.
     */
    var chapter = "1"
    var verse = "1"
    private var bookName = ""
    /**
     * Copies the displayed title text with the app name appended, then confirms with a long
     * snackbar anchored on the root layout.
     */
    private val copyListener = View.OnClickListener {
        val clipboard =
            getSystemService("clipboard") as ClipboardManager
        val appName = getString(R.string.app_name)
        clipboard.text = "$verseTitle - $appName"
        Snackbar.make(
            findViewById<View>(ViewIds.rootLayout),
            getString(R.string.copiarm),
            Snackbar.LENGTH_LONG
        ).show()
    }
    /**
     * Saves the shown reference under "ver", "cap" and "livro", and only then opens the next
     * activity. The commit is synchronous, so the values are already written when that activity
     * starts. dataChanged asks the backup manager to schedule a backup of the changed preferences.
     * If toInt throws, the catch skips both the save and the navigation.
     */
    private val openListener = View.OnClickListener {
        try {
            prefsEditor!!.putInt("ver", verse.toInt())
            prefsEditor!!.putInt("cap", chapter.toInt())
            prefsEditor!!.putString("livro", bookCode)
            prefsEditor!!.commit()
            backupManager!!.dataChanged()
            // Both menu layouts ("escolheumenu") open YourAppMainActivity.
            val intent = Intent(this@VerseDayActivity, YourAppMainActivity::class.java)
            startActivity(intent)
        } catch (ignored: Exception) {
        }
    }
    /**
     * shareTitle is rebuilt on each click and nulled afterwards, so no click reuses text from an
     * earlier verse.
     */
    private val shareListener: View.OnClickListener = object : View.OnClickListener {
        private var shareTitle: String? = ""
        override fun onClick(v: View) {
            val appName = getString(R.string.app_name)
            // The "kja" version gets a fixed title suffix, and every other version uses the app
            // name.
            val sharedTitle = if (bibleVersion!!.contentEquals("kja")) "Bíblia KJA Offline" else appName
            shareTitle = "$verseTitle - $sharedTitle"
            // The banner is hidden for as long as the dialog is up. The dialog's dismiss listener
            // in showShareDialog makes it visible again.
            if (noAds == false) adView.visibility = View.INVISIBLE
            // imagemshare is false here, so showShareDialog shows the three-way chooser instead of
            // opening image sharing. A null bookCode falls back to the default code.
            showShareDialog(
                shareTitle ?: "", bookCode ?: "01O", chapter.toInt(), verse.toInt(), verse,  shareTitle ?: "", false)
            shareTitle = null
        }
    }
    /**
     * Passes the loaded reference to ShareImageActivity as strings under "livrod", "capd" and
     * "verd". The image branch of showShareDialog uses the same keys plus "sver".
     */
    private val shareImageListener = View.OnClickListener {
        val shareImageIntent = Intent(this, ShareImageActivity::class.java)
        shareImageIntent.putExtra("livrod", bookCode)
        shareImageIntent.putExtra("capd", chapter)
        shareImageIntent.putExtra("verd", verse)
        startActivity(shareImageIntent)
    }

    /**
     * Loads a collapsible banner ad into the AdView.
     */
    private fun loadBannerAd() {
        // Load an ad into the AdMob banner view.
        adView.adUnitId = getString(R.string.banner_devocionais)
        // The size is computed here, at request time. That is why the load is deferred to a layout
        // listener, when the container already has a width.
        adView.adSize = adSize
        val extras = Bundle()
        extras.putString("collapsible", "bottom")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        adView.loadAd(adRequest)
    }

    /**
     * Determine the adaptive ad size based on the ad's container width.
     */
    private val adSize: AdSize
     /**
      * For example, an unmeasured container on a 1080 px wide screen with density 2.625 falls back
      * to 1080 px, giving 411 dp for the anchored adaptive size.
      */
     private get() {
        // If the ad hasn't been laid out, default to the full screen width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(ViewIds.adContainer).width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Resolves a day number to a book, chapter and verse, queries that row, cleans its text and
     * writes "book - chapter.verse: text" into verseTitle and the verse TextView. Preparing or
     * opening the database can throw out of this method. Query and parsing failures are caught,
     * and they leave the previous fields and text unchanged.
     */
    fun loadVerse(julianDay: Int) {
        // Read before the database is touched. The getter parses remote config afresh on every
        // call.
        val verseReferences = verseReferences
        // A new helper is created on each load, and the helper is closed again at the end of the
        // load (also when the query fails), in onStop and in onDestroy.
        databaseHelper = BibleDatabaseHelper(this)
        // Book names follow the selected version, and getBookIndex maps a book code into this
        // array.
        bookNames = BibleUtils.getBookNames(bibleVersion, this)
        try {
            databaseHelper?.prepareDatabase()
        } catch (e: IOException) {
            // Preparing the database failing becomes an Error that nothing here catches, so the
            // load aborts.
            throw Error("Unable to create database")
        }
        try {
            databaseHelper?.openReadOnly()
        } catch (sqle: SQLException) {
            throw sqle
        }
        val versesWidgetArray = resources.getStringArray(R.array.verseswidget)
        var newJulian = julianDay
        // Days past the array length wrap once. With 365 entries, day 366 becomes 1 and reads
        // index 0.
        if (julianDay > versesWidgetArray.size) newJulian = julianDay - versesWidgetArray.size
        val verseId = versesWidgetArray[newJulian - 1]
        Log.v("devocional 3.1", "" + newJulian)
        Log.v("devocional 4", verseId)
        // Each entry holds three "|"-separated fields: book, chapter and verse. These are the
        // defaults that a remote reference for the same day replaces.
        val separated = verseId.split("|").toTypedArray()
        var bookId = separated[0]
        var chapterId = separated[1]
        var verseNumber = separated[2]
        // The loop does not stop at a match, so with duplicate days the last matching remote entry
        // wins.
        for (verseRef in verseReferences) {
            var julian = verseRef.livro ?: "01O"
            Log.v("devocional 4.5", julian)
            julian = (verseRef.julian ?: 1).toString()
            Log.v("devocional 4.5", julian)
            if (verseRef.julian == newJulian) {
                bookId = verseRef.livro ?: "01O"
                chapterId = (verseRef.cap ?: 1).toString()
                verseNumber = verseRef.ver ?: "1"
            }
        }
        Log.v("devocional 5", "$bookId  $chapterId $verseNumber")
        var cursor: Cursor? = null
        try {
            var scripture: String?
            Log.v("devocional", "1")
            val db = databaseHelper?.writableDatabase
            Log.v("devocional", "2")
            // The three values are bound as selection arguments, not spliced into the SQL.
            cursor = db?.query(
                "bible",
                arrayOf("livro", "capitulo", "versiculo", "texto"),
                "livro = ? and capitulo = ? and versiculo = ?",
                arrayOf(bookId, chapterId, verseNumber),
                null,
                null,
                null
            )
            Log.v("devocional", "3")
            // With no matching row the getString calls throw, the catch below logs and closes the
            // cursor and helper, and the previous verse stays on screen.
            cursor?.moveToPosition(0)

            bookCode = cursor?.getString(0)
            Log.v("devocional", "4")
            // The book name comes from the row's own book code, not from the requested one.
            bookName = bookNames[BibleUtils.getBookIndex(cursor?.getString(0))]
            Log.v("devocional", "5")
            chapter = cursor?.getString(1) ?: "1"
            verse = cursor?.getString(2) ?: "1"
            scripture = cursor?.getString(3)
            // Each Unicode replacement character left in the stored text is turned into "à".
            scripture = scripture?.replace("\uFFFD", "à")
            var contentHtml = scripture?.replace("{~}", "")
            // The lookarounds empty the text between <n> and </n> but keep the tags, so
            // "a<n>12</n>b" becomes "a<n></n>b". Html.fromHtml then drops the empty tags.
            contentHtml = contentHtml?.let { "(?<=<n>).*?(?=</n>)".toRegex().replace(it, "") }

            scripture = Html.fromHtml(contentHtml).toString()
            // With book "João", chapter "3" and verse "16" this reads "João - 3.16: text". The
            // copy listener reuses it.
            verseTitle = "$bookName - $chapter.$verse: $scripture"
            val verseTextView = findViewById<TextView>(ViewIds.verseText)
            verseTextView.text = verseTitle
            // Closed on success here and in the catch on failure, so each load releases the helper
            // it created.
            cursor?.close()
            databaseHelper?.close()
        } catch (e: Exception) {
            Log.v("devocional", e.toString())
            cursor?.close()
            databaseHelper?.close()
        }
    }

    /**
     * Builds the remote day-to-reference list. It comes back empty when the "verseday" value is
     * empty, when Gson gives null, or when the four parallel arrays differ in length.
     */
    val verseReferences: ArrayList<VerseReference>
     get() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        Log.v("jordan", "1")
        val versedayJson = mFirebaseRemoteConfig.getString("verseday")
        var output = ""
        // With an empty remote value, output stays "", Gson returns null for it, and the list
        // stays empty.
        if (versedayJson.length != 0) {
            output = mFirebaseRemoteConfig.getString("verseday")
        }
        val gson = Gson()
        val verse = gson.fromJson(output, VerseDayModel::class.java)
        val verseReferences = ArrayList<VerseReference>()
        var rawJulian: Int
        if (verse != null) {
            Log.v("jordan", "2")
            val size = verse.verseday_date.size
            // Index i of the date, book, chapter and verse arrays forms one reference, so all four
            // must have equal length.
            if (size == verse.verseday_livro.size && size == verse.verseday_cap.size && size == verse.verseday_ver.size) {
                for (i in 0 until size) {
                    val date = SimpleDateFormat("yyyy-MM-dd")
                        .parse(verse.verseday_date[i])
                    // "D" formats the day of the year, so the first of January gives 1. The year
                    // is dropped, and the same day in different years maps to the same number.
                    val dayOfYearFormat = SimpleDateFormat("D")
                    rawJulian = Integer.valueOf(dayOfYearFormat.format(date))
                    verseReferences.add(
                        VerseReference(
                            rawJulian,
                            verse.verseday_livro[i],
                            verse.verseday_cap[i],
                            verse.verseday_ver[i]
                        )
                    )
                }
            }
        }
        return verseReferences
    }

    /**
     * msg becomes the Facebook quote and the "other apps" text, and msg2 starts the WhatsApp text.
     * When imagemshare is true it skips the dialog and goes straight to ShareImageActivity with
     * svver as "sver".
     */
    fun showShareDialog(
        msg: String,
        livro: String?,
        cap: Int,
        ver: Int,
        svver: String,
        msg2: String,
        imagemshare: Boolean
    ) {
        val cap = cap.toString()
        val ver = ver.toString()
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        val pm = packageManager
        val resInfo = pm.queryIntentActivities(share, 0)
        Collections.reverse(resInfo)
        val items = arrayOf("Facebook", "WhatsApp", getString(R.string.shareimageapps))
        val icons = arrayOf(R.drawable.facebook48, R.drawable.whatsapp48, R.drawable.more)
        val adapter = IconArrayAdapter(this, items, icons)
        if (imagemshare) {
            val analyticsBundle = Bundle()
            analyticsBundle.putString("item_id", livro + "_" + cap + "_" + ver)
            analyticsBundle.putString("content_type", "versiculomain")
            analyticsBundle.putString("versionsid", bibleVersion)
            analyticsBundle.putString("method", "Image")
            val shareImageIntent = Intent(this, ShareImageActivity::class.java)
            shareImageIntent.putExtra("livrod", livro)
            shareImageIntent.putExtra("capd", cap)
            shareImageIntent.putExtra("verd", ver)
            shareImageIntent.putExtra("sver", svver)
            startActivity(shareImageIntent)
            return
        }
        // The which index follows the order of items and icons: 0 is Facebook, 1 is WhatsApp and 2
        // is any other app.
        var shareDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.share))
            .setAdapter(adapter) { _, which ->
                val analyticsBundle = Bundle()
                analyticsBundle.putString("item_id", livro + "_" + cap + "_" + ver)
                analyticsBundle.putString("content_type", "versiculomain")
                analyticsBundle.putString("versionsid", bibleVersion)
                if (which == 0) {
                    Log.i("Facebook", "Entrei no log do Facebook")
                    analyticsBundle.putString("method", "Facebook")
                    // The Facebook path runs only when the SDK reports it can show link content.
                    // Otherwise the tap does nothing.
                    if (ShareDialog.canShow(
                            ShareLinkContent::class.java
                        )
                    ) {
                        Log.i("Facebook", "Entrei no log do Facebook 2")
                        // ShareTask quotes msg and builds the link from the activity's current
                        // fields.
                        ShareTask().execute(msg)
                    }
                }
                if (which == 1) {
                    analyticsBundle.putString("method", "WhatsApp")
                    val sharingWhatsApp = Intent()
                    sharingWhatsApp.action = Intent.ACTION_SEND
                    sharingWhatsApp.putExtra(
                        Intent.EXTRA_TEXT,
                        "$msg2\n https://verses.example/app/$bibleVersion/$livro/$cap/$ver"
                    )
                    sharingWhatsApp.type = "text/plain"
                    // setPackage targets WhatsApp only. If it is not installed, startActivity
                    // throws and the catch makes the tap do nothing.
                    sharingWhatsApp.setPackage("com.whatsapp")
                    try {
                        startActivity(sharingWhatsApp)
                    } catch (ignored: java.lang.Exception) {
                    }
                }
                if (which == 2) {
                    analyticsBundle.putString("method", "Other")
                    val sharingOther = Intent(Intent.ACTION_SEND)
                    sharingOther.type = "text/plain"
                    sharingOther.putExtra(Intent.EXTRA_TEXT, msg)
                    try {
                        // A chooser lets the user pick any app that accepts plain text.
                        startActivity(
                            Intent.createChooser(
                                sharingOther,
                                getString(R.string.share)
                            )
                        )
                    } catch (ignored: java.lang.Exception) {
                    }
                }
            }
            .show()
        shareDialog.setOnCancelListener {
        }
        // Any way of closing the dialog restores the banner hidden by shareListener. The guard
        // covers the case where adView was never assigned.
        shareDialog.setOnDismissListener {
            if (this::adView.isInitialized) adView.visibility = View.VISIBLE
        }
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog before the background step, and
     * onPostExecute dismisses it. The !! there depends on that order.
     */
    inner class ShareTask : AsyncTask<String, String, String>() {
        private var progress: ProgressDialog? = null
        override fun doInBackground(vararg params: String): String {
            // Reads verse, bookCode and chapter when the task runs, not when it was started. A day
            // change in between would change the link.
            val ver = verse
            try {
                val content = ShareLinkContent.Builder()
                    .setContentUrl(
                        Uri.parse(
                            "https://verses.example/app/"
                                    + bibleVersion + "/" + bookCode + "/" + chapter + "/" + ver
                        )
                    )
                    .setQuote(params[0])
                    .build()
                // Any exception while building or showing the content is swallowed, and the task
                // still reports "Done!".
                adHelper?.show(content)
            } catch (ignored: Exception) {
            }
            return "Done!"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            progress!!.dismiss()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progress = ProgressDialog(this@VerseDayActivity)
            progress!!.setMessage(getString(R.string.share_dialog))
            progress!!.isIndeterminate = false
            progress!!.setCancelable(false)
            progress!!.show()
        }
    }

    /**
     * Hands activity results to the Facebook callback manager created in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Every failure here is swallowed, including callbackManager being null after a failed
            // creation.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        } catch (ignored: java.lang.Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Preferences, ad status, theme mode and version are read before super.onCreate, because
        // the theme has to be set before the layout is inflated.
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false)
        // prefs is assigned on the line above, so the !! only unwraps the Int from the safe call.
        mode = prefs?.getInt("modo", 0)!!
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) setTheme(
            BibleUtils.themeForMode(
                mode,
                true
            )
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.devocional)
        try {
            // If either Facebook object fails to construct, the error is swallowed and the fields
            // keep what was assigned before the failure.
            callbackManager = CallbackManager.Factory.create()
            adHelper = ShareDialog(this)
        } catch (ignored: Exception) {
        } catch (er: IllegalAccessError) {
        }

        verseList = resources.getStringArray(R.array.verseswidget)
        val verseTextView = findViewById<TextView>(ViewIds.verseText)
        verseTextView.setOnClickListener(openListener)
        // Locale.US keeps the day number in ASCII digits so toInt can parse it, for example "32"
        // for the first of February.
        julianDay =
            SimpleDateFormat("D", Locale.US).format(Date()).toInt()
        // The first load runs before the listeners are attached. The listeners read the fields
        // this call fills.
        loadVerse(julianDay)
        findViewById<ImageButton>(ViewIds.copyButton).setOnClickListener(copyListener)
        findViewById<ImageButton>(ViewIds.shareButton).setOnClickListener(shareListener)
        findViewById<ImageButton>(ViewIds.shareImageButton).setOnClickListener(shareImageListener)

        // ANÚNCIOS
        if (noAds == false) {
            // A banner is only built when the user has not bought ad removal. Its container turns
            // black once an ad loads.
            adView = AdView(this)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(ViewIds.adContainer).setBackgroundColor(Color.BLACK)
                }
            }
            findViewById<FrameLayout>(ViewIds.adContainer).addView(adView)
            val viewTreeObserver = findViewById<FrameLayout>(ViewIds.adContainer).viewTreeObserver
            // The load waits for layout so the adSize getter sees the container's real width.
            viewTreeObserver.addOnGlobalLayoutListener {
                if (!adRequested) {
                    adRequested = true
                    loadBannerAd()
                }
            }
        }
        setTitle(getString(R.string.rpush))
        val i = intent
        if (i != null) {
            val extras = i.extras
            if (extras != null) {
                val shareintent = extras.getString("intentshare")
                if (shareintent != null) {
                    // The "intentshare" extra replays a button tap. This happens after the
                    // listeners are set and adView is assigned, so shareListener can hide the
                    // banner.
                    if (shareintent == "share") findViewById<ImageButton>(ViewIds.shareButton).performClick() else if (shareintent == "imageshareimage") findViewById<ImageButton>(
                        ViewIds.shareImageButton
                    ).performClick()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.devocional_menu, menu)
        // Pinta Icones
        val lightTheme = BibleUtils.lightTema(mode)
        // On light themes every menu icon is tinted white. mutate() keeps the tint from reaching
        // other users of the same drawable.
        if (lightTheme) {
            for (i in 0 until menu.size()) {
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
        val itemData = menu.findItem(R.id.devocional_data)
        // The date label starts as today's day and month, whatever day is loaded.
        @SuppressLint("SimpleDateFormat") val formatter = SimpleDateFormat("dd/MM")
        val value = formatter.format(Date())

        val v = MenuItemCompat.getActionView(itemData)
        val textoData = v.findViewById<View>(R.id.devotional_data) as TextView
        textoData.text = value
        // Kept for onOptionsItemSelected, whose !! needs the menu to exist before a day change.
        dateView = textoData

        return true
    }

    override fun onDestroy() {
        databaseHelper?.close()
        super.onDestroy()
        // Destroyed only when it was created, which happens only while ads are shown.
        if (this::adView.isInitialized) adView.destroy()
    }

    /**
     * Each branch steps julianDay, reloads the verse and rewrites the label from the same day
     * number, so the text and the date stay in step.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var julianDate: Date? = null
        val sdf: DateFormat =
            SimpleDateFormat("yyyy-MM-dd")
        val cal = Calendar.getInstance()
        try {
            // Adding julianDay - 1 days to 1 January of the current year gives the date of that
            // day of this year.
            julianDate = sdf.parse("${cal.get(Calendar.YEAR)}-01-01")
            cal.time = julianDate!!
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        when (item.itemId) {
            R.id.devocional_avancar -> {
                // Stepping forward past day 366 wraps to 1.
                julianDay++
                if (julianDay >= 367) julianDay = 1
                loadVerse(julianDay)
                // For day 32 this adds 31 days to 1 January, so the label shows "01/02".
                cal.add(Calendar.DATE, julianDay - 1)
                @SuppressLint("SimpleDateFormat") val formatter = SimpleDateFormat("dd/MM")
                val value = formatter.format(cal.time)
                dateView!!.text = value
                return true
            }

            R.id.devocional_voltar -> {
                // Stepping back from day 1 wraps to 365.
                julianDay--
                if (julianDay <= 0) julianDay = 365
                loadVerse(julianDay)
                cal.add(Calendar.DATE, julianDay - 1)
                @SuppressLint("SimpleDateFormat") val formatterm = SimpleDateFormat("dd/MM")
                val vm = formatterm.format(cal.time)
                dateView!!.text = vm
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The banner is paused before super.onPause and resumed before super.onResume, only when
        // it exists.
        if (this::adView.isInitialized) adView.pause()
        super.onPause()
    }

    override fun onResume() {
        if (this::adView.isInitialized) adView.resume()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // This closes any helper left from the last load. loadVerse creates a new one on its next
        // call.
        databaseHelper?.close()
    }
}
