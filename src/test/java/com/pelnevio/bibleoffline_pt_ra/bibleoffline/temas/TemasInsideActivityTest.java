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
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TemasInsideActivityTest {

    private Locale before;

    @Before
    public void setUp() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        // What the manifest's FacebookInitProvider does on a device (Robolectric starts no providers by itself).
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        prefs().edit().putBoolean("compra_noads", true).putBoolean("reorder_temas", false).commit();
    }

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void aThemeShowsItsVersesSortedOnRequestAndATapOpensTheMainScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemasInsideActivity.class)
                .putExtra("palavra", "Amor").putExtra("verses", "50N_4_6-7@43N_3_16");
        TemasInsideActivity activity = Robolectric.buildActivity(TemasInsideActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.cardList);
        assertEquals("Amor", activity.getTitle().toString());
        assertEquals("Filipenses 4:6-7", text(list, 0, R.id.title));
        assertTrue(text(list, 0, R.id.nota).startsWith("Não estejais inquietos"));
        assertTrue(text(list, 0, R.id.nota).contains("E a paz de Deus"));

        shadowOf(activity).clickMenuItem(R.id.action_order);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("reorder_temas", false));
        assertEquals("João 3:16", text(list, 0, R.id.title));

        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                opened.getComponent().getClassName());
        assertEquals("43N", prefs().getString("livro", ""));
        assertEquals(16, prefs().getInt("ver", 0));

        // share menu, third option: the verse image maker
        list.getChildAt(0).findViewById(R.id.imageShare).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("43N", image.getStringExtra("livrod"));
        assertEquals("3", image.getStringExtra("capd"));
        assertEquals("16", image.getStringExtra("verd"));
        assertEquals("0", image.getStringExtra("sver"));
    }
}
