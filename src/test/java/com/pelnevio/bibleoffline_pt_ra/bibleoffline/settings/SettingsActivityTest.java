package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth.FirebaseTestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context app;
    private SharedPreferences options;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FirebaseTestApp.init(app);
        options = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    /** Opens the settings as the profile hub does: the general page, no header list. */
    private void open() {
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private ListView list() {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    private int position(String key) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError(key);
    }

    private void tap(String key) {
        int i = position(key);
        list().performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(String key, int entry) {
        tap(key);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void slideRight(String key) {
        ListView list = list();
        View row = list.getChildAt(position(key) - list.getFirstVisiblePosition());
        SeekBar bar = findSeekBar(row);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar bar = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) return bar;
            }
        }
        return null;
    }

    @Test
    public void nightModeSortFontSpacingTitlesAndAudioSpeed_areStoredForTheApp() {
        options.edit().putInt("sort", 1).putFloat("fonte", 18).commit();
        open();
        // the first visit carries the old Options values over into the switches
        assertTrue(((SwitchPreference) fragment.findPreference("NEW_sort")).isChecked());

        tap("NEW_modo");
        assertEquals(1, options.getInt("modo", 0));
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap("NEW_sort");
        assertEquals(0, options.getInt("sort", 1));
        tap("NEW_rtitulos");
        assertEquals(1, options.getInt("rtitulos", 0));
        slideRight("NEW_fonte");
        assertEquals(20f, options.getFloat("fonte", 0), 0);
        assertEquals("Tamanho da fonte: 20", fragment.findPreference("NEW_fonte").getSummary().toString());
        slideRight("NEW_espac");
        assertEquals(1, options.getInt("espac", 0));
        choose("NEW_fonte_tipo", 3);
        assertEquals(3, options.getInt("fonte_tipo", 0));
        assertEquals("Serifa", fragment.findPreference("NEW_fonte_tipo").getSummary().toString());
        choose("NEW_speed_tipo", 4);
        assertEquals(1.5f, options.getFloat("speed_tipo", 0), 0);
    }

    @Test
    public void notificationSwitches_storeTheChoice() {
        open();
        tap("NEW_pushdayF");
        tap("NEW_pushplanoF");
        tap("NEW_pushblogF");

        assertEquals(1, options.getInt("pushdayF", 0));
        assertEquals(1, options.getInt("pushplanoF", 0));
        assertEquals(0, options.getInt("pushblogF", 1));
    }

    @Test
    public void restorePurchases_unpaidStaysUnpaid_aPurchaseOnTheAccountIsRestored() {
        open();
        tap("NEW_restore_purchase");
        assertFalse(options.getBoolean("compra_noads", false));
        assertFalse(options.getBoolean("compra_msg", false));
        assertFalse(options.getBoolean("compra_niv", false));

        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "").getResult().getUser().getUid();
        Map<String, Object> purchases = new HashMap<>();
        purchases.put("noads", true);
        purchases.put("msgpt", false);
        FirebaseDatabase.getInstance().getReference("users").child(uid).updateChildren(purchases);
        tap("NEW_restore_purchase");

        assertTrue(options.getBoolean("compra_noads", false));
        assertFalse(options.getBoolean("compra_msg", false));
        assertFalse(options.getBoolean("compra_niv", false));
    }

    @Test
    public void resetPlan_removesThePlanAndOpensThePlansTab() {
        options.edit().putInt("plano_livro", 3).putInt("plano_cap", 2).putString("i_plano_r_sel", "1;0")
                .putInt("readtotal_01O", 5).commit();
        open();
        tap("NEW_zeraplano");

        assertFalse(options.contains("plano_livro") || options.contains("plano_cap") || options.contains("i_plano_r_sel"));
        assertEquals(5, options.getInt("readtotal_01O", 0));
        assertEquals("plano", shadowOf(activity).getNextStartedActivity().getStringExtra("classw"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NEW_rjesus", false));
    }
}
