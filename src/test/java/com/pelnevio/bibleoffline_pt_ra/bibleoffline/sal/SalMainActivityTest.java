package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SalMainActivityTest {

    private static SalMainActivity open(String tipo) {
        SalMainActivity menu = Robolectric.buildActivity(SalMainActivity.class,
                new Intent().putExtra("tipo", tipo)).setup().get();
        RecyclerView list = menu.findViewById(R.id.menuRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return menu;
    }

    @Test
    public void teacherMenu_opensTheLessonsAndTheStudents() {
        SalMainActivity menu = open("Professor");
        RecyclerView list = menu.findViewById(R.id.menuRecyclerView);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Aulas", ((TextView) list.getChildAt(2).findViewById(R.id.textItemTitle)).getText().toString());

        list.getChildAt(2).performClick();
        Intent lessons = shadowOf(menu).getNextStartedActivity();
        assertEquals(SalAulasActivity.class.getName(), lessons.getComponent().getClassName());
        assertEquals("Professor", lessons.getStringExtra("tipo"));

        list.getChildAt(3).performClick();
        assertEquals(SalListaAlunosActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        list.getChildAt(1).performClick();
        Intent howTo = shadowOf(menu).getNextStartedActivity();
        assertEquals(SalUsarctivity.class.getName(), howTo.getComponent().getClassName());
        assertEquals(1, howTo.getIntExtra("tipoID", -1));
    }

    @Test
    public void invites_teachersOnly() {
        assertEquals(View.GONE, open("Aluno").findViewById(R.id.inviteButton).getVisibility());

        FirebaseAuth.getInstance().signInWithEmailAndPassword("paulo@local.example", "");
        SalMainActivity menu = open("Professor");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.inviteButton).getVisibility());
        // the invite is a Dynamic Links short link: the link service is not reachable here, so nothing is shared
        menu.findViewById(R.id.inviteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(menu).peekNextStartedActivity());
    }
}
