/*
 * Shows an AI-written study of one Bible verse, or of a whole chapter, that is kept in Firestore,
 * and lets the user share it or flag it. onCreate reads preferences and intent extras, fills the
 * header and calls listenForStudy, which watches one document whose path is built from language,
 * version code, book code, chapter and verse (or "estudo" in chapter mode). When that document
 * does not exist, saveVerseStudy writes a request to the same path, and the listener then renders
 * the document's "response" Markdown or shows its error status with a retry button. Unless ads
 * were bought off, a banner is loaded once after the first layout, and the lifecycle methods
 * pause, resume and destroy it and remove the Firestore listener.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.estudoai

import app.databinding.EstudoAiBinding

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.pelnevio.bibleoffline_pt_ra.R
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.android.resources.AdRevenueLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions

class EstudoAIActivity : AppCompatActivity() {
    private lateinit var binding: EstudoAiBinding
    //for admob
    private var bannerLoaded: Boolean = false
    /**
     * Lateinit and only created when ads are not removed, so every lifecycle use checks
     * isInitialized first.
     */
    private lateinit var adView: AdView
    //ad free version
    private var adsRemoved: Boolean = false
    //file for preferences
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private lateinit var backupManager: BackupManager
    //variables needed
    private var versionCode: String = "acf"
    private var verseNumber : Int = 1
    private var chapterNumber : Int = 1
    private var bookIndex : Int = 0
    /**
     * Book code used as a Firestore document id; bookIndex is derived from it and indexes the
     * book-name arrays.
     */
    private var bookName: String = "01O"
    private var themeMode: Int = 0
    private var fontSize: Float = 18.0f
    private var verseText: String = ""
    private var chapterText: String = ""
    /**
     * True selects chapter mode: the "estudoaicapv3" path, the "estudo" document and a reference
     * without a verse number.
     */
    private var isCaption: Boolean = false
    /**
     * Kept so that onDestroy can detach the snapshot listener.
     */
    private var listenerRegistration: ListenerRegistration? = null

    fun saveVerseStudy(lang:String) {
        binding.retryButton.visibility= View.GONE
        binding.studyText.text = getString(R.string.gerartextinicial)
        binding.progressBar.visibility =  View.VISIBLE
        // Book names come from the "kjv_apocrypha" list, not from versionCode's list, so the
        // stored "book" field does not depend on the reading version.
        val bookList: Array<out String> = BibleUtils.getBookNames("kjv_apocrypha", applicationContext)
        val data = hashMapOf(
            "book" to bookList[bookIndex],
            "chapter" to chapterNumber.toString(),
            "lang" to BibleUtils.getLanguageCode(versionCode),
            "verse" to verseNumber.toString(),
            "version" to BibleUtils.convertSQL(versionCode),
            "vtext" to verseText,
            "ctext" to chapterText
        )
        val datacap = hashMapOf(
            "book" to bookList[bookIndex],
            "chapter" to chapterNumber.toString(),
            "lang" to BibleUtils.getLanguageCode(versionCode),
            "ctext" to chapterText,
            "version" to BibleUtils.convertSQL(versionCode)
        )
        // These paths must match the ones in listenForStudy exactly, or the listener would never
        // see the written request.
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("estudoaiv3").document(lang)
            .collection(versionCode).document(bookName)
            .collection(chapterNumber.toString()).document(verseNumber.toString())
        val docrefcap = db.collection("estudoaicapv3").document(lang)
            .collection(versionCode).document(bookName)
            .collection(chapterNumber.toString()).document("estudo")
        val task = if (isCaption) docrefcap.set(datacap) else docRef.set(data)
        // Success only logs; the progress bar stays visible until the snapshot listener receives a
        // response or an error status.
        task.addOnSuccessListener {
                Log.d("EstudoAI", "DocumentSnapshot successfully written!")
            }
            .addOnFailureListener { e ->
                Log.w("EstudoAI", "Error writing document", e)
                binding.progressBar.visibility = View.GONE
                binding.retryButton.visibility = View.VISIBLE
            }
    }
    // Shows the stored study; when none exists yet, a new one is requested
    fun listenForStudy(lang:String){
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("estudoaiv3").document(lang)
            .collection(versionCode).document(bookName)
            .collection(chapterNumber.toString()).document(verseNumber.toString())
        val docrefcap = db.collection("estudoaicapv3").document(lang)
            .collection(versionCode).document(bookName)
            .collection(chapterNumber.toString()).document("estudo")

        val studyRef = if (isCaption) docrefcap else docRef
        // Firestore calls this once with the current state and again on every change, so each
        // callback that finds no document writes a new request through saveVerseStudy.
        this.listenerRegistration = studyRef.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.w("EstudoAI", "Listen failed.", e)
                return@addSnapshotListener
            }
        if (snapshot != null && snapshot.exists()) {
            Log.d("EstudoAI", "Current data: "+ snapshot.data)
            val result = snapshot.getString("response")
            if (result != null) {
                // The response is Markdown: commonmark turns it into HTML, and Html.fromHtml turns
                // that into styled text for the TextView.
                val document = Parser.builder().build().parse(result)
                val html = HtmlRenderer.builder().build().render(document)
                // FROM_HTML_MODE_LEGACY needs API 24; older devices use the deprecated
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val spannedMarkdown = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                    binding.studyText.text = spannedMarkdown
                    }else { @Suppress("DEPRECATION")
                    val spannedMarkdown = Html.fromHtml(html)
                    binding.studyText.text = spannedMarkdown}
                binding.progressBar.visibility=View.GONE
            }else {
                // Without a response, "status" is read as a map; a state containing "ERROR" shows
                // its "error" text and the retry button, and any other state leaves the spinner
                // running.
                val valor = snapshot.get("status")
                if (valor is Map<*, *>) {
                    val state = valor["state"] as? String
                    if ((state ?: "").contains("ERROR")){
                        binding.studyText.text =  (valor["error"] as? String) ?: ""
                        binding.progressBar.visibility=View.GONE
                        binding.retryButton.visibility=View.VISIBLE
                    }
                } else {
                    Log.d("Firestore", "Dados não são um mapa")
                }
            }

        }else {
            saveVerseStudy(lang)
            Log.d("EstudoAI", "Current data: null")
        }
    }
  }
    private fun isNetworkAvailable(): Boolean {
        val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
    /**
     * Adaptive banner width in dp, e.g. a 1080 px container at density 2.75 gives 392; a container
     * that is not laid out yet (width 0) falls back to the screen width.
     */
    private fun getAdSize(): AdSize {
        val display = this.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = binding.adContainer.getWidth().toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
    /**
     * The ad unit id and size must be set before loadAd; paid events are passed to
     * AdRevenueLogger.
     */
    private fun loadBanner() {
        adView.adUnitId = getString(R.string.varphdest)
        adView.setAdSize(getAdSize())
        // Create an ad request.
        val adRequest = AdRequest.Builder().build()
        // Start loading the ad in the background.
        this.adView.setOnPaidEventListener { adValue ->
            AdRevenueLogger().log(adValue, this@EstudoAIActivity)
        }
        adView.loadAd(adRequest)
    }
    fun reportFlaggedError(){
        val tlan = BibleUtils.getLanguageCode(versionCode)
        // Merged with FieldValue.increment, so repeated reports add to "count" instead of
        // overwriting it; "book" here is the book code, not a book name.
        var data = hashMapOf(
            "book" to bookName,
            "chapter" to chapterNumber.toString(),
            "lang" to tlan,
            "verse" to verseNumber.toString(),
            "version" to BibleUtils.convertSQL(versionCode),
            "iscap" to false,
            "count" to FieldValue.increment(1L)
        )
        // The document id joins the key parts with '|', e.g. "<lang>|acf|01O|3|16"; chapter
        // reports drop the verse, so verse and chapter flags for the same chapter land in
        // different documents.
        var uid = "$tlan|$versionCode|$bookName|$chapterNumber|$verseNumber"
        if (isCaption) {
            data = hashMapOf(
                "book" to bookName,
                "chapter" to chapterNumber.toString(),
                "lang" to tlan,
                "version" to BibleUtils.convertSQL(versionCode),
                "iscap" to true,
                "count" to FieldValue.increment(1L)
            )
            uid = "$tlan|$versionCode|$bookName|$chapterNumber"
        }
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("flaggederrorai").document(uid)
       docRef.set(data, SetOptions.merge())
            .addOnSuccessListener { Log.d("EstudoAI", "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.w("EstudoAI", "Error writing document", e) }
    }
    /**
     * Confirming shows a snackbar and calls reportFlaggedError; the cancel button only closes the
     * dialog.
     */
    fun showReportDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.dialogflagtitle))
            .setMessage(getString(R.string.reporttextgt, getString(R.string.brand))) // Define a mensagem
            .setPositiveButton(getString(R.string.brand))  { di, _ ->
                // Ação ao confirmar a denúncia
                Snackbar.make(binding.rootLayout, getString(R.string.reportedtext), Snackbar.LENGTH_LONG).show()
                reportFlaggedError()
            }
            .setNegativeButton(getString(R.string.cancel), null) // Botão para fechar o diálogo
            .show() // Exibe o diálogo
    }
    private fun shareVerseText() {
        // This local shadows the verseNumber field and holds the header title, which is shared
        // ahead of the rendered study text.
        val verseNumber = binding.titleText.text
        val versetext = binding.studyText.text
            //intent share
            val sharetext = "$verseNumber\n\n  $versetext"
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, sharetext)
            startActivity(Intent.createChooser(share, getString(R.string.share)))
    }

    /**
     * The order matters: the theme is applied before super.onCreate and setContentView so the
     * inflated views use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        //Ad Free
        adsRemoved = prefs?.getBoolean("compra_noads", false) ?: false
        //Get Theme
        themeMode = prefs?.getInt("modo", 0)!!
        // Falls back to the app's default version string when nothing is saved, and to "acf" only
        // if the preferences are null.
        versionCode = prefs?.getString("versaob", getString(R.string.version_shortname)) ?: "acf"
        fontSize = prefs?.getFloat("fonte", 18f) ?: 18f
        //Theme change before setContentView - Start -
        if (BibleUtils.lightTema(themeMode)) {
            setTheme(BibleUtils.themeForMode(themeMode, true))
        }
        //Theme change before setContentView - End -
        super.onCreate(savedInstanceState)

        binding = EstudoAiBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.bibleai)
        binding.retryButton.visibility=View.GONE
        //Get data passed do verse read
        val extras: Bundle? = intent.extras
        // Without extras, no study is loaded and the page shows only the layout defaults.
        if (extras != null) {
            // Any exception here, such as a book index outside the name array, is logged and
            // swallowed, leaving the header unset and no listener attached.
            try {
                //Receive data
                bookName = extras.getString("livrod", "")
                // Headers use names from versionCode's list, while saveVerseStudy stores a name
                // from the "kjv_apocrypha" list.
                bookIndex = BibleUtils.getBookIndex(bookName)
                chapterNumber = extras.getInt("capd", 1)
                verseNumber = extras.getInt("verd", 1)
                verseText = extras.getString("vtext", "")
                chapterText = extras.getString("ctext", "")
                isCaption =  extras.getBoolean("iscap", false)
                val bookList: Array<out String> = BibleUtils.getBookNames(versionCode, applicationContext)
                val tlan = BibleUtils.getLanguageCode(versionCode)
                //Set text size
                binding.studyText.textSize = fontSize
                // Chapter mode shows "Book 3"; verse mode shows "Book 3:16".
                if (isCaption){
                    binding.referenceText.text = "${bookList[bookIndex]} $chapterNumber"
                    binding.titleText.text = "${getString(R.string.bibleai)}: ${bookList[bookIndex]} $chapterNumber"
                }else {binding.referenceText.text = "${bookList[bookIndex]} $chapterNumber:$verseNumber"
                    binding.titleText.text = "${getString(R.string.bibleai)}: ${bookList[bookIndex]} $chapterNumber:$verseNumber"
                }
                binding.titleText.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorPrimaryDark))
                binding.versionText.text = BibleUtils.convertSQL(versionCode)
                listenForStudy(tlan)
            } catch (e: Exception) {
                Log.v("Compare", e.toString())
            }
        }

        // Create an ad.
        if (!adsRemoved) {
            // The AdView is added to its container here, but loading waits for a layout pass so
            // getAdSize can read the container's real width.
            adView = AdView(this)
            binding.adContainer.addView(adView)

            //Set ad color background(black)
            adView.adListener = object : AdListener() {
                // The container turns black only after an ad actually loads.
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    binding.adContainer.setBackgroundColor(Color.BLACK)
                }
            }

            //Load Ad
            val vto = binding.adContainer.viewTreeObserver
            // Global layout fires on every layout pass; bannerLoaded makes loadBanner run only on
            // the first one.
            vto.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!bannerLoaded) {
                        bannerLoaded = true
                        loadBanner()
                    }
                }
            })
        }
        binding.shareButton.setOnClickListener {
            shareVerseText()
        }
        // Retry only rewrites the request document; the listener attached in onCreate is still
        // active and picks up the new state.
        binding.retryButton.setOnClickListener {
            val tlan = BibleUtils.getLanguageCode(versionCode)
            saveVerseStudy(tlan)
        }
        binding.appPromoButton.setOnClickListener {
            var url = "https://play.google.com/store/apps/details?id=com.example.bibliaia"
            val intent =Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // If no app can open the store link, the same URL is passed to BibleUtils.openLink
            // with an error message string.
            try {
                startActivity(intent)
            } catch (eActivityNotFound: ActivityNotFoundException) {
                url =
                    "https://play.google.com/store/apps/details?id=com.example.bibliaia"
                BibleUtils.openLink(this, url, getString(R.string.errourl))
            }
        }
        val dialogmessage = getString(R.string.dialogflagtitle)
        val spannableString = SpannableString(dialogmessage)
        // The underline covers the whole title string so the text reads as a link that opens the
        // report dialog.
        spannableString.setSpan(UnderlineSpan(), 0, dialogmessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.reportText.text = spannableString
        binding.reportText.setOnClickListener { showReportDialog(this) }
        // This only warns the user; the Firestore listener stays attached either way.
        if (!isNetworkAvailable()) {
            Snackbar.make(binding.rootLayout , getString(R.string.funcoesoffline), Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::adView.isInitialized) {
            adView.destroy()
        }
        // Removing the registration stops snapshot callbacks from touching the views after the
        // activity is destroyed.
        listenerRegistration?.remove()
    }

    override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) {
            adView.pause()
        }
    }
    /**
     * The ad is resumed before super.onResume, while onPause pauses it after super.onPause.
     */
    override fun onResume() {
        if (::adView.isInitialized) {
            adView.resume()
        }
        super.onResume()
    }
}
