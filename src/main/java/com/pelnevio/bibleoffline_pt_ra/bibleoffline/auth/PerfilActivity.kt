/*
 * Shows the user's profile screen. It displays the Firebase Auth name and photo, a
 * reading-progress percentage built from per-book counters in the "Options" preferences, and a
 * list of rows that open other screens. onCreate reads the preferences and theme first, then
 * builds the rows and wires their clicks. The bookmark, pinned-verse and notes rows share the
 * selectedItemId field, which maybeShowInterstitial and openSelectedItem read. Sign-in runs
 * through FirebaseUI using a request code that onActivityResult routes back, and a successful
 * sign-in calls requestFcmToken to write user, device and purchase data to Realtime Database. When
 * ads are not removed, a banner is created in onCreate, loaded once after layout, and paused,
 * resumed and destroyed along with the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth

import adapter.ProfileMenuAdapter
import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceActivity
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import app.model.Note
import com.pelnevio.bibleoffline_pt_ra.android.resources.AdRevenueLogger
import app.bible.ui.CircleTransform
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.AuthUI.IdpConfig
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import databinding.PerfilBinding
import java.util.Locale
import java.util.Random
import org.json.JSONObject

class PerfilActivity : AppCompatActivity() {

    /**
     * Preferences file "Options" opened in onCreate; it is the source of the theme mode, ad
     * removal flag, Bible version, read counters and saved purchase, and the editor writes the
     * "posicao" value read by the bookmark screen.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    private lateinit var backupManager: BackupManager
    /**
     * Theme mode read from "modo"; values of 1 or more switch the activity theme before the layout
     * is inflated, and updateMenu also uses it to tint the menu icons.
     */
    private var mode: Int = 0
    /**
     * Read once from "compra_noads" in onCreate; when true, no banner is created and the rows that
     * could show an interstitial open directly.
     */
    private var adsRemoved: Boolean = false
    /**
     * Bible version from "versaob", falling back to the app's default string; it selects the book
     * list for progress and is stored on the user record.
     */
    private var version: String? = null

    private lateinit var  rootView: View
    lateinit var interstitial: InterstitialAd

    private lateinit var binding: PerfilBinding

    // Declare the banner ad view
    private lateinit var adView: AdView
    private var bannerLoaded: Boolean = false // Prevent duplicate banner loading

    private val items = ArrayList<Note>()

    /**
     * Request codes passed to launchLogin; onActivityResult only handles these two, and
     * handleRequestResult uses them to decide whether to refresh the profile or open the backup
     * screen.
     */
    private val RC_SIGN_IN_LOGIN = 101
    private val RC_SIGN_IN_SYNC = 102
    /**
     * Out of 10 chances, how many show an interstitial; the default of 6 gives 60%, and onCreate
     * may replace it with the remote config value "ninterstitial".
     */
    private var interstitialFrequency = 6
    /**
     * Holds the drawable id of the last row that goes through the interstitial path;
     * openSelectedItem matches only drawable ids, so this initial value opens nothing until a row
     * sets it.
     */
    private var selectedItemId = R.id.perfillabelBookmarkIn

    /**
     * Sums the "readtotal_<bookcode>" counters and the chapter counts over every book of the
     * current version, then returns the read share as an integer percentage truncated down. For
     * example, 300 chapters read out of 1189 gives 30000 / 1189 = 25.
     */
    private fun computeProgress(): Int {
        val totalbooks = BibleUtils.getBookNames(version,this)
        // Each slot holds its own index, so the book code is looked up by the book's position in
        // the name list.
        var bookids = arrayOfNulls<Int>(totalbooks.size)
        Log.v("Lucio",totalbooks.toList().toString())
        for (i in bookids.indices) {
            bookids[i] = i
        }

        var totalcap = 0
        var totalread = 0
        var readcap: Int
        var chaptercap: Int
        for (bookid in totalbooks.indices) {
            // A book that has never been read has no stored counter and counts as 0.
            readcap = prefs?.getInt("readtotal_" + BibleUtils.getBookCode(bookids[bookid]!!), 0) ?: 0
            chaptercap = BibleUtils.getChapterCount(BibleUtils.getBookCode(bookids[bookid]!!))
            totalread += readcap
            totalcap += chaptercap
        }

        //Calculate book completeness
        return totalread * 100 / totalcap
    }

    private fun checkActivityName() {
        try {
            val className = this.localClassName

            // Only the host activity name is checked; no action follows
            if (className.contains("homedrawer.YourAppMainActivityDrawer")) {
            } else if (className.contains("home.YourAppMainActivity")) {
            }
        } catch (e: Exception) {
            Log.e("PerfilActivity", "Error checking activity: ${e.message}", e)
        }
    }

    private fun checkActivityOnResume() {
        try {
            val className = this.localClassName

            // Only the host activity name is checked; no action follows
            if (className.contains("homedrawer.YourAppMainActivityDrawer")) {
            } else if (className.contains("home.YourAppMainActivity")) {
            }
        } catch (e: Exception) {
            Log.e("PerfilActivity", "Error checking load: ${e.message}", e)
        }
    }



    /**
     * Facebook is asked only for the e-mail permission, while Google gets an empty scope list in
     * buildAuthProviders.
     */
    private fun emailScopes(): List<String> {
        val scopes: MutableList<String> = ArrayList()
        scopes.add("email")
        return scopes
    }

    private fun noScopes(): List<String?> {
        return java.util.ArrayList()
    }

    // Create a authentication provider
    private fun buildAuthProviders(): List<IdpConfig> {
        // Google, Facebook and e-mail sign-in
        val providers: MutableList<IdpConfig> = ArrayList()
        // Three providers are offered in this order: Google, Facebook, and e-mail with a required
        // name and new accounts allowed.
        providers.add(IdpConfig.GoogleBuilder().setScopes(noScopes()).build())
        providers.add(IdpConfig.FacebookBuilder().setPermissions(emailScopes()).build())
        providers.add(IdpConfig.EmailBuilder().setRequireName(true).setAllowNewAccounts(true).build())
        return providers
    }

    /**
     * Used by the bookmark, pinned-verse and notes rows after selectedItemId is set. The draw is
     * in the range 1 to 10, so a frequency of 6 shows the ad for draws 1 to 6. A value of 10 or
     * more always shows it, and 0 or less never does.
     */
    private fun maybeShowInterstitial() {
        // Check if ads are removed
        if (adsRemoved) {
            // Directly open the selected item if ads are removed
            openSelectedItem()
        } else {
            // Generate a random number between 1 and 10
            val randomNumber = Random().nextInt(10) + 1
            if (randomNumber <= interstitialFrequency) {
                // Show the interstitial ad if ads are not removed and the random number is within the threshold
                showInterstitial()
            } else {
                // Open the selected item directly if the random number is not within the threshold
                openSelectedItem()
            }
        }
    }

    /**
     * A null response means the sign-in screen was closed without a result. A non-OK result with a
     * network error gets its own message, and every other failure gets the generic one. On
     * success, the token and profile data are saved first, and then the flow continues according
     * to the request code.
     */
    private fun handleSignInResult(resultCode: Int, data: Intent?, requestCode: Int) {
        val response = IdpResponse.fromResultIntent(data)
        if (resultCode == RESULT_OK) {
            requestFcmToken()
            handleRequestResult(requestCode)
        } else {
            if (response == null) {
                showSnackbar(R.string.sign_in_cancelled)
                return
            }

            val error = response.error
            if (error?.errorCode == ErrorCodes.NO_NETWORK) {
                showSnackbar(R.string.no_internet_connection)
                return
            }

            showSnackbar(R.string.error__snackbar_undefined)
        }
    }

    /**
     * Errors are caught and logged so that a failed snackbar cannot stop the calling flow.
     */
    private fun showSnackbar(resId: Int) {
        try {
            Snackbar.make(binding.mainLayout, resId, Snackbar.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e("PerfilActivity", "Error showing snackbar: ${e.message}", e)
        }
    }

    /**
     * A login started from the profile header only refreshes the header. A login started from the
     * sync row continues straight to the backup screen the user asked for.
     */
    private fun handleRequestResult(requestCode: Int) {
        // Find the appropriate action based on the request code
        if (requestCode == RC_SIGN_IN_LOGIN) {
            updateProfileUi()

        } else if (requestCode == RC_SIGN_IN_SYNC) {
            startActivity(
                Intent(
                    this,
                    BackupActivity::class.java
                )
            )

        }
    }

    /**
     * Called from onCreateOptionsMenu, which runs again after updateProfileUi invalidates the
     * menu, so the sign-out item tracks the current auth state.
     */
    private fun updateMenu(menu: Menu) {
        // find MenuItem you want to change
        val signOut = menu.findItem(R.id.actionPerfilSignOut)
        val auth = FirebaseAuth.getInstance().currentUser
        signOut?.isVisible = auth != null

        if (BibleUtils.lightTema(mode)) {
            for (i in 0 until menu.size()) {
                val drawable = menu.getItem(i).icon
                if (drawable != null) {
                    // mutate gives this item its own drawable state, so the colour filter does not
                    // change other users of the same icon resource.
                    drawable.mutate()
                    drawable.setColorFilter(
                        ContextCompat.getColor(this, R.color.txtColorPrimaryDark),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
    }

    /**
     * Fills the header from the current Firebase user, or from the app name, a no-login label and
     * the launcher icon when no one is signed in. The e-mail view always shows the profile label,
     * not the address.
     */
    private fun updateProfileUi() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            var photoUrl = user.photoUrl
            val userName = user.displayName
            val userEmail = user.email
            if (!TextUtils.isEmpty(userName)) {
                binding.tvName.setText(userName)
            }
            binding.tvEmail.setText(getString(R.string.profile))
            // For a Facebook provider entry, that provider's photo URL replaces the account photo
            // unless the account photo URL already contains that host text.
            for (profile in user.providerData) {
                if (profile.providerId.contains("facebook.com")) {
                    if (!photoUrl.toString().contains("profile-storage.example")) {
                        photoUrl = profile.photoUrl
                    }
                }
            }

            // When no photo URL is available, the current image is left in place. When loading
            // fails, the launcher icon is shown instead.
            if (photoUrl != null) {
                Picasso.get().load(photoUrl).transform(CircleTransform())
                    .into(binding.imageViewProfile, object : Callback {
                        override fun onSuccess() {}
                        override fun onError(e: Exception) {
                            binding.imageViewProfile.setImageResource(R.mipmap.ic_launcher)
                        }
                    })
            }
        } else {
            binding.tvName.setText(getString(R.string.app_name))
            binding.tvEmail.setText(getString(R.string.error__toolbar_nologin))
            binding.imageViewProfile.setImageResource(R.mipmap.ic_launcher)
        }
        // Update the options menu to reflect login state (e.g., show/hide Logout item)
        invalidateOptionsMenu()
    }

    /**
     * Runs after a successful sign-in. When the FCM token arrives, it collects the device
     * language, network country and Bible version and merges them into users/<uid>. It then copies
     * any purchase JSON saved in preferences into apostolica/<uid>. A failed token task logs a
     * warning and writes nothing.
     */
    private fun requestFcmToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(
                        "PerfilActivity",
                        "Fetching FCM registration token failed",
                        task.exception
                    )
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val user = FirebaseAuth.getInstance().currentUser!!
                val uid = user.uid
                val token = task.result.toString()

                Log.v("token", "FCM registration token received")

                // Language of the device
                val lang = Locale.getDefault().language

                // Stays empty when there is no telephony service or no network country, and the
                // country field is then left out of the update.
                var countrylang = ""
                try {
                    val telephonyManager =
                        getSystemService(TELEPHONY_SERVICE) as TelephonyManager?
                    if (telephonyManager != null) {
                        val networkCountryIso = telephonyManager.networkCountryIso
                        if (networkCountryIso != null) {
                            countrylang = networkCountryIso
                        }
                    }
                } catch (e: Exception) {
                    Log.e("PerfilActivity", "Error getting country code: ${e.message}", e)
                }

                // Store the user's profile and device data
                val database = FirebaseDatabase.getInstance().reference
                val userRef = database.child("users").child(uid)
                // Only non-empty values are added, so updateChildren leaves any fields it is not
                // given unchanged on the server. Keys that start with a slash are paths under the
                // user node, so each token and each version becomes its own child set to "true".
                val updates = HashMap<String, Any?>()
                if (!TextUtils.isEmpty(user.displayName)) {
                    updates["username"] = user.displayName
                }
                if (!TextUtils.isEmpty(user.email)) {
                    updates["email"] = user.email
                }
                if (!TextUtils.isEmpty(lang)) {
                    updates["language"] = lang
                }
                if (!TextUtils.isEmpty(token)) {
                    updates["tokenid"] = token
                    updates["/notificationTokens/" + token] = "true"
                }
                if (!TextUtils.isEmpty(countrylang)) {
                    updates["country"] = countrylang
                }
                if (!TextUtils.isEmpty(version)) {
                    updates["version"] = version
                    updates["/versions/" + version] = "true"
                }
                updates["os"] = "android"
                userRef.updateChildren(updates)

                // Store a saved purchase, if any
                val purchaseData = prefs?.getString("purchaseData", null)
                if (!TextUtils.isEmpty(purchaseData)) {
                    try {
                        val purchase = JSONObject(purchaseData!!)
                        val orderId = purchase.getString("orderId")
                        val packageName = purchase.getString("packageName")
                        val productId = purchase.getString("productId")
                        val purchaseTime = purchase.getLong("purchaseTime")
                        val purchaseState = purchase.getInt("purchaseState")
                        val purchaseToken = purchase.getString("purchaseToken")
                        val autoRenewing = purchase.getBoolean("autoRenewing")
                        val apostolica = UserApostolica(
                            orderId, packageName, productId, purchaseTime, purchaseState,
                            purchaseToken, autoRenewing, "android", true, token
                        )
                        database.child("apostolica").child(uid).setValue(apostolica)
                    } catch (e: Exception) {
                        Log.e("PerfilActivity", "Error parsing purchase data: ${e.message}", e)
                    }
                }
            })
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.625 gives 411 dp. Before layout the width is 0, so the full screen width is
     * used.
     */
    private fun getAdSize(): AdSize {
        // Determine the container width to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = binding.adViewContainer.width

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Called once from the global layout listener, so the container width is usually known. The
     * unit id and size are set before loadAd, and paid events are passed to AdRevenueLogger.
     */
    private fun loadBanner() {
        try {
            adView.adUnitId = getString(R.string.adunitbanner)
            adView.adSize = getAdSize()
            val adRequest = AdRequest.Builder().build()

            // Log paid event
            adView.setOnPaidEventListener { adValue ->
                AdRevenueLogger().log(adValue, this@PerfilActivity)
            }

            // Start loading the ad in the background
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            Log.e("PerfilActivity", "Error loading banner: ${e.message}", e)
        }
    }

    /**
     * When the interstitial property has not been initialized, the selected screen opens directly
     * so the click is not lost. When ads are removed, this method does nothing.
     */
    fun showInterstitial() {
        if (!adsRemoved) {
            if (::interstitial.isInitialized) {
                interstitial.show(this)
            } else {
                // Open the selected item directly if no interstitial is loaded
                openSelectedItem()
            }
        }
    }

    // methods

    protected fun launchLogin(reason: Int) {
        // Build the sign-in intent
        val signInIntent = AuthUI.getInstance().createSignInIntentBuilder()
            .setTheme(BibleUtils.themeForMode(mode, false)) // Set the theme
            .setLogo(R.mipmap.ic_launcher) // Set the logo
            .setAvailableProviders(buildAuthProviders()) // Set the providers
            .setTosUrl(BibleUtils.getTosUrl()) // Set Terms of Service URL
            .setPrivacyPolicyUrl(BibleUtils.getPrivacyPolicyUrl()) // Set Privacy Policy URL
            .setIsSmartLockEnabled(true, true)
            .build()

        startActivityForResult(signInIntent, reason)
    }

    /**
     * Opens the screen for selectedItemId. Bookmarks and pinned verses share CardBookmark, and the
     * "posicao" value written just before the start tells it which one to show.
     */
    protected fun openSelectedItem() {
        when (selectedItemId) {
            R.drawable.ic_bookmark_perfil ->
            {
                val cardbookmarkIntent = Intent(this, CardBookmark::class.java)
                prefsEditor?.putInt("posicao", 0)?.apply() // posicao 0 opens bookmarks, 1 opens verses
                startActivity(cardbookmarkIntent)
            }

            R.drawable.ic_versepin_perfil ->
            {
                val cardbookmarkIntent = Intent(this, CardBookmark::class.java)
                prefsEditor?.putInt("posicao", 1)?.apply()
                startActivity(cardbookmarkIntent)
            }

            R.drawable.ic_take_notes ->
                startActivity(Intent(this, CardNote::class.java))
        }
    }

    /**
     * Sign-out finishes asynchronously, and the header and menu are refreshed in its completion
     * listener, not when the dialog closes.
     */
    fun showLogoutDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setPositiveButton(R.string.prefs_sync_disable) { dialog, which ->
            AuthUI.getInstance().signOut(this@PerfilActivity)
                .addOnCompleteListener(OnCompleteListener { updateProfileUi() })
            dialog.dismiss()
        }
        // Negative-Reject Button
        alertDialog.setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.cancel()
        }
        alertDialog.setMessage(getString(R.string.confirmation_body_logout))
        val dialog = alertDialog.create()
        dialog?.show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results of the login and sync sign-in flows are handled here
        if (requestCode == RC_SIGN_IN_LOGIN || requestCode == RC_SIGN_IN_SYNC) {
            handleSignInResult(resultCode, data, requestCode)
        }
    }



    /**
     * The preferences and theme are read before super.onCreate so the chosen theme applies to the
     * inflated layout. After that come the row list, click handling, profile header, progress
     * display, remote config and the optional banner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        adsRemoved = prefs?.getBoolean("compra_noads", false) ?: false
        mode = prefs?.getInt("modo", 0) ?: 0
        version = prefs?.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        super.onCreate(savedInstanceState)
        binding = PerfilBinding.inflate(layoutInflater)
        setContentView(binding.root)
        rootView = binding.root
        binding.myRecyclerView.setHasFixedSize(true)

        // A one-column grid set to vertical gives a plain list, with a divider between rows.
        val layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        layoutManager.orientation = RecyclerView.VERTICAL
        binding.myRecyclerView.setLayoutManager(layoutManager)
        val dhandle = DividerItemDecoration(this, layoutManager.orientation)
        binding.myRecyclerView.addItemDecoration(dhandle)

        val titleArr = resources.getStringArray(R.array.actions_perfil)
        val subtitleArr = resources.getStringArray(R.array.actions_perfil)
        val imgArr: TypedArray = resources.obtainTypedArray(R.array.perfiliconArr)
        val colorArr = resources.getIntArray(R.array.perfilcolorArr)
        // The icon, colour and subtitle arrays are indexed by the title count. The colour and
        // subtitle arrays need at least as many entries as titles, while a missing icon gives -1.
        for (i in titleArr.indices) {
            items.add(Note(imgArr.getResourceId(i, -1), titleArr[i], subtitleArr[i],colorArr[i]))
        }
        imgArr.recycle()

        // Each row is identified by its icon drawable id, not by its position. Each id matches at
        // most one of the checks below, and an id that matches none does nothing.
        binding.myRecyclerView.setAdapter(ProfileMenuAdapter(items, this) { item, position ->
            Log.e(
                "PerfilActivity",
                "Clicked on item  " + item.titleLabel + " at position " + position + " id " + item.imageInt + " = " + R.drawable.ic_settings_perfil
            )

            val auth = FirebaseAuth.getInstance().currentUser

            val imageInt = item.imageInt
            if (imageInt != null) {
                if (imageInt == R.drawable.ic_cowork_task) {
                    val progressIntent = Intent(
                        this,
                        ProgressActivity::class.java
                    )
                    startActivity(progressIntent)
                }
            }
            if (imageInt != null) {
                if (imageInt == R.drawable.ic_telegram) {
                    val inboxIntent = Intent(
                        this,
                        InboxMainActivity::class.java
                    )
                    startActivity(inboxIntent)
                }
            }

            if (imageInt != null) {
                if (imageInt == R.drawable.ic_bookmark_perfil) {
                    // Check if ads are removed
                    selectedItemId = R.drawable.ic_bookmark_perfil
                    maybeShowInterstitial()
                }
            }
            if (imageInt != null) {
                if (imageInt == R.drawable.ic_versepin_perfil) {
                    // Check if ads are removed
                    selectedItemId = R.drawable.ic_versepin_perfil
                    maybeShowInterstitial()
                }
            }
            if (imageInt != null) {
                if (imageInt == R.drawable.ic_take_notes) {
                    // Check if ads are removed
                    selectedItemId = R.drawable.ic_take_notes
                    maybeShowInterstitial()
                }
            }
            if (imageInt != null) {
                if (imageInt == R.drawable.ic_language) {
                    val languageIntent = Intent(
                        this,
                        LangNewActivity::class.java
                    )
                    languageIntent.putExtra("tabselect", 1)
                    startActivity(languageIntent)
                }
            }
            if (imageInt != null) {
                if (imageInt == R.drawable.ic_settings_perfil) {
                    val openMain = Intent(this, SettingsActivity::class.java)
                    openMain.putExtra(
                        PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.GeneralPreferenceFragment::class.java.name
                    )
                    openMain.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                    startActivity(openMain)
                }
            }


            // The sync row needs a signed-in user. Without one, it starts a login with the sync
            // code, and a successful login then opens the backup screen from handleRequestResult.
            if (imageInt != null) {
                if (imageInt == R.drawable.ic_health_perfil) {
                    // SYNC
                    if (auth != null) {
                        startActivity(
                            Intent(
                                this,
                                BackupActivity::class.java
                            )
                        )
                    } else {
                        // Request login
                        launchLogin(RC_SIGN_IN_SYNC)
                    }
                }
            }
        })

        checkActivityName()

        // Check login state and update UI accordingly
        updateProfileUi()

        // Set up the onClickListener for the editButton
        binding.perfil.setOnClickListener { v: View? ->
            // Check if the user is already logged in
            if (FirebaseAuth.getInstance().currentUser == null) {
                // User is not logged in, launch the login intent
                launchLogin(RC_SIGN_IN_LOGIN)
            } else {
                // User is already logged in, open the profile screen
                val intent = Intent(this, LoginProfileActivity::class.java)
                startActivity(intent)
            }
        }

        // Percentage of the chapters read across all books
        val totalprogres = computeProgress()

        // The format gives text such as " 25% ", and the same integer sets the progress bar.
        binding.paraTV.setText(String.format(" %d%% ", totalprogres))
        binding.progressBarBooka.setProgress(totalprogres)

        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            // A value that is not a whole number makes toInt throw NumberFormatException, which
            // the catch below handles.
            if (!mFirebaseRemoteConfig.getString("ninterstitial").isNullOrEmpty()) {
                interstitialFrequency = mFirebaseRemoteConfig.getString("ninterstitial").toInt()
            }
        } catch (e: Exception) {
            Log.e("PerfilActivity", "Error getting interstitial config: ${e.message}", e)
            // The default value is kept if the remote value can't be read
        }

        // Only show the banner if ads were not removed
        if (!adsRemoved) {
            // The banner is created only here, which is why the lifecycle methods check whether
            // adView is initialized before using it.
            adView = AdView(this)

            // Set the ad listener for the banner
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e("PerfilActivity", "Ad failed to load: ${adError.message}")
                }

                override fun onAdLoaded() {
                    binding.adViewContainer.setBackgroundColor(Color.BLACK)
                }
            }

            // Add the banner view to the layout
            binding.adViewContainer.addView(adView)

            // Set up the listener to load the ad when the layout is ready
            val vto = binding.adViewContainer.viewTreeObserver
            // The listener is never removed and runs on every layout pass, so the bannerLoaded
            // flag limits loading to the first pass, when the container width is available.
            vto.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!bannerLoaded) {
                        bannerLoaded = true
                        loadBanner()
                    }
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu_perfil, menu)
        updateMenu(menu)
        return true
    }

    /**
     * Destroys the banner when it exists, which also covers the case where ads were removed and
     * adView was never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::adView.isInitialized) {
            adView.destroy()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.actionPerfilSignOut -> {
                // Handle the logout action
                showLogoutDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) {
            adView.pause()
        }
    }


    /**
     * The progress and profile header are recomputed on every resume, so chapters read or a
     * sign-in change made on other screens show up when the user returns.
     */
    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
        // Percentage of the chapters read across all books
        val totalprogres = computeProgress()
        binding.paraTV.setText(String.format(" %d%% ", totalprogres))
        binding.progressBarBooka.setProgress(totalprogres)


        Log.v("Lucio", "Resume")
        updateProfileUi()
        checkActivityOnResume()
    }

}
