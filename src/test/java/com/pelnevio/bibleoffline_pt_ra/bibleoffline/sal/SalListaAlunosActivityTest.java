package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.map;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The teacher's students: the list, one student's lessons with their unlock switches, and the answers. */
@RunWith(RobolectricTestRunner.class)
public class SalListaAlunosActivityTest {

    private static final String A = "https://app-database.example/";
    private static final String L = "https://lessons-db.example/";
    private String uid;

    @Before
    public void signInTheTeacher() {
        CourseData.picasso();
        uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("paulo@local.example", "").getResult().getUser().getUid();
    }

    @Test
    public void studentList_leavesOutCancelledStudents() {
        SalListaAlunosActivity list = Robolectric.buildActivity(SalListaAlunosActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyCard).getVisibility());

        CourseData.write(A, "gep/users/" + uid + "/listaalunos", map(
                "s1", map("displayName", "Maria", "cancelado", false),
                "s2", map("displayName", "João", "cancelado", true)));
        RecyclerView students = list.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, list.findViewById(R.id.emptyCard).getVisibility());
        assertEquals(1, students.getAdapter().getItemCount());
        assertEquals("Maria", ((TextView) row(students, 0).findViewById(R.id.textTitle)).getText().toString());

        row(students, 0).performClick();
        Intent lessons = shadowOf(list).getNextStartedActivity();
        assertEquals(SalListaAlunosAulasActivity.class.getName(), lessons.getComponent().getClassName());
        assertEquals("s1", lessons.getStringExtra("userkey"));
        assertEquals("Maria", lessons.getStringExtra("nomealuno"));
    }

    @Test
    public void studentLessons_switchUnlocksALesson_andATapOpensTheAnswers() {
        CourseData.write(A, "gep/tarefas/s1", map("aula01", map("ativo", true), "aula02", map("ativo", false)));
        SalListaAlunosAulasActivity screen = Robolectric.buildActivity(SalListaAlunosAulasActivity.class,
                new Intent().putExtra("userkey", "s1").putExtra("nomealuno", "Maria")).setup().get();
        RecyclerView lessons = screen.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lessons.getAdapter().getItemCount());
        CompoundButton second = row(lessons, 1).findViewById(R.id.switchActive);
        assertEquals(false, second.isChecked());

        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, CourseData.read(L, "gep/tarefas/s1/aula02/ativo"));

        row(lessons, 0).performClick();
        Intent answers = shadowOf(screen).getNextStartedActivity();
        assertEquals(SalRepostasAlunosActivity.class.getName(), answers.getComponent().getClassName());
        assertEquals("s1", answers.getStringExtra("userkey"));
        assertEquals("aula01", answers.getStringExtra("aulakey"));
    }

    @Test
    public void answers_showEachQuestionWithTheStudentsAnswer() {
        CourseData.write(A, "gep/alunos/aula01/perguntas", map(
                "item-01", map("perguntaAluno", "O que Deus deu ao mundo?"),
                "item-02", map("perguntaAluno", "Por quê?")));
        CourseData.write(A, "gep/tarefas/s1/aula01/respostas", map("item-01", map("script", "Seu Filho"), "item-02", map("script", "Por amor")));
        SalRepostasAlunosActivity screen = Robolectric.buildActivity(SalRepostasAlunosActivity.class,
                new Intent().putExtra("userkey", "s1").putExtra("aulakey", "aula01")).setup().get();
        RecyclerView answers = screen.findViewById(R.id.recyclerView);

        assertEquals(2, answers.getAdapter().getItemCount());
        View second = row(answers, 1);
        assertEquals("Por quê?", ((TextView) second.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Por amor", ((TextView) second.findViewById(R.id.answerEditText)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
    }
}
