package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho;

import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.map;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaminhoMainActivityTest {

    @Test
    public void courseHome_showsTheMentor_opensOpenLessonsOnly() {
        CourseData.picasso();
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("aluno@local.example", "").getResult().getUser().getUid();
        CourseData.write("https://db.example/", "cp/users/" + uid, map("nomementor", "Paulo", "mentores", "m1"));
        CourseData.write("https://db.example/", "cp/tarefas/" + uid,
                map("aula00", map("ativo", true), "aula01", map("ativo", true), "aula02", map("ativo", false)));
        CaminhoMainActivity home = Robolectric.buildActivity(CaminhoMainActivity.class).setup().get();
        RecyclerView lessons = home.findViewById(R.id.lessonList);

        assertEquals("Paulo", ((TextView) home.findViewById(R.id.mentorName)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.mentorLayout).getVisibility());
        assertEquals(16, lessons.getAdapter().getItemCount());
        assertEquals("Quem é Deus", ((TextView) row(lessons, 1).findViewById(R.id.textTitle)).getText().toString());
        assertEquals(View.GONE, row(lessons, 1).findViewById(R.id.lockIcon).getVisibility());
        assertEquals(View.VISIBLE, row(lessons, 2).findViewById(R.id.lockIcon).getVisibility());

        row(lessons, 2).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        row(lessons, 1).performClick();
        Intent lesson = shadowOf(home).getNextStartedActivity();
        assertEquals(CaminhoPerguntasActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("aula01", lesson.getStringExtra("EXTRA_SAL_ITEM"));
        assertEquals(2, lesson.getIntExtra("EXTRA_SAL_PER", 0));
        row(lessons, 0).performClick();
        assertEquals(CaminhoIntroducaoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
