/*
 * Shows a list of devotionals built from a JSON list in Firebase Remote Config, and handles a
 * sign-in result by saving the user to Firebase Realtime Database. onCreate reads the saved
 * preferences and sets the theme, then builds the grid. loadDevocionais fills mDestaqueModel from
 * four parallel lists, and DevocionaisAdapter is built from it. A result with request code 201
 * passes through handleSignInResult and handleLoginResult, which starts the asynchronous token
 * fetch and user write, then opens TalmidimActivityAnimation. The banner AdView is created only
 * when anunciosCompraOuAtiva is false, so every lifecycle method checks whether it was
 * initialized.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import adapters.DevocionaisAdapter
import utils.BibleUtils
import app.model.DestaqueModel
import app.model.DevocionalModelInfo
import views.ViewIds
import java.util.Locale

class DevocionaisActivity : AppCompatActivity() {

    private var adapter: DevocionaisAdapter? = null

    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    private lateinit var backupManager: BackupManager

    /**
     * Theme mode from the "Options" preferences: 0 keeps the manifest theme, and 1 or more is
     * passed to BibleUtils.themeForMode.
     */
    private var modo: Int = 0
    private var anunciosCompraOuAtiva: Boolean? = null
    /**
     * Read from the "versaob" preference, falling back to the string resource; later saved as the
     * user's "version".
     */
    private var versaob: String? = null

    private lateinit var adView: AdView

    /**
     * Set by requestAdOnce so the layout listener, which fires on every layout pass, loads the
     * banner a single time.
     */
    private var adRequested: Boolean = false

    /**
     * Always assigned in loadDevocionais before the adapter is built; it stays empty when Remote
     * Config holds no list.
     */
    private lateinit var mDestaqueModel: MutableList<DestaqueModel>

    /**
     * Parallel lists read at the same index: loadDevocionais indexes all four by positions of
     * devocionais_cod, so the other three must be at least as long or an IndexOutOfBoundsException
     * is thrown.
     */
    lateinit var devocionais_cod: ArrayList<String>
    lateinit var devocionais_playlistid: ArrayList<String>
    lateinit var devocionais_title: ArrayList<String>
    lateinit var devocionais_subtitle: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        editor = preferences?.edit()
        anunciosCompraOuAtiva = true
        val anuncios = anunciosCompraOuAtiva
        modo = preferences?.getInt("modo", 0) ?: 0
        versaob = preferences?.getString("versaob", getString(R.string.versaob))
        // setTheme has to run before super.onCreate and setContentView, or the inflated views keep
        // the old theme.
        if (modo >= 1) {
            setTheme(BibleUtils.themeForMode(modo, anuncios))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devocionais)
        findViewById<RecyclerView>(ViewIds.devocionaisRecyclerView).setHasFixedSize(true)
        // A GridLayoutManager with one span lays items out like a plain vertical list.
        var gridLayoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        // Landscape shows two columns instead of one.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = GridLayoutManager(this, 2)
        }
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(ViewIds.devocionaisRecyclerView).setLayoutManager(gridLayoutManager)
        // Must precede the adapter construction, because it initializes the lateinit
        // mDestaqueModel that the adapter reads.
        loadDevocionais()
        val locale = resources.configuration.locale.country
        if (!locale.contains("US")) {
            locale.contains("CA")
        }
        adapter = DevocionaisAdapter(mDestaqueModel, this)
        findViewById<RecyclerView>(ViewIds.devocionaisRecyclerView).setAdapter(adapter)
        title = getString(R.string.devotionals)
        if (anunciosCompraOuAtiva == false) {
            adView = AdView(this)
            val adContainer: ViewGroup = findViewById<FrameLayout>(ViewIds.adViewContainer)
            adContainer.addView(adView)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    findViewById<FrameLayout>(ViewIds.adViewContainer).setBackgroundColor(-16777216)
                }
            })
            // The listener waits for layout, so computeAdSize can read the container's real width.
            findViewById<FrameLayout>(ViewIds.adViewContainer).getViewTreeObserver().addOnGlobalLayoutListener { requestAdOnce(this) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 201 is the sign-in request code; handleLoginResult checks the same value.
        if (requestCode == 201) {
            handleSignInResult(resultCode, data, requestCode)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The toolbar up arrow behaves like back.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * RESULT_OK counts as success whatever the response holds. A non-OK result with a null
     * response means the user backed out. A non-OK result with a response must carry an error,
     * because error is asserted non-null, and only NO_NETWORK gets its own message.
     */
    private fun handleSignInResult(resultCode: Int, data: Intent?, requestCode: Int) {
        val response = IdpResponse.fromResultIntent(data)
        // Otherwise a null response is treated as the user cancelling.
        if (resultCode == RESULT_OK) {
            handleLoginResult(requestCode, 1)
        } else if (response == null) {
            showSnackbar(R.string.sign_in_cancelled)
        } else if (response.error!!.errorCode == ErrorCodes.NO_NETWORK) {
            showSnackbar(R.string.no_internet_connection)
        } else {
            showSnackbar(R.string.unknown_error)
        }
    }

    /**
     * The user write runs asynchronously, so the activity launched 100 ms later does not wait for
     * it; any exception from posting is ignored.
     */
    private fun handleLoginResult(requestCode: Int, ssoResponse: Int) {
        if (requestCode == 201) {
            fetchTokenAndSaveUser(versaob)
            try {
                Handler().postDelayed(object : Runnable {
                    public override fun run() {
                        startTalmidimActivity(this@DevocionaisActivity)
                    }
                }, 100L)
            } catch (e: Exception) {
            }
        }
    }

    private fun startTalmidimActivity(activity: DevocionaisActivity) {
        try {
            activity.startActivity(Intent(activity, com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation::class.java))
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // adView is lateinit and exists only when the ad branch of onCreate ran, so destroy, pause
        // and resume are guarded.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        // The ad resumes before super.onResume, mirroring pause, which runs after super.onPause.
        if (this::adView.isInitialized) {
            adView.resume()
        }
        super.onResume()
    }

    // The banner is requested only on the first layout pass of its container
    private fun requestAdOnce(activity: DevocionaisActivity) {
        if (!activity.adRequested) {
            activity.adRequested = true
            activity.loadBannerAd()
        }
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.625 gives 411 dp. A width of 0, seen before the first layout, falls back to the
     * screen width.
     */
    private fun computeAdSize(): AdSize {
        val defaultDisplay = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(displayMetrics)
        val density = displayMetrics.density
        var width = findViewById<FrameLayout>(ViewIds.adViewContainer).getWidth().toFloat()
        if (width == 0.0f) {
            width = displayMetrics.widthPixels.toFloat()
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (width / density).toInt())
    }

    private fun loadBannerAd() {
        adView.setAdUnitId(getString(R.string.banner_devocionais))
        adView.setAdSize(computeAdSize())
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * An empty config value yields an empty string, for which Gson returns null. The lists then
     * stay uninitialized, and the isInitialized check returns with an empty mDestaqueModel.
     */
    private fun loadDevocionais() {
        val json: String
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        var i = 0
        if (mFirebaseRemoteConfig.getString("devocionaislista").length != 0) {
            json = mFirebaseRemoteConfig.getString("devocionaislista")
        } else {
            json = ""
        }
        val destaqueModelInfo: DevocionalModelInfo? = Gson().fromJson(json, DevocionalModelInfo::class.java)
        if (destaqueModelInfo != null) {
            devocionais_cod = destaqueModelInfo.devocionais_cod
            devocionais_playlistid = destaqueModelInfo.devocionais_playlistid
            devocionais_title = destaqueModelInfo.devocionais_title
            devocionais_subtitle = destaqueModelInfo.devocionais_subtitle
        }
        mDestaqueModel = ArrayList()
        // A list that parsed but holds no codes also ends with an empty mDestaqueModel.
        if (!this::devocionais_cod.isInitialized || devocionais_cod.size < 1) {
            return
        }
        val language = Locale.getDefault().language
        val size = devocionais_cod.size
        // Each index gives one DestaqueModel with arguments in this order: playlist id, title,
        // code, subtitle, then the code again. Both branches add the same values.
        while (i < size) {
            if (i == 0) {
                val destaqueModel = DestaqueModel()
                mDestaqueModel.add(DestaqueModel(devocionais_playlistid[i], devocionais_title[i], devocionais_cod[i], devocionais_subtitle[i], devocionais_cod[i]))
            } else {
                mDestaqueModel.add(DestaqueModel(devocionais_playlistid[i], devocionais_title[i], devocionais_cod[i], devocionais_subtitle[i], devocionais_cod[i]))
            }
            i++
        }
    }

    private fun showSnackbar(messageRes: Int) {
        try {
            // Failures to show the message are ignored.
            Snackbar.make(getWindow().getDecorView().getRootView(), messageRes, Snackbar.LENGTH_LONG).show()
        } catch (e: Exception) {
        }
    }

    private fun fetchTokenAndSaveUser(version: String?) {
        // The completion listener runs whether the token fetch succeeds or fails;
        // writeUserToDatabase checks the outcome.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { writeUserToDatabase(this, version, it) }
    }

    private fun writeUserToDatabase(activity: DevocionaisActivity, version: String?, task: Task<*>) {
        // Without a token (the task failed) the record is written without it.
        val token = if (task.isSuccessful) task.result as String else ""
        val user = FirebaseAuth.getInstance().currentUser
        // Assumes a signed-in Firebase user, which holds after a successful sign-in result; with
        // no user this throws.
        val userId = user!!.uid
        val language = Locale.getDefault().language
        val networkCountryIso: String = try {
            // "phone" is the telephony service name. Devices without it, or any exception, leave
            // the country empty, and the field is then left out.
            val tm = activity.getSystemService("phone") as TelephonyManager
            tm.networkCountryIso
        } catch (e: Exception) {
            ""
        }
        // updateChildren merges only the listed keys into users/<uid> and leaves other children as
        // they are.
        val userRef = FirebaseDatabase.getInstance().reference.child("users").child(userId)
        val hashMap = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(user.displayName)) {
            hashMap.put("username", user.displayName)
        }
        if (!TextUtils.isEmpty(user.email)) {
            hashMap.put("email", user.email)
        }
        if (!TextUtils.isEmpty(language)) {
            hashMap.put("language", language)
        }
        if (!TextUtils.isEmpty(token)) {
            hashMap.put("tokenid", token)
            // Keys starting with "/" are paths relative to userRef, so a token t adds
            // users/<uid>/notificationTokens/t = "true" next to tokenid.
            hashMap.put("/notificationTokens/$token", "true")
        }
        if (!TextUtils.isEmpty(networkCountryIso)) {
            hashMap.put("country", networkCountryIso)
        }
        if (!TextUtils.isEmpty(version)) {
            hashMap.put("version", version)
            // A version v is stored as a field and as the path versions/v = "true". The string
            // "true" is written, not a boolean.
            hashMap.put("/versions/$version", "true")
        }
        // These two entries are written on every call, even when every optional field above was
        // skipped.
        hashMap.put("os", "android")
        hashMap.put("/planos/talmidim", "true")
        userRef.updateChildren(hashMap)
    }
}
