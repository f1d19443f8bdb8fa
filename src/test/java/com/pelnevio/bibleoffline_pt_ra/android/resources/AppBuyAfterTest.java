package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppBuyAfterTest {

    @Test
    public void unpaidPurchaseLeavesAdsOnAndGoesHome() {
        AppBuyAfter activity = Robolectric.buildActivity(AppBuyAfter.class).setup().get();
        Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchasePassportActivity.class.getName(), purchase.getComponent().getClassName());

        // the purchase screen (billing stand-in) answers unpaid
        shadowOf(activity).receiveResult(purchase, Activity.RESULT_CANCELED, null);

        assertFalse(activity.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("compra_noads", false));
        assertEquals("A compra não foi concluída.", ShadowToast.getTextOfLatestToast());
        assertEquals(YourAppMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
