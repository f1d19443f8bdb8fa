/*
 * Sells the NIV translation as a one-time in-app product and installs its database after purchase.
 * On creation it reads saved options, applies the theme and connects Google Play Billing, which
 * queries the product's price and shows it. A buy tap launches the billing flow, a completed
 * purchase is acknowledged, and handlePurchaseSuccess stores the "compra_niv" flag. It then unzips
 * an existing versions/niv.jpg, downloads it first through NivDownloadTask, or just opens the main
 * screen when NIV is already the chosen version. Restore queries owned purchases and joins the
 * same success path, and a separate button streams an audio sample through one MediaPlayer kept in
 * a field.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger

import utils.BibleUtils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.net.URL
import java.util.Currency
import java.util.zip.GZIPInputStream


class NivLiveBuyActivity : AppCompatActivity() {
    /**
     * Editor obtained once in onCreate; every write (purchase flag, chosen version) is committed
     * synchronously through it and followed by backupManager.dataChanged so the "Options"
     * preferences are scheduled for backup.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    private var prefs: SharedPreferences? = null
    private var backupManager: BackupManager? = null
    var view: View? = null

    /**
     * Read from "compra_niv" in onCreate; when true the activity hands off to NivLiveListDownload
     * and finishes straight away.
     */
    private var nivPurchased: Boolean? = null
    private var adsPurchased: Boolean? = null
    /**
     * Theme mode from the "modo" preference; 0 keeps the manifest theme, 1 or more picks one
     * through BibleUtils.themeForMode, and it also decides the menu's icon and text colours.
     */
    private var mode = 0


    /**
     * Currently selected translation from "versaob"; handlePurchaseSuccess compares it with "niv"
     * to decide whether a database install is needed.
     */
    private var bibleVersion: String? = null

    /**
     * Written by NivDownloadTask on its worker thread and read in onPostExecute: totalBytes is the
     * server's declared length, fileSize the size of the saved file, and the install runs only
     * when both are equal.
     */
    var fileSize = 0
    var totalBytes = 0

    /**
     * Initial values only; onCreate replaces both URLs with paths under BibleUtils.getBaseUrl()
     * before any button can use them.
     */
    private var audioUrl = "https://cdn.example/audio/niv/16/43N_3.mp3"
    private var mediaPlayer: MediaPlayer? = null

    private var versionsUrl = "https://cdn.example/versions/"


    /**
     * Gunzips a database into the app's databases folder: which == 1 reads the bundled asset named
     * by db_name, any other value reads the downloaded versions/niv.jpg from external files
     * storage, so that file must hold gzip data despite its name.
     */
    private fun extractDatabase(which: Int) {
        try {
            val `is`: InputStream
            if (which == 1) {
                `is` = assets.open(resources.getString(R.string.db_name))
            } else {
                `is` = FileInputStream(getExternalFilesDir(null)!!.path + "/" + packageName + "/versions/niv.jpg")
            }

            // The parent of filesDir is the app data directory, e.g. "/data/user/0/<pkg>/files"
            // becomes "/data/user/0/<pkg>", so the output is "<pkg>/databases/<db_name>",
            // overwriting the current database file.
            val packageF = filesDir.path.substring(0, filesDir.path.lastIndexOf("/"))
            `is`.use {
                GZIPInputStream(`is`).use { gunzip ->
                    FileOutputStream(packageF + "/databases/" + resources.getString(R.string.db_name)).use { os ->
                        val buffer = ByteArray(1024)
                        var length = 0

                        // Copies in 1024-byte chunks until read reports no more data (-1 at end of
                        // stream).
                        while (gunzip.read(buffer).also { length = it } > 0) {
                            os.write(buffer, 0, length)
                        }

                        os.flush()
                    }
                }
            }
            // The version name is saved only after the whole file has been written; the asset path
            // restores the default version name from resources instead of "niv".
            prefsEditor!!.putString("versaob", if (which == 1) getString(R.string.versaob) else "niv")
            prefsEditor!!.commit()
            backupManager!!.dataChanged()
            startActivity(Intent(this, YourAppMainActivity::class.java))
        } catch (io: IOException) {
            try {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.errodown))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.close)) { dialog, id -> cancelDialog(dialog, id) }
                val alert = builder.create()
                alert.show()
            } catch (e: Exception) {
            }
            //remover o versions/niv.jpg
            File(getExternalFilesDir(null)!!.path + "/" + packageName + "/versions/niv.jpg").delete()
            // After showing the error and deleting the unreadable download, falls back once to the
            // bundled asset; if the asset fails too, which is already 1, so the recursion stops
            // there.
            if (which != 1) extractDatabase(1)
        }
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }



    /**
     * Fetches niv.jpg only when a network is reported; otherwise it shows the isdownload message
     * and changes nothing.
     */
    private fun startDownload() {
        if (isNetworkAvailable) {
            val firebaseRC = FirebaseRemoteConfig.getInstance()
            // A non-empty Remote Config "hostversion" value replaces the base set in onCreate;
            // "niv.jpg" is appended directly, so that value needs a trailing slash.
            if (firebaseRC.getString("hostversion").isNotEmpty()) {
                versionsUrl = firebaseRC.getString("hostversion")
            }
            // Runs asynchronously; the install and the switch of "versaob" happen later, in the
            // task's onPostExecute.
            NivDownloadTask().execute(versionsUrl + "niv.jpg")
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.isdownload))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.close),
                    DialogInterface.OnClickListener { dialog, id -> cancelNoNetworkDialog(dialog, id) })
            val alert = builder.create()
            alert.show()
        }
    }

    private fun cancelNoNetworkDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    //In App

    private var skuDetails: SkuDetails? = null
    /**
     * Set by initBilling during onCreate; skuDetails stays null until the price query succeeds,
     * and launchBillingFlow checks it before buying.
     */
    private var billingClient: BillingClient? = null




    /**
     * Logs a checkout-initiated event to the Facebook app events logger, ignoring any logging
     * exception, then starts the billing flow.
     */
    private val buyClickListener = View.OnClickListener { view ->
        try {
            val logger: AppEventsLogger = AppEventsLogger.newLogger(this)
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT)
        } catch (e: Exception) {
        }
        onBuyClicked(view)
    }

    /**
     * Same behaviour as buyClickListener, attached to the whole card so a tap anywhere on it
     * starts the purchase.
     */
    private val cardClickListener = View.OnClickListener { view ->
        try {
            val logger: AppEventsLogger = AppEventsLogger.newLogger(this)
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT)
        } catch (e: Exception) {
        }
        onBuyClicked(view)
    }

    /**
     * Attached in onCreateOptionsMenu to the restore text view in the action bar; exceptions from
     * the query call are caught here.
     */
    private val restoreClickListener = View.OnClickListener { view ->
        try {
            onRestoreClicked(view)
        } catch (e: Exception) {
        }
    }

    private val audioClickListener = View.OnClickListener { view ->
        playAudioSample(view)
    }

    /**
     * Caches the details launchBillingFlow needs and posts the price text to the UI thread, since
     * it is called from the billing response callback; null input leaves any earlier details in
     * place.
     */
    private fun showPrice(newSkuDetails: SkuDetails?) {
        if (newSkuDetails == null) {
            return
        }
        try {
            skuDetails = newSkuDetails
            runOnUiThread {
                updatePriceText(newSkuDetails)
            }
        } catch (e: Exception) {
        }

    }

    private fun updatePriceText(newSkuDetails: SkuDetails) {
        findViewById<TextView>(R.id.price_text).text = newSkuDetails.price
    }

    /**
     * Toggles the sample: a playing player is stopped and the button returns to the nivbuytest
     * label; otherwise, whether no player exists or the old one is stopped, playAudio builds a
     * fresh player and the button reads audio_stop.
     */
    private fun playAudioSample(view:View) {

        val status = mediaPlayer != null
        if(status) {
            if (mediaPlayer!!.isPlaying){
                mediaPlayer!!.stop()
                findViewById<Button>(R.id.audio_test_button).text = getString(R.string.nivbuytest)
            } else {
                //executa o audio
                try {
                    playAudio(audioUrl)
                    findViewById<Button>(R.id.audio_test_button).text = getString(R.string.audio_stop)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            //executa o audio
            try {
                playAudio(audioUrl)
            findViewById<Button>(R.id.audio_test_button).text = getString(R.string.audio_stop)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onBuyClicked(view: View) {
        launchBillingFlow()
    }

    private fun onRestoreClicked(view: View) {
        queryPurchases()
    }

    /**
     * Needs skuDetails from a successful price query, and until then a tap goes to
     * onBillingUnavailable. The purchase outcome arrives later in purchaseListener, not here, and
     * the returned response code is not used.
     */
    private fun launchBillingFlow() {
        skuDetails?.let { skuDetails ->
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            billingClient?.launchBillingFlow(this, flowParams)?.responseCode
        } ?: onBillingUnavailable()
    }

    /**
     * Code 2 marks the restore path, where no owned matching product was found; any other value
     * shows the buy path's failure message.
     */
    private fun showPurchaseError(purchaseError: Int) {
        if(purchaseError==2) {
            val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), getString(R.string.restore_purchase_no_config), Snackbar.LENGTH_LONG)
            snackbar.show()
        } else {
            val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), getString(R.string.purchase_no_successful), Snackbar.LENGTH_LONG)
            snackbar.show()
        }
    }

    /**
     * Common end of a buy (1) or a restore or already-owned result (2): the flag is committed
     * first, so the purchase is kept even if the install below fails. Only the buy path logs a
     * purchase, always with a fixed 9.99 USD amount.
     */
    private fun handlePurchaseSuccess(purchaseSuccess: Int) {
        prefsEditor!!.putBoolean("compra_niv", true)
        prefsEditor!!.commit()
        backupManager!!.dataChanged()
        if(purchaseSuccess==2) {
            val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), getString(R.string.restore_purchase_config), Snackbar.LENGTH_LONG)
            snackbar.show()
        } else {
            try {
                val logger: AppEventsLogger = AppEventsLogger.newLogger(this)
                logger.logPurchase(BigDecimal.valueOf(9.99), Currency.getInstance("USD"))
            } catch (e: Exception) {
            }
            val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), getString(R.string.purchase_successful), Snackbar.LENGTH_LONG)
            snackbar.show()
        }
        // Installs only when NIV isn't already active: an existing downloaded file is unzipped
        // directly, otherwise it is fetched first and installed by NivDownloadTask.
        if (!bibleVersion!!.contentEquals("niv")) {
            //agora baixar o database
            //agora começar baixar a tradução
            val fileDb = File(getExternalFilesDir(null)!!,"/" + packageName + "/versions/niv.jpg")
            if(fileDb.exists()) {
                extractDatabase(0)
            } else {
                startDownload()
            }
        } else {
            startActivity(Intent(this, YourAppMainActivity::class.java))
        }
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged get acknowledged and
     * granted; a pending purchase, or one already acknowledged, ends here without reaching
     * handlePurchaseSuccess.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        Log.v("TAG_INAPP","handlePurchase : ${purchase.skus}")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
                    onPurchaseAcknowledged(billingResult)
                }
            }
        }
    }

    /**
     * Grants the product only after Play confirms the acknowledgement with OK; any other code
     * shows the generic failure snackbar.
     */
    private fun onPurchaseAcknowledged(billingResult: BillingResult) {
        val responseCode: String = billingResult.responseCode.toString()
        val debugMessage: String = billingResult.debugMessage
        Log.v("TAG_INAPP","response code: $responseCode")
        Log.v("TAG_INAPP","debugMessage : $debugMessage")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            handlePurchaseSuccess(1)
            // Acknowledge purchase and grant the item to the user
            Log.d("TAG_INAPP"," Update the appropriate tables/databases to grant user the items")
        } else {
            Log.w("TAG_INAPP", billingResult.debugMessage)
            showPurchaseError(1)
        }
    }

    /**
     * Frees the native player resources; the field keeps the released object, and playAudio
     * replaces it right after calling this.
     */
    private fun releasePlayer() {
        if(mediaPlayer!=null) {
            try {
                mediaPlayer!!.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onBillingUnavailable() {
    }

    /**
     * Each play replaces the previous player; prepareAsync loads the stream without blocking the
     * calling thread, and the prepared listener starts playback once it is ready. setDataSource
     * can throw, which playAudioSample catches.
     */
    private fun playAudio(url: String) {
        releasePlayer()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(url)
        mediaPlayer!!.setOnPreparedListener { it.start() }
        mediaPlayer!!.prepareAsync()
    }


    /**
     * Receives the result of every billing flow launched on this client: OK with purchases
     * acknowledges each one, ITEM_ALREADY_OWNED is treated like a restore, and USER_CANCELED or
     * any other code shows the failure snackbar.
     */
    private fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val responseCode: String = billingResult.responseCode.toString()
        Log.v("TAG_INAPP", "billingResult responseCode : $responseCode")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                acknowledgePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            showPurchaseError(1) //nenhuma compra realizada
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            handlePurchaseSuccess(2)
        } else {
            // Handle any other error codes.
            showPurchaseError(1) //nenhuma compra realizada
        }
    }

    /**
     * Passed to the builder in initBilling; as a property initializer it already exists when
     * onCreate calls initBilling.
     */
    private val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
        onPurchasesUpdated(billingResult, purchases)
    }

    /**
     * Requests details for the single in-app product id; the result continues in
     * onSkuDetailsResponse.
     */
    private fun queryInappSkus() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add("com.pelnevio.bibleoffline_pt_ra.item.nivlive")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        // leaving off the SkuType.SUBS
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            onSkuDetailsResponse(billingResult, skuDetailsList)
        }
    }

    /**
     * Only an OK response with a non-empty list updates the price; every item is passed to
     * showPrice, so if several came back the last one would be kept.
     */
    private fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        // Process the result.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (!skuDetailsList.isNullOrEmpty()) {
                    for (skuDetails in skuDetailsList) {
                        Log.v("TAG_INAPP", "skuDetailsList : $skuDetailsList")
                        showPrice(skuDetails)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Restore path: asks Play for the in-app purchases this account owns, and the callback decides
     * between granting and the restore error.
     */
    private fun queryPurchases() {
        // Query for existing in-app products that have been purchased.
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            onPurchasesQueried(result, purchases)
        }
    }

    /**
     * Grants on the first purchase whose skus include the product id and returns, so the error
     * below is not also shown; an empty list, or one without that id, shows the restore error.
     */
    private fun onPurchasesQueried(result: BillingResult, purchases: List<Purchase>) {
        if(purchases.size>0) {
            for (purchase in purchases) {
                if (purchase.skus.contains("com.pelnevio.bibleoffline_pt_ra.item.nivlive")) {
                    handlePurchaseSuccess(2)
                    return
                }
            }
            showPurchaseError(2)
        } else {
            showPurchaseError(2)
        }
    }


    /**
     * Builds the client with purchaseListener so flow results reach onPurchasesUpdated, enables
     * pending purchases, and starts the connection right away; the price query follows only once
     * setup finishes.
     */
    private fun initBilling() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseListener)
            .enablePendingPurchases()
            .build()
        startBillingConnection()
    }


    private fun startBillingConnection() {
        // Starts up our billing client setup process
        billingClient?.startConnection(object : BillingClientStateListener {
            // Setup must finish with OK before any query; on other codes no price is fetched,
            // skuDetails stays null and buy taps do not start a flow.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    Log.d("TAG_INAPP","Setup Billing Done")
                    // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                    queryInappSkus()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }


    /**
     * True when an active network exists and is connected or connecting; with no network
     * activeNetworkInfo is null, which counts as unavailable.
     */
    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }

    /**
     * Preferences are read and the theme applied before super.onCreate and setContentView, since a
     * theme set after the layout is inflated does not restyle it.
     */
    override fun onCreate(icicle: Bundle?) {

        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", 0)
        prefsEditor = if (prefs != null) prefs?.edit() else null
        adsPurchased = if (prefs != null) prefs?.getBoolean("compra_noads", false) else null
        // getSharedPreferences does not return null, so this assertion holds, and a missing key
        // yields 0.
        mode = prefs?.getInt("modo", 0)!!
        bibleVersion = if (prefs != null) prefs?.getString("versaob", getString(R.string.versaob)) else null
        nivPurchased = if (prefs != null) prefs?.getBoolean("compra_niv", false) else null
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        super.onCreate(icicle)
        setContentView(R.layout.nivlivebuy)
        // Billing starts before the purchased check below, so it is started even when the activity
        // finishes immediately.
        initBilling()
        //versions will load by cdn online
        val baseUrl = BibleUtils.getBaseUrl()
        // Both URLs come from one base, e.g. a base B gives B + "/versions/", to which
        // startDownload appends "niv.jpg".
        audioUrl = baseUrl + "/audio/niv/16/43N_3.mp3"
        versionsUrl = baseUrl + "/versions/"
        findViewById<CardView>(R.id.buy_card).setOnClickListener(cardClickListener)
        findViewById<Button>(R.id.buy_button).setOnClickListener(buyClickListener)
        findViewById<Button>(R.id.audio_test_button).setOnClickListener(audioClickListener)
        // Already purchased: skips the sales screen, opens the NIV download list, and finish
        // removes this activity from the back stack.
        if (nivPurchased == true) {
            val myIntent = Intent(this, NivLiveListDownload::class.java)
            this.startActivity(myIntent)
            finish()
        }
        title = ""
    }

    /**
     * Wires the restore text view inside the restore_menu action view; when
     * BibleUtils.lightTema(mode) is true, every menu icon is tinted white and the text gets the
     * white border, otherwise black. Any exception, such as a missing action view, leaves the menu
     * as inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        try {
            val inflater = menuInflater
            inflater.inflate(R.menu.nivlivebuy, menu)
            val add = MenuItemCompat.getActionView(menu?.findItem(R.id.restore_menu))
            val favoriteTextView = add.findViewById<TextView>(R.id.restore_mode_niv)
            favoriteTextView.setOnClickListener(restoreClickListener)
            val mod = BibleUtils.lightTema(mode)
            if (mod) {
                for (i in 0 until (menu?.size() ?: 0)) {
                    val drawable = menu?.getItem(i)?.icon

                    if (drawable != null) {
                        // mutate keeps the tint from changing the shared drawable instance used by
                        // other views.
                        drawable.mutate()
                        drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                    }
                }
                favoriteTextView.setTextColor(Color.WHITE)
                favoriteTextView.setBackgroundResource(R.drawable.border_textview_white)
            } else {
                favoriteTextView.setTextColor(Color.BLACK)
                favoriteTextView.setBackgroundResource(R.drawable.border_textview_black)
            }
        } catch (e: Exception) {
        }
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Releases the sample player so streaming does not continue after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Downloads the compressed NIV database to external files storage as versions/niv.jpg under a
     * cancellable progress dialog, then installs it. As an inner class it uses the activity's
     * fields, preferences and methods directly.
     */
    @SuppressLint("StaticFieldLeak")
    inner class NivDownloadTask : AsyncTask<String?, String?, String?>() {
        private var progressDialog: ProgressDialog? = null
        private var downloadProgress = 0

        /**
         * Background
         */
        override fun doInBackground(vararg aurl: String?): String? {
            // Runs on a worker thread. The first connection supplies contentLength into
            // totalBytes, the versions directory is created if absent, and the body is read
            // through a second stream from url.openStream.
            try {
                val url = URL(aurl[0])
                val urlConnection = url.openConnection()
                urlConnection.connect()
                totalBytes = urlConnection.contentLength
                var file = File(getExternalFilesDir(null)!!.path + "/" + packageName + "/versions/")
                file.mkdirs()
                file = File(getExternalFilesDir(null)!!.path + "/" + packageName + "/versions/niv.jpg")
                val input: InputStream = BufferedInputStream(url.openStream())
                input.use {
                    val output: OutputStream = FileOutputStream(file)
                    output.use {
                        val data = ByteArray(1024)
                        var total: Long = 0
                        var count: Int
                        while (input.read(data).also { count = it } != -1) {
                            // Cancelling the dialog stops the copy between chunks; AsyncTask then
                            // calls onCancelled, which deletes the partial file.
                            if (isCancelled) break
                            total += count.toLong()
                            // publishing the progress....
                            publishProgress("" + (total * 100 / totalBytes).toInt())
                            output.write(data, 0, count)
                        }
                        output.flush()
                    }
                }
                //verificar o tamanho do arquivo se estiver correto nao faça nada
                val fis = FileInputStream(file)
                // available on a freshly opened file stream gives its length, used as the saved
                // size for the completeness check.
                fileSize = fis.available()
                fis.close()
            } catch (e: Exception) {
                e.printStackTrace()
                // totalBytes 0 and fileSize -1 can never be equal, so after any exception
                // onPostExecute takes the error branch.
                totalBytes = 0
                fileSize = -1
            }
            return null
        }

        /**
         * Called instead of onPostExecute after cancel, so the partial download is removed and
         * never installed.
         */
        override fun onCancelled(result: String?) {
            progressDialog!!.dismiss()
            File(getExternalFilesDir(null)!!.path + "/" + packageName + "/versions/niv.jpg").delete()
        }

        /**
         * After completing background task
         */
        override fun onPostExecute(url: String?) {
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {
            }
            // Complete only when the saved size equals the declared length; a mismatch deletes the
            // file and shows errodown, leaving the current version selected.
            if (totalBytes == fileSize) {
                //não corrompido
                installDatabase(0)
            } else {
                //corrompido
                try {
                    File(getExternalFilesDir(null)!!.path + "/" + packageName + "/versions/niv.jpg").delete()
                } catch (e: Exception) {
                }
                try {
                    val builder = AlertDialog.Builder(this@NivLiveBuyActivity)
                    builder.setMessage(getString(R.string.errodown))
                        .setCancelable(false)
                        .setPositiveButton(
                            getString(R.string.close),
                            DialogInterface.OnClickListener { dialog, id ->
                                dialog.cancel()
                            })
                    val alert = builder.create()
                    alert.show()
                } catch (e: NullPointerException) {
                }
            }
        }

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog's default maximum of 100 matches the percentages published by
            // doInBackground, and cancelling it interrupts the task through cancel(true).
            progressDialog = ProgressDialog(this@NivLiveBuyActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setCancelable(true)
            progressDialog!!.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            progressDialog!!.setMessage(getString(R.string.msgdown) + "\nNIV (English)")
            downloadProgress = 0
            progressDialog?.show()
            progressDialog!!
                .setOnCancelListener {
                    cancel(true)
                }
        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg progress: String?) {
            try {
                // Each published value is a percent string; a null or unparseable value is
                // ignored.
                progressDialog!!.progress = progress[0]!!.toInt()
            } catch (e: Exception) {
            }
        }

        /**
         * Same unzip as extractDatabase, but on success it always selects "niv" and stores 0 under
         * the "niv" key. An IOException hands over to extractDatabase with the same source, which
         * retries it and then falls back to the bundled asset.
         */
        fun installDatabase(which: Int) {
            try {
                val `is`: InputStream
                if (which == 1) {
                    `is` = assets.open(resources.getString(R.string.db_name))
                } else {
                    `is` = FileInputStream(getExternalFilesDir(null)!!.path + "/" + packageName + "/versions/niv.jpg")
                }
                val packageF = filesDir.path.substring(0, filesDir.path.lastIndexOf("/"))
                `is`.use {
                    GZIPInputStream(`is`).use { gunzip ->
                        FileOutputStream(packageF + "/databases/" + resources.getString(R.string.db_name)).use { os ->
                            val buffer = ByteArray(1024)
                            var length: Int
                            while (gunzip.read(buffer).also { length = it } > 0) {
                                os.write(buffer, 0, length)
                            }
                            os.flush()
                        }
                    }
                }
                prefsEditor!!.putString("versaob", "niv")
                prefsEditor!!.putInt("niv", 0)
                prefsEditor!!.commit()
                backupManager!!.dataChanged()
                startActivity(Intent(this@NivLiveBuyActivity, YourAppMainActivity::class.java))
            } catch (io: IOException) {
                extractDatabase(which)
            }
        }
    }
}
