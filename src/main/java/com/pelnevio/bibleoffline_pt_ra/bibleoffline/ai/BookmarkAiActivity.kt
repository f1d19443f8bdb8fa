/*
 * Hosts the Bookmark AI screen. It reads the display mode, Bible version and font size from the
 * "Options" preferences, builds a BookmarkAiViewModel, hands it the signed-in Firebase user when
 * there is one, and then renders BookmarkAiScreen inside AppTheme. The theme and preferences are
 * applied before super.onCreate, and the default Firestore instance is terminated when the
 * activity is destroyed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai

import android.annotation.SuppressLint
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

import com.pelnevio.bibleoffline_pt_ra.R
import utils.BibleUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import screens.BookmarkAiScreen
import theme.AppTheme
import viewmodel.BookmarkAiViewModel

class BookmarkAiActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    internal var modo = 0
        private set

    private var compraNoAds = false

    private var context: Context? = null

    @SuppressLint("StaticFieldLeak")
    private lateinit var activity: Activity

    private var versao: String = "acf"
    var fonte = 18f
        private set
    private var bookNames: Array<String?>? = emptyArray()


    override fun onCreate(savedInstanceState: Bundle?) {

        backupManager = BackupManager(this)

        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        editor = prefs?.edit()

        compraNoAds = prefs?.getBoolean("compra_noads", false) ?: false

        // The !! cannot fail here, because getSharedPreferences has just assigned prefs; a missing
        // key yields mode 0.
        modo = prefs?.getInt("modo", 0)!!

        // The default comes from a string resource, and "acf" is used only when the lookup itself
        // returns null.
        versao = prefs?.getString("versaob", getString(R.string.padrao)) ?: "acf"
        fonte = prefs?.getFloat("fonte", 18f) ?: 18f

        bookNames = BibleUtils.getBookNames(versao, this)

        val firebaseUser = FirebaseAuth.getInstance().getCurrentUser()

        val viewModel = BookmarkAiViewModel(application)

        // Without a signed-in user, the view model is never given a user.
        if (firebaseUser != null) {
            viewModel.setUser(firebaseUser)
        }

        // setTheme runs before super.onCreate and setContent so that the chosen theme styles the
        // views created afterwards.
        if (BibleUtils.lightTema(modo)){
            setTheme(BibleUtils.themeForMode(modo,true))
        }


        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle("Bookmark AI")
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        context = this
        activity = this
        super.onCreate(savedInstanceState)

        // fonte is passed by value, so a font size changed in preferences appears only after the
        // activity is created again.
        setContent {
            AppTheme(modo) {
                BookmarkAiScreen(viewModel, fonte)
            }
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Shuts down the shared default Firestore instance when this screen goes away.
        FirebaseFirestore.getInstance().terminate()
    }
}
