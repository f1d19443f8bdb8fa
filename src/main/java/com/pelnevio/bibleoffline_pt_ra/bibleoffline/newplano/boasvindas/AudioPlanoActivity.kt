/*
 * Plays the audio entry of one reading-plan item and moves the user on to the next item. onCreate
 * reads the plan list, day and item position from the launching intent and fills the screen, and
 * onStart binds to AudioPlaybackService. The play button looks for the mp3 under the app's
 * external files dir: if it is missing, DownloadTask fetches it first, then togglePlayback starts
 * or stops the service. While audio plays, scheduleProgressUpdate waits for the service to report
 * playing, then updatePlaybackProgress and updateSeekPosition re-post each other on the shared
 * handler to drive the seek bar. The next button marks the item done in preferences and opens the
 * activity for the next item's type.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import utils.BibleUtils
import app.bible.ui.CircleTransform
import app.model.RowItem
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class AudioPlanoActivity : AppCompatActivity() {

    // ── Constantes ─────────────────────────────────────────────────────────────

    companion object {
        /**
         * Preference file shared with the rest of the app: "modo" picks the theme and the per-item
         * done flags are written here.
         */
        private const val PREFS_NAME = "Options"
        private const val LOG_TAG = "AudioPlano"
    }

    // ── URLs / IDs ─────────────────────────────────────────────────────────────

    /** URL base do CDN — atualizada via BibleUtils.getBaseUrl() em startDownload(). */
    private var cdnUrl: String = "https://cdn.example/"

    /** Nome do arquivo de áudio, sem extensão. Populado em onCreate(). */
    var audioId: String = "J7sgH1qfZVY"

    // ── Preferências / configuração ────────────────────────────────────────────

    private var prefs: SharedPreferences? = null
    /**
     * Single editor taken in onCreate and reused by advanceToNext, which commits each flag
     * synchronously.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    private lateinit var backupManager: BackupManager

    /**
     * Theme mode read from "modo"; 0 keeps the manifest theme and any value of 1 or more is passed
     * to BibleUtils.themeForMode.
     */
    private var mode: Int = 0
    private var showAds: Boolean? = null
    private var bibleVersion: String? = null

    // ── Estado do plano ────────────────────────────────────────────────────────

    private var planItems: ArrayList<RowItem>? = null
    /**
     * Plan code from the intent; it is the prefix of every done-flag key and its hashCode
     * identifies the plan's notification alarm.
     */
    private var planCode: String? = null
    /**
     * Zero-based day of the plan, compared with lastDay - 1 to detect the final day.
     */
    private var dayNumber: Int = 0
    /**
     * Position of the current entry in planItems; advanceToNext increments it and passes it to the
     * next activity.
     */
    private var itemIndex: Int = 0
    /**
     * Size of planItems, or 0 when the intent carried no list.
     */
    private var itemCount: Int = 0
    /**
     * Total number of days in the plan, taken from EXTRA_PLANO_TAB_TOTAL.
     */
    private var lastDay: Int = 0

    /** Contador usado em scheduleProgressUpdate() enquanto o serviço ainda não está tocando. */
    private var waitTicks: Int = 0

    // ── Handler ────────────────────────────────────────────────────────────────

    /** Agenda as atualizações periódicas do progresso da reprodução. */
    private val handler = Handler()

    // ── Serviço ────────────────────────────────────────────────────────────────

    /** Referência ao AudioPlaybackService obtida via bindService(). */
    lateinit var mService: AudioPlaybackService

    /** true após o ServiceConnection confirmar que o serviço conectou. */
    var isBound: Boolean = false

    // ── Anúncios ───────────────────────────────────────────────────────────────

    private lateinit var adView: AdView
    /**
     * Guards loadBannerAd, because the global layout listener fires on every layout pass and the
     * banner must load only once.
     */
    private var adLoaded: Boolean = false

    // Views of activity_audio_plano.
    private val audioTitleTextView: TextView get() = findViewById(R.id.audioTitleTextView)
    /**
     * Each of these getters runs findViewById again on every access, so nothing is cached between
     * calls.
     */
    private val linkButton: TextView get() = findViewById(R.id.linkButton)
    private val titleButton: TextView get() = findViewById(R.id.titleButton)
    private val mediaImage: ImageView get() = findViewById(R.id.mediaImage)
    private val mediaPlayButton: ImageView get() = findViewById(R.id.mediaPlayButton)
    private val nextActionButton: FloatingActionButton get() = findViewById(R.id.nextActionButton)
    private val adContainer: FrameLayout get() = findViewById(R.id.adContainer)
    private val audioSeekBar: SeekBar get() = findViewById(R.id.audioSeekBar)
    private val currentPositionTextView: TextView get() = findViewById(R.id.currentPositionTextView)

    // =========================================================================
    //  ServiceConnection
    // =========================================================================

    private val connection = object : ServiceConnection {
        // Runs asynchronously some time after bindService in onStart; until then mService is
        // uninitialized and touching it throws, which the try blocks around its uses swallow.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast works only because the service is bound in-process and returns its
            // LocalBinder.
            val binder = service as AudioPlaybackService.LocalBinder
            mService = binder.getService()
            isBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            isBound = false
        }
    }

    // =========================================================================
    //  onCreate
    // =========================================================================

    override fun onCreate(savedInstanceState: Bundle?) {

        // Theme and preferences are read before super.onCreate so that setTheme takes effect
        // before any view is inflated.
        backupManager = BackupManager(this)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        showAds = true

        // getInt returns 0 when "modo" was never saved, so a fresh install keeps the default
        // theme.
        mode = prefs?.getInt("modo", 0)!!
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))

        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, showAds))
        }

        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_audio_plano)

        // Extras do intent de entrada
        val intent = intent
        // All positions come from the launching activity, and advanceToNext forwards them in the
        // same extras to the next entry.
        dayNumber  = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        planCode   = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        itemIndex  = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        lastDay    = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0)

        @Suppress("DEPRECATION")
        planItems  = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        // itemCount stays 0 when the list extra is absent, which also skips the whole screen setup
        // block below.
        itemCount  = planItems?.size ?: 0

        waitTicks = 0

        planItems?.let {
            // The item's nota field names the mp3 and the jpg; when it is null the default audioId
            // is kept.
            audioId  = planItems?.get(itemIndex)?.nota ?: "J7sgH1qfZVY"

            title = planItems?.get(itemIndex)?.name ?: ""

            audioTitleTextView.text = title
            linkButton.text  = planItems?.get(itemIndex)?.linkbtn  ?: ""
            titleButton.text = planItems?.get(itemIndex)?.titulobtn ?: ""

            // The image shares audioId with the audio file, so an item's picture and its recording
            // are found under the same name.
            val imageUrl = "${BibleUtils.getBaseUrl()}/mente_renovada/contents/images/$audioId.jpg"

            Picasso.get().load(imageUrl).transform(CircleTransform()).into(
                mediaImage,
                object : Callback {
                    override fun onSuccess() {
                        Log.v("Planno", "Carreguei a imagem ")
                    }

                    // On a failed load the view gets a generic account-circle vector instead of
                    // staying blank.
                    override fun onError(e: java.lang.Exception) {
                        Log.v("Planno", "Deu pau na imagem")
                        val placeholder = VectorDrawableCompat.create(
                            resources, R.drawable.ic_account_circle_black_24dp, theme
                        )
                        mediaImage.setImageDrawable(placeholder)
                    }
                }
            )
            mediaPlayButton.setOnClickListener { onPlayClick(it) }
        }

        nextActionButton.setBackgroundTintList(
            ColorStateList.valueOf(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        )

        // Chevron for "go on", swapped for a check mark on the last item: with 4 items, only
        // itemIndex 3 equals itemCount - 1 and shows the check. With no list, itemCount - 1 is -1,
        // so the chevron stays.
        var nextIcon: Drawable? = VectorDrawableCompat.create(
            resources, R.drawable.ic_chevron_right_black_24dp, theme
        )
        if (itemIndex == itemCount - 1) {
            nextIcon = VectorDrawableCompat.create(
                resources, R.drawable.ic_check_black_24dp, theme
            )
        }
        // SRC_ATOP tints the vector white while keeping its shape.
        nextIcon?.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        nextActionButton.setImageDrawable(nextIcon)
        nextActionButton.setOnClickListener { onNextClick(it) }
        nextActionButton.bringToFront()

        // The banner is built only in this branch, so every later use of adView first checks that
        // it was initialized.
        if (showAds == false) {
            adView = AdView(this)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adContainer.setBackgroundColor(Color.BLACK)
                }
            }
            adContainer.addView(adView)
            // Loading waits for layout so that getAdSize can read the container's real width.
            adContainer.viewTreeObserver.addOnGlobalLayoutListener { onLayoutReady() }
        }
    }

    // =========================================================================
    //  Ciclo de vida
    // =========================================================================

    override fun onDestroy() {
        // adView exists only when the ad branch in onCreate ran.
        if (::adView.isInitialized) {
            adView.destroy()
        }
        // Unbinding first, then stopping any playback, keeps audio from outliving the screen that
        // controls it.
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
        try {
            if (mService.isPlaying()) {
                mService.pause()
                mService.stopPlayback()
            }
        } catch (e: Exception) {
        }
        // Removing all callbacks drops the pending progress and wait runnables so none of them
        // touch views after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; the binding completes
            // later in the connection callback.
            bindService(Intent(this, AudioPlaybackService::class.java), connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
        }
    }

    // =========================================================================
    //  Métodos públicos
    // =========================================================================

    /**
     * Lê a posição atual do serviço e agenda a atualização do seekbar;
     * encerra a reprodução quando o áudio chega ao fim.
     */
    fun updatePlaybackProgress() {
        // Positions and duration are in milliseconds, the same units as the seek bar max set in
        // startProgressUpdates.
        try {
            val currentPos = mService.getCurrentPosition()
            // Scaled to seconds, audio counts as finished within 0.4 s of the end: with a 60000 ms
            // duration the cut-off is 59.6 s, so position 59700 stops playback and 59000 keeps the
            // loop going.
            if (currentPos * 0.001 < mService.getDuration() * 0.001 - 0.4) {
                if (mService.isPlaying()) {
                    // Together with updateSeekPosition this forms a 50 ms loop, since that method
                    // calls back into this one before updating the bar.
                    val progressUpdater = Runnable { updateSeekPosition(currentPos) }
                    handler.postDelayed(progressUpdater, 50L)
                } else {
                    // When the service has stopped playing before the end, no runnable is posted,
                    // so the progress loop ends here.
                    mService.pause()
                }
            } else {
                Log.v("Media", "Entrei final ")
                Log.v("Media", "Entrei final 2")
                mService.pause()
                mService.stopPlayback()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Enquanto o serviço não estiver tocando, reagenda-se a cada segundo (até 11 vezes).
     * Depois disso, ou assim que o serviço tocar, reseta waitTicks e chama startProgressUpdates().
     */
    fun scheduleProgressUpdate() {
        // Trace: the first call sees waitTicks 0 and posts; each call raises it by one, so the
        // call that finds 11 starts updates anyway, after at most 11 one-second waits.
        if (mService.isPlaying() || waitTicks > 10) {
            waitTicks = 0
            startProgressUpdates()
        } else {
            val tick = Runnable { onUpdateTick() }
            waitTicks++
            handler.postDelayed(tick, 1000L)
        }
    }

    fun isNetworkAvailable(): Boolean {
        // Reports true both when the active network is connected and while it is still connecting.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.getActiveNetworkInfo()
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()
    }

    /**
     * Cancela o alarme de notificação agendado para o plano informado.
     */
    protected fun cancelPlanNotification(cod_Plano: String, titPlano: String, imgPlano: String, ativo: Boolean) {
        // The Calendar instance is not stored or used.
        Calendar.getInstance()
        val notifIntent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
        // The extras do not take part in PendingIntent matching; the request code and the target
        // receiver do, so the alarm is found through cod_Plano.hashCode().
        notifIntent.putExtra("notId", cod_Plano.hashCode())
        notifIntent.putExtra("titPlano", titPlano)
        notifIntent.putExtra("imgPlano", imgPlano)
        // On Android S and above a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE
        // there.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val broadcast = PendingIntent.getBroadcast(applicationContext, cod_Plano.hashCode(), notifIntent, flags)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(broadcast)
    }

    // =========================================================================
    //  Helpers privados
    // =========================================================================

    /**
     * Avança para a próxima entrada no plano ou finaliza se for o último item.
     */
    private fun advanceToNext() {
        // Marks the current entry as done under the key plan_day_index, for example "p1_3_2" for
        // plan p1, day 3, item 2, before the index moves on.
        prefsEditor?.putBoolean("$planCode${"_"}$dayNumber${"_"}$itemIndex", true)
        // commit writes synchronously, so the flag is stored before this activity finishes.
        prefsEditor?.commit()
        itemIndex++

        if (itemIndex < itemCount) {
            // The next item's namecod picks the screen to open; an unknown or null type falls back
            // to NewPlanoTexto.
            var nextType = planItems?.get(itemIndex)?.namecod

            var nextIntent = Intent(this, NewPlanoTexto::class.java)
            if (nextType != null) {
                if ("texto".contentEquals(nextType)) nextIntent = Intent(this, DevPlanoTextoActivity::class.java)
                if ("versiculo".contentEquals(nextType)) nextIntent = Intent(this, NewPlanoTexto::class.java)
                if ("video".contentEquals(nextType)) nextIntent = Intent(this, VideoPlanoActivity::class.java)
                if ("audio".contentEquals(nextType)) nextIntent = Intent(this, AudioPlanoActivity::class.java)
                if ("imagem".contentEquals(nextType)) nextIntent = Intent(this, ImagemPlanoActivity::class.java)
            }

            // The whole list and the new index travel on, so each entry screen can repeat this
            // same step.
            nextIntent.putParcelableArrayListExtra(
                ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems
            )
            nextIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planCode)
            nextIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, dayNumber)
            nextIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, itemIndex)
            nextIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, lastDay)

            // The slide animation is supplied through the options bundle passed to startActivity.
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(
                nextIntent,
                ActivityOptions.makeCustomAnimation(
                    this, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left
                ).toBundle()
            )
            // Finishing keeps only one plan entry screen on the back stack at a time.
            finish()
        } else {
            // Último dia do plano: cancela a notificação agendada (EXTRA_PLANO_TAB_TOTAL carries the number of days)
            if (dayNumber == lastDay - 1) {
                planCode?.let { cancelPlanNotification(it, "", "", false) }
            }

            // Restores the index that was pushed past the end, leaving it on the last valid item.
            itemIndex--
            finish()
        }
    }

    /**
     * Lógica do onClick do botão Play — reproduz se o arquivo existe, caso contrário baixa.
     */
    private fun playOrDownload() {
        // The same path is built by togglePlayback and by DownloadTask, so a finished download is
        // found here on the next tap.
        val audioFile = File(
            getExternalFilesDir(null),
            "/${packageName}/biblegym/$audioId.mp3"
        )
        if (audioFile.exists()) {
            togglePlayback()
        } else {
            startDownload()
        }
    }

    /**
     * Calcula o ad size do AdMob com base na largura do container.
     */
    private fun getAdSize(): AdSize {
        val display = getWindowManager().getDefaultDisplay()
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density
        // Before layout the container width is 0, so the screen width is used instead.
        var adWidthPixels = adContainer.width.toFloat()
        if (adWidthPixels == 0.0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp for the adaptive banner: 1080 px at density 2.75 gives 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Carrega o banner AdMob no adView.
     */
    private fun loadBannerAd() {
        // The banner unit id comes from string resources and must be set before loadAd.
        adView.setAdUnitId(getString(R.string.banner_versoes))
        adView.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }



    // =========================================================================
    //  Handlers de clique e layout
    // =========================================================================

    private fun onPlayClick(view: View) {
        playOrDownload()
    }

    private fun onNextClick(view: View) {
        advanceToNext()
    }

    private fun onLayoutReady() {
        if (!adLoaded) {
            adLoaded = true
            loadBannerAd()
        }
    }

    private fun onSeekBarTouch(view: View, event: MotionEvent): Boolean {
        seekToTouched(view)
        // Returning false leaves the event unconsumed, so the SeekBar still handles the touch
        // after this listener runs.
        return false
    }

    // =========================================================================
    //  Download e reprodução
    // =========================================================================

    /**
     * Baixa o áudio do CDN se houver rede; caso contrário mostra um aviso.
     * Ao terminar, DownloadTask.onPostExecute() chama togglePlayback().
     */
    private fun startDownload() {
        if (isNetworkAvailable()) {
            // The base URL is refreshed right before each download and builds the same name as the
            // local file.
            cdnUrl = BibleUtils.getBaseUrl()
            val url = "$cdnUrl/mente_renovada/contents/voice_audio/$audioId.mp3"
            // The task runs in the background; its onPostExecute calls togglePlayback even when
            // nothing was saved.
            DownloadTask().execute(url)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.isdownload))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close)) { dialog, id -> onDownloadDialogCancel(dialog, id) }
            val dlg = builder.create()
            dlg.show()
        }
    }

    private fun onDownloadDialogCancel(dialog: DialogInterface, id: Int) {
        // Cancelling only closes the dialog; no retry is offered.
        dialog.cancel()
    }

    /**
     * Para a reprodução se estiver tocando; senão inicia o AudioPlaybackService com o arquivo baixado.
     */
    private fun togglePlayback() {
        var audioFile: File
        try {
            if (mService.isPlaying()) {
                mService.pause()
                mService.stopPlayback()
                // Stopping resets the button to the play icon, which is how the single button
                // toggles.
                mediaPlayButton.setImageResource(R.drawable.ic_baseline_play_circle_filled_24)
            } else {
                audioFile = File(
                    getExternalFilesDir(null),
                    "/${packageName}/biblegym/$audioId.mp3"
                )
                if (audioFile.exists()) {
                    val serviceIntent = Intent(this, AudioPlaybackService::class.java)
                    // The path string is the same suffix used for the file check, without the
                    // external files dir prefix.
                    serviceIntent.putExtra("audio_url", "/${packageName}/biblegym/$audioId.mp3")
                    serviceIntent.putExtra("title_url", "Titulo")
                    serviceIntent.putExtra("01O", "Narrador")
                    serviceIntent.putExtra("1", "Fonte")
                    // Sent as a Float, as the service reads it.
                    serviceIntent.putExtra("speed", 1.0f)
                    // "action_play" together with these extras is what the service's start command
                    // receives.
                    serviceIntent.setAction("action_play")
                    startService(serviceIntent)
                    // Starts the wait for the service to report playing before the seek bar is
                    // driven.
                    scheduleProgressUpdate()
                    // The icon switches to stop as soon as the start request is sent, without
                    // waiting for playback to begin.
                    mediaPlayButton.setImageResource(R.drawable.ic_baseline_stop_circle_24)
                } else {
                    // Shown when the file is still missing, for example after a download that
                    // saved nothing.
                    val errBuilder = AlertDialog.Builder(this)
                    errBuilder.setMessage(getString(R.string.audio_error))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.close)) { dialog, id -> onErrorDialogCancel(dialog, id) }
                    val dlg = errBuilder.create()
                    dlg.show()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun onErrorDialogCancel(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    /**
     * Atualiza o seekbar e o texto de tempo decorrido na posição fornecida.
     */
    private fun updateSeekPosition(currentPosition: Int) {
        // Calling back first keeps the 50 ms loop going; the bar then shows the position read on
        // the previous pass.
        updatePlaybackProgress()

        audioSeekBar.setProgress(currentPosition)

        // Splits milliseconds into minutes and leftover seconds: 125000 ms gives 2 minutes and 125
        // - 120 = 5 seconds, shown as "02:05". Locale.ENGLISH keeps the digits ASCII.
        currentPositionTextView.text = String.format(
            Locale.ENGLISH,
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(currentPosition.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(currentPosition.toLong()) -
                    TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(currentPosition.toLong())
                    )
        )
    }

    /**
     * Chamado por scheduleProgressUpdate() quando o serviço ainda não está tocando
     * e ainda não atingiu o limite de espera. Re-agenda.
     */
    private fun onUpdateTick() {
        // Runs on the handler one second after scheduleProgressUpdate posted it, and repeats that
        // check.
        scheduleProgressUpdate()
    }

    /**
     * Move a posição da reprodução para a posição do toque.
     */
    private fun seekToTouched(v: View) {
        // Seeking applies only during playback; when stopped, dragging moves the bar without
        // touching the service.
        if (mService.isPlaying()) {
            val sb = v as SeekBar
            // The progress is in milliseconds because the bar's max was set to the duration.
            mService.seekTo(sb.getProgress())
        }
    }

    /**
     * Configura audioSeekBar e currentPositionTextView com a duração do áudio
     * e inicia as atualizações de progresso.
     */
    private fun startProgressUpdates() {
        try {
            val duracaoMS = mService.getDuration()

            // Using the duration in milliseconds as max lets positions from the service go
            // straight into setProgress.
            audioSeekBar.setMax(duracaoMS)
            // The label first shows the total length; updateSeekPosition then overwrites it with
            // elapsed time.
            currentPositionTextView.setText(mService.getFormattedDuration())

            // The touch listener is attached only here, once playback has begun.
            audioSeekBar.setOnTouchListener { v, event -> onSeekBarTouch(v, event) }

            try {
                updatePlaybackProgress()
            } catch (e: IllegalStateException) {
            }
        } catch (e: NullPointerException) {
            Log.v("score error", e.toString())
        }
    }

    // =========================================================================
    //  Classe interna
    // =========================================================================

    /**
     * Baixa o arquivo de áudio em background com diálogo de progresso.
     */
    inner class DownloadTask : AsyncTask<String, String, String>() {

        private var progressDialog: ProgressDialog? = null
        /**
         * Set when the server reports under 1000 bytes, which also covers the -1 returned for an
         * unknown length; no file is written then.
         */
        private var tooSmall = false
        private var lastProgress = 0

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog uses the default 0 to 100 range, matching the percentages sent by
            // publishProgress.
            progressDialog = ProgressDialog(this@AudioPlanoActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setCancelable(true)
            // Keeps the screen awake while the dialog is visible, so the device doesn't sleep
            // mid-download.
            progressDialog!!.window!!.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            progressDialog!!.setMessage(getString(R.string.download))
            lastProgress = 0
            progressDialog?.show()
            // The listener does nothing, so dismissing the dialog leaves the download running.
            progressDialog!!.setOnCancelListener { dialog -> ignoreCancel(dialog) }
        }

        private fun ignoreCancel(dialog: DialogInterface) {
        }

        override fun doInBackground(vararg url: String): String? {
            try {
                var count: Int
                val mURL = URL(url[0])
                val conection: URLConnection = mURL.openConnection()
                // This first connection is used only to read the content length; the data itself
                // comes from the second stream opened below.
                conection.connect()

                val lengthOfFile = conection.getContentLength()
                Log.d("ANDRO_ASYNC", "Lenght of file: $lengthOfFile")
                Log.v("ANDRO_ASYNC", "URL no if " + url[0])

                if (lengthOfFile < 1000) {
                    tooSmall = true
                } else {
                    Log.v("ANDRO_ASYNC", "Entrei no if " + lengthOfFile)
                    val input: InputStream = mURL.openStream()
                    val inputStream = BufferedInputStream(input)
                    try {
                    val dir =
                        getExternalFilesDir(null)!!.path + "/" + getPackageName() + "/biblegym/"
                    // Creates the package and biblegym folders on first use; mkdirs does nothing
                    // when they already exist.
                    File(dir).mkdirs()

                    val output: OutputStream = FileOutputStream(
                        getExternalFilesDir(null)!!.path +
                                "/" + getPackageName() + "/biblegym/" + audioId + ".mp3"
                    )
                    try {

                    val data = ByteArray(1024)
                    var bytesTotal = 0L
                    // Reads up to 1024 bytes at a time until read returns -1 at end of stream.
                    while (readChunk(inputStream, data).also { count = it } != -1) {
                        bytesTotal += count.toLong()
                        // Long arithmetic keeps bytesTotal * 100 from overflowing on large files:
                        // 512000 of 2048000 bytes gives 25.
                        publishProgress("" + (bytesTotal * 100 / lengthOfFile).toInt())
                        output.write(data, 0, count)
                    }
                    output.flush()
                    } catch (e: Exception) {
                        // On a failed copy the partial mp3 is deleted, so playOrDownload will not
                        // treat it as complete and downloads again next time.
                        output.close()
                        File(dir + audioId + ".mp3").delete()
                        throw e
                    } finally {
                        output.close()
                    }
                    } finally {
                        inputStream.close()
                    }
                }
            } catch (e: Exception) {
            }
            // Every path returns null, including failures swallowed above; callers learn the
            // outcome only from whether the file exists.
            return null
        }

        @Throws(IOException::class)
        private fun readChunk(inputStream: BufferedInputStream, data: ByteArray): Int {
            return inputStream.read(data)
        }

        override fun onCancelled(result: String?) {
            try {
                // Dismissal is wrapped so a dialog already gone does not throw.
                progressDialog!!.dismiss()
            } catch (ignored: Exception) {
            }
        }

        override fun onPostExecute(result: String?) {
            try {
                progressDialog!!.dismiss()
            } catch (ignored: Exception) {
            }

            // Tries to play right away: if the file was saved playback starts, otherwise the audio
            // error dialog appears.
            togglePlayback()
        }

        override fun onProgressUpdate(vararg values: String) {
            Log.d("ANDRO_ASYNC", values[0])
            try {
                // Percent strings from doInBackground are parsed back to Int for the dialog's bar.
                progressDialog!!.progress = values[0].toInt()
            } catch (ignored: Exception) {
            }
        }
    }

}
