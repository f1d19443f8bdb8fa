package com.pelnevio.bibleoffline_pt_ra.bibleoffline.podcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastActivityTest {

    @Test
    public void platformsOpenTheirLinks_inTheAppWhenInstalled() {
        PodcastActivity activity = Robolectric.buildActivity(PodcastActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Spotify", ((TextView) list.getChildAt(0).findViewById(R.id.titleText)).getText().toString());

        list.getChildAt(0).performClick();
        assertEquals("https://open.spotify.com/show/1oPpsdhC8TKSyBH9VDD0uM",
                shadowOf(activity).getNextStartedActivity().getDataString());
        list.getChildAt(2).performClick();
        assertEquals("https://anchor.fm/sample-podcast", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo deezer = new PackageInfo();
        deezer.packageName = "deezer.android.app";
        shadowOf(activity.getPackageManager()).installPackage(deezer);
        list.getChildAt(3).performClick();
        assertEquals("deezer://www.deezer.com/show/929752", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menuhelp);
        assertEquals("https://bible-app.example/podcast/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
