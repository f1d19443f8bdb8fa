package com.pelnevio.bibleoffline_pt_ra.bibleoffline.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos.MeusPlanosNewsActivityTest;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    @Config(qualifiers = "pt")
    public void pagesThroughTheNewsAndCloses() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Novos planos de leitura", ((TextView) MeusPlanosNewsActivityTest.page(activity, pager).findViewById(R.id.newsTitulo)).getText().toString());

        MeusPlanosNewsActivityTest.page(activity, pager).findViewById(R.id.rightGo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lembretes diários", ((TextView) MeusPlanosNewsActivityTest.page(activity, pager).findViewById(R.id.newsTitulo)).getText().toString());

        MeusPlanosNewsActivityTest.page(activity, pager).findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
