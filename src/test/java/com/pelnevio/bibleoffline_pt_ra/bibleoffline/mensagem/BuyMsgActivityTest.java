package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem;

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
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import java.util.Arrays;

import app.audio.download.VersionListFragment;
import app.db.BibleDatabaseHelper;
import testing.LocalServer;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class BuyMsgActivityTest {

    private Context context;
    private SharedPreferences options;
    private LocalServer server;
    private int msgRow;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        testing.Providers.start(context);
        options = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        BibleDatabaseHelper helper = new BibleDatabaseHelper(context);
        helper.prepareDatabase();
        helper.close();
        server = new LocalServer(context);
        server.serve("/versions/msgpt.jpg", LocalServer.version(context, "43N", 3, 16, "Deus amou tanto o mundo (MSG)"));
        msgRow = Arrays.asList(context.getResources().getStringArray(R.array.pref_lang_new)).indexOf("msgpt;A Mensagem;MSG;Português");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void unpaid_theVersionOpensTheBuyScreen_noPrice_restoreFindsNothing_notDownloaded() throws Exception {
        LangNewActivity lang = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        RecyclerView list = list(fragment(lang, VersionListFragment.class));
        list.scrollToPosition(msgRow);
        list = list(fragment(lang, VersionListFragment.class));
        row(list, msgRow).performClick();
        Intent buyIntent = shadowOf(lang).getNextStartedActivity();
        assertEquals(BuyMsgActivity.class.getName(), buyIntent.getComponent().getClassName());

        BuyMsgActivity buy = Robolectric.buildActivity(BuyMsgActivity.class, buyIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, buy.findViewById(R.id.priceText).getVisibility());
        buy.findViewById(R.id.buyFab).performClick();
        shadowOf(buy).getOptionsMenu().findItem(R.id.restore_menu).getActionView().findViewById(R.id.restore_mode_niv).performClick();
        // the billing client answers from its own thread
        Wait.until(() -> shownTexts(buy).contains("Nenhuma compra encontrada para restaurar."));
        assertFalse(options.getBoolean("compra_msg", false));
        assertEquals(null, shadowOf(buy).getNextStartedActivity());
        assertEquals("acf", options.getString("versaob", null));
    }

    // a screen tall enough to show the Mensagem row, which the versions screen clicks for the user
    @Config(qualifiers = "w400dp-h1600dp")
    @Test
    public void withAPurchase_theVersionsScreenDownloadsAndInstallsMensagem() throws Exception {
        options.edit().putBoolean("compra_msg", true).commit();
        Intent afterPurchase = new Intent(context, LangNewActivity.class).putExtra("versaodownload", "msgpt");
        Robolectric.buildActivity(LangNewActivity.class, afterPurchase).setup();

        Wait.until(() -> "msgpt".equals(options.getString("versaob", null)));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(context.getString(R.string.db_name)).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT texto FROM bible WHERE livro = ? AND capitulo = ? AND versiculo = ?", new String[]{"43N", "3", "16"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Deus amou tanto o mundo (MSG)", c.getString(0));
        }
    }
}
