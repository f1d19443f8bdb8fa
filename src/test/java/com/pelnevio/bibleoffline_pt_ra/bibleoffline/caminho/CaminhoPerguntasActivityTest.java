package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho;

import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.map;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaminhoPerguntasActivityTest {

    private static final String A = "https://app-database.example/";

    @Test
    public void quiz_gradesWrongAndRightAnswers_andTheLastQuestionOpensTheNextLesson() {
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("aluno@local.example", "").getResult().getUser().getUid();
        // Enrolled: the enrolment form opened lessons 0 and 1
        CourseData.write("https://project-db.example/", "cp/tarefas/" + uid, map("aula00", map("ativo", true), "aula01", map("ativo", true)));
        CourseData.write(A, "cp/alunos/aula01", map("instrucao", "Responda às perguntas.", "perguntasQuiz", map("item-01",
                map("titulo", "Quem criou o mundo?", "a", "Os homens", "b", "Deus", "rcerta", "b", "explicacao", "01O|1|1"))));
        CaminhoPerguntasActivity lesson = Robolectric.buildActivity(CaminhoPerguntasActivity.class, new Intent()
                .putExtra("EXTRA_SAL_TITLE", "1. Quem é Deus").putExtra("EXTRA_SAL_ITEM", "aula01")
                .putExtra("EXTRA_SAL_PER", 1).putExtra("EXTRA_SAL_TIPO", "Aluno")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View first = lesson.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0").requireView();
        assertEquals("Responda às perguntas.", ((TextView) row(first.findViewById(R.id.my_recycler_view), 0)
                .findViewById(R.id.scriptText)).getText().toString());

        ((ViewPager) lesson.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View page = lesson.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1").requireView();
        RecyclerView quiz = page.findViewById(R.id.my_recycler_view);
        assertEquals("Quem criou o mundo?", ((TextView) row(quiz, 0).findViewById(R.id.titleText)).getText().toString());
        assertEquals("a) Os homens", ((TextView) row(quiz, 1).findViewById(R.id.scriptText)).getText().toString());

        row(quiz, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("errou", CourseData.read(A, "cp/tarefas/" + uid + "/aula01/respostas/item-01/script"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.explicacao_log_list).getVisibility());
        assertEquals("Gênesis 1:1", ((TextView) page.findViewById(R.id.titulo_textlog)).getText().toString());
        assertEquals(true, CourseData.read(A, "cp/tarefas/" + uid + "/aula02/ativo"));

        row(quiz, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("acertou", CourseData.read(A, "cp/tarefas/" + uid + "/aula01/respostas/item-01/script"));
        assertEquals("aula01", CourseData.read(A, "cp/users/" + uid + "/lastclass"));

        // Lesson 2 opens on the course home
        CourseData.picasso();
        RecyclerView lessons = Robolectric.buildActivity(CaminhoMainActivity.class).setup().get().findViewById(R.id.lessonList);
        assertEquals(View.GONE, row(lessons, 2).findViewById(R.id.lockIcon).getVisibility());
        assertEquals(View.VISIBLE, row(lessons, 3).findViewById(R.id.lockIcon).getVisibility());
    }

    @Test
    public void aQuizItemWithNoMarkedAnswerAndALessonWithNoRecordOpenWithoutCrashing() {
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("aluno@local.example", "").getResult().getUser().getUid();
        // No rcerta: no option is the right one, so a tap is graded wrong and saved under the tapped item
        CourseData.write(A, "cp/alunos/aula03", map("perguntasQuiz", map("item-01", map("titulo", "Quem?", "a", "Deus", "b", "Ninguém"))));
        CaminhoPerguntasActivity lesson = Robolectric.buildActivity(CaminhoPerguntasActivity.class, new Intent()
                .putExtra("EXTRA_SAL_ITEM", "aula03").putExtra("EXTRA_SAL_PER", 1).putExtra("EXTRA_SAL_TIPO", "Aluno")).setup().get();
        ((ViewPager) lesson.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView quiz = lesson.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1")
                .requireView().findViewById(R.id.my_recycler_view);
        row(quiz, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("errou", CourseData.read(A, "cp/tarefas/" + uid + "/aula03/respostas/item-01/script"));

        // A lesson with no record yet shows an empty instructions row
        lesson = Robolectric.buildActivity(CaminhoPerguntasActivity.class, new Intent()
                .putExtra("EXTRA_SAL_ITEM", "aula04").putExtra("EXTRA_SAL_PER", 1).putExtra("EXTRA_SAL_TIPO", "Aluno")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) lesson.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0")
                .requireView().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }
}
