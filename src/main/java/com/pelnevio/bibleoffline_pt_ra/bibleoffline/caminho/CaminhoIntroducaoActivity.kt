/*
 * Shows a screen with an optional YouTube video, a sign-in banner and a preference form hosted in
 * CpFormFragment. The activity reads its theme mode and Bible version from the "Options"
 * preferences, launches FirebaseUI sign-in, and on success fetches the FCM token and merges
 * profile fields into users/<uid> in Realtime Database. An auth state listener hides the sign-in
 * layout once a user exists and copies the user's name and email into default preferences under
 * the keys of the form's name and email fields. The form unlocks its sections as consent and
 * religion are chosen, and its send button writes the answers and enables lessons aula00 and
 * aula01 only when every field is filled and a user is signed in.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat

import utils.BibleUtils
import app.lesson.DatePickerDialogFragment

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.PreferencesDate
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.database.ServerValue

import views.ViewIds

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Nothing here is restored from savedInstanceState; every field is rebuilt from preferences and
 * Firebase in onCreate.
 */
class CaminhoIntroducaoActivity : AppCompatActivity() {
    /**
     * Private "Options" file, separate from the default preferences that the form fields and the
     * auth listener use.
     */
    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode from key "modo"; 0 keeps the manifest theme, and 1 or more picks a theme through
     * BibleUtils.themeForMode.
     */
    private var mode: Int = 0
    /**
     * Falls back to the R.string.versaob resource when "versaob" was never stored; saveUserData
     * sends it as the user's version.
     */
    private var bibleVersion: String? = null

    /* Firebase auth */
    private var auth: FirebaseAuth? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Passed to launchSignIn and compared in onActivityResult, so results from other launches are
     * ignored.
     */
    private val requestCode = 110
    /**
     * Overwritten in onCreate before any use, so this initial value is never loaded by the player.
     */
    private var videoId = "Ut9R6J5jIwE"

