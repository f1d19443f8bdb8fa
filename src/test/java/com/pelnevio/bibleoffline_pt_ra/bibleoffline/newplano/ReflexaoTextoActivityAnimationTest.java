package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.BibleUtils;

@RunWith(RobolectricTestRunner.class)
public class ReflexaoTextoActivityAnimationTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static ReflexaoTextoActivityAnimation open(String plan, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReflexaoTextoActivityAnimation.class)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, plan)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, plan);
        ReflexaoTextoActivityAnimation activity = Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsThePlanWithDatedDayTabsAndChecksItems() {
        ReflexaoTextoActivityAnimation activity = open("inicio", "Primeiros passos");

        long start = prefs.getLong("inicio_date", 0);
        assertTrue(start > 0);
        TabLayout tabs = activity.findViewById(R.id.tabanim_tabs);
        assertEquals(3, tabs.getTabCount());
        String secondDay = new SimpleDateFormat("MMM dd").format(BibleUtils.addDays(new Date(start), 1));
        assertEquals("2\n" + secondDay, tabs.getTabAt(1).getText().toString());
        assertEquals("Dia 1 de 3", ((TextView) activity.findViewById(R.id.dayCounterText)).getText().toString());
        assertEquals("Você está em dia com o plano", ((Button) activity.findViewById(R.id.diasfaltaplano)).getText().toString());

        RecyclerView day = ((ViewPager) activity.findViewById(R.id.tabanim_viewpager)).getChildAt(0).findViewById(R.id.myList);
        assertEquals("Gênesis 1", ((TextView) day.getChildAt(0).findViewById(R.id.textViewBook)).getText().toString());
        ((CheckBox) day.getChildAt(0).findViewById(R.id.checkBox)).performClick();
        assertTrue(prefs.getBoolean("inicio_0_0", false));

        day.getChildAt(0).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewPlanoTexto.class.getName(), reader.getComponent().getClassName());
        assertEquals("inicio", reader.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));
        assertEquals(0, reader.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, -1));
    }

    @Test
    public void anApostolicaPlanShowsItsOwnTitle() {
        ReflexaoTextoActivityAnimation activity = open("apo_cartas", "Cartas de Paulo");

        assertEquals("Cartas de Paulo", ((TextView) activity.findViewById(R.id.string_titulo)).getText().toString());
        assertEquals("Fé e graça em duas leituras", ((TextView) activity.findViewById(R.id.string_descricao)).getText().toString());
        assertEquals("Cartas de Paulo", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsingToolbarLayout)).getTitle().toString());
    }

    @Test
    public void countsMissedDaysFromTheStartDate() {
        prefs.edit().putLong("inicio_date", BibleUtils.addDays(new Date(), -2).getTime())
                .putBoolean("inicio_0_0", true).commit();

        ReflexaoTextoActivityAnimation activity = open("inicio", "Primeiros passos");

        assertEquals("Dia 3 de 3", ((TextView) activity.findViewById(R.id.dayCounterText)).getText().toString());
        assertEquals("1 dias em atraso", ((Button) activity.findViewById(R.id.diasfaltaplano)).getText().toString());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.tabanim_viewpager)).getCurrentItem());
    }

    @Test
    public void todayReadDoesNotHideAnEarlierMissedDay() {
        prefs.edit().putLong("inicio_date", BibleUtils.addDays(new Date(), -1).getTime())
                .putBoolean("inicio_1_0", true).commit();

        ReflexaoTextoActivityAnimation activity = open("inicio", "Primeiros passos");

        assertEquals("Dia 2 de 3", ((TextView) activity.findViewById(R.id.dayCounterText)).getText().toString());
        assertEquals("1 dias em atraso", ((Button) activity.findViewById(R.id.diasfaltaplano)).getText().toString());
    }

    @Test
    public void removingAPlanKeepsThePlanWhoseIdItPrefixes() {
        prefs.edit().putBoolean("inicio_0_0", true).putBoolean("inicio_devotional_0", true)
                .putBoolean("inicio2_0_0", true).putLong("inicio2_date", 1L).commit();
        ReflexaoTextoActivityAnimation activity = open("inicio", "Primeiros passos");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.removeplano));

        assertFalse(prefs.contains("inicio_0_0"));
        assertFalse(prefs.contains("inicio_devotional_0"));
        assertFalse(prefs.contains("inicio_date"));
        assertTrue(prefs.getBoolean("inicio2_0_0", false));
        assertEquals(1L, prefs.getLong("inicio2_date", 0));
    }

    @Test
    public void eraseHistoryAndRemovePlanDropItsKeys() {
        prefs.edit().putLong("inicio_date", BibleUtils.addDays(new Date(), -1).getTime())
                .putBoolean("inicio_0_0", true).putBoolean("esperanca_0_0", true).commit();
        ReflexaoTextoActivityAnimation activity = open("inicio", "Primeiros passos");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.erasehistory));
        assertFalse(prefs.contains("inicio_0_0"));
        assertFalse(prefs.contains("inicio_date"));
        assertTrue(activity.isFinishing());
        assertEquals(ReflexaoTextoActivityAnimation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean("inicio_1_0", true).commit();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.removeplano));
        assertFalse(prefs.contains("inicio_1_0"));
        assertTrue(prefs.getBoolean("esperanca_0_0", false));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity", home.getComponent().getClassName());
        assertEquals("newplano", home.getStringExtra("classw"));
    }

    @Test
    public void reminderIsSetAndCancelledAndTheReceiverPostsIt() {
        ReflexaoTextoActivityAnimation activity = open("inicio", "Primeiros passos");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ativa_not));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(1, prefs.getInt("pushplanoF", 0));

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new Notification_Plano_Receiver().onReceive(activity, fired);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification("inicio".hashCode());
        assertEquals("Primeiros passos", posted.extras.getString(Notification.EXTRA_TITLE));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.deativa_not));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
