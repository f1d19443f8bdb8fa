/*
 * Shows the user's profile screen: a header with account name and photo, a reading-progress bar, a
 * list of menu destinations and, unless ads were bought off, a banner ad. Preferences read in
 * onCreate and onActivityCreated supply the Bible version, theme mode and ad flag used by the
 * progress calculation, the menu tint and the ad code. FirebaseAuth's current user decides whether
 * the header, the logout item and the backup row go straight on or first start a FirebaseUI
 * sign-in through startLogin. The result returns through onActivityResult, which uploads the user
 * record and messaging token before refreshing the header or opening the backup screen. Three menu
 * rows pass a random interstitial check before navigateToSelectedAction opens them.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth

import adapter.ProfileMenuAdapter
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceActivity
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import app.model.Note
import org.json.JSONObject
import utils.BibleUtils
import app.bible.ui.CircleTransform
import java.util.Locale
import java.util.Random

/**
 * The header's title and the toolbar collapse apply only when the host's class name matches
 * YourAppMainActivity; in any other host those calls do nothing.
 */
class PerfilFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Theme mode from the "modo" preference, set in onActivityCreated; it picks the menu icon tint
     * and the sign-in screen theme.
     */
    private var mode = 0
    /**
     * When true, no banner AdView is created and maybeShowInterstitial goes straight to
     * navigation.
     */
    private var adsRemoved = false
    private var bibleVersion: String? = null
    /**
     * Menu rows, cleared and rebuilt on every onCreateView so a recreated view does not get
     * duplicate rows.
     */
    private val items = ArrayList<Note>()
    private var backupManager: BackupManager? = null
    /**
     * Assigned in onCreate, so it is ready for the progress calculation in onCreateView.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Only assigned in onActivityCreated, which is why the bookmark branch of
     * navigateToSelectedAction checks isInitialized before using it.
     */
    private lateinit var prefsEditor: SharedPreferences.Editor
    /**
     * Both codes run the same sign-in handling; onSignInResult then refreshes the header for 101
     * and opens BackupActivity for 102.
     */
    private val signInRequestCode = 101
    private val backupRequestCode = 102


    private var rootView: View? = null



    /**
     * Chance out of 10 that a gated menu row shows an interstitial; the default 6 gives a 6 in 10
     * chance, and the remote value "ninterstitial" replaces it in onCreateView.
     */
    private var interstitialFrequency = 6
    /**
     * Checked with isInitialized before use; when it is not set, showInterstitialAd navigates
     * directly.
     */
    lateinit var interstitial: InterstitialAd






    /**
     * Holds the drawable id of the last gated row clicked; the starting value is a view id that
     * matches no branch of navigateToSelectedAction, so nothing opens until a row sets it.
     */
    private var selectedAction = R.id.imagebusca // padrão


    private lateinit var adView: AdView
    /**
     * Makes the layout listener request the banner only once per view; onDestroyView clears it so
     * a new view requests again.
     */
    private var adRequested = false




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // onCreateView runs before onActivityCreated and already reads these (the reading progress
        // and the compra_noads check on the banner).
        prefs = requireActivity().getSharedPreferences("Options", Context.MODE_PRIVATE)
        adsRemoved = prefs.getBoolean("compra_noads", false)
        bibleVersion = prefs.getString("versaob", getString(R.string.versaob))
    }
    private fun setupToolbarTitle() {
        try {
            // The host is identified by class name, and a failed cast or a detached fragment is
            // swallowed, leaving the title as it was.
            if (requireActivity().localClassName.contains("home.YourAppMainActivity")) {
                (activity as YourAppMainActivity?)!!
                    .setToolbarTitle("  " + getString(R.string.profile))
                (activity as YourAppMainActivity?)!!.refreshMenu()
            }
        } catch (_: Exception) { }
    }
    /**
     * Collapses the host toolbar only in the plain YourAppMainActivity host, never in the drawer
     * variant; failures are swallowed like in setupToolbarTitle.
     */
    private fun restoreToolbar() {

        try {
            if (!requireActivity().localClassName.contains("homedrawer.YourAppMainActivityDrawer")) {
                if (requireActivity().localClassName.contains("home.YourAppMainActivity")) {
                    (activity as YourAppMainActivity?)?.setToolbarExpanded(false)
                }
            }
        } catch (_: Exception) {

        }
    }
    /**
     * Computes an anchored adaptive banner size from the width in dp. Example: a container not yet
     * laid out reports width 0, so a 1080 px screen at density 2.625 gives 1080 / 2.625 = 411 dp.
     */
    private val adSize: AdSize
        get() {
            val display = activity?.windowManager?.defaultDisplay
            val outMetrics = DisplayMetrics()
            display?.getMetrics(outMetrics)
            val density = outMetrics.density
            val adContainer: FrameLayout? = rootView?.findViewById(R.id.FLADApostila)

            var adWidthPixels = adContainer?.width?.toFloat() ?: 0f
            // Before layout the container width is 0, so the full screen width stands in.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireContext(), adWidth)
        }

    /**
     * Only the two sign-in request codes are handled; any other result goes only to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == signInRequestCode || requestCode == backupRequestCode) {
            handleSignInResult(resultCode, data, requestCode)
        }
    }

    private fun handleSignInResult(resultCode: Int, data: Intent?, requestCode: Int) {
        // The response is null when the sign-in screen was left without a result, which is treated
        // as a cancel.
        val response = IdpResponse.fromResultIntent(data)
        // On success the messaging token is uploaded before routing by request code.
        if (resultCode == Activity.RESULT_OK) {
            registerMessagingToken()
            onSignInResult(requestCode)
        } else {
            if (response == null) {
                showSnackbar(R.string.sign_in_cancelled)
                return
            }
            // Only NO_NETWORK gets the no-connection message; any other error falls through to
            // the generic one.
            if (response.error!!.errorCode == ErrorCodes.NO_NETWORK) {
                showSnackbar(R.string.no_internet_connection)
                return
            }
            showSnackbar(R.string.unknown_error)
        }
    }

    /**
     * An empty list adds no Google scopes beyond those FirebaseUI requests by default.
     */
    private fun getGoogleScopes(): List<String> = ArrayList<String>()
    private fun getFacebookPermissions(): List<String> {
        val permissions = ArrayList<String>()
        // The Facebook provider asks for the email permission only.
        permissions.add("email")
        return permissions
    }



    /**
     * Reads the caller's "param1" and "param2" arguments, then reads the preferences again and
     * creates the shared editor used by navigateToSelectedAction.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }

        backupManager = BackupManager(activity)
        prefs = requireActivity().getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs.edit()
        adsRemoved = prefs.getBoolean("compra_noads", false)
        mode = prefs.getInt("modo", 0)
        bibleVersion = prefs.getString("versaob", getString(R.string.versaob))


    }

    /**
     * Writes the signed-in user's profile to the Realtime Database with one multi-path
     * updateChildren call under users/<uid>; empty values are left out so they do not overwrite
     * stored ones. Keys starting with "/" are paths, so a token "abc" becomes
     * users/<uid>/notificationTokens/abc = "true", and version keys work the same way, which keeps
     * one entry for each token or version ever sent.
     */
    private fun uploadUserData(task: Task<String>) {
        // Needs a signed-in user; it is reached only after a successful sign-in result.
        val firebaseUser = FirebaseAuth.getInstance().currentUser!!
        val uid = firebaseUser.uid
        // Safe to read because registerMessagingToken calls this only for a successful task.
        val token = task.result
        val language = Locale.getDefault().language
        var deviceGeolocalizacao = ""
        try {
            // Country comes from the mobile network's ISO code; a missing telephony service or any
            // exception leaves it empty, and it is then not written.
            val tManager = (activity?.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager?)
            deviceGeolocalizacao = tManager?.networkCountryIso ?: ""
        } catch (e: Exception) {
            deviceGeolocalizacao = ""
        }


        val rootRef = FirebaseDatabase.getInstance().reference
        val usersRef = rootRef.child("users").child(uid)
        val map = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(firebaseUser.displayName)) {
            map["username"] = firebaseUser.displayName
        }
        if (!TextUtils.isEmpty(firebaseUser.email)) {
            map["email"] = firebaseUser.email
        }
        if (!TextUtils.isEmpty(language)) {
            map["language"] = language
        }
        if (!TextUtils.isEmpty(token)) {
            map["tokenid"] = token
            map["/notificationTokens/" + token] = "true"
        }
        if (!TextUtils.isEmpty(deviceGeolocalizacao)) {
            map["country"] = deviceGeolocalizacao
        }
        if (!TextUtils.isEmpty(bibleVersion)) {
            map["version"] = bibleVersion
            map["/versions/" + bibleVersion] = "true"
        }
        map["os"] = "android"
        // updateChildren changes only the listed children and leaves other data under the user
        // node as it is.
        usersRef.updateChildren(map)
        // A stored purchase JSON is copied under apostolica/<uid> together with the current token;
        // a missing or badly typed field throws inside the try, and then that record is not
        // written at all.
        val datarecivesaved = prefs.getString("purchaseData", null)
        if (datarecivesaved != null) {
            if (datarecivesaved != "") {
                try {
                    val obj = JSONObject(datarecivesaved)
                    val orderId = obj.getString("orderId")
                    val packageName = obj.getString("packageName")
                    val productId = obj.getString("productId")
                    val purchaseTime = obj.getLong("purchaseTime")
                    val purchaseState = obj.getInt("purchaseState")
                    val purchaseToken = obj.getString("purchaseToken")
                    val autoRenewing = obj.getBoolean("autoRenewing")
                    val userApostolica = UserApostolica(
                        orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken,
                        autoRenewing, "android", true, token
                    )
                    val apostolicaRef = rootRef.child("apostolica")
                    apostolicaRef.child(uid).setValue(userApostolica)
                } catch (e: Exception) { }
            }
        }
    }

    private fun registerMessagingToken() {
        // Without a token (no connection) there is nothing to upload; task.result would throw.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> if (task.isSuccessful) uploadUserData(task) }
    }

    /**
     * Clears the host's menu items and inflates the profile menu in their place; light theme modes
     * get white icons, and logout is visible only while someone is signed in.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.profile, menu)

        if (BibleUtils.lightTema(mode)){
            // change your menu icon colour code
            for (i in 0 until menu.size()) {
                val drawable = menu.getItem(i).icon
                if (drawable != null) {
                    // mutate lets the white filter apply to this item's drawable without tinting
                    // other users of the same resource.
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(requireActivity(),
                        R.color.white), PorterDuff.Mode.SRC_ATOP)
                }

                // The toolbar is looked up in the host activity, so this branch expects a view
                // with id toolbar there; the overflow icon is wrapped and tinted white as well.
                val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
                val overflowIcon = toolbar.overflowIcon
                if (overflowIcon != null) {
                    val wrapDrawable = DrawableCompat.wrap(overflowIcon)
                    val mutableDrawable = wrapDrawable.mutate()
                    DrawableCompat.setTint(
                        mutableDrawable,
                        ContextCompat.getColor(requireActivity(), R.color.white)
                    )
                    toolbar.overflowIcon = wrapDrawable
                }
            }

        }



        val user = FirebaseAuth.getInstance().currentUser
        val logoutMenu = menu.findItem(R.id.logout)
        val signedIn = user != null
        logoutMenu?.isVisible = signedIn

    }



    /**
     * Fills the header from the current FirebaseAuth user. Signed out, it shows the app name,
     * header title and launcher icon; signed in, it shows the display name (an empty name leaves
     * the old text), an edit prompt and the photo. It ends by invalidating the menu so the logout
     * item follows the new sign-in state.
     */
    private fun updateProfileView() {
        val user = FirebaseAuth.getInstance().currentUser
        VectorDrawableCompat.create(
            resources,
            R.drawable.ic_account_circle_black_24dp, activity?.theme)
        if (user == null) {
            rootView?.findViewById<TextView>(R.id.tvName)?.text = getString(R.string.app_name)
            rootView?.findViewById<TextView>(R.id.tvEmail)?.text=getString(R.string.header_title)
            rootView?.findViewById<ImageView>(R.id.ImageViewProfile)
                ?.setImageResource(R.mipmap.ic_launcher)
        } else {
            var photoUri = user.photoUrl
            val displayName = user.displayName
            user.email
            if (!TextUtils.isEmpty(displayName)) {
                rootView?.findViewById<TextView>(R.id.tvName)?.text = displayName
            }
            rootView?.findViewById<TextView>(R.id.tvEmail)?.text= getString(R.string.eanotacoes_editar)

            // A Facebook provider's photo replaces the account photo unless the account photo's
            // text contains the listed host string.
            for (profile in user.providerData) {
                val providerId = profile.providerId
                if (providerId.contains("facebook.com") && !photoUri.toString().contains("photos-host.example")) {
                    photoUri = profile.photoUrl
                }
            }

            if (photoUri != null) {
                if (rootView != null) {
                    // Picasso loads the photo asynchronously and crops it to a circle; a load
                    // error puts the launcher icon back.
                    val creator   =  Picasso.get().load(photoUri).transform(CircleTransform()) // load image
                    creator.into(rootView?.findViewById<ImageView>(R.id.ImageViewProfile),object : Callback {
                        override fun onSuccess() {}
                        override fun onError(e: Exception) {
                            rootView?.findViewById<ImageView>(R.id.ImageViewProfile)
                                ?.setImageResource(R.mipmap.ic_launcher)
                        }
                    })
                }

            }

        }
        activity?.invalidateOptionsMenu()
    }

    /**
     * Needs the fragment view and its main_layout; once the view is gone the exception is
     * swallowed and no message shows.
     */
    private fun showSnackbar(res: Int) {
        try {
            Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.main_layout),
                res, Snackbar.LENGTH_LONG).show()
        } catch (_: Exception) { }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return if (item.itemId == R.id.logout) {
            showLogoutDialog()
            true
        } else  {
            super.onOptionsItemSelected(item)
        }
    }

    fun showLogoutDialog() {
        val builder = activity?.let { AlertDialog.Builder(it) }
        // Signing out is asynchronous, so the header refresh waits for the completion listener
        // instead of running right after the call.
        builder?.setPositiveButton(R.string.profile_title_logged_out) { _, _ ->
            val context = builder.context
            if (context != null) {
                AuthUI.getInstance().signOut(context)
                    .addOnCompleteListener { _ -> updateProfileView() }
            }
        }
        // Cancel only closes the dialog; the user stays signed in.
        builder?.setNegativeButton(R.string.cancel) { dialogInterface, _ ->
            dialogInterface.cancel()
        }

        builder?.setMessage(getString(R.string.profile_logout_msg))
        builder?.create()?.show()
    }

    override fun onPause() {
        super.onPause()
        // The banner exists only when ads were not removed, so every lifecycle call checks
        // isInitialized first.
        if (this::adView.isInitialized) { adView.pause() }
    }

    override fun onResume() {
        super.onResume()
        if (this::adView.isInitialized) { adView.resume() }
        // Progress is computed again on each resume because reading elsewhere can change the
        // readtotal preferences; the header is refreshed for the same reason after profile
        // changes.
        val progresssave = computeReadProgress()
        rootView?.findViewById<TextView>(R.id.ParaTV)?.text =String.format(" %d%% ", progresssave)
        rootView?.findViewById<ProgressBar>(R.id.progressBarBooka)
            ?.progress = progresssave
        Log.v("Marcel", "Resume")
        updateProfileView()
        restoreToolbar()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_perfil, container, false)
        setHasOptionsMenu(true)
        rootView?.findViewById<RecyclerView>(R.id.my_recycler_view)?.setHasFixedSize(true)
        // A one-column grid set to vertical works as a plain vertical list with dividers.
        val recyclerLayoutManager: LinearLayoutManager = GridLayoutManager(activity, 1)
        recyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView?.findViewById<RecyclerView>(R.id.my_recycler_view)?.layoutManager = recyclerLayoutManager
        val horizontalDecoration =
            DividerItemDecoration(activity, recyclerLayoutManager.orientation)
        rootView?.findViewById<RecyclerView>(R.id.my_recycler_view)?.addItemDecoration(horizontalDecoration)
        // The four resource arrays are read in parallel by title index, so perfil_img and
        // more_color must be at least as long as menu_profile.
        val titleList = resources.getStringArray(R.array.menu_profile)
        val subtitleList = resources.getStringArray(R.array.menu_profile)
        val imgList= resources.obtainTypedArray(R.array.perfil_img)
        val intimgList = resources.getIntArray(R.array.more_color)
        items.clear()
        for (i in titleList.indices) {
            items.add(Note(imgList.getResourceId(i, -1),titleList[i],subtitleList[i],intimgList[i]))
        }
        // The TypedArray must be recycled once the resource ids have been copied into the Note
        // objects.
        imgList.recycle()
        rootView?.findViewById<RecyclerView>(R.id.my_recycler_view)?.adapter  =  ProfileMenuAdapter(
            items,
            requireContext(),
            { itemDto , position ->
                Log.e("MyActivity", "Clicked on item  ${itemDto.titleLabel} at position $position id ${itemDto.imageInt} = 2131231158")
                // Each row is recognised by the drawable id stored in its Note, not by its
                // position, so the order of rows can change without changing this handler.
                val firebaseUser = FirebaseAuth.getInstance().currentUser

                if(itemDto.imageInt ==  R.drawable.ic_check_black_24dp){
                    val progress = Intent(activity, ProgressActivity::class.java)
                    startActivity(progress)
                }
                if(itemDto.imageInt == R.drawable.ic_new_menu_mensagens){
                    val inbox = Intent(activity, InboxMainActivity::class.java)
                    startActivity(inbox)
                }

                // Bookmarks, colored markers and personal notes open only through
                // maybeShowInterstitial, which may show an ad first.
                if(itemDto.imageInt == R.drawable.ic_new_bookmark){
                    selectedAction = R.drawable.ic_new_bookmark
                    maybeShowInterstitial()
                }
                if(itemDto.imageInt == R.drawable.ic_new_menu_marcadores_coloridos){
                    selectedAction = R.drawable.ic_new_menu_marcadores_coloridos
                    maybeShowInterstitial()
                }
                if(itemDto.imageInt == R.drawable.ic_new_personal_notes){
                    selectedAction = R.drawable.ic_new_personal_notes
                    maybeShowInterstitial()
                }
                if(itemDto.imageInt == R.drawable.ic_new_menu_baixadas){
                    val versoes = Intent(activity, LangNewActivity::class.java)
                    // Extra "tabselect" = 1 asks LangNewActivity for its second tab.
                    versoes.putExtra("tabselect",1)
                    startActivity(versoes)
                }
                if(itemDto.imageInt == R.drawable.ic_new_menu_settings){
                    val settings = Intent(activity, SettingsActivity::class.java)
                    // These extras make SettingsActivity open GeneralPreferenceFragment directly,
                    // without its header list.
                    settings.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.GeneralPreferenceFragment::class.java.name)
                    settings.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                    startActivity(settings)
                }

                // Backup needs an account; when signed out, sign-in starts with backupRequestCode
                // so a successful result opens BackupActivity.
                if(itemDto.imageInt == R.drawable.ic_new_menu_backup){
                    if (firebaseUser != null) {
                        val backup = Intent(activity, BackupActivity::class.java)
                        startActivity(backup)
                    } else {
                        startLogin(backupRequestCode)
                    }
                }

            })
        setupToolbarTitle()
        updateProfileView()
        // Tapping the header starts sign-in when signed out and opens the account screen when
        // signed in.
        rootView?.findViewById<LinearLayout>(R.id.perfil)?.setOnClickListener {

            if (FirebaseAuth.getInstance().currentUser == null) {
                startLogin(signInRequestCode)
            }
            else {
                startActivity(Intent(activity, LoginProfileActivity::class.java))
            }
        }
        val progresssave = computeReadProgress()
        val paraTV = rootView?.findViewById<TextView>(R.id.ParaTV)
        if (paraTV != null) {
            paraTV.text = String.format(" %d%% ", progresssave)
        }
        rootView?.findViewById<ProgressBar>(R.id.progressBarBooka)?.progress = progresssave




        // Only a non-empty integer "ninterstitial" value replaces the default frequency.
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        try {
            if (mFirebaseRemoteConfig.getString("ninterstitial").isNotEmpty()){
                interstitialFrequency = mFirebaseRemoteConfig.getString("ninterstitial").toInt()  // Sets the call frequency for the method
            }
        } catch (_: Exception){ } // Throws an exception parsing if another configuration other than an integer is sent

        // When ads are removed the banner is never created, and adView stays uninitialized for the
        // fragment's lifetime.
        if (!adsRemoved) {
            adView = AdView(requireContext())
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // The container turns black only after an ad has actually loaded.
                    requireView().findViewById<FrameLayout>(R.id.FLADApostila).setBackgroundColor(Color.BLACK)
                }
            })
            rootView?.findViewById<FrameLayout>(R.id.FLADApostila)?.addView(adView)
            val viewTreeObserver = rootView?.findViewById<FrameLayout>(R.id.FLADApostila)?.viewTreeObserver
            // The request waits for a layout pass so adSize can read the container's real width;
            // the listener fires on every layout, hence the adRequested flag.
            viewTreeObserver?.addOnGlobalLayoutListener {
                if (!adRequested) {
                    adRequested = true
                    loadBannerAd()
                }
            }
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Destroying the AdView with the view releases it; the flag reset lets the next view load
        // a new banner.
        if (this::adView.isInitialized) { adView.destroy() }
        adRequested = false
    }



    /**
     * Starts the FirebaseUI sign-in screen themed for the current mode, with the three providers
     * and the terms and privacy links; the result returns to onActivityResult under the given
     * request code.
     */
    protected fun startLogin(requestCode: Int) {
        startActivityForResult(AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setTheme(BibleUtils.themeForMode(mode,false))
                .setLogo(R.mipmap.ic_launcher)
                .setAvailableProviders(buildAuthProviders())
                .setTosUrl(BibleUtils.getTosUrl())
                .setPrivacyPolicyUrl(BibleUtils.getPrivacyPolicyUrl())
                .setIsSmartLockEnabled(true, true)
                .build(),requestCode)
    }






    /**
     * Builds the provider list in the order Google, Facebook, email; email sign-in requires a name
     * and allows new accounts.
     */
    private fun buildAuthProviders(): List<AuthUI.IdpConfig> {
        val appProviders = ArrayList<AuthUI.IdpConfig>()
        val googleProvider = AuthUI.IdpConfig.GoogleBuilder()
            .setScopes(getGoogleScopes())
            .build()

        appProviders.add(googleProvider)
        val facebookProvider = AuthUI.IdpConfig.FacebookBuilder()
            .setPermissions(getFacebookPermissions())
            .build()

        appProviders.add(facebookProvider)
        val emailProvider = AuthUI.IdpConfig.EmailBuilder()
            .setRequireName(true)
            .setAllowNewAccounts(true)
            .build()

        appProviders.add(emailProvider)
        return appProviders
    }

    // ---------- Ad loading & interstitial ----------

    private fun loadBannerAd() {
        // Any failure while setting up or requesting the ad is swallowed, leaving the container
        // empty.
        try {
            adView.setAdUnitId(getString(R.string.banner_vazios))
            adView.setAdSize(adSize)

            val adRequest: AdRequest = AdRequest.Builder().build()

            // Start loading the ad.
            adView.loadAd(adRequest)
        } catch(_: Exception){ }
    }

    /**
     * Draws an integer from 1 to 10 and shows the interstitial when it is at most
     * interstitialFrequency. Example: with 6, draws 1 to 6 show the ad and 7 to 10 navigate
     * directly; a value of 10 or more always shows it, and 0 or less never does.
     */
    private fun maybeShowInterstitial() {
        if (!adsRemoved) {
            if (Random().nextInt(10) + 1 <= interstitialFrequency)
            {
                showInterstitialAd()
            }
            else
            {
                navigateToSelectedAction()
            }
        }
        else
        {
            navigateToSelectedAction()
        }
    }

    /**
     * Shows the ad only when one is available; otherwise it opens the selected screen at once so
     * the click is not lost.
     */
    fun showInterstitialAd() {
        if (!adsRemoved){
            if(this::interstitial.isInitialized) {
                interstitial.show(requireActivity())
            }else{
                navigateToSelectedAction()
            }}
    }

    // ---------- Navigation after ad ----------

    protected fun navigateToSelectedAction() {
        // Both bookmark entries open CardBookmark and differ only in the "posicao" preference (0
        // or 1); commit writes it synchronously, so it is stored before the activity starts.
        if(selectedAction ==  R.drawable.ic_new_personal_notes) {
            val notes = Intent(activity, CardNote::class.java)
            startActivity(notes)
        }
        if(selectedAction == R.drawable.ic_new_bookmark){
            val marcadores = Intent(activity, CardBookmark::class.java)
            if(this::prefsEditor.isInitialized){
                prefsEditor.putInt("posicao", 0)
            }
            if(this::prefsEditor.isInitialized){
                prefsEditor.commit()
            }

            startActivity(marcadores)
        }
        if(selectedAction == R.drawable.ic_new_menu_marcadores_coloridos){
           val  marcadores = Intent(activity, CardBookmark::class.java)

            prefsEditor.putInt("posicao",1)
            prefsEditor.commit()
            startActivity(marcadores)
        }
    }


    /**
     * Called only after a successful sign-in; the request code decides whether to refresh the
     * header or continue to the backup screen the user asked for.
     */
    private fun onSignInResult(requestCode: Int) {
        if (requestCode == signInRequestCode) {
            updateProfileView()
        }
        if (requestCode == backupRequestCode) {
            val backup = Intent(activity, BackupActivity::class.java)
            startActivity(backup)
        }
    }

    /**
     * Adds each book's "readtotal_<code>" preference and its chapter count over every book index
     * of the current version, then returns the read share as a whole percent. Example: 300
     * chapters read of 1189 gives 30000 / 1189 = 25.
     */
    private fun computeReadProgress(): Int {
        val book = BibleUtils.getBookNames(bibleVersion, activity)  // livros da versão atual
        val books = arrayOfNulls<Int>(book.size)
        Log.v("Marcel", book.toList().toString())
        for (i in 0 until book.size){
            books[i] = i}
        var totalChapters = 0
        var readChapters = 0
        for (i in 0 until book.size){
            val readInBook =    prefs.getInt("readtotal_" + BibleUtils.getBookCode(books[i]!!), 0)
            val  chaptersInBook = BibleUtils.getChapterCount(BibleUtils.getBookCode(books[i]!!))
            readChapters += readInBook
            totalChapters +=chaptersInBook}
        // Integer division truncates, so the result stays below 100 until every chapter counts as
        // read.
        return ((readChapters*100)/totalChapters)
    }

}
