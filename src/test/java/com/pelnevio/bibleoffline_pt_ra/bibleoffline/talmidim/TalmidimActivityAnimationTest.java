package com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalmidimActivityAnimationTest {

    @Test
    public void oneTabPerDayWithTheDaysReadings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The backend's day count.
        FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com/").getReference("talmidim/total").setValue(3);

        TalmidimActivityAnimation activity = Robolectric.buildActivity(TalmidimActivityAnimation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabanim_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("01", tabs.getTabAt(0).getText().toString());
        ViewPager pager = activity.findViewById(R.id.tabanim_viewpager);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView day = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).requireView().findViewById(R.id.myList);
        day.measure(0, 0);
        day.layout(0, 0, 1080, 1920);
        assertEquals("Mateus 5:1-12", ((TextView) day.getChildAt(0).findViewById(R.id.textViewBook)).getText().toString());
    }
}
