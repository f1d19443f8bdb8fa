package com.pelnevio.bibleoffline_pt_ra.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import utils.BibleUtils;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /** A notification message as FCM delivers it to the app in the foreground. */
    private Notification receive(Map<String, String> fields) {
        Map<String, String> data = new HashMap<>(fields);
        data.put("gcm.n.e", "1");
        service.onMessageReceived(new RemoteMessage.Builder("to").setData(data).build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void pushWithAVerse_opensTheMainScreenAtIt() {
        Map<String, String> data = new HashMap<>();
        data.put("gcm.n.title", "Versículo do dia");
        data.put("gcm.n.body", "João 3.16");
        data.put("livrow", "43N");
        data.put("capw", "3");
        data.put("verw", "16");
        Notification notification = receive(data);

        assertEquals("Versículo do dia", shadowOf(notification).getContentTitle().toString());
        assertEquals("João 3.16", shadowOf(notification).getContentText().toString());
        assertEquals("verseday", notification.getChannelId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("43N 3 16", opens.getStringExtra("livrow") + " " + opens.getStringExtra("capw") + " " + opens.getStringExtra("verw"));
    }

    @Test
    public void plainPush_withNoDataFields_isPosted() {
        Map<String, String> data = new HashMap<>();
        data.put("gcm.n.title", "Bom dia");
        data.put("gcm.n.body", "Leia o versículo de hoje");
        Notification notification = receive(data);

        assertEquals("Bom dia", shadowOf(notification).getContentTitle().toString());
        assertEquals("Leia o versículo de hoje", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void titleAndBodyNamingStringResources_useThoseStrings() {
        Map<String, String> data = new HashMap<>();
        data.put("gcm.n.body", "body");
        data.put("gcm.n.title_loc_key", "app_name"); // no arguments
        data.put("gcm.n.body_loc_key", "fechar_titulo");
        data.put("classw", "plano");
        Notification notification = receive(data);

        assertEquals("Bíblia Offline", shadowOf(notification).getContentTitle().toString());
        assertEquals("Deseja sair do aplicativo?", shadowOf(notification).getContentText().toString());
        assertEquals("plano", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("classw"));
    }

    @Test
    public void newToken_updatesThePushSettings() throws Exception {
        // Firebase keeps its app and topic store in statics, which outlive the Application of earlier tests
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.callStaticMethod(Class.forName("com.google.firebase.messaging.TopicsStore"), "clearCaches");
        FirebaseApp.initializeApp(app);
        app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                .putInt("pushnewsF", 0).putBoolean("compra_apostolica", true).commit();

        service.onNewToken("token-1");

        // Firebase Messaging queues the topic changes (on its threads and the main one) until it reaches its server
        String subscribeDaily = "S!verseday" + BibleUtils.toPushHour(14) + ",";
        SharedPreferences queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !queue.getString("topic_operation_queue", "").endsWith(subscribeDaily); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String operations = queue.getString("topic_operation_queue", "");
        assertTrue(operations, operations.endsWith(subscribeDaily));
        assertTrue(operations, operations.contains("S!ENdomingo,") && operations.contains("U!ENnews,")
                && operations.contains("S!apostolica,"));
    }
}
