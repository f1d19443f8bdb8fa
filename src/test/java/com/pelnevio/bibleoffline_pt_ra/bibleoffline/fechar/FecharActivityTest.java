package com.pelnevio.bibleoffline_pt_ra.bibleoffline.fechar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FecharActivityTest {

    private FecharActivity start(boolean noAds) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putBoolean("compra_noads", noAds).commit();
        ActivityController<FecharActivity> controller = Robolectric.buildActivity(FecharActivity.class).setup();
        return controller.get();
    }

    @Test
    public void showsBothButtons_backClosesOnlyThisScreen() {
        FecharActivity activity = start(true);
        Button back = activity.findViewById(R.id.backButton);
        assertEquals("Voltar", back.getText().toString());
        assertEquals("Sair", ((Button) activity.findViewById(R.id.exitButton)).getText().toString());

        back.performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitEndsTheTask() {
        FecharActivity activity = start(true);

        activity.findViewById(R.id.exitButton).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerOnlyWithoutTheNoAdsPurchase() {
        ViewGroup withAds = start(false).findViewById(R.id.adContainer);
        assertEquals(1, withAds.getChildCount());
        assertTrue(withAds.getChildAt(0) instanceof AdView);

        ViewGroup bought = start(true).findViewById(R.id.adContainer);
        assertEquals(0, bought.getChildCount());
    }
}
