package com.pelnevio.hinario;

import static com.pelnevio.hinario.HinarioMainActivityTest.open;
import static com.pelnevio.hinario.HinarioMainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.NumberedAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HinarioTabMainActivityTest {

    private Locale before;

    @Before
    public void setUp() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    private static HinarioTabMainActivity openPicker() {
        HinarioMainActivity reader = open("cc", 1);
        reader.findViewById(R.id.hinariotit_mode_button).performClick();
        Intent picker = shadowOf(reader).getNextStartedActivity();
        HinarioTabMainActivity activity = Robolectric.buildActivity(HinarioTabMainActivity.class, picker).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView page(HinarioTabMainActivity activity, boolean numbers) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = pager.getChildAt(i).findViewById(R.id.myList);
            if (list.getAdapter() instanceof NumberedAdapter == numbers) return list;
        }
        throw new AssertionError("no page");
    }

    private static void tap(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row instanceof TextView ? (TextView) row : (TextView) ((ViewGroup) row).getChildAt(1);
            if (label.getText().toString().equals(text)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String hymn(HinarioTabMainActivity activity) {
        LinearLayout rows = activity.findViewById(R.id.linearLayout1);
        return ((TextView) rows.getChildAt(0)).getText().toString();
    }

    @Test
    public void picksAHymnByNumberOrByTitle() {
        HinarioTabMainActivity byNumber = openPicker();
        tap(page(byNumber, true), "3");
        assertEquals(3, prefs().getInt("hinoid", 0));
        assertTrue(hymn(byNumber).startsWith("A paz de Deus"));

        HinarioTabMainActivity byTitle = openPicker();
        tap(page(byTitle, false), "O bom Pastor");
        assertEquals(2, prefs().getInt("hinoid", 0));
        assertTrue(hymn(byTitle).startsWith("O meu Pastor me guia"));
    }

    @Test
    public void theOlderReaderThePickerOpens_wrapsAndSearches() {
        HinarioTabMainActivity activity = openPicker();
        prefs().edit().putBoolean("compra_noads", false).commit();
        tap(page(activity, true), "1");

        shadowOf(activity).clickMenuItem(R.id.hinario_voltar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(581, prefs().getInt("hinoid", 0));

        shadowOf(activity).clickMenuItem(R.id.hinario_pesquisa);
        shadowOf(Looper.getMainLooper()).idle();
        EditText words = activity.findViewById(R.id.textpesquisa);
        words.setText("Senhor");
        shadowOf(activity).setCurrentFocus(words);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.botaopesquisa).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = activity.findViewById(android.R.id.list);
        assertEquals("Louvor da manhã", results.getAdapter().getItem(0));
        results.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, prefs().getInt("hinoid", 0));
        assertTrue(hymn(activity).startsWith("Ao nascer do novo dia"));
    }

    @Test
    public void searchWorksWhenNoViewHasFocus() {
        HinarioTabMainActivity activity = openPicker();
        tap(page(activity, true), "1");
        shadowOf(activity).clickMenuItem(R.id.hinario_pesquisa);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.textpesquisa)).setText("Senhor");
        // no setCurrentFocus: nothing holds the focus, as after the keyboard was closed
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.botaopesquisa).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = activity.findViewById(android.R.id.list);
        assertEquals("Louvor da manhã", results.getAdapter().getItem(0));
    }
}
