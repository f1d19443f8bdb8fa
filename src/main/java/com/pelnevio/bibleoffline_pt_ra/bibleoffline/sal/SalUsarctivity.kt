/*
 * Shows an explanation screen with a YouTube video and two text blocks, in one of two variants
 * chosen by the tipoID extra: 0 selects the usage video and texts, and any other value selects the
 * tutorial ones. onCreate applies the saved theme and lets Firebase Remote Config replace the
 * built-in video IDs. It then registers the player with the lifecycle, adding a listener that
 * loads the chosen video when the player is ready. Last, it fills the title and texts for the same
 * variant. videoType is the state shared between this setup code and that listener.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import android.widget.TextView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import utils.BibleUtils
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import views.ViewIds

class SalUsarctivity : AppCompatActivity() {

    //variaveis de sistema e preferencias
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode : Int = 0
    private var adsRemoved : Boolean? = null
    private var bibleVersion : String? = null

    private val youtube_player_view: YouTubePlayerView get() = findViewById(ViewIds.youtube_player_view)
    private val sal_text_infos: TextView get() = findViewById(R.id.sal_text_infos)
    private val sal_text_texto: TextView get() = findViewById(R.id.sal_text_texto)

    /**
     * 0 selects the usage variant and any other value selects the tutorial variant; it stays 0
     * when the intent carries no tipoID.
     */
    var videoType = 0
    /**
     * These built-in IDs stay in use whenever Remote Config returns an empty string for the
     * matching key.
     */
    var usageVideoId = "-oDl6EchD_0"
    var tutorialVideoId = "spRMFsCTovg"

    override fun onCreate(savedInstanceState: Bundle?) {

        //Backup das preferencias
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()

        //Le a preferencia de anuncios removidos
        adsRemoved = preferences?.getBoolean("compra_noads", false)

        //Verifica se existe a preferencia de modo diferente de 0 Claro
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))

        if(mode >= 1){
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sal_usarctivity)

        //Le os codigos dos videos do remoteConfig
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // An empty remote value keeps the default ID, so a missing key leaves the built-in video
        // in place.
        if(remoteConfig.getString("sal_usar_video").isNotEmpty()){
            usageVideoId = remoteConfig.getString("sal_usar_video")
        }
        if(remoteConfig.getString("sal_tutorial_video").isNotEmpty()){
            tutorialVideoId = remoteConfig.getString("sal_tutorial_video")
        }

        //Player de video
        lifecycle.addObserver(youtube_player_view)
        // Adding the view as a lifecycle observer lets it follow the activity's lifecycle. onReady
        // reads videoType when the player reports ready, not when the listener is registered, and
        // starts the chosen video from second 0.
        youtube_player_view.addYouTubePlayerListener(object: AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                super.onReady(youTubePlayer)
                if(videoType == 0){
                    youTubePlayer.loadVideo(usageVideoId, 0f)
                }else{
                    youTubePlayer.loadVideo(tutorialVideoId, 0f)
                }
            }
        })

        //Setup dos argumentos recebidos
        val extras = intent.extras
        if (extras != null) {
            videoType = extras.getInt("tipoID", 0)
        }

        // Uses the same videoType test as onReady, so the texts match the video that is loaded.
        if(videoType == 0){
            title = getString(R.string.sal_oquee_titulo)
            sal_text_infos.text = getString(R.string.sal_oquee_subtitulo)
            sal_text_texto.text = getString(R.string.sal_oquee_texto)
        }
        else{
            title = getString(R.string.sal_funciona_titulo)
            sal_text_infos.text = getString(R.string.sal_funciona_subtitulo)
            sal_text_texto.text = getString(R.string.sal_funciona_texto)
        }
    }

    /**
     * The toolbar home button behaves like back; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
