package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;
import java.util.Map;

import app.model.RowItem;

@RunWith(RobolectricTestRunner.class)
public class BoasVindasAnimationTest {

    static Map<String, Object> localized(String text) {
        Map<String, Object> map = new HashMap<>();
        map.put("pt", text);
        return map;
    }

    /** Writes an online plan's day into the Firestore stand-in, as the backend would. */
    static void writeDay(String plan, String day) {
        Map<String, Object> text = new HashMap<>();
        text.put("cod", "texto");
        text.put("titulo", localized("Boas-vindas"));
        text.put("texto", localized("<p>Comece aqui.</p>"));
        text.put("titulobtn", localized("NULO"));
        text.put("linkbtn", localized("NULO"));
        Map<String, Object> verse = new HashMap<>();
        verse.put("cod", "versiculo");
        verse.put("livro", "43N");
        verse.put("cap", "3");
        verse.put("ver", "16-17");
        Map<String, Object> doc = new HashMap<>();
        doc.put("linha00", text);
        doc.put("linha01", verse);
        FirebaseFirestore.getInstance().collection("planos").document(plan).collection("dias").document(day).set(doc);
    }

    @Test
    public void onlinePlanShowsItsDaysAndItems() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        writeDay("internet_caminho", "000");
        writeDay("internet_caminho", "001");

        // As the plan card sends it (the day count travels as a String).
        Intent intent = new Intent(app, BoasVindasAnimation.class)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, "O Caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO, "Plano online em dois dias")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, "2");
        BoasVindasAnimation activity = Robolectric.buildActivity(BoasVindasAnimation.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabanim_tabs)).getTabCount());
        RecyclerView day = ((ViewPager) activity.findViewById(R.id.tabanim_viewpager)).getChildAt(0).findViewById(R.id.myList);
        day.measure(0, 0);
        day.layout(0, 0, 1080, 1920);
        assertEquals(2, day.getChildCount());
        assertEquals("Boas-vindas", ((TextView) day.getChildAt(0).findViewById(R.id.nameText)).getText().toString());
        assertEquals("João 3:16-17", ((TextView) day.getChildAt(1).findViewById(R.id.nameText)).getText().toString());

        ((CheckBox) day.getChildAt(1).findViewById(R.id.checkBox)).performClick();
        assertTrue(app.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("internet_caminho_0_1", false));

        day.getChildAt(0).findViewById(R.id.itemLayout).performClick();
        Intent step = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevPlanoTextoActivity.class.getName(), step.getComponent().getClassName());
        assertEquals(2, step.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0));
        RowItem verseItem = step.<RowItem>getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL).get(1);
        assertEquals("43N_3_16_17", verseItem.getNota());
    }

    @Test
    public void aDayWhoseDocumentAlsoCountsItsLines_showsAllItsItems() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        writeDay("internet_caminho", "000");
        // The day document as the backend keeps it: its lines and their count (PlanInt.nlinhas).
        FirebaseFirestore.getInstance().collection("planos").document("internet_caminho").collection("dias").document("000")
                .set(java.util.Collections.singletonMap("nlinhas", 2), com.google.firebase.firestore.SetOptions.merge());

        Intent intent = new Intent(app, BoasVindasAnimation.class)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, "O Caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO, "Plano online em um dia")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, "1");
        BoasVindasAnimation activity = Robolectric.buildActivity(BoasVindasAnimation.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView day = ((ViewPager) activity.findViewById(R.id.tabanim_viewpager)).getChildAt(0).findViewById(R.id.myList);
        day.measure(0, 0);
        day.layout(0, 0, 1080, 1920);
        assertEquals(2, day.getChildCount());
        assertEquals("João 3:16-17", ((TextView) day.getChildAt(1).findViewById(R.id.nameText)).getText().toString());
    }

    @Test
    public void removingAPlanKeepsThePlanWhoseIdItPrefixes() {
        Context app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("compra_noads", true).putBoolean("internet_caminho_0_0", true)
                .putBoolean("internet_caminho2_0_0", true).putLong("internet_caminho2_date", 1L).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        writeDay("internet_caminho", "000");
        Intent intent = new Intent(app, BoasVindasAnimation.class)
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, "O Caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, "internet_caminho")
                .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, "1");
        BoasVindasAnimation activity = Robolectric.buildActivity(BoasVindasAnimation.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.removeplano));

        assertFalse(prefs.contains("internet_caminho_0_0"));
        assertFalse(prefs.contains("internet_caminho_date"));
        assertTrue(prefs.getBoolean("internet_caminho2_0_0", false));
        assertEquals(1L, prefs.getLong("internet_caminho2_date", 0));
    }
}
