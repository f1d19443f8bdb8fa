package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanosApoActivityTest {

    static void layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void listsApostolicPlansFiltersStartedOnesAndOpensOne() {
        // "Cartas de Paulo" was started before.
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putLong("apo_cartas_date", 1L).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        PlanosApoActivity activity = Robolectric.buildActivity(PlanosApoActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        layout(list);
        assertEquals(2, list.getChildCount());

        activity.findViewById(R.id.favoritesButton).performClick();
        layout(list);
        assertEquals(1, list.getChildCount());
        assertEquals("Cartas de Paulo", ((TextView) list.getChildAt(0).findViewById(R.id.string_titulo)).getText().toString());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReflexaoTextoActivityAnimation.class.getName(), opened.getComponent().getClassName());
        assertEquals("apo_cartas", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));
    }
}
