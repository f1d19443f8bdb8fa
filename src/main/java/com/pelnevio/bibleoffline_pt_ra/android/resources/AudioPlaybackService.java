/*
 * Plays one Bible chapter's audio in a foreground service, either streamed from a URL or read from
 * a file under the app's external files directory, and gives bound screens play, pause, seek and
 * status calls through LocalBinder. onCreate builds the MediaPlayer and registers a receiver for
 * "stop" and "pause" broadcasts. Each onStartCommand rereads preferences and extras, rebuilds the
 * media session and controller, and prepares the track, which onPrepared then starts. Notification
 * buttons send intents back to onStartCommand, where handleMediaAction turns them into transport
 * controls for the session callback, which redraws the notification and drives the player.
 * onDestroy releases everything and sets released so later polling reads as stopped.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import utils.BibleUtils;

public class AudioPlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * One id is shared by notify, startForeground and both cancel paths, so each new notification
     * replaces the previous one.
     */
    final int notificationId = 1;
    /**
     * Handles the plain "stop" and "pause" broadcast actions registered in onCreate. "pause"
     * toggles between pausing and starting the player, and "stop" ends the service.
     */
    final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            AudioPlaybackService.this.context = context;
            if (strAction.equals("stop")) {
                player.stop();
                stopForeground(true);
                stopSelf();
            } else if (strAction.equals("pause")) {
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
            }
        }
    };
    MediaPlayer player;
    String audioUrl;
    String title;
    String version;
    String chapter;
    String bookCode;
    String bookExtra;
    /**
     * Playback rate taken from the "speed" extra, 1.0 when the extra is absent.
     */
    float speed;
    MediaSessionCompat session;
    Context context;
    private MediaControllerCompat controller;
    /**
     * Chosen from the version in onStartCommand and used only as a folder part of the cover image
     * path.
     */
    String language = "EN";
    /**
     * Replaced by the name half of the matching R.array.pref_lang_new entry, and shown as the
     * notification text.
     */
    String versionName = "Almeida Corrigida e Fiel";
    private final IBinder binder = new LocalBinder();
    private final Random random = new Random();
    private SharedPreferences prefs;
    private BackupManager backupManager;
    /**
     * Kept in a field because Picasso holds targets only weakly, so a local target could be
     * collected before the cover loads.
     */
    private Target coverTarget;
    /**
     * Set once onDestroy has released the player. A screen that was bound may still poll this
     * instance from its progress loop, so those calls then read as stopped.
     */
    private boolean released;
    /**
     * Overwritten in onStartCommand with BibleUtils.getBaseUrl() plus "/androidauto/".
     */
    String baseUrl = "https://audio-cdn.example/androidauto/";

    /**
     * Indexed by BibleUtils.getBookIndex(bookCode) to build the notification title.
     */
    String[] bookNames;

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        public AudioPlaybackService getService() {
            // Return this instance so clients can call public methods
            return AudioPlaybackService.this;
        }
    }

    /**
     * Static bridge used by the session callback, which passes the outer service instance
     * explicitly.
     */
    static void applyNotification(AudioPlaybackService audioPlaybackService, NotificationCompat.Action action) {
        audioPlaybackService.showNotification(action);
    }

    /**
     * Its result decides whether the session's onPlay goes on.
     */
    static boolean gainAudioFocus(AudioPlaybackService audioPlaybackService) {
        return audioPlaybackService.requestAudioFocus();
    }


    /**
     * Posts a media-style notification with the given action first and a stop action second, and
     * setShowActionsInCompactView(0, 1) keeps both in the collapsed view. Swiping the notification
     * away fires the delete intent, which reaches handleMediaAction as "action_stop". Any
     * exception raised while building or posting it is dropped silently.
     */
    private void showNotification(NotificationCompat.Action action) {

        try {
            Intent stopIntent = new Intent(getApplicationContext(), AudioPlaybackService.class);
            stopIntent.setAction("action_stop");
            int flags = 0;
            // From S onward a PendingIntent needs an explicit mutability flag. Older versions get
            // FLAG_ONE_SHOT instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                flags = PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_ONE_SHOT;
            }
            // Request code 1 is also used by createNotificationAction. The different action
            // strings keep these PendingIntents distinct, because the intent action counts when
            // PendingIntents are matched.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, stopIntent, flags);


            MediaStyle mediaStyle = new MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio")
                    .setSmallIcon(R.drawable.ic_headset_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentText(versionName)
                    .setContentTitle(title)
                    .setDeleteIntent(pendingIntent)
                    .setStyle(mediaStyle);
            builder.addAction(action);
            builder.addAction(createNotificationAction(R.drawable.ic_stop_notification,
                    getString(R.string.audio_stop), "action_stop"));

            NotificationManagerCompat.from(getApplicationContext()).notify(notificationId, builder.build());
            // Posting with the same id through startForeground makes this the service's foreground
            // notification.
            startForeground(notificationId, builder.build());

            // The cover path is baseUrl + "livros_" + language + "/" + bookCode + ".jpg", resized
            // to 250 by 250. When it loads, the same builder gets the large icon and is re-posted
            // under the same id. A failed load leaves the notification without an icon.
            Picasso
                    .get()
                    .load(baseUrl + "livros_" + language + "/" + bookCode + ".jpg")
                    .resize(250, 250)
                    .into(coverTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            builder.setLargeIcon(bitmap);
                            NotificationManagerCompat.from(getApplicationContext()).notify(notificationId, builder.build());
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
        } catch (Exception e) {
        }

    }

    /**
     * Static so it can run with any Context. Errors from the notification manager are ignored.
     */
    public static void cancelNotification(Context ctx, int notifyId) {

        try {
            NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(notifyId);
        } catch (Exception e) {

        }

    }

    /**
     * Routes intents from the notification buttons to the session's transport controls, matching
     * actions case-insensitively, and the controls arrive at the MediaSessionCompat.Callback set
     * in onStartCommand. controller exists only after onStartCommand has built a session.
     */
    private void handleMediaAction(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("action_play")) {
            try {
                controller.getTransportControls().play();
            } catch (Exception e) {

            }
        } else if (action.equalsIgnoreCase("action_pause")) {

            try {
                controller.getTransportControls().pause();
            } catch (Exception e) {

            }

        } else if (action.equalsIgnoreCase("action_fast_forward")) {
            controller.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase("action_rewind")) {
            controller.getTransportControls().rewind();
        } else if (action.equalsIgnoreCase("action_previous")) {
            controller.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase("action_next")) {
            controller.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase("action_stop")) {

            try {
                controller.getTransportControls().stop();
            } catch (Exception e) {

            }
        }


    }

    /**
     * Asks for permanent focus on the music stream, with this service as the listener. granted
     * starts true, so an exception from the request counts as granted.
     */
    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean granted = true;
        try {
            int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            granted = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        } catch (Exception e) {

        }
        return granted;
    }

    /**
     * Does nothing once onDestroy has released the player.
     */
    public void pause() {
        if (!released) player.pause();
    }

    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    public void play() {
        player.start();
    }

    /**
     * Stops the track and drops the foreground notification. The service itself keeps running.
     */
    public void stopPlayback() {
        player.stop();
        stopForeground(true);
        cancelNotification(getApplicationContext(), notificationId);
    }

    /** Bg-music switch changed: the current track stops, so the reader restarts the chapter with the other one. */
    public void refreshBackground() {
        // A paused or stopped track is left as it is.
        if (player.isPlaying()) stopPlayback();
    }

    public int getDuration() {
        return player.getDuration();
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds: 125,000 ms gives 2 minutes and
     * 125 − 120 = 5 seconds, so "02:05". Minutes are not wrapped into hours, so 3,900,000 ms reads
     * "65:00".
     */
    public String getFormattedDuration() {
        int duration = player.getDuration();
        return String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    /**
     * Takes effect only from API level M, where MediaPlayer has playback params. Any error is
     * swallowed.
     */
    public void setSpeed2(float speed) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            try {

                player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
            } catch (Exception e) {

            }
        }
    }

    /**
     * The PendingIntent restarts this service with the given action string, so a tap comes back
     * through onStartCommand and handleMediaAction.
     */
    public NotificationCompat.Action createNotificationAction(int icon, String text, String action) {
        Intent intent = new Intent(getApplicationContext(), AudioPlaybackService.class);
        intent.setAction(action);
        int flags = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT;
        }
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, flags);
        return new NotificationCompat.Action.Builder(
                icon, text, pendingIntent
        ).build();
    }

    /**
     * Reads false after release instead of touching the released player.
     */
    public boolean isPlaying() {
        return !released && player.isPlaying();
    }


    /**
     * Reads 0 after release.
     */
    public int getCurrentPosition() {
        return released ? 0 : player.getCurrentPosition();
    }


    /**
     * GAIN starts the player whenever it is not playing and restores full volume. LOSS stops it, a
     * transient loss pauses it, and ducking lowers both channels to 30 percent.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) {
                    if (!player.isPlaying()) player.start();
                    player.setVolume(1.0f, 1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (player.isPlaying()) player.stop();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                player.pause();

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) player.setVolume(0.3f, 0.3f);

                break;
        }
    }

    /**
     * Bound clients cast the result to LocalBinder and call getService() to reach this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("AudioPlaybackService", "IBinder");
        return binder;
    }

    /**
     * The end of the track ends the service, and onDestroy then releases the player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("AudioPlaybackService", "ACABEI");
        stopSelf();
    }

    /**
     * The player is created once per service instance and reused across onStartCommand calls
     * through reset().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("AudioPlaybackService", "onCreate");
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("stop");
        filter.addAction("pause");

        registerReceiver(controlReceiver, filter);
    }

    /**
     * released is set right after release(), so pause, isPlaying and getCurrentPosition calls from
     * screens that are still bound stop touching the player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player.isPlaying()) player.stop();
        player.release();
        released = true;
        if (session != null) session.release();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            am.abandonAudioFocus(this);
        } catch (Exception e) {

        }
        stopForeground(true);
        unregisterReceiver(controlReceiver);
    }

    /**
     * Called when prepareAsync finishes. It starts the player directly, not through the session
     * callback, so no focus request or notification update happens here.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("AudioPlaybackService", "MediaPlayer prepared. Music will play now.");
        player.start();
    }

    /**
     * Runs for every start, including notification taps, and rereads the version, book and chapter
     * each time. Only an intent carrying "audio_url" resets the player and builds a new session;
     * other intents just pass their action on to handleMediaAction. A null intent throws inside
     * the try and is only printed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.v("AudioPlaybackService", "onStartCommand");
            backupManager = new BackupManager(this.getApplicationContext());
            prefs = getSharedPreferences("Options",
                    MODE_PRIVATE);
            version = prefs.getString("versaob", getString(R.string.versaob));
            // The book code comes from the "01O" extra, else the saved "livro" preference, else
            // "01O".
            bookCode = intent.hasExtra("01O") ? intent.getStringExtra("01O") : prefs.getString("livro", "01O");
            bookNames = BibleUtils.getBookNames(version, getApplicationContext());

            audioUrl = intent.getStringExtra("audio_url");
            // The chapter comes from the int extra "1", else the saved "cap", else 1.
            int cap = intent.getIntExtra("1", prefs.getInt("cap", 1));
            chapter = String.valueOf(cap);
            // Built from the book name at BibleUtils.getBookIndex(bookCode), the R.string.capitulo
            // text with ':' removed, and the chapter (extra "1", else prefs "cap", default 1).
            title = bookNames[BibleUtils.getBookIndex(bookCode)] + " " + getString(R.string.capitulo).replace(":", "") + " " + chapter;
            bookExtra = intent.getStringExtra("01O");
            speed = intent.getFloatExtra("speed", 1.0f);
            Boolean urlhttp = intent.getBooleanExtra("urlhttp", false);

            if (version == null) version = "acf";
            // PT or ES by version family, EN for every other version. This picks the cover image
            // folder.
            if (BibleUtils.isPortuguese(version)) {
                language = "PT";
            } else if (BibleUtils.isSpanish(version)) {
                language = "ES";
            } else {
                language = "EN";
            }
            baseUrl = BibleUtils.getBaseUrl() + "/androidauto/";
            // Each entry has the form code;name. The name of the entry whose code equals version
            // becomes versionName. With several matches the last one wins, and with none the
            // earlier value stays.
            List<String> versions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));
            String[] entries = new String[versions.size()];
            entries = versions.toArray(entries);
            for (int i = 0; i < entries.length; i++) {
                String strBibleCode = entries[i].split(";")[0];

                if (strBibleCode.contentEquals(version)) {
                    versionName = entries[i].split(";")[1];
                }
            }
            if (audioUrl != null) {
                Uri uri;
                // When urlhttp is true, audioUrl is a full URL to stream. Otherwise it is a path
                // relative to getExternalFilesDir(null).
                if (urlhttp) {

                    uri = Uri.parse(audioUrl);
                } else {
                    File f = new File(getApplicationContext().getExternalFilesDir(null), audioUrl);
                    Log.v("AudioPlaybackService", audioUrl);
                    uri = Uri.fromFile(f);
                }

                // Returns the player to idle so setDataSource may be called again for the new
                // track.
                player.reset();
                ComponentName callbackReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);

                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;

                // From S onward the broadcast PendingIntent also needs FLAG_IMMUTABLE.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                }
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, flag);

                // Releases the previous session first, so only one session lives per service at a
                // time.
                if (session != null) session.release();
                session = new MediaSessionCompat(getApplicationContext(), "example player session", callbackReceiver, mediaPendingIntent);
                // onPlay asks for focus, stops if focus is denied, and otherwise swaps the
                // notification button to pause; onPause swaps it to play. Skip, fast-forward and
                // rewind only log. onStop cancels the notification, stops the service and stops
                // the player.
                session.setCallback(new MediaSessionCompat.Callback() {
                    @Override
                    public void onPause() {
                        super.onPause();

                        Log.v("AudioPlaybackService", "pause");
                        applyNotification(AudioPlaybackService.this,
                                createNotificationAction(R.drawable.ic_play_notification,
                                        getString(R.string.audio_play), "action_play"));

                        if (player.isPlaying()) player.pause();
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        Log.v("AudioPlaybackService", "avancar");
                    }

                    @Override
                    public void onSkipToPrevious() {
                        super.onSkipToPrevious();
                        Log.v("AudioPlaybackService", "voltar");
                    }

                    @Override
                    public void onFastForward() {
                        super.onFastForward();
                        Log.v("AudioPlaybackService", "fastforward");
                    }

                    @Override
                    public void onRewind() {
                        super.onRewind();
                        Log.v("AudioPlaybackService", "rewind");
                    }

                    @Override
                    public void onStop() {
                        super.onStop();

                        Log.v("AudioPlaybackService", "stop");

                        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        try {
                            nMgr.cancel(notificationId);
                        } catch (Exception e) {

                        }
                        Intent serviceIntent = new Intent(getApplicationContext(), AudioPlaybackService.class);
                        stopService(serviceIntent);

                        player.stop();
                        stopForeground(true);
                        stopSelf();
                    }

                    @Override
                    public void onPlay() {
                        super.onPlay();
                        if (!gainAudioFocus(AudioPlaybackService.this)) return;
                        Log.v("AudioPlaybackService", "play");
                        applyNotification(AudioPlaybackService.this,
                                createNotificationAction(R.drawable.ic_pause_notification,
                                        getString(R.string.audio_pause), "action_pause"));
                        if (!player.isPlaying()) player.start();

                    }
                });
                // Built on the new session's token, so handleMediaAction's transport calls reach
                // the callback above.
                controller = new MediaControllerCompat(getApplicationContext(), session.getSessionToken());
                if (urlhttp) {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(audioUrl);
                } else {
                    player.setDataSource(getApplicationContext(), uri);
                }
                // Preparation runs in the background, and onPrepared starts the track when it is
                // ready.
                player.prepareAsync();
                // An exception from setting the speed here falls into the catch below, after
                // prepareAsync has already been called.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when setup failed or no audio was given, so notification actions are still
        // handled.
        handleMediaAction(intent);
        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
