package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import utils.BibleUtils;

@RunWith(RobolectricTestRunner.class)
public class CheckPlanoActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        // Started two days ago; day 2 read, day 1 missed, today (day 3) not read yet.
        prefs.edit().putLong("inicio_date", BibleUtils.addDays(new Date(), -2).getTime())
                .putBoolean("inicio_1_0", true).commit();
    }

    private CheckPlanoActivity open() {
        // As the plan screen sends it (button "days missing").
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckPlanoActivity.class)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "inicio")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, "Primeiros passos")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 2);
        return Robolectric.buildActivity(CheckPlanoActivity.class, intent).setup().get();
    }

    @Test
    public void showsProgressAndOpensAMissedDay() {
        CheckPlanoActivity activity = open();

        assertEquals("1 dias não lidos", ((TextView) activity.findViewById(R.id.textMissedDays)).getText().toString());
        assertEquals("Dia 3 de 3 · 33% concluído", ((TextView) activity.findViewById(R.id.textSubtitle)).getText().toString());
        RecyclerView missed = activity.findViewById(R.id.recyclerMissedDays);
        assertEquals(1, missed.getChildCount());
        assertEquals("Dia 1", ((TextView) missed.getChildAt(0).findViewById(R.id.dayText)).getText().toString());

        missed.getChildAt(0).findViewById(R.id.itemContainer).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("tabPosition", -1));
    }

    @Test
    public void todayReadDoesNotHideAnEarlierMissedDay() {
        prefs.edit().putBoolean("inicio_2_0", true).commit();

        CheckPlanoActivity activity = open();

        assertEquals("1 dias não lidos", ((TextView) activity.findViewById(R.id.textMissedDays)).getText().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerMissedDays)).getChildCount());
    }

    @Test
    public void restartMakesTheFirstUnreadDayToday() {
        CheckPlanoActivity activity = open();

        activity.findViewById(R.id.buttonRestart).performClick();

        assertEquals(0, BibleUtils.daysBetween(BibleUtils.stripTime(new Date(prefs.getLong("inicio_date", 0))), BibleUtils.stripTime(new Date())));
        assertEquals(365, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("restart", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jumpAheadMarksTheDaysUpToThePickedOne() {
        CheckPlanoActivity activity = open();

        activity.findViewById(R.id.buttonAdvance).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("inicio_0_0", false));
        assertTrue(prefs.getBoolean("inicio_1_0", false));
        assertEquals(-1, BibleUtils.daysBetween(BibleUtils.stripTime(new Date()), BibleUtils.stripTime(new Date(prefs.getLong("inicio_date", 0)))));
        assertEquals(365, shadowOf(activity).getResultCode());
    }
}
