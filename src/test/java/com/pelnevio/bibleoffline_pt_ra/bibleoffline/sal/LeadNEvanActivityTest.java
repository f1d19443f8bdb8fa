package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeadNEvanActivityTest {

    @Test
    public void evangelicalProfessional_becomesATeacher_othersAreSentToTheContactPage() {
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("paulo@local.example", "").getResult().getUser().getUid();
        LeadNEvanActivity notEvangelical = Robolectric.buildActivity(LeadNEvanActivity.class,
                new Intent().putExtra("tipo", "naoevan")).setup().get();
        assertEquals(View.GONE, notEvangelical.findViewById(R.id.toggleButton).getVisibility());
        notEvangelical.findViewById(R.id.button).performClick();
        assertEquals("https://m.me/example-page-1", shadowOf(notEvangelical).getNextStartedActivity().getDataString());

        LeadNEvanActivity lead = Robolectric.buildActivity(LeadNEvanActivity.class,
                new Intent().putExtra("tipo", "evan")).setup().get();
        ((ToggleButton) lead.findViewById(R.id.toggleButton)).setChecked(true);
        assertEquals("Quero ser professor", ((TextView) lead.findViewById(R.id.button)).getText().toString());
        lead.findViewById(R.id.button).performClick();

        assertEquals(true, CourseData.read("https://app-database.example/", "gep/users/" + uid + "/professor"));
        assertEquals("qualificado", CourseData.read("https://app-database.example/", "gep/users/" + uid + "/codigo"));
        assertEquals(true, CourseData.read(null, "users/" + uid + "/professor"));
        assertEquals(true, lead.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("sal_professor", false));
        Intent menu = shadowOf(lead).getNextStartedActivity();
        assertEquals(SalMainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Professor", menu.getStringExtra("tipo"));
    }
}
