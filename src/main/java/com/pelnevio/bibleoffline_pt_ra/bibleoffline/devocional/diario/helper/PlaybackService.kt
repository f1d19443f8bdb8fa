/*
 * Plays one audio stream at a time through ExoPlayer as a started and bound Android service,
 * keeping it in the foreground with a media notification and exposing its state to a UI as
 * StateFlows. Start intents load a new URL and then dispatch play, pause, stop, seek or
 * media-button actions, while bound clients call the public methods directly. PlaybackListener
 * turns player callbacks into flow updates, MediaSession playback state and foreground start or
 * stop, and a coroutine polls the position once a second while playing. onCreate must build the
 * player before the media session and notification manager, because both attach to the player at
 * that moment. Paragraph timestamps used for highlighting come either from callers or from the
 * stream's album-title metadata, and whichever writes last wins.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.media.session.MediaButtonReceiver
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.LeituraDiariaActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlaybackService : LifecycleService() {

    /**
     * A client in the same process casts the IBinder from onBind to this class and calls
     * getService() to reach the live instance, its flows and its public methods.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PlaybackService = this@PlaybackService
    }

    private val binder = LocalBinder()
    /**
     * Null before onCreate and after onDestroy; every use goes through ?. so calls made at those
     * times do nothing.
     */
    private var player: ExoPlayer? = null

    // Estados de reprodução
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()
    /**
     * Updated only by the one-second polling loop, seekTo, ACTION_SEEK_TO and the reset paths, so
     * between ticks it can lag the real position by up to a second.
     */
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition = _currentPosition.asStateFlow()
    private val _totalDuration = MutableStateFlow(0L)
    val totalDuration = _totalDuration.asStateFlow()
    /**
     * Mirrors the player through onPlaybackParametersChanged; stopPlaybackAndService resets it to
     * 1.0 but leaves the saved preference alone.
     */
    private val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed = _playbackSpeed.asStateFlow()
    /**
     * Set to null by stopPlaybackAndService; every reader falls back to the same default literal.
     */
    private var currentMediaTitle: String? = "Áudio Devocional"
    /**
     * Must be assigned before initializePlayer reads the saved speed, which is why it is the first
     * step in onCreate.
     */
    private lateinit var sharedPreferences: SharedPreferences

    // Estados para rastreamento de destaque
    private val _paragraphTimestampsMs = MutableStateFlow<List<Long>>(emptyList())
    val paragraphTimestampsMs = _paragraphTimestampsMs.asStateFlow()

    /**
     * Holds the raw ExoPlayer STATE_* integer, not the MediaSession state that updatePlaybackState
     * derives from it.
     */
    private val _playerState = MutableStateFlow<Int>(Player.STATE_IDLE)
    val playerState = _playerState.asStateFlow()

    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    private var playerNotificationManager: PlayerNotificationManager? = null
    /**
     * At most one polling coroutine exists at a time, because startPositionUpdates cancels any
     * previous job before launching a new one.
     */
    private var positionUpdateJob: Job? = null
    /**
     * Lets onStartCommand skip reloading when an intent repeats the current URL; cleared on stop
     * so the same URL loads again afterwards.
     */
    private var currentMediaUrl: String? = null

    companion object {
        private const val TAG = "PlaybackService"
        private const val NOTIFICATION_ID = 123
        private const val CHANNEL_ID = "playback_channel"
        private const val PREFS_PLAYBACK_NAME = "playback_prefs"
        private const val KEY_PLAYBACK_SPEED = "playback_speed"
        const val ACTION_PLAY = "com.pelnevio.bibleoffline_pt_ra.ACTION_PLAY"
        const val ACTION_PAUSE = "com.pelnevio.bibleoffline_pt_ra.ACTION_PAUSE"
        const val ACTION_STOP = "com.pelnevio.bibleoffline_pt_ra.ACTION_STOP"
        /**
         * Handled in onStartCommand together with EXTRA_SEEK_POSITION in milliseconds, where a
         * missing extra reads as -1 and is ignored.
         */
        const val ACTION_SEEK_TO = "com.pelnevio.bibleoffline_pt_ra.ACTION_SEEK_TO"
        const val EXTRA_AUDIO_URL = "extra_audio_url"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_SEEK_POSITION = "extra_seek_position"
    }

    /**
     * Created once and registered on the player in initializePlayer.
     */
    private val playerListener = PlaybackListener()

    /**
     * Converts seconds to milliseconds by truncation, e.g. 12.3456 becomes 12345. The list is
     * replaced again whenever the player reaches READY or its metadata changes, and with an empty
     * list if the album-title tag is absent.
     */
    fun setParagraphTimestamps(timestamps: List<Double>) {
        val timestampsMs = timestamps.map { (it * 1000).toLong() }
        _paragraphTimestampsMs.value = timestampsMs
        Log.d("HighlightDebug", "SERVICE: Timestamps recebidos e armazenados com sucesso (ms): $timestampsMs")
    }

    private inner class PlaybackListener : Player.Listener {
        /**
         * A pause during buffering reports isPlaying false only briefly, so foreground status is
         * dropped only when the player is not buffering; stopForeground(false) keeps the
         * notification visible.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
            updatePlaybackState()
            if (isPlaying) {
                // Forces the notification to rebuild so its title and play/pause button match the
                // new state.
                startPositionUpdates(); playerNotificationManager?.invalidate()
            } else {
                stopPositionUpdates()
                if (player?.playbackState != Player.STATE_BUFFERING) stopForeground(false)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // ATUALIZA O STATE FLOW com o estado atual do player
            _playerState.value = playbackState
            updatePlaybackState()

            when (playbackState) {
                Player.STATE_READY -> {
                    // An unknown duration is reported as a negative unset value, which
                    // coerceAtLeast turns into 0.
                    _totalDuration.value = player?.duration?.coerceAtLeast(0L) ?: 0L
                    // Processa os metadados para obter os timestamps
                    player?.mediaMetadata?.let { processMediaMetadata(it) }
                }
                // Clearing playWhenReady before seeking to 0 keeps the seek from restarting
                // playback, so the next play() begins again from the start instead of ending at
                // once.
                Player.STATE_ENDED -> {
                    Log.d(TAG, "Playback STATE_ENDED.")
                    stopPositionUpdates()
                    player?.playWhenReady = false
                    _isPlaying.value = false
                    _currentPosition.value = 0L
                    player?.seekTo(0L)
                    stopForeground(false)
                    Log.d(TAG, "Playback ended naturally. Set playWhenReady=false, reset position.")
                }
                Player.STATE_IDLE -> { /* Unused */ }
                Player.STATE_BUFFERING -> { /* Unused */ }
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            _playbackSpeed.value = playbackParameters.speed
            updatePlaybackState()
        }

        /**
         * Parses timestamps first, then pushes the title and current duration to the MediaSession.
         */
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            Log.d(TAG, "onMediaMetadataChanged received")
            processMediaMetadata(mediaMetadata)
            updateMediaMetadata()
        }

        /**
         * Resets the flows, shows the error code name in a toast, then tears down the whole
         * service; stopPlaybackAndService resets the same flows again.
         */
        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "Player Error: ${error.message}", error)
            Toast.makeText(applicationContext, "Erro no player: ${error.errorCodeName}", Toast.LENGTH_LONG).show()
            _isPlaying.value = false
            _currentPosition.value = 0L
            _totalDuration.value = 0L
            stopPlaybackAndService()
        }
    }

    /**
     * The album title carries colon-separated seconds; "0:12.5:x:30" yields [0, 12500, 30000]
     * because mapNotNull drops pieces that are not numbers. A null tag clears the list.
     */
    private fun processMediaMetadata(mediaMetadata: MediaMetadata) {
        val timestampsTag = mediaMetadata.albumTitle?.toString()
        Log.d(TAG, "Metadata Album Title (Timestamps): $timestampsTag")
        if (timestampsTag != null) {
            try {
                val timestampsSeconds = timestampsTag.split(":").mapNotNull { it.toDoubleOrNull() }
                val timestampsMs = timestampsSeconds.map { (it * 1000).toLong() }
                _paragraphTimestampsMs.value = timestampsMs
                Log.d(TAG, "Parsed Timestamps (ms): $timestampsMs")
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing timestamps from metadata: $timestampsTag", e)
                _paragraphTimestampsMs.value = emptyList()
            }
        } else {
            Log.w(TAG, "Album title (timestamps tag) is null in metadata.")
            _paragraphTimestampsMs.value = emptyList()
        }
    }

    private fun startPositionUpdates() {
        stopPositionUpdates()
        // Runs in lifecycleScope, so it is cancelled when the service is destroyed; otherwise the
        // loop ends by itself once _isPlaying turns false, checked once per tick.
        positionUpdateJob = lifecycleScope.launch {
            while (_isPlaying.value) {
                _currentPosition.value = player?.currentPosition?.coerceAtLeast(0L) ?: 0L

                // Atualiza o PlaybackState a cada iteração do loop
                updatePlaybackState()

                // One-second ticks set how finely the position flow, and so the paragraph
                // highlight, can follow playback.
                delay(1000)
            }
        }
        Log.d(TAG, "Position updates started.")
    }

    /**
     * Safe to call with no job running; this is also called first by startPositionUpdates.
     */
    private fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
        Log.d(TAG, "Position updates stopped.")
    }

    /**
     * The speed flow is updated by the listener callback rather than here; the saved value is also
     * reapplied whenever onStartCommand loads a new media item.
     */
    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackParameters(PlaybackParameters(speed))
        sharedPreferences.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()
    }

    /**
     * Supplies the player notification's title, text, icon and tap target from the current service
     * state.
     */
    private val mediaDescriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): CharSequence = currentMediaTitle ?: "Áudio Devocional"
        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            val intent = Intent(applicationContext, LeituraDiariaActivity::class.java).apply {
                putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_TITLE", currentMediaTitle)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Uses request code 0 for the same activity, as onStartCommand does; intents differing
            // only in extras and flags match one PendingIntent, so FLAG_UPDATE_CURRENT lets the
            // latest caller set its extras.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            return PendingIntent.getActivity(applicationContext, 0, intent, flag)
        }
        override fun getCurrentContentText(player: Player): CharSequence? = getString(R.string.app_name)
        // Decodes the launcher icon synchronously on each call and returns it directly, leaving
        // the callback unused.
        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
    }

    private val notificationListener = object : PlayerNotificationManager.NotificationListener {
        // The player notification uses NOTIFICATION_ID, the same id as the placeholder from
        // onStartCommand, so promoting it replaces that notification; a non-ongoing (paused)
        // notification only demotes the service and stays visible.
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            if (ongoing) {
                // From the background (e.g. playback resumed after a call) Android 12+ may refuse this.
                try { startForeground(notificationId, notification); Log.d(TAG, "startForeground called") }
                catch (e: Exception) { Log.e(TAG, "Error calling startForeground(): ${e.message}", e) }
            }
            else { stopForeground(false); Log.d(TAG, "stopForeground called") }
        }
        // Dismissal or the notification's stop action ends playback and the service entirely.
        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            stopPlaybackAndService()
        }
    }

    /**
     * LifecycleService needs super.onBind to drive its lifecycle; the returned binder is the same
     * LocalBinder for every client.
     */
    override fun onBind(intent: Intent): IBinder? { super.onBind(intent); Log.d(TAG, "onBind"); return binder }

    override fun onCreate() {
        super.onCreate(); Log.d(TAG, "onCreate")
        sharedPreferences = getSharedPreferences(PREFS_PLAYBACK_NAME, Context.MODE_PRIVATE)
        // Order matters: the player must exist before the media session connector and notification
        // manager call setPlayer(player).
        createNotificationChannel(); initializePlayer(); initializeMediaSession(); initializeNotificationManager()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.playback_notification_channel_name); val descriptionText = getString(R.string.playback_notification_channel_description); val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply { description = descriptionText; setSound(null, null); enableVibration(false) }
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel); Log.d(TAG,"Notification channel created.")
        }
    }

    private fun initializeMediaSession() {
        if (mediaSession == null) {
            mediaSession = MediaSessionCompat(this, "PlaybackService").apply {
                // The connector maps session transport controls and media buttons onto the player
                // captured here.
                setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
                setPlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 1.0f).build())
                mediaSessionConnector = MediaSessionConnector(this).apply { setPlayer(player) }; isActive = true
                Log.d(TAG, "MediaSession Initialized and Activated")
            }
        }
    }

    private fun initializeNotificationManager() {
        if (playerNotificationManager == null) {
            playerNotificationManager = PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID)
                .setMediaDescriptionAdapter(mediaDescriptionAdapter).setNotificationListener(notificationListener).setChannelNameResourceId(R.string.playback_notification_channel_name).setChannelDescriptionResourceId(R.string.playback_notification_channel_description).build()
                .apply {
                    // Only play/pause and stop buttons appear; skip, seek and track buttons are
                    // turned off.
                    mediaSession?.let { setMediaSessionToken(it.sessionToken) }; setPlayer(player); setUsePlayPauseActions(true); setUseRewindAction(false); setUseFastForwardAction(false); setUseNextAction(false); setUsePreviousAction(false); setUseStopAction(true)
                }; Log.d(TAG, "PlayerNotificationManager Initialized")
        }
    }

    private fun initializePlayer() {
        if (player == null) {
            // Only the flow is seeded here; the player receives the saved speed when
            // onStartCommand loads a media item.
            val savedSpeed = sharedPreferences.getFloat(KEY_PLAYBACK_SPEED, 1.0f); _playbackSpeed.value = savedSpeed
            player = ExoPlayer.Builder(this).build().apply {
                // Passing true lets the player manage audio focus itself, pausing when another app
                // takes focus.
                setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).setUsage(C.USAGE_MEDIA).build(), true)
                addListener(playerListener)
                Log.d(TAG, "ExoPlayer Initialized")
            }
        }
    }

    private fun updateMediaMetadata() {
        val metadataBuilder = MediaMetadataCompat.Builder().apply {
            // Duration is written as the player reports it, which can still be the unset value
            // right after prepare since this runs at load time and on metadata changes, not at
            // READY.
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentMediaTitle ?: "Áudio Devocional"); putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.app_name)); putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player?.duration ?: 0L)
        }
        mediaSession?.setMetadata(metadataBuilder.build())
        Log.d(TAG, "MediaMetadata updated for Session: Title='${currentMediaTitle}', Duration='${player?.duration}'")
    }

    // Atualiza o PlaybackState da MediaSession com a posição atual
    private fun updatePlaybackState() {
        // The same action set is advertised in every state, so controllers always show play,
        // pause, stop and seek.
        val action = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO
        val stateBuilder = PlaybackStateCompat.Builder().setActions(action)
        val exoState = player?.playbackState ?: Player.STATE_IDLE
        // Converte o estado do ExoPlayer para o estado da MediaSession
        val compatState = when (exoState) {
            Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            // READY splits by intent: READY with playWhenReady false reports STATE_PAUSED, with
            // true reports STATE_PLAYING.
            Player.STATE_READY -> if (player?.playWhenReady == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            Player.STATE_IDLE -> PlaybackStateCompat.STATE_NONE
            else -> PlaybackStateCompat.STATE_NONE // Fallback seguro
        }
        // Posição atual do player
        val position = player?.currentPosition ?: 0L
        // Position and speed let session controllers extrapolate the progress bar between the
        // one-second updates.
        val speed = player?.playbackParameters?.speed ?: 1.0f
        // Define o estado completo
        stateBuilder.setState(compatState, position, speed)
        // Define no objeto MediaSession
        mediaSession?.setPlaybackState(stateBuilder.build())
    }

    /**
     * Neither method touches the flows; they change through PlaybackListener callbacks.
     */
    fun play() { player?.play() }
    fun pause() { player?.pause() }

    // Atualiza _currentPosition e chama updatePlaybackState
    fun seekTo(position: Long) {
        player?.seekTo(position)
        // Matters while paused, since no polling loop is running to pick up the new position.
        _currentPosition.value = position // Atualiza o Flow imediatamente
        updatePlaybackState() // Sincroniza a notificação imediatamente
    }

    /**
     * Resets all flows and session state, removes the notification and calls stopSelf; the player
     * itself is only released in onDestroy. The speed flow returns to 1.0 while the saved
     * preference persists for the next load.
     */
    fun stopPlaybackAndService() {
        Log.d(TAG, "stopPlaybackAndService called - Cleaning up...")
        stopPositionUpdates(); player?.stop(); player?.clearMediaItems(); _isPlaying.value = false; _currentPosition.value = 0L; _totalDuration.value = 0L; _paragraphTimestampsMs.value = emptyList(); _playbackSpeed.value = 1.0f; currentMediaUrl = null; currentMediaTitle = null
        mediaSession?.setPlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 1.0f).build())
        mediaSession?.setMetadata(null); mediaSession?.isActive = false
        Log.d(TAG, "Stopping foreground and removing notification."); stopForeground(true)
        Log.d(TAG, "Calling stopSelf()."); stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId); Log.d(TAG, "onStartCommand - Action: ${intent?.action}")
        val notificationIntent = Intent(this, LeituraDiariaActivity::class.java).apply { this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlags)
        createNotificationChannel()
        // The placeholder notification is posted before any media work so the service enters the
        // foreground promptly after a foreground start.
        val initialNotification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_play_circle)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Can throw on newer Android versions when started from the background; the error is
        // logged and the command is still processed.
        try {
            startForeground(NOTIFICATION_ID, initialNotification); Log.d(TAG, "Called startForeground() early in onStartCommand with initial notification.")
        } catch (e: Exception) { Log.e(TAG, "Error calling startForeground() in onStartCommand: ${e.message}", e) } // Captura erro específico se startForeground falhar

        val newUrl = intent?.getStringExtra(EXTRA_AUDIO_URL); val newTitle = intent?.getStringExtra(EXTRA_TITLE)
        // A repeated URL keeps the current item and position, while a new URL replaces the item
        // and sets the title, falling back to the default when none is given.
        if (newUrl != null && newUrl != currentMediaUrl) {
            currentMediaUrl = newUrl; currentMediaTitle = newTitle ?: "Áudio Devocional"; player?.let { p ->
                p.setMediaItem(MediaItem.fromUri(newUrl)); p.prepare();
                val savedSpeed = sharedPreferences.getFloat(KEY_PLAYBACK_SPEED, 1.0f)
                // Speed is reapplied from preferences on every new item, undoing the 1.0 reset
                // made by stopPlaybackAndService.
                p.playbackParameters = PlaybackParameters(savedSpeed)
                _playbackSpeed.value = savedSpeed
                // Atualiza metadados assim que a nova mídia é preparada (pode não ter duração ainda)
                updateMediaMetadata()
                Log.d(TAG, "MediaItem set: $newUrl")
            }
        }
        // START_STICKY lets the system recreate the service with a null intent; then no media
        // loads and no action matches, leaving just the placeholder notification.
        when (intent?.action) {
            ACTION_PLAY -> player?.play()
            ACTION_PAUSE -> player?.pause()
            ACTION_STOP -> stopPlaybackAndService()
            // Unlike seekTo(), this path does not refresh the MediaSession state immediately; the
            // !! holds because a matched action implies a non-null intent.
            ACTION_SEEK_TO -> { val seekPosition = intent!!.getLongExtra(EXTRA_SEEK_POSITION, -1L); if (seekPosition != -1L) { player?.seekTo(seekPosition); _currentPosition.value = seekPosition } }
            // The media button event goes to the session, whose connector forwards it to the
            // player.
            Intent.ACTION_MEDIA_BUTTON -> MediaButtonReceiver.handleIntent(mediaSession, intent)
        }; return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy(); Log.d(TAG, "onDestroy SERVICE Lifecycle method.")
        // Detaching the notification manager removes its notification before the player is
        // released; the nulls turn any later calls into no-ops.
        mediaSession?.release(); playerNotificationManager?.setPlayer(null); player?.release()
        player = null; mediaSession = null; playerNotificationManager = null; mediaSessionConnector = null
    }
}
