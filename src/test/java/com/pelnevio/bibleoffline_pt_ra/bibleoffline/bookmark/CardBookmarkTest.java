package com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CardBookmarkTest {

    private Locale before;

    @Before
    public void portuguese() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        // What the manifest's FacebookInitProvider does on a device (Robolectric starts no providers by itself).
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        prefs().edit().putBoolean("compra_noads", true)
                .putString("bookmark_42_3_16", "1").putString("bookmark_0_1_1", "1")
                .putString("cores_18_23_1", "amarelo").commit();
    }

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private CardBookmark open(int position) {
        prefs().edit().putInt("posicao", position).commit();
        CardBookmark activity = Robolectric.buildActivity(CardBookmark.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private RecyclerView list(CardBookmark activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookmarksAndColourMarkersListTheirVersesAndATapOpensTheMainScreen() {
        CardBookmark activity = open(0);
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Gênesis 1:1", text(first, R.id.title));
        assertEquals("No princípio, criou Deus os céus e a terra.", text(first, R.id.nota));
        assertEquals("João 3:16", text(list.getChildAt(1), R.id.title));

        list.getChildAt(1).findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                opened.getComponent().getClassName());
        assertEquals("43N", prefs().getString("livro", ""));
        assertEquals(3, prefs().getInt("cap", 0));
        assertEquals(16, prefs().getInt("ver", 0));

        RecyclerView yellow = list(open(1));
        assertEquals(1, yellow.getAdapter().getItemCount());
        assertEquals("Salmos 23:1", text(yellow.getChildAt(0), R.id.title));
        assertEquals("Amarelo", text(yellow.getChildAt(0), R.id.typeLabel));
        assertEquals("O Senhor é o meu pastor; nada me faltará.", text(yellow.getChildAt(0), R.id.nota));
    }

    @Test
    public void deleteOneThenDeleteAll() {
        CardBookmark activity = open(0);
        list(activity).getChildAt(0).findViewById(R.id.imageErase).performClick();
        confirm();
        assertFalse(prefs().contains("bookmark_0_1_1"));
        assertEquals(1, list(activity).getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.erasebookmark);
        confirm();
        for (String key : prefs().getAll().keySet()) {
            assertFalse(key, key.startsWith("bookmark_") || key.startsWith("cores_"));
        }
    }

    @Test
    public void customMarkerListsItsVersesAndCanBeErased() {
        prefs().edit().putStringSet("coresCustom", new HashSet<>(Collections.singleton("FF8800")))
                .putString("namemarker_FF8800", "Estudo").putString("cores_42_3_16", "FF8800").commit();
        CardBookmark activity = open(8);
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Estudo", text(list.getChildAt(0), R.id.typeLabel));

        shadowOf(activity).clickMenuItem(R.id.erasemarker);
        confirm();
        assertFalse(prefs().contains("cores_42_3_16"));
        assertFalse(prefs().contains("namemarker_FF8800"));
        assertTrue(prefs().getStringSet("coresCustom", null).isEmpty());
        assertTrue(prefs().contains("cores_18_23_1"));
        assertEquals(0, prefs().getInt("posicao", -1));
    }

    @Test
    public void pickingAnotherMarkerInTheSpinner_keepsTheScreenOpen() {
        CardBookmark activity = open(0);
        Spinner spinner = activity.findViewById(R.id.bookmark_mode_spinner);
        assertTrue(spinner.getRootView() == activity.getWindow().getDecorView());

        activity.onItemSelected(spinner, spinner, 1, 1);
        assertFalse(activity.isFinishing());
        assertEquals(1, prefs().getInt("posicao", -1));
    }
}
