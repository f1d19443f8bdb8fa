package com.pelnevio.hinario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.db.BibleDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class HinarioMainActivityTest {

    private Locale before;

    @Before
    public void setUp() {
        // A Portuguese device copies the shipped database (other languages first try a download).
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        // The Facebook SDK starts as its provider starts it on a device; its own background work (fetching its
        // settings from Facebook's servers) is not run here.
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    static HinarioMainActivity open(String hymnal, int id) {
        prefs().edit().putString("hino", hymnal).putInt("hinoid", id).putBoolean("compra_noads", true).commit();
        HinarioMainActivity activity = Robolectric.buildActivity(HinarioMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String hymn(HinarioMainActivity activity) {
        LinearLayout rows = activity.findViewById(R.id.hymnLayout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) text.append(((TextView) rows.getChildAt(i)).getText());
        return text.toString();
    }

    @Test
    public void readsAHymnOfEachHymnal() {
        for (String hymnal : new String[]{"cc", "hc", "nc", "hcc", "ccb", "adv"}) {
            HinarioMainActivity activity = open(hymnal, 2);

            assertTrue(hymnal, hymn(activity).startsWith("O meu Pastor me guia"));
            assertEquals("O bom Pastor", ((TextView) activity.findViewById(R.id.hinariotit_mode_button)).getText().toString());
        }
    }

    @Test
    public void nextShowsTheFollowingHymn() {
        HinarioMainActivity activity = open("cc", 2);

        activity.findViewById(R.id.nextButton).performClick();

        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        HinarioMainActivity next = Robolectric.buildActivity(HinarioMainActivity.class, restart).setup().get();
        assertTrue(hymn(next).startsWith("A paz de Deus"));
    }

    @Test
    public void eachHymnalWrapsAtItsOwnEnd() {
        Map<String, Integer> ends = new LinkedHashMap<>();
        ends.put("cc", 581);
        ends.put("hc", 640);
        ends.put("nc", 400);
        ends.put("hcc", 613);
        ends.put("ccb", 450);
        ends.put("adv", 610);
        for (Map.Entry<String, Integer> end : ends.entrySet()) {
            open(end.getKey(), end.getValue()).findViewById(R.id.nextButton).performClick();
            assertEquals(end.getKey(), 1, prefs().getInt("hinoid", 0));

            open(end.getKey(), 1).findViewById(R.id.previousButton).performClick();
            assertEquals(end.getKey(), (int) end.getValue(), prefs().getInt("hinoid", 0));
        }
    }

    @Test
    public void shareSendsTheHymnWithItsRowsInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A hymn of two rows (stanzas), as the hymnal tables hold longer hymns.
        BibleDatabaseHelper helper = new BibleDatabaseHelper(context);
        helper.prepareDatabase();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("CREATE TABLE cc2 AS SELECT id, titulo, texto FROM cc");
        db.execSQL("DROP TABLE cc");
        db.execSQL("ALTER TABLE cc2 RENAME TO cc");
        db.execSQL("INSERT INTO cc VALUES (?, ?, ?)", new Object[]{3, "Paz de Deus", "\nSegunda estrofe."});
        helper.close();
        ComponentName messages = new ComponentName("com.example.mensagens", "com.example.mensagens.Enviar");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(messages);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(messages, send);
        HinarioMainActivity activity = open("cc", 3);

        shadowOf(activity).clickMenuItem(R.id.hinario_share);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView targets = chooser.getListView();
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(messages, sent.getComponent());
        assertEquals("A paz de Deus nos guarde\nno coração e no pensar;\nem tudo, com ação de graças,\nvamos a ele orar."
                + "\nSegunda estrofe.\nCantor Cristão - Bíblia Offline", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
