package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewBuscaActivityTest {

    private NewBuscaActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(NewBuscaActivity.class, intent).setup().get();
    }

    @Test
    public void aSearchIsStoredOpensTheResultsAndComesBackAsSuggestion() throws Exception {
        NewBuscaActivity activity = search("Nicodemos");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuscaResultActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences("Options", Context.MODE_PRIVATE);
        assertEquals("Nicodemos", prefs.getString("textpesq", ""));
        assertTrue(prefs.getBoolean("realpesq", false));

        // SearchRecentSuggestions saves on a thread of its own.
        Uri uri = Uri.parse("content://com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.MySuggestionProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        String suggestion = null;
        for (int i = 0; i < 50 && suggestion == null; i++) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, null, " ?", new String[]{"Nico"}, null)) {
                if (c != null && c.moveToFirst()) {
                    suggestion = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY));
                }
            }
            if (suggestion == null) Thread.sleep(100);
        }
        assertEquals("Nicodemos", suggestion);
    }

    @Test
    public void aQueryShorterThanTwoLettersIsRefused() {
        NewBuscaActivity activity = search("a");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.getSharedPreferences("Options", Context.MODE_PRIVATE).contains("textpesq"));
    }

    @Test
    public void scopeAndSwitchesAreStoredForTheResults() {
        NewBuscaActivity activity = Robolectric.buildActivity(NewBuscaActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("Options", Context.MODE_PRIVATE);

        activity.findViewById(com.pelnevio.bibleoffline_pt_ra.R.id.option3).performClick();
        assertEquals(2, prefs.getInt("pconf", 0));
        activity.findViewById(com.pelnevio.bibleoffline_pt_ra.R.id.switchincompletos).performClick();
        assertFalse(prefs.getBoolean("switchincompletos", true));
        android.widget.Spinner books = activity.findViewById(com.pelnevio.bibleoffline_pt_ra.R.id.spinner1);
        books.setSelection(18);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("19O", prefs.getString("plivro", ""));
    }
}
