package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeusPlanosNewsActivityTest {

    /** The view of the page the pager shows (pages carry their 1-based "section_number"). */
    public static View page(AppCompatActivity activity, ViewPager pager) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.requireArguments().getInt("section_number") == pager.getCurrentItem() + 1) return page.requireView();
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    @Test
    public void pagesThroughTheNewsAndClosesIntoMyPlans() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        MeusPlanosNewsActivity activity = Robolectric.buildActivity(MeusPlanosNewsActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        assertEquals("Meus planos", ((TextView) page(activity, pager).findViewById(R.id.newsTitulo)).getText().toString());

        page(activity, pager).findViewById(R.id.rightGo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Salmos 119:105", ((TextView) page(activity, pager).findViewById(R.id.subnewsVerse)).getText().toString());

        page(activity, pager).findViewById(R.id.closeButton).performClick();
        assertEquals(MeusPlanosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
