package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.fragment;
import static testing.Screens.list;
import static testing.Screens.row;
import static testing.Screens.shownTexts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.StandInSignInActivity;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.audio.download.VersionListFragment;
import testing.LocalServer;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class SubApostolicaActivityTest {

    private Context context;
    private SharedPreferences options;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        testing.Providers.start(context);
        options = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        server = new LocalServer(context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent fromVersionsList() {
        LangNewActivity lang = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        int apoRow = Arrays.asList(context.getResources().getStringArray(R.array.pref_lang_new)).indexOf("apostolica;Bíblia Apostólica;APO;Português");
        RecyclerView list = list(fragment(lang, VersionListFragment.class));
        list.scrollToPosition(apoRow);
        list = list(fragment(lang, VersionListFragment.class));
        row(list, apoRow).performClick();
        Intent next = shadowOf(lang).getNextStartedActivity();
        assertEquals(SubApostolicaActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void unpaid_subscribeScreenShowsNoPrice_subscribeAndRestoreStayUnpaid() throws Exception {
        Intent open = fromVersionsList();
        assertFalse(open.hasExtra("download"));
        SubApostolicaActivity sub = Robolectric.buildActivity(SubApostolicaActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) sub.findViewById(R.id.apo_price)).getText().toString());
        assertEquals("Assine e ganhe 30 dias", ((Button) sub.findViewById(R.id.btnSub2)).getText().toString());

        sub.findViewById(R.id.btnSub).performClick();
        shadowOf(sub).getOptionsMenu().findItem(R.id.restore_menu).getActionView().findViewById(R.id.restore_mode_niv).performClick();
        Wait.until(() -> shownTexts(sub).contains("Nenhuma compra encontrada para restaurar."));
        assertFalse(options.getBoolean("compra_apostolica", false));
        assertFalse(new File(context.getFilesDir(), "DownloadedZip").exists());
    }

    @Test
    public void withAPurchase_theEditionDownloadsUnzipsAndInstalls_thenAsksToSignIn() throws Exception {
        options.edit().putBoolean("compra_apostolica", true).commit();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("bancodedados/apostolica.sql"));
            out.write(LocalServer.database(context, "43N", 3, 16, "Porque Deus amou o mundo (APO)"));
            out.putNextEntry(new ZipEntry("hash/hash.txt"));
            out.write("bee2b62a26f5b2aad6b1e42a2e4aa1e8".getBytes("UTF-8"));
        }
        server.serve("/tapostolica/apostolica.zip", zip.toByteArray());

        Intent open = fromVersionsList();
        assertTrue(open.getBooleanExtra("download", false));
        SubApostolicaActivity sub = Robolectric.buildActivity(SubApostolicaActivity.class, open).setup().get();
        Wait.until(() -> "apostolica".equals(options.getString("versaob", null)));

        assertEquals("bee2b62a26f5b2aad6b1e42a2e4aa1e8", new String(Files.readAllBytes(
                new File(context.getFilesDir(), "unzipFolder/files/hash/hash.txt").toPath()), "UTF-8"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("apostolica.split").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT texto FROM bible WHERE livro = ?", new String[]{"43N"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Porque Deus amou o mundo (APO)", c.getString(0));
        }
        ShadowActivity.IntentForResult signIn = shadowOf(sub).getNextStartedActivityForResult();
        assertEquals(StandInSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(101, signIn.requestCode);
    }
}
