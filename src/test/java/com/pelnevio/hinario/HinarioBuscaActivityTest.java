package com.pelnevio.hinario;

import static com.pelnevio.hinario.HinarioMainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HinarioBuscaActivityTest {

    private Locale before;

    @Before
    public void portugueseDevice() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static HinarioBuscaResultActivity results(String hymnal, String words, boolean noAds) {
        prefs().edit().putString("hino", hymnal).putString("textpesq", words).putBoolean("compra_noads", noAds).commit();
        HinarioBuscaResultActivity activity = Robolectric.buildActivity(HinarioBuscaResultActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(HinarioBuscaResultActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static String row(HinarioBuscaResultActivity activity, int i) {
        return ((TextView) list(activity).getChildAt(i).findViewById(R.id.noteText)).getText().toString();
    }

    @Test
    public void searchesWordsInAHymnal_aTapOnAResultOpensTheHymn() {
        prefs().edit().putString("hino", "cc").putBoolean("compra_noads", true).commit();
        HinarioBuscaActivity search = Robolectric.buildActivity(HinarioBuscaActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.radioNc).performClick();
        assertEquals("nc", prefs().getString("hino", null));

        SearchView query = searchView(search.getWindow().getDecorView());
        query.setQuery("", true);
        assertNull(shadowOf(search).getNextStartedActivity());
        query.setQuery("Senhor", true);
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(HinarioBuscaResultActivity.class.getName(), started.getComponent().getClassName());

        HinarioBuscaResultActivity found = Robolectric.buildActivity(HinarioBuscaResultActivity.class, started).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(found).getAdapter().getItemCount());
        assertEquals("Louvor da manhã", row(found, 0));
        list(found).getChildAt(0).findViewById(R.id.noteCard).performClick();
        assertEquals(1, prefs().getInt("hinoid", 0));
        assertEquals(HinarioMainActivity.class.getName(), shadowOf(found).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wordsMatchInTheirOrder_noMatchOffersTheCurrentHymn() {
        HinarioBuscaResultActivity inOrder = results("hc", "guia mansas", true);
        assertEquals(1, list(inOrder).getAdapter().getItemCount());
        assertEquals("O bom Pastor", row(inOrder, 0));

        prefs().edit().putInt("hinoid", 3).commit();
        HinarioBuscaResultActivity none = results("hc", "mansas guia", true);
        assertEquals(1, list(none).getAdapter().getItemCount());
        assertEquals("Nenhum hino encontrado", row(none, 0));
        list(none).getChildAt(0).findViewById(R.id.noteCard).performClick();
        assertEquals(3, prefs().getInt("hinoid", 0));
        assertEquals("hc", prefs().getString("hino", null));
    }

    @Test
    public void resultsBannerOnlyWithoutTheNoAdsPurchase() {
        ViewGroup withAds = results("cc", "Senhor", false).findViewById(R.id.adViewContainer);
        assertEquals(1, withAds.getChildCount());
        assertTrue(withAds.getChildAt(0) instanceof AdView);

        ViewGroup bought = results("cc", "Senhor", true).findViewById(R.id.adViewContainer);
        assertEquals(0, bought.getChildCount());
    }

    @Test
    public void wordsAtTheStartOfAHymnAreFound() {
        HinarioBuscaResultActivity first = results("cc", "Ao nascer", true);
        assertEquals(1, list(first).getAdapter().getItemCount());
        assertEquals("Louvor da manhã", row(first, 0));
    }
}
