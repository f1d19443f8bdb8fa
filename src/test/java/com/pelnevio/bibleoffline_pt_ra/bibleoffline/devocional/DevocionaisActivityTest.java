package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.StandInSignInActivity;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DevocionaisActivityTest {

    private static final String TALMIDIM = "com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation";

    @Test
    public void seriesFromRemoteConfigOpenAfterSignIn() {
        DevocionaisActivity activity = Robolectric.buildActivity(DevocionaisActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.devocionaisRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("Talmidim", ((TextView) first.itemView.findViewById(R.id.devocionalTitle)).getText().toString());

        // Not signed in: the tap starts the sign-in; its result opens the series.
        first.itemView.performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(201, signIn.requestCode);
        assertEquals(StandInSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        ActivityController<StandInSignInActivity> flow = Robolectric.buildActivity(StandInSignInActivity.class, signIn.intent).setup();
        shadow.receiveResult(signIn.intent, shadowOf(flow.get()).getResultCode(), shadowOf(flow.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(TALMIDIM, shadow.getNextStartedActivity().getComponent().getClassName());

        // Signed in: the tap opens the series at once.
        first.itemView.performClick();
        assertEquals(TALMIDIM, shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
