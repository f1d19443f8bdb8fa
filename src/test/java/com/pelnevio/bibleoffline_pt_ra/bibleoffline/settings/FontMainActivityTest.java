package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.Switch;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontMainActivityTest {

    @Test
    public void okStoresNightModeSizeAndType_thenReopensTheReader_cancelStoresNothing() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences options = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
        Intent fromReader = new Intent(app, FontMainActivity.class).putExtra("bibleoffline.sal.BOL", true)
                .putExtra("bibleoffline.sal.LIVRO", "43N").putExtra("bibleoffline.sal.CAP", "3").putExtra("bibleoffline.sal.VER", "16");

        FontMainActivity cancelled = Robolectric.buildActivity(FontMainActivity.class, fromReader).setup().get();
        ((Switch) cancelled.findViewById(R.id.noturnoSwitch)).setChecked(true);
        cancelled.findViewById(R.id.buttonCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertFalse(options.contains("modo"));

        FontMainActivity font = Robolectric.buildActivity(FontMainActivity.class, fromReader).setup().get();
        ((Switch) font.findViewById(R.id.noturnoSwitch)).setChecked(true);
        ((SeekBar) font.findViewById(R.id.seekBarFonte)).setProgress(6); // below the minimum of 10
        font.findViewById(R.id.buttonSerif).performClick();
        font.findViewById(R.id.buttonOk).performClick();

        assertEquals(1, options.getInt("modo", 0));
        assertEquals(10f, options.getFloat("fonte", 0), 0);
        assertEquals(3, options.getInt("fonte_tipo", 0));
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("NEW_fonte_tipo", null));
        Intent reader = shadowOf(font).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity", reader.getComponent().getClassName());
        assertEquals("43N", reader.getStringExtra("bibleoffline.sal.LIVRO"));
        assertNull(shadowOf(font).getNextStartedActivity());
    }
}
