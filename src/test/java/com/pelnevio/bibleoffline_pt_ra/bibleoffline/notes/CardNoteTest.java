package com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CardNoteTest {

    private Locale before;

    @Before
    public void setUp() throws Exception {
        before = Locale.getDefault();
        // FileProvider caches its roots statically; each Robolectric test has new app directories.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Locale.setDefault(new Locale("pt", "BR"));
        // What the manifest's FacebookInitProvider does on a device (Robolectric starts no providers by itself).
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        prefs().edit().putBoolean("compra_noads", true)
                .putString("anotacoes_42_3_16", "Deus amou o mundo")
                .putString("anotacoes_0_1_1", "O começo de tudo").commit();
    }

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private CardNote open() {
        CardNote activity = Robolectric.buildActivity(CardNote.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void notesAreListedInBibleOrderSearchedAndDeleted() throws Exception {
        CardNote activity = open();
        RecyclerView list = activity.findViewById(R.id.cardList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Gênesis 1:1", title(list, 0));
        assertEquals("João 3:16", title(list, 1));
        assertEquals("Deus amou o mundo", ((TextView) list.getChildAt(1).findViewById(R.id.nota)).getText().toString());

        activity.onQueryTextChange("amou");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("João 3:16", title(list, 0));

        // Deleted from the search result, the note leaves the full list, a new search and the export.
        list.getChildAt(0).findViewById(R.id.imageErase).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("anotacoes_42_3_16"));
        activity.onQueryTextChange("");
        assertEquals(1, list.getAdapter().getItemCount());
        activity.onQueryTextChange("amou");
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(activity).clickMenuItem(R.id.exportnotes);
        File file = new File(activity.getExternalCacheDir(), "Anotações-Bíblia Offline.txt");
        assertEquals("Gênesis 1:1\nO começo de tudo\n\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportWritesATextFileAndSharesIt() throws Exception {
        CardNote activity = open();
        shadowOf(activity).clickMenuItem(R.id.exportnotes);

        File file = new File(activity.getExternalCacheDir(), "Anotações-Bíblia Offline.txt");
        assertEquals("Gênesis 1:1\nO começo de tudo\n\nJoão 3:16\nDeus amou o mundo\n\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith("content://com.pelnevio.bibleoffline_pt_ra.provider/"));
    }

    @Test
    public void deleteAllRemovesEveryNote() {
        CardNote activity = open();
        shadowOf(activity).clickMenuItem(R.id.erasenotes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String key : prefs().getAll().keySet()) {
            assertFalse(key, key.contains("anotacoes_"));
        }
    }
}
