package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.map;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SalAulasActivityTest {

    @Before
    public void covers() {
        CourseData.picasso();
    }

    @Test
    public void student_opensOnlyTheLessonsTheTeacherUnlocked() {
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("aluno@local.example", "").getResult().getUser().getUid();
        CourseData.write("https://lessons-db.example/", "gep/tarefas/" + uid,
                map("aula01", map("ativo", true), "aula02", map("ativo", false)));
        SalAulasActivity lessons = Robolectric.buildActivity(SalAulasActivity.class,
                new Intent().putExtra("tipo", "Aluno")).setup().get();
        RecyclerView list = lessons.findViewById(R.id.recyclerView);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("A Bíblia", ((TextView) row(list, 0).findViewById(R.id.textTitle)).getText().toString());
        row(list, 1).performClick();
        assertNull(shadowOf(lessons).getNextStartedActivity());

        row(list, 0).performClick();
        Intent lesson = shadowOf(lessons).getNextStartedActivity();
        assertEquals(SalPerguntasActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("aula01", lesson.getStringExtra("EXTRA_SAL_ITEM"));
        assertEquals("Aluno", lesson.getStringExtra("EXTRA_SAL_TIPO"));
        assertEquals(2, lesson.getIntExtra("EXTRA_SAL_PER", 0));
    }

    @Test
    public void teacher_seesAllFourteenLessons_andTheStudentTheCertificateAfterTheLast() throws Exception {
        SalAulasActivity teacher = Robolectric.buildActivity(SalAulasActivity.class,
                new Intent().putExtra("tipo", "Professor")).setup().get();
        RecyclerView list = teacher.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(14, list.getAdapter().getItemCount());
        row(list, 13).performClick();
        assertEquals("aula14", shadowOf(teacher).getNextStartedActivity().getStringExtra("EXTRA_SAL_ITEM"));

        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("aluno@local.example", "").getResult().getUser().getUid();
        java.util.Map<String, Object> tasks = map();
        for (int i = 1; i <= 14; i++) tasks.put(String.format("aula%02d", i), map("ativo", true));
        tasks.put("aula14", map("ativo", true, "certificado", true));
        CourseData.write("https://lessons-db.example/", "gep/tarefas/" + uid, tasks);
        SalAulasActivity student = Robolectric.buildActivity(SalAulasActivity.class,
                new Intent().putExtra("tipo", "Aluno")).setup().get();
        list = student.findViewById(R.id.recyclerView);
        assertEquals(15, list.getAdapter().getItemCount());
        row(list, 14).performClick();
        Intent certificate = shadowOf(student).getNextStartedActivity();
        assertEquals(CertificadoSal.class.getName(), certificate.getComponent().getClassName());
        assertEquals(true, certificate.getBooleanExtra("tipo", false));
    }
}
