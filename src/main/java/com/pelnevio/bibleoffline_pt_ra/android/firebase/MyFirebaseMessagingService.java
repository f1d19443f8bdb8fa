package com.pelnevio.bibleoffline_pt_ra.android.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.facebook.appevents.o_2;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import utils.BibleUtils;

import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;

    int pushDay = 0;
    int pushDayF = 0;

    private String getStringByName(String name) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(name, "string", packageName);
        return getString(resId);
    }

    private void showNotification(RemoteMessage remoteMessage, Map mapa)

    {

        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        Integer escolheuMenu = prefs.getInt("escolheumenu", 1);
        Intent i = new Intent(this, YourAppMainActivity.class);
        if (escolheuMenu == 1)
            i = new Intent(this, YourAppMainActivityDrawer.class);

        String title = remoteMessage.b2().a();
        String body = remoteMessage.b2().e();

        try {
            // Texts may name string resources to be shown instead
            if (remoteMessage.b2().c() != null && !remoteMessage.b2().c().isEmpty()) {
                String[] special = remoteMessage.b2().b();
                title = String.format(getStringByName(remoteMessage.b2().c()), special[0], special[1]);
            }
            if (remoteMessage.b2().f() != null && !remoteMessage.b2().f().isEmpty()) {
                body = getStringByName(remoteMessage.b2().f());
            }


        } catch (Exception e) {
            // ignore
        }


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


            if (mapa.get("livrow") != null && !(mapa.get("livrow").toString()).isEmpty()) {

                i.putExtra("livrow", mapa.get("livrow").toString());
                i.putExtra("capw", mapa.get("capw").toString());
                i.putExtra("verw", mapa.get("verw").toString());

            }


        int flags;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_ONE_SHOT;
        else
            flags = PendingIntent.FLAG_IMMUTABLE;
        Log.v("MyFirebaseMsgService", i.getExtras().toString());


        PendingIntent pendingIntent = PendingIntent.getActivity(this, remoteMessage.hashCode() /* Request code */, i,
                flags);
        Uri uri;

        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "verseday")
                    .A(R.drawable.ic_stat_notify)
                    .m(body)
                    .l(title)
                    .f(true)
                    .B(uri)
                    .i(Color.parseColor(""))
                    .k(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0,
                notificationBuilder.c());


    }

    private void syncSettings(String token) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        pushDay = prefs.getInt("pushday", 1);
        pushDayF = prefs.getInt("pushdayF", 1);
        int pushPlanof = prefs.getInt("pushplanoF", 1);
        int pushData = prefs.getInt("pushdataF", 1);
        int pushBible = prefs.getInt("pushdomingoF", 1);
        int pushNewsof = prefs.getInt("pushnewsF", 1);
        Boolean compra_apostolica = prefs.getBoolean("compra_apostolica", false);
        String idavesua = "";

        try {
            if (Locale.getDefault().getLanguage() != null && !Locale.getDefault().getLanguage().contains(""))
                idavesua = "";
        } catch (Exception e) {
        }


        BibleUtils.updatePushSettings(MyFirebaseMessagingService.this, idavesua, compra_apostolica, pushBible, pushData, pushPlanof, pushNewsof, pushDay, pushDayF);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.a2());

        try {
            showNotification(remoteMessage, remoteMessage.Z1());
        } catch (Exception e) {
        }
    }

    @Override
    public void s(String s) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + s);
        syncSettings(s);

        try {
            synchronized (MyFirebaseMessagingService.this) {
                o_2.g(s);
            }
        } catch (Exception e) {
            Log.e("test", "Failed to complete token refresh", e);
        }
    }
}
