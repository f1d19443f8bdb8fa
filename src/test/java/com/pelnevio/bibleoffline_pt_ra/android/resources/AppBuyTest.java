package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppBuyTest {

    private static int launch(AppCompatActivity activity) {
        AppBuy.maybeShowRatePrompt(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size();
    }

    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shownFromTheSeventhLaunchAfterThreeDays_neverAgainAfterNoThanks() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("apprater_buy", 0);

        for (int i = 1; i <= 7; i++) assertEquals(0, launch(activity));
        prefs.edit().putLong("date_firstlaunch_buy", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 1000).commit();

        assertEquals(1, launch(activity));
        tap(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, launch(activity));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RemoveAdsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, launch(activity));
        tap(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(3, launch(activity));
        assertEquals(3, launch(activity));
        assertTrue(prefs.getBoolean("dontshowagain_buy", false));
        assertEquals(10, prefs.getLong("launch_count_buy", 0));
    }
}
