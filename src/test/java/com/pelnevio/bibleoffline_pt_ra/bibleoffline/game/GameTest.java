package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class GameTest {

    private DatabaseReference db;
    private String uid;

    @Before
    public void signInAndSeed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0).edit().putBoolean("compra_noads", true).commit();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "x");
        idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db = FirebaseDatabase.getInstance(GameMainActivity.GAMEDBURL).getReference();
        db.child("jogos/temas/pt/arca").setValue(map("id", "arca", "titulo", "Arca de Noé", "subtitulo", "Gênesis 6-9"));
        for (int q = 1; q <= 16; q++) {
            db.child("jogos/temas/pt/arca/perguntasrank/q" + (q < 10 ? "0" + q : q)).setValue(map("titulo", "Pergunta " + q,
                    "a", "Amor", "b", "Fé", "c", "Lei", "d", "Paz", "rcerta", "a", "explicacao", "43N|3|16"));
        }
        idle();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object stored(String path) {
        return CourseData.read(GameMainActivity.GAMEDBURL, path);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void themesShowProgress_rankedRoundContinuesAfterTheLastAnswer() {
        db.child("jogos/users/" + uid + "/pontuacaop").setValue(1500);
        db.child("jogos/users/" + uid + "/arca").setValue(map("pontuacaop", 770,
                "respostas", map("001", map("acerto", true), "007", map("acerto", false))));
        idle();
        GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        idle();
        wait(600);

        RecyclerView themes = laidOut(activity.findViewById(R.id.cardList));
        View card = themes.getChildAt(0);
        assertEquals("Arca de Noé", ((TextView) card.findViewById(R.id.tema_titulo)).getText().toString());
        assertEquals("7/16 · 770 pontos", ((TextView) card.findViewById(R.id.tema_pontos)).getText().toString());
        assertEquals("1500 pontos", ((TextView) activity.findViewById(R.id.pontuacao)).getText().toString());

        card.findViewById(R.id.tema_valendo).performClick();
        Intent round = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamePerguntasActivity.class.getName(), round.getComponent().getClassName());
        assertEquals("arca", round.getStringExtra("tipo"));
        assertEquals("perguntasrank", round.getStringExtra("modojogo"));
        assertEquals(6, round.getIntExtra("perguntainicial", 0));
        assertEquals(1500, round.getIntExtra("totalpontos", 0));
        assertEquals(770, round.getIntExtra("totalpontoslocal", 0));

        shadowOf(activity).clickMenuItem(R.id.item_ranking);
        assertEquals(GameRankingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private GamePerguntasActivity startRound(int lastQuestion, int total, int local) {
        Intent intent = new Intent().putExtra("tipo", "arca").putExtra("modojogo", "perguntasrank")
                .putExtra("perguntainicial", lastQuestion).putExtra("totalpontos", total).putExtra("totalpontoslocal", local);
        GamePerguntasActivity activity = Robolectric.buildActivity(GamePerguntasActivity.class, intent).setup().get();
        idle();
        wait(4000);
        return activity;
    }

    @Test
    public void roundScoresByTimeLeft_wrongAnswerMarksTheRightOne() {
        GamePerguntasActivity activity = startRound(-1, 100, 0);
        assertEquals("Pergunta 1", ((TextView) activity.findViewById(R.id.pergunta)).getText().toString());
        wait(10000);
        RecyclerView answers = laidOut(activity.findViewById(R.id.cardList));

        double left = activity.timeLeft;
        assertTrue("time left " + left, left > 19 && left < 21);
        answers.getChildAt(0).performClick();
        wait(1100);
        int points = ((Number) stored("jogos/users/" + uid + "/arca/respostas/001/ponto")).intValue();
        assertEquals(Math.round(left * 110), points);
        assertEquals(true, stored("jogos/users/" + uid + "/arca/respostas/001/acerto"));
        assertEquals(100 + points, ((Number) stored("jogos/users/" + uid + "/pontuacaop")).intValue());
        assertEquals(points, ((Number) stored("jogos/users/" + uid + "/arca/pontuacaop")).intValue());
        assertEquals("João 3:16", ((TextView) activity.findViewById(R.id.livroCerto)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textoCerto)).getText().toString().startsWith("Porque Deus amou o mundo"));

        activity.findViewById(R.id.fab).performClick();
        wait(1000);
        answers = laidOut(activity.findViewById(R.id.cardList));
        answers.getChildAt(2).performClick();
        int red = ContextCompat.getColor(activity, R.color.primary_red);
        int green = ContextCompat.getColor(activity, R.color.primary_green);
        assertEquals(red, background(answers.getChildAt(2)));
        assertEquals(green, background(answers.getChildAt(0)));
        assertEquals(false, stored("jogos/users/" + uid + "/arca/respostas/002/acerto"));
        assertEquals(0, ((Number) stored("jogos/users/" + uid + "/arca/respostas/002/ponto")).intValue());
    }

    @Test
    public void lastQuestionOpensTheResult_rankedTotalShown() {
        GamePerguntasActivity activity = startRound(14, 5000, 3000);
        assertEquals("Pergunta 16", ((TextView) activity.findViewById(R.id.pergunta)).getText().toString());
        wait(30100);
        wait(100);
        activity.findViewById(R.id.fab).performClick();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameFinalActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(5000, result.getIntExtra("totalpontos", 0));
        assertEquals(false, stored("jogos/users/" + uid + "/arca/respostas/016/acerto"));

        GameFinalActivity ranked = Robolectric.buildActivity(GameFinalActivity.class, result).setup().get();
        wait(1100);
        assertEquals("3000 pontos", ((TextView) ranked.findViewById(R.id.localpontos)).getText().toString());
        TextView total = ranked.findViewById(R.id.totalpontos);
        assertEquals(View.VISIBLE, total.getVisibility());
        assertEquals("5000 pontos", total.getText().toString());
        GameFinalActivity practice = Robolectric.buildActivity(GameFinalActivity.class,
                new Intent(result).putExtra("modojogo", "perguntastreino")).setup().get();
        assertEquals(View.GONE, practice.findViewById(R.id.totalpontos).getVisibility());

        ranked.findViewById(R.id.button2).performClick();
        assertEquals(GameMainActivity.class.getName(), shadowOf(ranked).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rankingListsTheTop20HighestFirst() {
        for (int i = 1; i <= 25; i++) {
            db.child("jogos/users/u" + i).setValue(map("pontuacaop", i * 100,
                    "email", i == 25 ? "maria@local.example" : "u" + i + "@local.example", "username", i == 24 ? "José" : null));
        }
        idle();
        GameRankingActivity activity = Robolectric.buildActivity(GameRankingActivity.class).setup().get();
        idle();
        RecyclerView list = laidOut(activity.findViewById(R.id.cardList));
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("maria", ((TextView) list.getChildAt(0).findViewById(R.id.nome)).getText().toString());
        assertEquals("2.500", ((TextView) list.getChildAt(0).findViewById(R.id.pontos)).getText().toString());
        assertEquals("José", ((TextView) list.getChildAt(1).findViewById(R.id.nome)).getText().toString());
    }

    @Test
    public void leavingDuringTheCountdownRecordsNoAnswer() {
        Intent intent = new Intent().putExtra("tipo", "arca").putExtra("modojogo", "perguntasrank")
                .putExtra("perguntainicial", -1).putExtra("totalpontos", 100).putExtra("totalpontoslocal", 0);
        ActivityController<GamePerguntasActivity> round =
                Robolectric.buildActivity(GamePerguntasActivity.class, intent).setup();
        idle();
        wait(1000);                       // inside the 3-2-1 countdown
        round.pause().stop().destroy();   // the user leaves the game
        wait(40000);                      // past the countdown and the 30 s answer time
        assertNull(stored("jogos/users/" + uid + "/arca/respostas/001"));
    }
}
