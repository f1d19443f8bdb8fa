package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.model.RowItem;

@RunWith(RobolectricTestRunner.class)
public class PlanStepsTest {

    static RowItem step(String kind, String name, String nota) {
        RowItem item = new RowItem();
        item.setNamecod(kind);
        item.setName(name);
        item.setNota(nota);
        item.setTitulobtn("NULO");
        item.setLinkbtn("NULO");
        return item;
    }

    @Test
    public void textVideoAndImageStepsChainAndMarkEachRead() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent reminder = new Intent(app, Notification_Plano_Receiver.class);
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, 0, 86400000L,
                PendingIntent.getBroadcast(app, "internet_caminho".hashCode(), reminder, PendingIntent.FLAG_IMMUTABLE));

        ArrayList<RowItem> steps = new ArrayList<>();
        steps.add(step("texto", "Boas-vindas", "<p>Comece aqui.</p>"));
        steps.add(step("video", "Vídeo do dia", "abc123"));
        steps.add(step("imagem", "Imagem do dia", "https://images.example/dia2.jpg"));
        // As the day list sends it: the last day (index 1 of 2) of an online plan, first step.
        Intent intent = new Intent(app, DevPlanoTextoActivity.class)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 1)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 2)
                .putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, steps);

        DevPlanoTextoActivity text = Robolectric.buildActivity(DevPlanoTextoActivity.class, intent).setup().get();
        assertEquals("Comece aqui.", ((TextView) text.findViewById(R.id.devocional)).getText().toString().trim());
        text.findViewById(R.id.fabava).performClick();
        assertTrue(prefs.getBoolean("internet_caminho_1_0", false));
        Intent toVideo = shadowOf(text).getNextStartedActivity();
        assertEquals(VideoPlanoActivity.class.getName(), toVideo.getComponent().getClassName());

        VideoPlanoActivity video = Robolectric.buildActivity(VideoPlanoActivity.class, toVideo).setup().get();
        assertEquals("Vídeo do dia", video.getTitle().toString());
        video.findViewById(R.id.youtube_play).performClick();
        Intent player = shadowOf(video).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=abc123", player.getDataString());
        video.findViewById(R.id.fab_next).performClick();
        assertTrue(prefs.getBoolean("internet_caminho_1_1", false));
        Intent toImage = shadowOf(video).getNextStartedActivity();
        assertEquals(ImagemPlanoActivity.class.getName(), toImage.getComponent().getClassName());

        ImagemPlanoActivity image = Robolectric.buildActivity(ImagemPlanoActivity.class, toImage).setup().get();
        assertEquals("Imagem do dia", image.getTitle().toString());
        image.findViewById(R.id.fab).performClick();
        assertTrue(prefs.getBoolean("internet_caminho_1_2", false));
        assertTrue(image.isFinishing());
        // The last step of the last day cancels the plan's daily reminder.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void audioStepPlaysItsDownloadedFileAndMarksItRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        File audio = new File(app.getExternalFilesDir(null), "/" + app.getPackageName() + "/biblegym/salmo23.mp3");
        audio.getParentFile().mkdirs();
        audio.createNewFile();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class),
                Robolectric.buildService(AudioPlaybackService.class).create().get().onBind(new Intent()));

        ArrayList<RowItem> steps = new ArrayList<>();
        steps.add(step("audio", "Salmo 23 narrado", "salmo23"));
        Intent intent = new Intent(app, AudioPlanoActivity.class)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 2)
                .putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, steps);
        AudioPlanoActivity activity = Robolectric.buildActivity(AudioPlanoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Salmo 23 narrado", ((TextView) activity.findViewById(R.id.audioTitleTextView)).getText().toString());

        activity.findViewById(R.id.mediaPlayButton).performClick();
        Intent play = shadowOf(activity).getNextStartedService();
        while (play != null && !"action_play".equals(play.getAction())) play = shadowOf(activity).getNextStartedService();
        assertEquals("action_play", play.getAction());
        assertEquals("/" + app.getPackageName() + "/biblegym/salmo23.mp3", play.getStringExtra("audio_url"));
        assertEquals(1.0f, play.getFloatExtra("speed", 0f), 0f);

        activity.findViewById(R.id.nextActionButton).performClick();
        assertTrue(prefs.getBoolean("internet_caminho_0_0", false));
        assertTrue(activity.isFinishing());
    }
}
