package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchPlanoActivityTest {

    @Test
    public void filtersByTitleOrDescriptionAndOpensTheOnlinePlan() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        SearchPlanoActivity activity = Robolectric.buildActivity(SearchPlanoActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("ONLINE", false);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        assertEquals(1, list.getChildCount());
        assertEquals("O Caminho", ((TextView) list.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        list.getChildAt(0).findViewById(R.id.planCard).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoasVindasAnimation.class.getName(), opened.getComponent().getClassName());
        assertEquals("internet_caminho", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));
        assertEquals("2", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL));
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
    }
}
