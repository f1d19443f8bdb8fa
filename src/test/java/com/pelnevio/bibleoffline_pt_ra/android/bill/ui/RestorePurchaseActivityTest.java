package com.pelnevio.bibleoffline_pt_ra.android.bill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestorePurchaseActivityTest {

    /** Runs the screen the fragment started for result and hands its answer back to the fragment's activity. */
    private static int runStartedScreen(FragmentActivity host, Class<? extends Activity> expected) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        int result = shadowOf(screen).getResultCode();
        shadowOf(host).receiveResult(started.intent, result, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void nothingOwned_purchaseAndRestoreAnswerCanceledAndAdsStayOn() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new RemoveadsFragment()).commitNow();

        // The fragment opens the purchase at once.
        assertEquals(Activity.RESULT_CANCELED, runStartedScreen(host, PurchasePassportActivity.class));
        assertEquals("A compra não foi concluída.", ShadowToast.getTextOfLatestToast());

        host.findViewById(R.id.btnrestore).performClick();
        assertEquals(Activity.RESULT_CANCELED, runStartedScreen(host, RestorePurchaseActivity.class));
        assertEquals("Nenhuma compra encontrada para restaurar.", ShadowToast.getTextOfLatestToast());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .getBoolean("compra_noads", false));
    }
}
