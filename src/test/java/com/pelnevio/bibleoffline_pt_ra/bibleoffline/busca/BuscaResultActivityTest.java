package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BuscaResultActivityTest {

    private Locale before;
    private HttpServer server;
    private final List<String> asked = new ArrayList<>();
    private int status;
    private String body = "";

    @Before
    public void setUp() throws Exception {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        prefs().edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Locale.setDefault(before);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private ListView results(String word, int scope) throws InterruptedException {
        prefs().edit().putString("textpesq", word).putBoolean("realpesq", true).putInt("pconf", scope)
                .putString("plivro", "19O").commit();
        BuscaResultActivity activity = Robolectric.buildActivity(BuscaResultActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listview)).getText().toString();
    }

    @Test
    public void localSearchMarksTheHitsAndATapOpensTheMainScreenThere() throws Exception {
        status = 500; // the online search fails: the local database answers
        ListView list = results("Nicodemos", 0);

        assertEquals(3, list.getAdapter().getCount());
        assertTrue(row(list, 0).startsWith("João 3.1 - "));
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.listview);
        Spanned text = (Spanned) first.getText();
        ForegroundColorSpan[] hits = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, hits.length);
        assertEquals("Nicodemos", text.subSequence(text.getSpanStart(hits[0]), text.getSpanEnd(hits[0])).toString());
        assertTrue(asked.get(0).startsWith("/ws/busca_api.php?s=Nicodemos&tipo=&trad=acf"));

        list.performItemClick(list.getChildAt(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                opened.getComponent().getClassName());
        assertEquals("43N", prefs().getString("livro", ""));
        assertEquals(3, prefs().getInt("cap", 0));
        assertEquals(4, prefs().getInt("ver", 0));
    }

    @Test
    public void scopesLimitTheLocalSearch() throws Exception {
        status = 404;
        assertEquals(2, results("Senhor", 3).getAdapter().getCount());  // Salmos 23:1 and 23:6 (plivro 19O)
        ListView oldTestament = results("disse Deus", 1);
        for (int i = 0; i < oldTestament.getAdapter().getCount(); i++) {
            assertTrue(row(oldTestament, i).startsWith("Gênesis"));
        }
        ListView none = results("Nicodemos", 1);
        assertEquals(1, none.getAdapter().getCount());
        assertEquals("Nenhum resultado encontrado.", row(none, 0));
    }

    @Test
    public void theOnlineSearchIsShownWhenTheServerAnswers() throws Exception {
        status = 200;
        body = "{\"results\":[{\"orig_book_index\":\"50N\",\"orig_chapter\":\"4\",\"orig_verse\":\"13\","
                + "\"text\":\"Posso todas as coisas naquele que me fortalece.\"}]}";
        ListView list = results("fortalece", 2);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Filipenses 4.13 - Posso todas as coisas naquele que me fortalece.", row(list, 0));
        assertTrue(asked.get(0).contains("tipo=ntest"));
    }
}
