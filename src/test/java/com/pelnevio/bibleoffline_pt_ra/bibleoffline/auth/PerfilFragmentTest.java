package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.FirebaseApp;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PerfilFragmentTest {

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Firebase keeps its apps in statics, which outlive the Application of earlier tests.
        FirebaseApp.clearInstancesForTest();
        testing.Providers.start(app);
        // Genesis read in full: 50 of the Bible's 1189 chapters
        app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                .putInt("readtotal_01O", 50).putBoolean("compra_noads", true).commit();
    }

    /** The home screen with its profile tab chosen in the bottom navigation. */
    static YourAppMainActivity profileTab() {
        YourAppMainActivity home = Robolectric.buildActivity(YourAppMainActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.perfil_menu);
        shadowOf(Looper.getMainLooper()).idle();
        // what the home started on its own (a rating prompt, the first-run screens) is not the tab's
        while (shadowOf(home).getNextStartedActivity() != null) { }
        return home;
    }

    static Intent signIn(Intent request, String name) {
        Activity signIn = Robolectric.buildActivity(StandInSignInActivity.class,
                new Intent(request).putExtra(StandInSignInActivity.EXTRA_NAME, name)).setup().get();
        return shadowOf(signIn).getResultIntent();
    }

    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next.getComponent().getClassName();
    }

    static void tapRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void tab_signsInThroughTheStandIn_showsNameAndProgress_rowsOpenTheirScreens() {
        YourAppMainActivity host = profileTab();
        TextView name = host.findViewById(R.id.tvName);
        assertEquals("Bíblia Offline", name.getText().toString());
        assertEquals("Toque para entrar", ((TextView) host.findViewById(R.id.tvEmail)).getText().toString());
        assertEquals(" 4% ", ((TextView) host.findViewById(R.id.ParaTV)).getText().toString());
        assertEquals("  Perfil", ((Toolbar) host.findViewById(R.id.toolbar)).getTitle().toString());

        host.findViewById(R.id.perfil).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(StandInSignInActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, signIn(request.intent, "Maria"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Maria", name.getText().toString());
        assertEquals("Toque para editar", ((TextView) host.findViewById(R.id.tvEmail)).getText().toString());
        host.findViewById(R.id.perfil).performClick();
        assertEquals(LoginProfileActivity.class.getName(), nextStarted(host));
        String[] opens = {
                "com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity",
                "com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity",
                "com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark",
                "com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark",
                "com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote",
                "com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity",
                "com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity",
                BackupActivity.class.getName()};
        for (int i = 0; i < opens.length; i++) {
            tapRow(host, i);
            assertEquals("row " + i, opens[i], nextStarted(host));
        }
        assertEquals(1, host.getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("posicao", -1));
    }

    @Test
    public void backupRowWhileSignedOut_asksForSignInFirstThenOpensBackup() {
        YourAppMainActivity host = profileTab();

        tapRow(host, 7);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(StandInSignInActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, signIn(request.intent, "Ana"));

        assertEquals(BackupActivity.class.getName(), nextStarted(host));
    }

    @Test
    public void activityForm_signedOutThenIn_rowsOpenTheirScreens() {
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        TextView name = perfil.findViewById(R.id.tvName);
        assertEquals("Bíblia Offline", name.getText().toString());
        assertEquals(" 4% ", ((TextView) perfil.findViewById(R.id.ParaTV)).getText().toString());

        perfil.findViewById(R.id.perfil).performClick();
        ShadowActivity.IntentForResult request = shadowOf(perfil).getNextStartedActivityForResult();
        shadowOf(perfil).receiveResult(request.intent, Activity.RESULT_OK, signIn(request.intent, "João"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("João", name.getText().toString());

        tapRow(perfil, 1);
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity", nextStarted(perfil));
        tapRow(perfil, 7);
        assertEquals(BackupActivity.class.getName(), nextStarted(perfil));
    }
}
