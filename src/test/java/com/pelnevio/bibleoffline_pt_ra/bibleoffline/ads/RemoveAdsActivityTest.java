package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.fechar.FecharActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    private SharedPreferences options;

    @Before
    public void setUp() {
        // What the manifest's PicassoProvider does on a device (Robolectric starts no providers).
        Robolectric.setupContentProvider(PicassoProvider.class);
        options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        // The cover image is asked from this machine, where nothing answers.
        options.edit().putString("server_url", "http://127.0.0.1:9").commit();
    }

    private RemoveAdsActivity open() {
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The message shown, which is then left to run its time: a snackbar that waits behind another is held only weakly,
     * so a garbage collection could drop the next message before it shows.
     */
    private static String snackbarText(RemoveAdsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        String shown = text == null ? null : text.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shown;
    }

    /**
     * What Google Play's answer to a purchase flow hands the listener the screen gives its billing client
     * (no store runs here, so the client never calls it).
     */
    private static void storeAnswers(RemoveAdsActivity activity, int responseCode, String purchaseJson) throws Exception {
        List<Purchase> purchases = purchaseJson == null ? null : Collections.singletonList(new Purchase(purchaseJson, "signature"));
        Field listener = RemoveAdsActivity.class.getDeclaredField("purchasesListener");
        listener.setAccessible(true);
        ((PurchasesUpdatedListener) listener.get(activity)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(responseCode).build(), purchases);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutTheStoreThereIsNoPriceBuyingStaysUnpaidAndRestoreFindsNothing() {
        RemoveAdsActivity activity = open();

        assertEquals("Remover anúncios", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.price_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.product_title).getVisibility());

        activity.findViewById(R.id.buy_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(options.getBoolean("compra_noads", false));

        activity.findViewById(R.id.restore_mode_niv).performClick();
        assertEquals("Nenhuma compra encontrada para restaurar.", snackbarText(activity));
        assertFalse(options.getBoolean("compra_noads", false));
    }

    @Test
    public void anOwnedPurchaseTurnsTheBannersOff_anUnacknowledgedOneCannotBeConfirmedHere() throws Exception {
        ViewGroup banner = Robolectric.buildActivity(FecharActivity.class).setup().get().findViewById(R.id.adContainer);
        assertEquals(1, banner.getChildCount());
        RemoveAdsActivity activity = open();

        storeAnswers(activity, BillingClient.BillingResponseCode.OK, "{\"orderId\":\"GPA.1\",\"packageName\":\"com.pelnevio.bibleoffline_pt_ra\","
                + "\"productId\":\"com.pelnevio.bibleoffline_pt_ra.item.noads\",\"purchaseTime\":1,"
                + "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}");
        assertEquals("A compra não foi concluída.", snackbarText(activity));
        assertFalse(options.getBoolean("compra_noads", false));

        storeAnswers(activity, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertEquals("Compra restaurada com sucesso.", snackbarText(activity));
        assertTrue(options.getBoolean("compra_noads", false));
        banner = Robolectric.buildActivity(FecharActivity.class).setup().get().findViewById(R.id.adContainer);
        assertEquals(0, banner.getChildCount());
    }
}
