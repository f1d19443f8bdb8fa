package com.pelnevio.bibleoffline_pt_ra.bibleoffline.fbcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashFBCWActivityTest {

    private static final String PARTNER = "com.inpeace.fbcwbrasil.orlando";

    @Test
    public void buttonsOpenTheArticleThePartnerAppOrItsStorePageAndClose() {
        SplashFBCWActivity activity = Robolectric.buildActivity(SplashFBCWActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.articleButton).performClick();
        Intent article = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertTrue(article.getDataString().startsWith("https://www.orangeobserver.com/article/"));

        activity.findViewById(R.id.openAppButton).performClick();
        assertEquals("market://details?id=" + PARTNER, shadow.getNextStartedActivity().getDataString());

        ComponentName launcher = new ComponentName(PARTNER, PARTNER + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        activity.findViewById(R.id.openAppButton).performClick();
        assertEquals(launcher, shadow.getNextStartedActivity().getComponent());

        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
