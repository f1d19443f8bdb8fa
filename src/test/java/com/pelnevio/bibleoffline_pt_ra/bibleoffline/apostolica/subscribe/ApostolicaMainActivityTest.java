package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApostolicaMainActivityTest {

    @Test
    public void showsTheMenuCardsAndOpensTheChosenPlan() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        ApostolicaMainActivity activity = Robolectric.buildActivity(ApostolicaMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.cardList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        assertEquals("Cartas de Paulo", ((TextView) list.getChildAt(1).findViewById(R.id.string_titulo)).getText().toString());

        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReflexaoTextoActivityAnimation.class.getName(), opened.getComponent().getClassName());
        assertEquals("apo_cartas", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));
    }
}
