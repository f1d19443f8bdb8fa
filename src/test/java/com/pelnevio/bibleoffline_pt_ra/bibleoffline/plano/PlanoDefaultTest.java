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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

        // Salmos: the chapter list holds the chapters there are (Sl 23 only)
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(18);
        ((Spinner) activity.findViewById(R.id.spinner3)).setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(23, ((Spinner) activity.findViewById(R.id.spinner_cap)).getSelectedItem());
        activity.findViewById(R.id.plano_botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("19O", prefs.getString("plano_livro", ""));
        assertEquals(23, prefs.getInt("plano_cap", 0));
        assertEquals(1, prefs.getInt("plano_month", 0));
        assertEquals("8", ((TextView) activity.findViewById(R.id.duracao)).getText().toString());
        LinearLayout today = activity.findViewById(R.id.linearLayout1);
        assertEquals(2, today.getChildCount());
        CheckBox first = (CheckBox) today.getChildAt(0);
        assertEquals("Salmos 23", first.getText().toString());

        first.performClick();
        assertEquals("1;0;0;0;0;0;0;0", prefs.getString("i_plano_r_sel", ""));

        // Each of the 8 days (the plan shrank to the chapters there are) gets its own chapter
        assertNotNull(shadowOf(activity).getOptionsMenu());
        List<String> days = new ArrayList<>();
        for (int d = 0; d < 8; d++) {
            days.add(((CheckBox) today.getChildAt(0)).getText() + " (" + (today.getChildCount() - 1) + ")");
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.plano_avancar));
        }
        assertEquals(Arrays.asList("Salmos 23 (1)", "João 3 (1)", "Filipenses 1 (1)", "Filipenses 2 (1)", "Filipenses 3 (1)", "Filipenses 4 (1)", "Filemom 1 (1)", "Hebreus 1 (1)"), days);
        assertEquals("1\u00b0 Dia", ((TextView) activity.findViewById(R.id.devotional_data)).getText().toString());
        // Back from the first day wraps to the last
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.plano_voltar));
        assertEquals("8\u00b0 Dia", ((TextView) activity.findViewById(R.id.devotional_data)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.plano_avancar));

        today.getChildAt(1).performClick();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("19O", prefs.getString("livro", ""));
        assertEquals(23, prefs.getInt("cap", 0));
    }

    @Test
    public void backOnTheScreen_pickingAnotherBookShowsItsChapters() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                .putBoolean("compra_noads", true).commit();
        ActivityController<PlanoDefault> screen = Robolectric.buildActivity(PlanoDefault.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the reader: the spinners keep their selection and report nothing
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Salmos, picked as from the list (one selection event; setSelection(int) would give two)
        ((Spinner) screen.get().findViewById(R.id.spinner1)).setSelection(18, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(23, ((Spinner) screen.get().findViewById(R.id.spinner_cap)).getSelectedItem());
    }
}
