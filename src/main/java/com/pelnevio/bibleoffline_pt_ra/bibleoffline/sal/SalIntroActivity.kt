/*
 * Introduces the program with a video and text and sends the user on to its next screen. Both the
 * next frame and the register button call openNextScreen, which routes a signed-in user by the
 * "salqualificado" preference and otherwise starts FirebaseUI sign-in with signInRequestCode. The
 * sign-in result comes back through onActivityResult to handleSignInResult. On success,
 * registerFcmToken writes the user's profile and messaging token under users/<uid> and copies any
 * saved purchase JSON to apostolica/<uid>, while onSignInSuccess picks the next screen. The
 * preferences and bibleVersion read in onCreate must be set before any of these run.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.json.JSONObject
import utils.BibleUtils
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import views.ViewIds
import java.util.Locale
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class SalIntroActivity : AppCompatActivity() {

    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode = 0
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    /**
     * Request code for the FirebaseUI sign-in. onActivityResult handles only this code, and
     * onSignInSuccess checks it again.
     */
    private val signInRequestCode = 109

    /**
     * Quais provedores queremos disponibilizar ao usuário?
     */
    private fun emailProviders(): List<String> {
        // Used as the Facebook permission list, so only the email permission is requested.
        val providers = ArrayList<String>()
        providers.add("email")
        return providers
    }

    private fun emptyProviders(): List<String> {
        // Used as the Google scope list, so no scopes beyond the defaults are requested.
        return ArrayList<String>()
    }


    /**
     * Constrói a lista de provedores de login que o usuário poderá escolher
     *
     * @return uma lista de provedores de login
     */
    private fun buildAuthUiProviders(): List<AuthUI.IdpConfig> {
        // Three providers are offered: Google, Facebook and email. The email provider asks for a
        // name and lets new accounts be created.
        val providers = ArrayList<AuthUI.IdpConfig>()

        // Pode-se executar qualquer código de configuração antes de adicionar o provedor
        providers.add(
                AuthUI.IdpConfig.GoogleBuilder()
                        .setScopes(emptyProviders())
                        .build()

        )

        // Pode-se executar qualquer código de configuração antes de adicionar o provedor
        providers.add(
                AuthUI.IdpConfig.FacebookBuilder()
                        .setPermissions(emailProviders())
                        .build()

        )


        providers.add(
                AuthUI.IdpConfig.EmailBuilder()
                        .setRequireName(true)
                        .setAllowNewAccounts(true)
                        .build()

        )

        return providers
    }


    /**
     * Obtém o resultado da tela de login
     *
     * @param resultCode  o código do resultado
     * @param data        intent de resultado
     * @param requestCode código da requisição
     */
    private fun handleSignInResult(resultCode: Int, data: Intent?, requestCode: Int) {
        // fromResultIntent gives null when data is null, and the cancel branch below relies on
        // that.
        val response = IdpResponse.fromResultIntent(data)
        if (resultCode == Activity.RESULT_OK) {
            // The token and profile are saved before routing, on every successful sign-in.
            registerFcmToken()
            onSignInSuccess(requestCode)
        } else {
            if (response == null) {
                // User pressed back button
                showSnackbar(R.string.sign_in_cancelled)
                return
            }

            // Error code 1: no network
            if (response.error!!.errorCode == 1) {
                showSnackbar(R.string.no_internet_connection)
                return
            }

            showSnackbar(R.string.unknown_error)

        }
    }

    /**
     * Mostra uma snackbar
     *
     * @param snackbarTextId identificador do recurso String
     */
    private fun showSnackbar(snackbarTextId: Int) {
        try {
            // Any exception while finding the root layout or building the snackbar is swallowed,
            // so a message that cannot be shown never breaks the sign-in flow.
            Snackbar.make(findViewById<ConstraintLayout>(ViewIds.rootLayout), snackbarTextId, Snackbar.LENGTH_LONG)
                .show()
        }catch (e:Exception){}
    }


    /**
     * Após o login, mostra o aviso de cadastro ou abre o formulário
     */
    private fun onSignInSuccess(requestCode: Int) {

        if (requestCode == signInRequestCode) {
            // Value 1 shows a notice instead of opening a screen, and any other value, including
            // 2, opens the form. openNextScreen sends 1 and 2 to LeadNEvanActivity, so the screen
            // reached right after sign-in can differ from the one reached by tapping the buttons
            // while signed in.
            if(preferences!!.getInt("salqualificado", 0)==1){
                val title = getString(R.string.sal_cadastro_title)
                val message = getString(R.string.sal_cadastro_mensagem)
                showDialog(title, message)
            } else {
                startActivity(Intent(this, SalFormActivity::class.java))
            }

        }
    }

    /**
     * These fields are filled only inside registerFcmToken from the saved purchase JSON. Reading a
     * lateinit field before that throws UninitializedPropertyAccessException.
     */
    lateinit var orderId:String
    lateinit var purchasedPackageName:String
    lateinit var productId:String
    private var purchaseTime:Long = 0L
    private var purchaseState = 0
    lateinit var purchaseToken:String
    private var autoRenewing = false
    lateinit var userApostolica: UserApostolica

    /**
     * Função para registrar o FCM Token
     */
    private fun registerFcmToken() {
        // Runs only after sign-in succeeds, so currentUser is expected to be set. A failed token
        // fetch yields an empty token, which drops tokenid, notificationTokens and the purchase
        // sync but still writes the rest of the profile.
        FirebaseMessaging.getInstance().token.addOnCompleteListener{ task ->
            val user = FirebaseAuth.getInstance().currentUser
            val userId = user!!.uid
            val token = if (task.isSuccessful) task.result.toString() else ""
            Log.v("token", "FCM token received")
            val userLang = Locale.getDefault().getLanguage()
            var userCountry = ""
            try {
                // The network country comes from the telephony service. Any failure, such as a
                // device without telephony, leaves the country empty.
                val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                userCountry = manager.getNetworkCountryIso()
            } catch (e: Exception) {
                userCountry = ""
            }
            val databaseRef = FirebaseDatabase.getInstance().reference
            val userDatabase = databaseRef.child("users").child(userId)
            // Empty fields are left out of the map, so updateChildren never clears an existing
            // value. Children of users/<uid> that the map does not name stay untouched.
            val nodeUsers = HashMap<String, Any?>()
            if(! TextUtils.isEmpty(user.displayName)) { nodeUsers.put("username", user.displayName) }
            if(! TextUtils.isEmpty(user.email)) { nodeUsers.put("email", user.email) }


            if(! TextUtils.isEmpty(userLang)) { nodeUsers.put("language", userLang) }

            if(!TextUtils.isEmpty(token)) {
                nodeUsers.put("tokenid", token)
                // A key starting with a slash is a path below users/<uid>. For example, token
                // "abc" sets users/<uid>/notificationTokens/abc to the string "true" and keeps the
                // other tokens already stored there.
                nodeUsers.put("/"+"notificationTokens"+"/" + token, "true")
            }

            if(! TextUtils.isEmpty(userCountry)) { nodeUsers.put("country", userCountry) }
            if(! TextUtils.isEmpty(bibleVersion)) {
                nodeUsers.put("version", bibleVersion)
                // Same pattern for the Bible version: each version written gets its own entry
                // under versions, beside the single current "version" field.
                nodeUsers.put("/"+"versions"+"/" + bibleVersion, "true")
            }
            nodeUsers.put("os", "android")

            userDatabase.updateChildren(nodeUsers)

            // Purchase sync runs only when saved purchase JSON exists and is not empty, and only
            // with a token, as setValue would replace the stored one.
            val strRestored = preferences!!.getString("purchaseData", null)
            if ((strRestored!=null) && (strRestored!="") && !TextUtils.isEmpty(token)) {
                try {
                    // A missing key or a wrong type makes the JSON parsing throw. The catch
                    // swallows it, and nothing is written to apostolica.
                    val restoredPurhasedJson = JSONObject(strRestored)
                    orderId = restoredPurhasedJson.getString("orderId")
                    purchasedPackageName = restoredPurhasedJson.getString("packageName")
                    productId = restoredPurhasedJson.getString("productId")
                    purchaseTime = restoredPurhasedJson.getLong("purchaseTime")
                    purchaseState = restoredPurhasedJson.getInt("purchaseState")
                    purchaseToken = restoredPurhasedJson.getString("purchaseToken")
                    autoRenewing = restoredPurhasedJson.getBoolean("autoRenewing")
                    userApostolica = UserApostolica(orderId.toString(), purchasedPackageName.toString(), productId.toString(), purchaseTime, purchaseState, purchaseToken.toString(), autoRenewing, "android", true, token)

                    // setValue replaces the whole apostolica/<uid> node with the serialized
                    // UserApostolica object.
                    databaseRef.child("apostolica").child(userId).setValue(userApostolica)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun showDialog(titulo:String, mensagem:String){
        // The only button closes the dialog and does nothing else.
        AlertDialog.Builder(this).setTitle(titulo).setMessage(mensagem).setPositiveButton(
            android.R.string.yes
        ) { _, _ -> }.show()
    }

    fun openNextScreen(){
        // When signed in, the "salqualificado" preference picks the route: 1 opens
        // LeadNEvanActivity with tipo "evan", 2 opens it with tipo "naoevan", and anything else,
        // including the default 0, opens SalFormActivity. Otherwise sign-in starts, and
        // onSignInSuccess decides the route after it.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            if(preferences!!.getInt("salqualificado", 0)==1){
                val newIntent = Intent(this@SalIntroActivity, LeadNEvanActivity::class.java)
                newIntent.putExtra("tipo", "evan")
                startActivity(newIntent)
            } else {
                if(preferences!!.getInt("salqualificado", 0)==2){
                    val newIntent = Intent(this@SalIntroActivity, LeadNEvanActivity::class.java)
                    newIntent.putExtra("tipo", "naoevan")
                    startActivity(newIntent)
                } else {
                    startActivity(Intent(this, SalFormActivity::class.java))
                }
            }

        } else {
            startSignIn(signInRequestCode)
        }
    }

    /**
     * Lança a activity de log-in
     */
    protected fun startSignIn(requestCode: Int) {
        // The result returns through onActivityResult with the given code. The theme comes from
        // the current mode so the sign-in screens follow the selected mode.
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setTheme(BibleUtils.themeForMode(mode, false))
                        .setLogo(R.mipmap.ic_launcher)
                        .setAvailableProviders(buildAuthUiProviders())
                        .setTosUrl(BibleUtils.getTosUrl())
                        .setPrivacyPolicyUrl(BibleUtils.getPrivacyPolicyUrl())
                        .setIsSmartLockEnabled(true, true)
                        .build(),
                requestCode
        )
    }

    override fun onActivityResult(requestCode:Int, resultCode: Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for other request codes only reach the superclass.
        if (requestCode == signInRequestCode) {
            handleSignInResult(resultCode, data, requestCode)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        mode = preferences!!.getInt("modo", 0)
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        // Apply the theme of the selected mode
        if (mode >= 1) {
            // setTheme comes before super.onCreate and setContentView so the theme applies to the
            // inflated layout and to the colorAccent lookup below.
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sal_intro)

        val youTubePlayerView = findViewById<YouTubePlayerView>(ViewIds.youtubePlayerView)
        // Registering the player view as a lifecycle observer lets it follow the activity's
        // lifecycle events.
        lifecycle.addObserver(youTubePlayerView)
        findViewById<YouTubePlayerView>(ViewIds.youtubePlayerView).addYouTubePlayerListener(YoutubePlayerListener())

        setTitle(getString(R.string.sal_oquee_titulo))

        findViewById<TextView>(ViewIds.subtitleText).text = getString(R.string.sal_oquee_subtitulo)
        findViewById<TextView>(ViewIds.descriptionText).text = getString(R.string.sal_oquee_texto)

        if (noAds == false) {
        }


        // colorAccent is read from the active theme, so the frame color follows the selected mode.
        findViewById<FrameLayout>(ViewIds.nextFrame).setBackgroundColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))

        // The next frame and the register button run the same routing, so either one leads to the
        // same screen or sign-in.
        findViewById<FrameLayout>(ViewIds.nextFrame).setOnClickListener {
            openNextScreen()
        }


        findViewById<Button>(ViewIds.registerButton).text = String.format("  %s", getString(R.string.sal_cadastrar))
        findViewById<Button>(ViewIds.registerButton).setOnClickListener {
            openNextScreen()
        }


    }


    /**
     * Declared nested rather than inner, so the listener holds no reference to the activity.
     */
    class YoutubePlayerListener: AbstractYouTubePlayerListener() {

        override fun onReady(youTubePlayer: YouTubePlayer) {
            super.onReady(youTubePlayer)

            val videoId = "8jIL-wriOBI"
            // Loads the fixed video from 0 seconds as soon as the player reports it is ready.
            youTubePlayer.loadVideo(videoId, 0f)

        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow acts like the back key.
        if (id == android.R.id.home){
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
