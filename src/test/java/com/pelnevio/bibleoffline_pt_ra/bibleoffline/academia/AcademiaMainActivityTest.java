package com.pelnevio.bibleoffline_pt_ra.bibleoffline.academia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcademiaMainActivityTest {

    @Test
    public void listsTheAcademiaPlansAndOpensOne() {
        AcademiaMainActivity activity = Robolectric.buildActivity(AcademiaMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvNumbers);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        assertEquals(1, list.getChildCount());
        assertEquals("Fundamentos da fé", ((TextView) list.getChildAt(0).findViewById(R.id.string_titulo)).getText().toString());
        assertEquals("7 dias", ((TextView) list.getChildAt(0).findViewById(R.id.dayText)).getText().toString());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoasVindasAnimation.class.getName(), opened.getComponent().getClassName());
        assertEquals("internet_academia_fundamentos", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));
        assertEquals("Curso em sete dias", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO));
        assertEquals("7", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL));
    }
}
