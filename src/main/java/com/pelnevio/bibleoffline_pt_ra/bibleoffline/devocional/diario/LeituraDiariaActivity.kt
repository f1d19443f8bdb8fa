/*
 * Shows a daily reading or meditation text in a Compose screen and plays its audio through
 * PlaybackService, which is both started and bound. onCreate reads the saved options and the
 * intent extras, builds the audio URL from the day of the year, starts the service and sets the
 * content. The Compose tree reads the service's flows once a connection exists and uses local
 * default states until then. Binding follows visibility: onStart and onResume bind, and onStop
 * unbinds. onDestroy stops playback unless the activity is only being recreated for a
 * configuration change.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelnevio.bibleoffline_pt_ra.R
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.FontComposeActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.PlaybackService
import kotlin.math.roundToLong
import screens.DailyReadingScreen
import theme.AppTheme

class LeituraDiariaActivity : AppCompatActivity() {
    private var settings: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private lateinit var backupManager: BackupManager
    /**
     * Theme mode from the "modo" option, readable inside the module but set only in onCreate;
     * values of 1 or more pick a theme there, and the same value decides the menu icon tint.
     */
    internal var modo: Int = 0
        private set
    private var compraNoAds = false

    private lateinit var mContext: Context
    private lateinit var hostActivity: Activity

    private var playbackService: PlaybackService? = null
    /**
     * Held as Compose state so that connecting or disconnecting recomposes the setContent block.
     * playbackService itself is not state, so this recomposition is what swaps the default values
     * for the service's flows.
     */
    private var isBound by mutableStateOf(false)
    /**
     * Keeps bindService's return value so unbindFromService can release a bind that is still
     * pending, before onServiceConnected has run.
     */
    private var isBindRequested = false

    private var title: String? = null
    private var content: String? = null
    private var audioUrl: String? = null

    private var bibleVersion = "acf"
    /**
     * A MutableState, so the new value onResume writes recomposes DailyReadingScreen with the new
     * font size.
     */
    private var fontSize: MutableState<Float> = mutableStateOf(18f)
    private var bookNames: Array<String> = emptyArray()

    companion object


    /**
     * The cast needs the service to hand back its PlaybackService.LocalBinder, which only works
     * when the service runs in this same process.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as PlaybackService.LocalBinder
            playbackService = binder.getService()
            isBound = true
            Log.d("LeituraDiariaActivity", "Service Connected")
        }
        override fun onServiceDisconnected(name: ComponentName) {
            playbackService = null
            isBound = false
            Log.d("LeituraDiariaActivity", "Service Disconnected")
        }
    }

    /**
     * The guard looks only at isBound. Calls from startAudio, onStart and onResume that come
     * before onServiceConnected therefore each issue a bindService with the same connection.
     */
    private fun bindToService() {
        if (!isBound) {
            Intent(this, PlaybackService::class.java).also {
                isBindRequested = bindService(it, connection, BIND_AUTO_CREATE)
            }
        }
    }

    /**
     * Runs when a connection exists or a bind is still pending. Clearing both flags lets a later
     * onStart bind again from a clean state.
     */
    private fun unbindFromService() {
        if (isBound || isBindRequested) {
            unbindService(connection)
            isBindRequested = false
            isBound = false
            playbackService = null
            Log.d("LeituraDiariaActivity", "Service Unbound")
            // O serviço é parado no onDestroy, não aqui.
        }
    }

    /**
     * Days outside 1..366 give null, including the default of -1 used when the extra is missing. A
     * null URL means no audio is started and no bind is made. Example: day 7 with "pt" and "ld"
     * ends in "/devdiario/audio/007_devdiario_ld_pt.mp3".
     */
    private fun buildAudioUrl(dayOfYear: Int, languageCode: String, audioType: String): String? {
        if (dayOfYear < 1 || dayOfYear > 366) {
            return null
        }
        // Pads to three digits: 7 becomes "007" and 45 becomes "045", while 123 stays as it is.
        val formattedDay = dayOfYear.toString().padStart(3, '0')
        val audioFileName = "${formattedDay}_devdiario_${audioType}_${languageCode}.mp3"
        return BibleUtils.getBaseUrl() + "/devdiario/audio/$audioFileName"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)

        settings = getSharedPreferences("Options", MODE_PRIVATE)
        editor = settings?.edit()

        compraNoAds = settings?.getBoolean("compra_noads", false) ?: false
        // getInt with a default never returns null here, so the assertion only unwraps the
        // safe-call chain.
        modo = settings?.getInt("modo", 0)!!
        bibleVersion = settings?.getString("versaob", getString(R.string.default_version)) ?: "acf"
        fontSize.value = settings?.getFloat("fonte", 18f) ?: 18f
        bookNames = BibleUtils.getBookNames(bibleVersion, this)

        // setTheme runs before super.onCreate so the chosen theme applies to the window and the
        // action bar. Mode 0 keeps the theme from the manifest.
        if (modo >= 1) {
            setTheme(BibleUtils.themeForMode(modo, true))
        }

        mContext = this
        hostActivity = this
        // Fallback texts are used when the launching intent lacks the extras, so title and content
        // are non-null from here on.
        title = intent.getStringExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_TITLE") ?: "Título não disponível"
        content = intent.getStringExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_CONTENT") ?: "Conteúdo não disponível."
        val dayOfYear = intent.getIntExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_DAY_OF_YEAR", -1)
        val languageCodeForUrl = intent.getStringExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_LANG_CODE") ?: "pt"
        val currentAudioType = intent.getStringExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_AUDIO_TYPE") ?: "ld"
        // The audio type "ld" picks the daily reading title; any other value picks the meditation
        // title.
        val toolbarTitle = getString(if (currentAudioType.contentEquals("ld")) R.string.title_daily_reading else R.string.title_daily_meditation)

        supportActionBar?.apply {
            title = toolbarTitle
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Errors while building the URL or starting the service are swallowed, so the text screen
        // still opens without audio.
        try {
            audioUrl = buildAudioUrl(dayOfYear, languageCodeForUrl, currentAudioType)
            if (audioUrl != null && title != null) {
                startAudio(audioUrl!!, title!!) // Usa o título do EXTRA_TITLE para a notificação
            } else {
                Log.e("LeituraDiariaActivity", "URL do áudio nula, serviço não iniciado.")
            }
        } catch (e: Exception) {
            // Falhas ao montar a URL ou iniciar o áudio são ignoradas.
        }

        super.onCreate(savedInstanceState)

        setContent {
            AppTheme(mode = modo) {
                // Reading isBound during composition is what subscribes this block to connection
                // changes.
                val isPlaybackServiceBound = isBound
                // With no service, a remembered local state holding the default feeds the screen.
                // Once connected, each flow is collected while the lifecycle is at least STARTED.
                val isPlaying by playbackService?.isPlaying?.collectAsStateWithLifecycle() ?: remember { mutableStateOf(false) }
                val currentTimeFromService by playbackService?.currentPosition?.collectAsStateWithLifecycle() ?: remember { mutableStateOf(0L) }
                val totalDurationFromService by playbackService?.totalDuration?.collectAsStateWithLifecycle() ?: remember { mutableStateOf(0L) }
                val playbackSpeedFromService by playbackService?.playbackSpeed?.collectAsStateWithLifecycle() ?: remember { mutableStateOf(1.0f) }
                val paragraphTimestampsFromService by playbackService?.paragraphTimestampsMs?.collectAsStateWithLifecycle() ?: remember { mutableStateOf(emptyList()) }

                Log.d("LeituraDiariaActivity", "Recomposition: isBound=${isPlaybackServiceBound}, isPlaying=${isPlaying}, currentTime=${currentTimeFromService}, totalDuration=${totalDurationFromService}")

                // Uses the isPlaying value from the latest recomposition to decide between pause
                // and play.
                val onPlayPauseClicked: () -> Unit = {
                    if (isPlaying) playbackService?.pause() else playbackService?.play()
                    Log.d("LeituraDiariaActivity", "onPlayPauseClicked: Current isPlaying=${isPlaying} -> calling ${if (isPlaying) "pause" else "play"}")
                }

                // Ignored while unbound or before the duration is known. Example: with a duration
                // of 120000 ms and a fraction of 0.25, it seeks to 30000 ms.
                val onSeek: (Float) -> Unit = { fraction ->
                    val duration = totalDurationFromService
                    if (isPlaybackServiceBound && duration > 0L) {
                        val newPositionMs = (duration * fraction).roundToLong()
                        playbackService?.seekTo(newPositionMs)
                        Log.d("LeituraDiariaActivity", "onSeek: ratio=$fraction, duration=$duration -> seeking to $newPositionMs")
                    }
                }

                // Cycles through a fixed list. For example, 1.25 is at index 2, so the next speed
                // is 1.5, and 2.0 wraps around to 0.75. A speed that is not in the list gives
                // indexOf -1, which leads to 0.75. The match uses exact float equality.
                val onSpeedChange: (Float) -> Unit = { currentSpeedFromUi -> // Speed that was active when click occurred
                    if (isPlaybackServiceBound) {
                        val speedOptions = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
                        val currentIdx = speedOptions.indexOf(currentSpeedFromUi) // Find based on what was passed
                        val nextSpeed = speedOptions[(currentIdx + 1) % speedOptions.size]
                        playbackService?.setPlaybackSpeed(nextSpeed)
                        Log.d("LeituraDiariaActivity", "onSpeedChangeClicked: current=$currentSpeedFromUi -> setting to $nextSpeed")
                    }
                }

                val onClose: () -> Unit = {
                    Log.d("LeituraDiariaActivity", "onCloseClicked em DailyReadingScreen: Chamando finishActivityWithCustomResult.")
                    finishWithResult()
                }

                // The screen receives plain values plus callbacks; all playback actions go through
                // the callbacks above to the service.
                DailyReadingScreen(
                    title = title ?: "Título",
                    content = content ?: "Conteúdo",
                    fontSize = fontSize.value,
                    isPlaying = isPlaying,
                    currentTime = currentTimeFromService,
                    totalDuration = totalDurationFromService,
                    playbackSpeed = playbackSpeedFromService,
                    audioUrl = audioUrl,
                    paragraphTimestamps = paragraphTimestampsFromService,
                    onPlayPauseClick = onPlayPauseClicked,
                    onSeek = onSeek,
                    onSpeedChangeClick = onSpeedChange,
                    onClose = onClose,
                    shareTitle = title ?: "Título",
                    shareContent = content ?: "Conteúdo",
                    modo = modo,
                    compraNoAds = compraNoAds
                )
            }
        }
    }

    /**
     * mutate() gives each icon its own drawable state, so the tint does not reach other users of
     * the same drawable resource. Icons are tinted white on dark themes and with the "second"
     * color otherwise; SRC_ATOP keeps each icon's transparent areas.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.leitura_diaria_menu, menu)
        val isDark = BibleUtils.isDarkTheme(modo)
        if (isDark) {
            menu?.let { // Use 'let' para lidar com 'menu' que pode ser null
                for (i in 0 until it.size()) {
                    it.getItem(i).icon?.let { icon ->
                        icon.mutate()
                        icon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(this, R.color.colorWhite),
                            BlendModeCompat.SRC_ATOP
                        )
                    }
                }
            }
        } else {
            menu?.let {
                for (i in 0 until it.size()) {
                    it.getItem(i).icon?.let { icon ->
                        icon.mutate()
                        icon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(this, R.color.second),
                            BlendModeCompat.SRC_ATOP
                        )
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_Font -> {
                // When this activity comes back, onResume rereads "fonte", so a changed font size
                // takes effect without recreating the activity.
                startActivity(Intent(mContext, FontComposeActivity::class.java))
                return true
            }
            android.R.id.home -> { // Para a seta de voltar na ActionBar
                Log.d("LeituraDiariaActivity", "onOptionsItemSelected android.R.id.home: Chamando finishActivityWithCustomResult.")
                finishWithResult()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Log.d("LeituraDiariaActivity", "onBackPressed (método da Activity): Chamando finishActivityWithCustomResult.")
        finishWithResult()
    }

    /**
     * The up arrow, back and the screen's close callback all end here. Each sets result code 2
     * with an empty intent.
     */
    private fun finishWithResult() {
        Log.d("LeituraDiariaActivity", "finishActivityWithCustomResult: Definindo resultado e finalizando.")
        val resultIntent = Intent()
        setResult(2, resultIntent)
        super.finish() // Fecha esta Activity.
    }

    override fun onResume() {
        super.onResume()
        // Compared before writing so an unchanged size does not write the state again.
        val freshFontSize = settings?.getFloat("fonte", 18f) ?: 18f
        if (this.fontSize.value != freshFontSize) {
            this.fontSize.value = freshFontSize
        }
        // O título da Toolbar já é configurado no onCreate via supportActionBar.title
        if (!isBound && audioUrl != null) { // Só bind se não estiver bound e tiver URL
            bindToService()
        }
    }

    override fun onStart() {
        super.onStart()
        // Rebinds after a stop, since onStop always drops the connection.
        if (audioUrl != null) bindToService()
        Log.d("LeituraDiariaActivity", "onStart: Attempting to bind service.")
    }

    override fun onStop() {
        super.onStop()
        // Playback keeps going after the unbind because the service was also started.
        unbindFromService() // Esta Activity sempre desvincula no onStop
    }

    override fun onDestroy() {
        Log.d("LeituraDiariaActivity", "onDestroy: Activity is being destroyed.")

        // On recreation the service keeps running and the new instance binds again. A real exit
        // stops playback, through the binder when connected or through an ACTION_STOP intent
        // otherwise.
        if (isChangingConfigurations) {
            unbindFromService()
        } else if (isBound) {
            Log.d("LeituraDiariaActivity", "onDestroy: Still bound, calling stopPlaybackAndService directly.")
            // Stops the service before unbinding, while playbackService is still set, because
            // unbinding clears it.
            playbackService?.stopPlaybackAndService()
            unbindFromService() // Desanexa da conexão.
        } else {
            // Se não estava bound, mas o serviço pode estar rodando por um Intent anterior,
            // envie uma ACTION_STOP para garantir.
            Log.d("LeituraDiariaActivity", "onDestroy: Not bound, sending STOP action Intent to service.")
            val stopIntent = Intent(this, PlaybackService::class.java).apply {
                action = "com.pelnevio.bibleoffline_pt_ra.ACTION_STOP"
            }
            try {
                // Any exception from startService is swallowed so that onDestroy still reaches
                // super.onDestroy.
                startService(stopIntent)
            } catch (e: Exception) {
                // Ignora exceções se o serviço não puder ser iniciado
            }
        }
        super.onDestroy()
    }

    /**
     * Passes the URL and the notification title to the service as extras, then binds.
     */
    private fun startAudio(url: String, notificationTitle: String) {
        try {
            val serviceIntent = Intent(this, PlaybackService::class.java).apply {
                putExtra("extra_audio_url", url)
                putExtra("extra_title", notificationTitle) // Título para a notificação
            }
            // Started as well as bound, so playback outlives the unbind in onStop and keeps going
            // while the activity is in the background. It is stopped explicitly in onDestroy, but
            // not when the activity is only recreated: the service keeps the same URL loaded and
            // does not reload it for this start, so the position is kept.
            ContextCompat.startForegroundService(this, serviceIntent)
            // This bind may still be pending when the screen first composes, so the defaults show
            // until onServiceConnected sets isBound.
            bindToService() // Tenta conectar após iniciar
        } catch (e: Exception) {
            // Falha ao iniciar o serviço é ignorada.
        }
    }
}
