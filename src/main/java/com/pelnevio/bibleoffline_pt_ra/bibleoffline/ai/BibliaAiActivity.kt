/*
 * Hosts the Compose chatbot screen. onCreate reads display and purchase settings from the
 * "Options" preferences and loads book names for the chosen Bible version. It seeds
 * IntStateHolder.count from the stored "totalai" value, falling back to the remote-config value.
 * It loads saved messages only when a user is signed in, then hands everything to ChatbotUI.
 * Firestore is terminated when the activity is destroyed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai

import app.ai.ChatbotViewModel
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.Color
import utils.BibleUtils
import app.compose.ChatbotUI
import app.compose.IntStateHolder
import theme.AppTheme
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class BibliaAiActivity : AppCompatActivity() {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    var mode = 0
    private var noAds = false
    private var bibleVersion = "acf"
    var fontSize = 18f
    var bookLanguages: Array<String> = arrayOf()
    private var context: Context? = null
    private lateinit var activity: Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        // Each read falls back first to its getter default and then to the elvis constant, so a
        // missing key or null prefs still gives a usable value.
        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        mode = prefs!!.getInt("modo", 0)
        // The default version comes from a string resource. The "acf" literal is used only if the
        // stored value resolves to null.
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob)) ?: "acf"
        fontSize = prefs?.getFloat("fonte", 18f) ?: 18f
        bookLanguages = BibleUtils.getBookNames(bibleVersion, this)
        val config = FirebaseRemoteConfig.getInstance()
        // The remote-config value is read as a long and narrowed to Int. It is used below both as
        // the fallback count and as the value passed to ChatbotUI.
        val total = config.getLong("totalai").toInt()
        // A locally stored "totalai" always wins over the remote value, which applies only while
        // the key is absent.
        IntStateHolder.count = prefs?.getInt("totalai", total) ?: total
        val user = FirebaseAuth.getInstance().currentUser
        val viewModel = ChatbotViewModel(getApplication())
        if (user != null) viewModel.loadMessages(user)
        // The theme is set before super.onCreate so it applies when the window is built. Mode 0
        // keeps the default theme.
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = "Genesys AI"
            actionBar.subtitle = "Online"
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        context = this
        activity = this
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme(mode = mode) {
                ChatbotUI(viewModel,fontSize,Color(BibleUtils.getColorFromAttr(this, R.attr.colorPrimary)),bookLanguages,activity,total,noAds,mode)
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        FirebaseFirestore.getInstance().terminate()
    }

}
