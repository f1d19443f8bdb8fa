package com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlanoDefaultTest {

    @Test
    public void pickStartAndLengthShowsTodaysChaptersAndProgress() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("compra_noads", true).commit();
        // As the plan card "default" sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanoDefault.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PlanoDefault activity = Robolectric.buildActivity(PlanoDefault.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.spinner3)).setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.plano_botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("01O", prefs.getString("plano_livro", ""));
        assertEquals(1, prefs.getInt("plano_month", 0));
        assertEquals("6", ((TextView) activity.findViewById(R.id.duracao)).getText().toString());
        LinearLayout today = activity.findViewById(R.id.linearLayout1);
        assertEquals(3, today.getChildCount());
        CheckBox first = (CheckBox) today.getChildAt(0);
        assertEquals("Gênesis 1", first.getText().toString());

        first.performClick();
        assertTrue(prefs.getString("i_plano_r_sel", "").startsWith("1,0;"));

        // Back from the first day wraps to the last of the 6 days (the plan shrank to the chapters there are).
        assertNotNull(shadowOf(activity).getOptionsMenu());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.plano_voltar));
        assertEquals("6\u00b0 Dia", ((TextView) activity.findViewById(R.id.devotional_data)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.plano_avancar));
        assertEquals("1\u00b0 Dia", ((TextView) activity.findViewById(R.id.devotional_data)).getText().toString());

        today.getChildAt(2).performClick();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("01O", prefs.getString("livro", ""));
        assertEquals(1, prefs.getInt("cap", 0));
    }
}
