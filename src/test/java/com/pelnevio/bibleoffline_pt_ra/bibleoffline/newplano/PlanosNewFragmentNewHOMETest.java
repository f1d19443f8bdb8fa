package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano.PlanoDefault;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlanosNewFragmentNewHOMETest {

    static String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.string_titulo)).getText().toString();
    }

    static void layout(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseFilterByCategorySearchAndOpenAPlan() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PlanosNewFragmentNewHOME home = new PlanosNewFragmentNewHOME();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        View root = home.requireView();
        layout(root);

        RecyclerView featured = root.findViewById(R.id.recDestaque);
        RecyclerView all = root.findViewById(R.id.recTodos);
        RecyclerView inCategory = root.findViewById(R.id.recCategoriasSel);
        assertEquals(1, featured.getChildCount());
        assertEquals("Esperança", title(featured, 0));
        assertEquals(4, all.getChildCount());
        assertEquals("Fundamentos", ((TextView) root.findViewById(R.id.section_label3)).getText().toString());
        assertEquals(2, inCategory.getChildCount());

        ((RecyclerView) root.findViewById(R.id.recCategorias)).getChildAt(1).findViewById(R.id.card_view).performClick();
        layout(root);
        assertEquals("Consolo", ((TextView) root.findViewById(R.id.section_label3)).getText().toString());
        assertEquals(1, inCategory.getChildCount());
        assertEquals("Esperança", title(inCategory, 0));

        all.getChildAt(0).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(ReflexaoTextoActivityAnimation.class.getName(), opened.getComponent().getClassName());
        assertEquals("inicio", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));
        assertEquals("Primeiros passos", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO));

        // The default reading plan
        assertEquals("Leitura da Bíblia", title(all, 3));
        all.getChildAt(3).performClick();
        assertEquals(PlanoDefault.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.menubusca));
        assertEquals(SearchPlanoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
