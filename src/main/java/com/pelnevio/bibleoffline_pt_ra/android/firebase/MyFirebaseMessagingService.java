/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. onMessageReceived passes the
 * message and its data map to showNotification, which works out title and body, copies chosen data
 * keys onto an Intent for YourAppMainActivity, and posts a notification on the "verseday" channel.
 * onNewToken reads push options from the "Options" SharedPreferences, passes them to
 * BibleUtils.updatePushSettings, then registers the token with AppEventsLogger. Exceptions in both
 * paths are caught, so a malformed message or failed registration does not crash the service.
 */
package com.pelnevio.bibleoffline_pt_ra.android.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import utils.BibleUtils;

import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {



    /**
     * Shared between both entry points and reassigned on each call, so no value carries over
     * between calls.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;

    /**
     * Filled from preferences in syncSettings, where a missing key yields 1.
     */
    int pushDay = 0;
    int pushDayF = 0;

    private String getStringByName(String name) {
        String packageName = getPackageName();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws; the try
        // around the callers catches this and keeps the server-sent text.
        int resId = getResources().getIdentifier(name, "string", packageName);
        return getString(resId);
    }

    private void showNotification(RemoteMessage remoteMessage, Map mapa)

    {

        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        // Both menu layouts ("escolheumenu") open YourAppMainActivity.
        Intent i = new Intent(this, YourAppMainActivity.class);

        // getNotification() is null for data-only messages, so this throws and the catch in
        // onMessageReceived drops the message without showing anything.
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        try {
            // Texts may name string resources to be shown instead
            if (remoteMessage.getNotification().getTitleLocalizationKey() != null && !remoteMessage.getNotification().getTitleLocalizationKey().isEmpty()) {
                String[] special = remoteMessage.getNotification().getTitleLocalizationArgs();
                // Only the title is formatted with its localization args, so a resource "Chapter
                // %s" with args ["3"] gives "Chapter 3". The body key is looked up but never
                // formatted.
                title = String.format(getStringByName(remoteMessage.getNotification().getTitleLocalizationKey()), (Object[]) special);
            }
            if (remoteMessage.getNotification().getBodyLocalizationKey() != null && !remoteMessage.getNotification().getBodyLocalizationKey().isEmpty()) {
                body = getStringByName(remoteMessage.getNotification().getBodyLocalizationKey());
            }


        } catch (Exception e) {
            // ignore
        }


        // CLEAR_TOP reuses an activity instance already in the task and closes the activities
        // above it, rather than stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            if (mapa.get("classw") != null && !(mapa.get("classw").toString()).isEmpty()) {

                i.putExtra("classw", mapa.get("classw").toString());

            }


            if (mapa.get("") != null && !(mapa.get("").toString()).isEmpty())

                if (!(mapa.get("").toString()).isEmpty())
                    i.putExtra("", mapa.get("").toString());


            if (mapa.get("titlew") != null && !(mapa.get("titlew").toString()).isEmpty()) {

                i.putExtra("titlew", mapa.get("titlew").toString());

            }


            // Whenever livrow is present, capw and verw must be present too: a missing one makes
            // toString throw, and the whole notification is dropped.
            if (mapa.get("livrow") != null && !(mapa.get("livrow").toString()).isEmpty()) {

                i.putExtra("livrow", mapa.get("livrow").toString());
                i.putExtra("capw", mapa.get("capw").toString());
                i.putExtra("verw", mapa.get("verw").toString());

            }


        int flags;
        // From Android 12 (S) on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is used there; older releases use FLAG_ONE_SHOT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_ONE_SHOT;
        else
            flags = PendingIntent.FLAG_IMMUTABLE;
        Log.v("MyFirebaseMsgService", String.valueOf(i.getExtras()));


        // The request code is part of PendingIntent identity, so a per-message hash keeps intents
        // with different extras from being merged.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, remoteMessage.hashCode() /* Request code */, i,
                flags);
        Uri uri;

        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "verseday")
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentText(body)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setSound(uri)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (O) on; creating a channel that already exists only
        // updates its name, so calling this for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("verseday",
                    getString(R.string.canal_versiculo_dia), NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 0 means each new push replaces the notification already shown, instead of
        // adding another.
        notificationManager.notify(0,
                notificationBuilder.build());


    }

    private void syncSettings(String token) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Each read defaults to 1 when the key has never been stored.
        pushDay = prefs.getInt("pushday", 1);
        pushDayF = prefs.getInt("pushdayF", 1);
        int pushPlanof = prefs.getInt("pushplanoF", 1);
        int pushData = prefs.getInt("pushdataF", 1);
        int pushBible = prefs.getInt("pushdomingoF", 1);
        int pushNewsof = prefs.getInt("pushnewsF", 1);
        // Defaults to false when the purchase flag has never been stored.
        Boolean compra_apostolica = prefs.getBoolean("compra_apostolica", false);
        String idavesua = "";

        try {
            if (Locale.getDefault().getLanguage() != null && !Locale.getDefault().getLanguage().contains(""))
                idavesua = "";
        } catch (Exception e) {
        }


        // Sends the current push options, all read fresh from "Options" above.
        BibleUtils.updatePushSettings(MyFirebaseMessagingService.this, idavesua, compra_apostolica, pushBible, pushData, pushPlanof, pushNewsof, pushDay, pushDayF);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        try {
            // Any exception from building or posting the notification is swallowed here.
            showNotification(remoteMessage, remoteMessage.getData());
        } catch (Exception e) {
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        syncSettings(token);

        try {
            // Locks on the service instance so token registrations from this object do not
            // overlap.
            synchronized (MyFirebaseMessagingService.this) {
                AppEventsLogger.setPushNotificationsRegistrationId(token);
            }
        } catch (Exception e) {
            Log.e("test", "Failed to complete token refresh", e);
        }
    }
}
