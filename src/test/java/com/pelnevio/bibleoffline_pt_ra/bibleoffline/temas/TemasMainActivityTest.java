package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TemasMainActivityTest {

    private Locale before;

    @Before
    public void setUp() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        // What the manifest's FacebookInitProvider does on a device (Robolectric starts no providers by itself).
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        prefs().edit().putBoolean("compra_noads", true).commit();
    }

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void themesAreListedFilteredAndATapOpensTheThemeVerses() {
        TemasMainActivity activity = Robolectric.buildActivity(TemasMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.temasList);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Amor", title(list, 0));

        activity.onQueryTextChange("paz");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.card_view).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TemasInsideActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Paz", opened.getStringExtra("palavra"));
        assertEquals("50N_4_6-7", opened.getStringExtra("verses"));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void letterAndJumpFollowTheFilteredList() {
        TemasMainActivity activity = Robolectric.buildActivity(TemasMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.temasList);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        activity.onQueryTextChange("c");  // Contentamento, Criação, Cuidado de Deus, Novo nascimento
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.findLastVisibleItemPosition() < 3);

        activity.findViewById(R.id.floatButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);  // A C N P: "N"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layout.findLastVisibleItemPosition());
        assertEquals("Novo nascimento", title(list, list.getChildCount() - 1));

        activity.onQueryTextChange("paz");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("P", ((TextView) activity.findViewById(R.id.letterFloat)).getText().toString());
    }
}
