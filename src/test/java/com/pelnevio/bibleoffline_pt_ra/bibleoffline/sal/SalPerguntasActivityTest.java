package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.map;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SalPerguntasActivityTest {

    private static final String L = "https://lessons-db.example/";

    private static SalPerguntasActivity open(String tipo) {
        return Robolectric.buildActivity(SalPerguntasActivity.class, new Intent()
                .putExtra("EXTRA_SAL_TITLE", "1. A Bíblia").putExtra("EXTRA_SAL_ITEM", "aula01")
                .putExtra("EXTRA_SAL_PER", 1).putExtra("EXTRA_SAL_TIPO", tipo)).setup().get();
    }

    private static RecyclerView page(SalPerguntasActivity lesson, int tab) {
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return lesson.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab)
                .requireView().findViewById(R.id.list);
    }

    @Test
    public void student_answersAQuestion_andOpensItsVerse() {
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("aluno@local.example", "").getResult().getUser().getUid();
        CourseData.write(L, "gep/alunos/aula01", map("instrucao", "Leia com calma.", "perguntas", map("item-01",
                map("perguntaAluno", "O que Deus deu ao mundo?", "verisculos", map("v1", map("livro", "43N", "cap", "3", "ver", "16"))))));
        SalPerguntasActivity lesson = open("Aluno");
        TabLayout tabs = lesson.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Pergunta 1", tabs.getTabAt(1).getText().toString());
        assertEquals("Leia com calma.", ((TextView) row(page(lesson, 0), 0).findViewById(R.id.scriptText)).getText().toString());

        RecyclerView question = page(lesson, 1);
        assertEquals("O que Deus deu ao mundo?", ((TextView) row(question, 0).findViewById(R.id.scriptText)).getText().toString());
        EditText answer = row(question, 0).findViewById(R.id.answerEditText);
        answer.setText("Seu Filho");
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seu Filho", CourseData.read("https://database.example/", "gep/tarefas/" + uid + "/aula01/respostas/item-01/script"));
        // The teacher's answers screen shows it
        RecyclerView answers = Robolectric.buildActivity(SalRepostasAlunosActivity.class,
                new Intent().putExtra("userkey", uid).putExtra("aulakey", "aula01")).setup().get().findViewById(R.id.recyclerView);
        assertEquals("O que Deus deu ao mundo?", ((TextView) row(answers, 0).findViewById(R.id.titleText)).getText().toString());
        assertEquals("Seu Filho", ((TextView) row(answers, 0).findViewById(R.id.answerEditText)).getText().toString());

        TextView verse = row(question, 1).findViewById(R.id.actionButton);
        assertEquals("João 3:16", verse.getText().toString());
        verse.performClick();
        Intent reader = shadowOf(lesson).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity", reader.getComponent().getClassName());
        assertEquals("43N", reader.getStringExtra("bibleoffline.sal.LIVRO"));
        assertEquals("3", reader.getStringExtra("bibleoffline.sal.CAP"));
        assertEquals("16", reader.getStringExtra("bibleoffline.sal.VER"));
    }

    @Test
    public void teacher_readsTheQuestionAndAnswer_andOpensHisNotes() {
        CourseData.write(L, "gep/aulas/aula01/perguntas/pergunta-01",
                map("pergunta", map("script", "Quem criou o mundo?"), "resposta", map("script", "Deus")));
        SalPerguntasActivity lesson = open("Professor");
        assertEquals(4, ((TabLayout) lesson.findViewById(R.id.tabLayout)).getTabCount());

        RecyclerView question = page(lesson, 2);
        assertEquals("Quem criou o mundo?", ((TextView) row(question, 0).findViewById(R.id.scriptText)).getText().toString());
        assertEquals("Deus", ((TextView) row(question, 2).findViewById(R.id.scriptText)).getText().toString());
        View notes = row(question, 1).findViewById(R.id.actionButton);
        notes.performClick();
        Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SalComentariosProfActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("aula01", comments.getStringExtra("aulaid"));
        assertEquals("pergunta-01", comments.getStringExtra("perguntaid"));
    }

    @Test
    public void aLessonWithNoRecordYetOpensOnAnEmptyRow() {
        SalPerguntasActivity lesson = Robolectric.buildActivity(SalPerguntasActivity.class, new Intent()
                .putExtra("EXTRA_SAL_ITEM", "aula05").putExtra("EXTRA_SAL_PER", 1).putExtra("EXTRA_SAL_TIPO", "Aluno")).setup().get();
        assertEquals(1, page(lesson, 0).getAdapter().getItemCount());
    }
}
