package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario;

import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.ComposeTestSupportKt.forgetEarlierApplications;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.ComposeTestSupportKt.idle;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.ComposeTestSupportKt.nodes;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.ComposeTestSupportKt.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalProgress;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.WeekDayInfo;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.worker.DevotionalNotificationWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlinx.coroutines.Dispatchers;

@RunWith(RobolectricTestRunner.class)
public class DevotionalStatsActivityTest {

    private static final String WORK = "devotional_daily_notification_work";
    private Application app;

    @Before
    public void setUp() {
        forgetEarlierApplications();
        // WorkManager starts as its start-up provider starts it on a device.
        Robolectric.setupContentProvider(InitializationProvider.class);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void toggleNotifications(DevotionalStatsActivity activity) {
        for (SemanticsNode node : nodes(activity)) {
            if (SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getToggleableState()) != null) {
                SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
                idle();
                return;
            }
        }
        throw new AssertionError("no switch");
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get();
    }

    /** Runs the worker as WorkManager would and says whether it posted the daily notification. */
    private boolean workerPostsNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Executor executor = Executors.newSingleThreadExecutor();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.getDefault(),
                new WorkManagerTaskExecutor(executor), null, null, null);
        new DevotionalNotificationWorker(app, params).startWork().get();
        return shadowOf(manager).getNotification(1001) != null;
    }

    @Test
    public void statsAndTheNotificationSwitchDriveTheDailyNotification() throws Exception {
        new DevotionalProgress(app).save(new WeekDayInfo(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), true, true));
        DevotionalStatsActivity activity = Robolectric.buildActivity(DevotionalStatsActivity.class).setup().get();
        idle();
        assertTrue(texts(activity).toString(), texts(activity).contains("Sequência atual: 1 dias"));
        assertTrue(workerPostsNotification());

        toggleNotifications(activity);
        assertFalse(app.getSharedPreferences("Options", 0).getBoolean("notification_enabled", true));
        assertFalse(workerPostsNotification());

        toggleNotifications(activity);
        assertTrue(app.getSharedPreferences("Options", 0).getBoolean("notification_enabled", false));
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
        toggleNotifications(activity);
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    }
}