    override fun onCreate(savedInstanceState: Bundle?) {
        // An IllegalStateException anywhere in this block skips every later step, including
        // creating the auth listener, and nothing is shown or logged.
        try {
            backupManager = BackupManager(this)
            preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
            editor = preferences?.edit()
            mode = preferences?.getInt("modo", 0)?: 0
            bibleVersion = preferences?.getString("versaob",getString(R.string.versaob))
            // setTheme must run before super.onCreate and setContentView, or the layout is
            // inflated with the default theme.
            if (mode >= 1) {
                setTheme(BibleUtils.themeForMode(mode, true))
            }
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_caminho_introducao)
            // The form fragment replaces whatever is in the settings_caminho container, so
            // recreating the activity does not stack two copies.
            supportFragmentManager.beginTransaction().replace(
                R.id.settings_caminho,
                CpFormFragment()
            ).commit()
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // "SEMVIDEO" acts as the no-video marker: it stays unless remote config returns a
            // non-empty cpintroducao value, e.g. an empty value hides the video layout, while any
            // other id shows it and loads that id.
            videoId = "SEMVIDEO"
            if (remoteConfig.getString("cpintroducao").isNotEmpty()) {
                videoId = remoteConfig.getString("cpintroducao")
            }
            if (videoId.contentEquals("SEMVIDEO")) {
                findViewById<LinearLayout>(ViewIds.video_layout).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(ViewIds.video_layout).visibility = View.VISIBLE
                // Registering the view as a lifecycle observer lets the player follow the
                // activity's lifecycle without manual release calls.
                lifecycle.addObserver(findViewById<YouTubePlayerView>(ViewIds.youtube_player_view))
                findViewById<YouTubePlayerView>(ViewIds.youtube_player_view).addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        super.onReady(youTubePlayer)
                        // Starts the configured video at 0 seconds as soon as the player reports
                        // it is ready.
                        youTubePlayer.loadVideo(videoId, 0f)
                    }
                }
                )
            }

            val activity = this
            // Both the banner and the button below start the same sign-in flow.
            findViewById<FrameLayout>(ViewIds.sign_in_banner)
                    .setBackgroundColor(BibleUtils.getColorFromAttr(activity, R.attr.colorAccent))
            findViewById<FrameLayout>(ViewIds.sign_in_banner).setOnClickListener { activity.startSignIn() }

            findViewById<Button>(ViewIds.sign_in_button).text = String.format("  %s", getString(R.string.cp_login))
            findViewById<Button>(ViewIds.sign_in_button).setOnClickListener { activity.startSignIn() }

            Log.v("TAG", "Entrei 0")
            // Initialize Firebase Auth
            auth = FirebaseAuth.getInstance()
            // Runs on every auth state change while registered, including once right after
            // registration, so the sign-in layout reflects the current user immediately.
            authListener = FirebaseAuth.AuthStateListener {
                val user = it.currentUser
                if (user != null) {
                    activity.findViewById<LinearLayout>(ViewIds.sign_in_layout).visibility = View.GONE
                    val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val editor = preferences.edit()
                    // A null name or email is stored as an empty string, so the form's
                    // required-field check still fails for that field.
                    editor.putString("cp_formulario_P7", user.displayName?: "")     // Name
                    editor.putString("cp_formulario_P8", user.email?: "")
                    editor.apply()
                } else {
                    activity.findViewById<LinearLayout>(ViewIds.sign_in_layout).visibility = View.VISIBLE
                }
            }
            // onStart and onResume register it with FirebaseAuth; onPause and onStop remove it.
        } catch (ex: IllegalStateException) {

        }

    }

    fun startSignIn() {
        // Sign in with FirebaseUI
        launchSignIn(requestCode)
    }

    /**
     * Empty list given as Google scopes, so only the provider's default scopes are requested.
     */
    private fun createEmptyProviders(): List<String> {
        val selectedProviders = ArrayList<String>()
        return selectedProviders
    }
    /**
     * Requests the "email" permission from the Facebook provider.
     */
    private fun createEmailProviders(): List<String> {
        val selectedProviders = ArrayList<String>()
        selectedProviders.add("email")
        return selectedProviders
    }
    /**
     * Offers Google, Facebook and email sign-in, in that order; email sign-in asks for a name and
     * may create new accounts.
     */
    private fun createAuthProviders(): kotlin.collections.List<AuthUI.IdpConfig> {
        val providers = mutableListOf(
                AuthUI.IdpConfig.GoogleBuilder().setScopes(this.createEmptyProviders()).build(),
                AuthUI.IdpConfig.FacebookBuilder().setPermissions(this.createEmailProviders()).build(),
                AuthUI.IdpConfig.EmailBuilder().setRequireName(true).setAllowNewAccounts(true).build())

        return providers
    }

    /**
     * Success starts the token fetch, which later writes the profile; failure shows one snackbar:
     * cancelled when there is no response, no connection when the error code is 1, otherwise an
     * unknown error.
     */
    private fun handleSignInResult(resultCode: Int, data: Intent?, RC_SIGN_IN: Int) {
        val response = IdpResponse.fromResultIntent(data)
        // Sign in succeeded
        if (resultCode == Activity.RESULT_OK) {
            fetchFcmToken()
            onSignedIn(RC_SIGN_IN)
        } else {
            // Sign in failed
            if (response == null) {
                // User pressed back button
                showSnackbar(R.string.sign_in_cancelled)
                return
            }
            // A non-null response on a failed result is expected to carry an error, which is read
            // with !!.
            val nre = response.error
            // 1: no network
            if (nre!!.errorCode == 1) {
                showSnackbar(R.string.no_internet_connection)
                return
            }
            showSnackbar(R.string.unknown_error)
        }
    }
    /**
     * Any exception from building or showing the snackbar, such as a missing root layout, is
     * swallowed so a message never crashes the activity.
     */
    private fun showSnackbar(errorMessRes: Int) {
        try {
            Snackbar.make(findViewById<ConstraintLayout>(ViewIds.root_layout),
                errorMessRes, Snackbar.LENGTH_LONG)
                .show()
        }catch (e: Exception) {
        }
    }

    private fun onSignedIn(RC_SIGN_IN: Int) {

    }

    /**
     * This needs a signed-in user, because uid is read with !!. A failed token task gives an empty
     * token, so no token is sent. Only non-empty values are sent, so a missing name, email, country or
     * version leaves the stored field untouched.
     */
    private fun saveUserData(task: Task<String>) {
        val user = FirebaseAuth.getInstance().currentUser
        val userId = user!!.uid
        val token = if (task.isSuccessful) task.result.toString() else ""
        Log.v("token", token)
        // Two-letter language of the device locale, e.g. "pt", sent as language.
        val language = Locale.getDefault().language
        var country = ""
        try {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Country ISO code of the current mobile network; it can be empty without a network,
            // and any exception leaves country empty so the field is not sent.
            country = tm.networkCountryIso
        }catch (e: Exception) {

        }

        val mDatabase = FirebaseDatabase.getInstance().reference
        // All fields are merged into users/<uid>; updateChildren only touches the listed keys and
        // leaves other children of the node as they are.
        val user_ref = mDatabase.child("users").child(userId)

        val data = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(user.displayName)) {
            data["username"] = user.displayName
        }
        if (!TextUtils.isEmpty(user.email)) {
            data["email"] = user.email
        }
        if (!TextUtils.isEmpty(language)) {
            data["language"] = language                //"en"
        }
        if (!TextUtils.isEmpty(token)) {
            data["tokenid"] = token
            // A key starting with "/" is a path below user_ref, so a token "abc" also sets
            // users/<uid>/notificationTokens/abc to "true" alongside tokenid.
            data["/notificationTokens/$token"] = "true"
        }
        if (!TextUtils.isEmpty(country)) {
            data["country"] = country              //"BR"
        }
        if (!TextUtils.isEmpty(bibleVersion)) {
            data["version"] = bibleVersion
            // Same multi-path form: version "ra" would also set users/<uid>/versions/ra to "true",
            // keeping every version the user has reported.
            data["/versions/$bibleVersion"] = "true"
        }
        // Always present, so the update map is never empty even when every optional field is
        // missing.
        data["os"] = "android"
        user_ref.updateChildren(data)
        preferences!!.getString("purchaseData", null)
    }


    private fun fetchFcmToken() {
        val activity = this
        // saveUserData runs on completion whether the token task succeeded or failed; it decides
        // itself whether to include the token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> activity.saveUserData(task) }
    }

    /**
     * Launches the sign-in flow with [RC_SIGN_IN] as request code.
     *
     * @param RC_SIGN_IN
     */
    protected fun launchSignIn(RC_SIGN_IN: Int) {
        // The sign-in theme follows the stored mode; the result comes back through
        // onActivityResult with this request code.
        startActivityForResult(
                AuthUI.getInstance()
                .createSignInIntentBuilder().setTheme(BibleUtils.themeForMode(mode, false))
                        .setLogo(R.mipmap.ic_launcher)
                        .setAvailableProviders(this.createAuthProviders())
                        .setTosUrl(BibleUtils.getTosUrl())
                        .setPrivacyPolicyUrl(BibleUtils.getPrivacyPolicyUrl())
                        .setIsSmartLockEnabled(true, true)
                        .build(), RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Compares with the field because the parameter shadows it.
        if (requestCode == this.requestCode) {
            handleSignInResult(resultCode, data, requestCode)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        var handled = false
        // The action bar's up arrow behaves as back; any other item goes to the default handling.
        if (id == android.R.id.home) {
            onBackPressed()
            handled = true
        }

        return handled || super.onOptionsItemSelected(item)
    }

    // The lambdas below are new listeners that only read authListener
    override fun onStart() {
        super.onStart()
        if (this.authListener != null) {
            // Each registration is paired with a removal in onPause or onStop.
            auth?.addAuthStateListener(authListener!!)
        }
    }

    override fun onResume() {
        super.onResume()
        if (this.authListener != null) {
            auth?.addAuthStateListener(authListener!!)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this.authListener != null) {
            auth?.removeAuthStateListener(authListener!!)
        }
    }

    override fun onStop() {
        super.onStop()
        if (this.authListener != null) {
            auth?.removeAuthStateListener(authListener!!)
        }
    }




    /**
     * Nested, not inner, so it has no reference to the activity and reads preferences and Firebase
     * on its own.
     */
    class CpFormFragment : androidx.preference.PreferenceFragmentCompat() {
        private var preferences: SharedPreferences? = null
        private var editor: SharedPreferences.Editor? = null
        private var backupManager: BackupManager? = null
        private lateinit var firebaseAnalytics: FirebaseAnalytics
        /**
         * A missing preference resource state raises IllegalStateException here, which is
         * swallowed and leaves the screen without preferences.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Load the preferences from an XML resource
            try {
                setPreferencesFromResource(com.pelnevio.bibleoffline_pt_ra.R.xml.cp_form_preferences, rootKey)
            }catch (e: IllegalStateException) {

            }

        }


        /**
         * Preferences are looked up here, after super.onCreate has run onCreatePreferences, so
         * findPreference can see the loaded XML.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            try {
                super.onCreate(savedInstanceState)
                firebaseAnalytics = FirebaseAnalytics.getInstance(this.requireActivity())
                backupManager = BackupManager(this.requireContext())
                preferences = this.requireActivity().getSharedPreferences("Options", Context.MODE_PRIVATE)
                editor = preferences?.edit()

                findPreference<Preference>("cp_termos_lgpd")
                val switchPreferenceConsent: SwitchPreferenceCompat? = findPreference("cp_termos_switch")
                // The cast fails if either button key is missing from the XML, and the catch below
                // only handles IllegalStateException.
                val termosButton = findPreference<Preference>("cp_termos_button") as Preference
                val preferenceHeaderForm = findPreference<PreferenceCategory>("cp_formulario_header")
                val listPreferenceReligion = findPreference<ListPreference>("cp_formulario_1")
                val preferenceHeaderPessoal = findPreference<PreferenceCategory>("cp_pessoal_header")
                val preferenceEditName = findPreference<EditTextPreference>("cp_formulario_P7")
                val preferenceEditEmail = findPreference<EditTextPreference>("cp_formulario_P8")
                val preferenceEditTel = findPreference<EditTextPreference>("cp_formulario_P9")
                val preferencesDate = findPreference<PreferencesDate>("cp_formulario_P10")
                val enviarProgButton = findPreference<Preference>("cp_enviar_button") as Preference
                // The click is always consumed. The form is saved only when a user is signed in,
                // consent is checked, a
                // religion is chosen, name, email and phone are non-empty, and K() on the date
                // preference gives a non-empty result.
                enviarProgButton.setOnPreferenceClickListener {
                    // Year, month and whether the date summary is empty are only printed to
                    // standard output; they play no part in validation.
                    val year = preferencesDate?.let { it.getYear(it.getDateText()) }.toString()
                    println(year)
                    val month = preferencesDate?.let { it.getMonth(it.getDateText()) }.toString()
                    println(month)
                    val teste = preferencesDate?.summary.isNullOrEmpty().toString()
                    println(teste)
                    val valido = FirebaseAuth.getInstance().currentUser != null &&
                                switchPreferenceConsent != null && switchPreferenceConsent.isChecked &&
                                !listPreferenceReligion?.value.isNullOrEmpty() &&
                                !preferenceEditName?.text.isNullOrEmpty() &&
                                !preferenceEditEmail?.text.isNullOrEmpty() &&
                                !preferenceEditTel?.text.isNullOrEmpty() &&
                                preferencesDate?.summary.isNullOrEmpty() != true
                    if (valido)
                    {
                        // Answers go to cp/users/<uid> in the database at the given URL, while
                        // cpaluno is written in the default database below.
                        val mDatabase = FirebaseDatabase.getInstance("https://project-db.example/").getReference("")
                        val user = FirebaseAuth.getInstance().currentUser
                        val userId = user?.uid?: ""
                        val cp_user_ref = mDatabase.child("cp").child("users").child(userId)

                        val data = HashMap<String, Any?>()
                        data["aluno"] = true
                        data["photoUrl"] = user?.photoUrl?.toString()
                        data["lastclass"] = "aula00"
                        // ServerValue.TIMESTAMP is replaced by the server's clock on write, not
                        // the device's.
                        data["lastactive"] = ServerValue.TIMESTAMP
                        // The list value is stored as a number, e.g. a chosen entry value "3"
                        // becomes 3 here and in the analytics bundle.
                        data["questionario/religiao/"] = listPreferenceReligion?.value.toString().toInt()
                        data["questionario/nome/"] = preferenceEditName?.text
                        data["questionario/email/"] = preferenceEditEmail?.text
                        data["questionario/telefone/"] = preferenceEditTel?.text
                        // The summary must be dd-MM-yyyy; parsing uses the device time zone and
                        // dividing by 1000 gives seconds, e.g. "15-03-1990" becomes local midnight
                        // of that day in epoch seconds.
                        data["questionario/nascimento/"] = SimpleDateFormat("dd-MM-yyyy")
                            .parse(preferencesDate?.summary.toString()).time / 1000
                        cp_user_ref.updateChildren(data)

                        val bundle = Bundle()
                        bundle.putInt("religiao", listPreferenceReligion?.value.toString().toInt())
                        firebaseAnalytics.logEvent("cpentra", bundle)

                        // aluno usuariocp
                        val mDatabase2 = FirebaseDatabase.getInstance().reference
                        val user_ref = mDatabase2.child("users").child(userId)

                        val data_2 = HashMap<String, Any?>()
                        data_2["cpaluno"] = true
                        // Only cpaluno is merged, leaving the profile fields from saveUserData in
                        // place.
                        user_ref.updateChildren(data_2)


                        //aluno tarefas
                        val lessons = HashMap<String, Any?>()
                        // Slash keys write nested children, so cp/tarefas/<uid>/aula00 gets ativo
                        // and updatedAt without replacing other lessons.
                        lessons["aula00/ativo"] = true
                        lessons["aula00/updatedAt"] = ServerValue.TIMESTAMP
                        lessons["aula01/ativo"] = true
                        lessons["aula01/updatedAt"] = ServerValue.TIMESTAMP
                        val tarefas_cp_user_ref = mDatabase.child("cp").child("tarefas").child(user?.uid?: "")
                        tarefas_cp_user_ref.updateChildren(lessons)
                        // Go back up to back level activity
                        requireActivity().finish()
                        true
                    }
                    else {
                        println("Nao está completo")
                        // The click is still consumed, so the user stays on the form with a
                        // message.
                        showSnackbar(com.pelnevio.bibleoffline_pt_ra.R.string.sal_incompletos)
                        true
                    }

                }

                // Opens the terms page with the terms header string as the title.
                termosButton.setOnPreferenceClickListener {
                    BibleUtils.openLink(
                            this.requireContext(), "https://vendor.example/terms/",
                            this.getString(com.pelnevio.bibleoffline_pt_ra.R.string.sal_termos_header)
                    )
                    true
                }

                if (switchPreferenceConsent != null) {
                    // Turning consent on enables the form header and religion list but not the
                    // personal section; turning it off disables all three.
                    switchPreferenceConsent.setOnPreferenceChangeListener { _, newValue ->
                        preferenceHeaderForm?.isEnabled = (newValue as Boolean)
                        listPreferenceReligion?.isEnabled = (newValue as Boolean)
                        if (!(newValue as Boolean)) preferenceHeaderPessoal?.isEnabled = (newValue)
                        true
                    }
                }
                if (listPreferenceReligion != null) {
                    // A non-empty religion enables the personal section; an empty value leaves its
                    // enabled state unchanged.
                    listPreferenceReligion.setOnPreferenceChangeListener { _, newValue ->
                        if ((newValue as String).isNotEmpty()) preferenceHeaderPessoal?.isEnabled = (true)
                        true
                    }
                }

                // Sets the starting enabled state from the saved consent and religion, matching
                // what the change listeners would produce.
                preferenceHeaderForm?.isEnabled = (switchPreferenceConsent?.isChecked?: false)
                listPreferenceReligion?.isEnabled = (switchPreferenceConsent?.isChecked?: false)
                preferenceHeaderPessoal?.isEnabled = ((listPreferenceReligion?.value?.isNotEmpty() == true))
                // The value comes from key cp_formulario_P10 in the default preferences, or an
                // empty string if that key is absent.
                preferencesDate?.summary = (PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("cp_formulario_P10",""))

            }catch (ex: IllegalStateException) {
                Log.v("Problema", ex.toString())
            }
        }

        // Date preferences open their own dialog
        override fun onDisplayPreferenceDialog(preference: Preference) {
            try {
                // Stays null for other preference types, which super handles, so only date
                // preferences reach the show call.
                var dialogFragment: androidx.preference.PreferenceDialogFragmentCompat? = null
                when (preference) {
                    is PreferencesDate -> {
                        dialogFragment = DatePickerDialogFragment.newInstance(preference)
                    }
                    else -> {
                        super.onDisplayPreferenceDialog(preference)
                    }
                }

                if (dialogFragment != null) {
                    // The target fragment is set so the date dialog can reach this fragment and
                    // its preference.
                    dialogFragment.setTargetFragment(this, 0)
                    // Uses the tag PreferenceDialogFragmentCompat also uses for its own dialogs.
                    dialogFragment.show(this.parentFragmentManager,
                            "androidx.preference.PreferenceDialogFragmentCompat")
                }
            }catch (e: IllegalStateException) {

            }
        }
        private fun showSnackbar(errorMessRes: Int) {
            try {
                // The view is null before it is created or after it is destroyed; then no message
                // is shown.
                val view_ = this.view
                if (view_ != null) Snackbar.make(view_,
                        errorMessRes, Snackbar.LENGTH_LONG)
                        .show()
            }catch (e: Exception) {
            }
        }
    }
}
