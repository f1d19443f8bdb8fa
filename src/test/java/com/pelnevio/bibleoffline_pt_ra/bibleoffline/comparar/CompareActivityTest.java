package com.pelnevio.bibleoffline_pt_ra.bibleoffline.comparar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CompareActivityTest {

    private Locale before;
    private HttpServer server;
    private final List<String> asked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] body = ("{\"master\":[{\"text\":\"The LORD is my shepherd\",\"versao\":\"kjv\"},"
                    + "{\"text\":\"Jehovah is my shepherd\",\"versao\":\"asv\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        prefs().edit().putBoolean("compra_noads", true).putString("versoesselecionadas", "[\"kjv\",\"asv\"]")
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Locale.setDefault(before);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theVerseIsShownInTheCurrentAndTheChosenVersionsAndStepsOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompareActivity.class)
                .putExtra("livrod", "19O").putExtra("capd", 23).putExtra("verd", 1);
        CompareActivity activity = Robolectric.buildActivity(CompareActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);

        assertEquals("ACF", text(list, 0, R.id.versaocod));
        assertEquals("O Senhor é o meu pastor; nada me faltará.", text(list, 0, R.id.texto));
        assertEquals("Salmos 23:1", text(list, 0, R.id.nomelivro));
        assertEquals("KJV", text(list, 1, R.id.versaocod));
        assertEquals("The LORD is my shepherd", text(list, 1, R.id.texto));
        assertEquals("ASV", text(list, 2, R.id.versaocod));
        assertEquals("Jehovah is my shepherd", text(list, 2, R.id.texto));
        assertEquals("/ws/busca_compare.php?codbook=19O&chapter=23&verse=1&versao=%5Bkjv%2C+asv%5D", asked.get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        activity.findViewById(R.id.fabplus).performClick();
        waitFor(() -> list.getChildCount() == 3 && text(list, 0, R.id.nomelivro).equals("Salmos 23:2"));
    }

    @Test
    public void choosingAVersionStoresItAndTheOrderScreenListsAndRemovesIt() throws Exception {
        prefs().edit().remove("versoesselecionadas").commit();
        AdicionarVersaoActivity add = Robolectric.buildActivity(AdicionarVersaoActivity.class).setup().get();
        RecyclerView versions = add.findViewById(R.id.listaversoes);
        waitFor(() -> versions.getAdapter() != null && versions.getChildCount() > 0);
        int kjv = 0;
        for (String entry : add.getResources().getStringArray(R.array.pref_lang_new)) {
            if (entry.startsWith("kjv;")) break;
            if (!entry.startsWith("msgpt") && !entry.startsWith("nbv") && !entry.startsWith("apostolica")) kjv++;
        }
        versions.scrollToPosition(kjv);
        shadowOf(Looper.getMainLooper()).idle();
        View kjvRow = versions.findViewHolderForAdapterPosition(kjv).itemView;
        assertEquals("KJV", ((TextView) kjvRow.findViewById(R.id.txt_sig)).getText().toString());
        Switch toggle = kjvRow.findViewById(R.id.switchversao);
        toggle.setPressed(true);
        toggle.performClick();
        assertEquals("[\"kjv\"]", prefs().getString("versoesselecionadas", ""));

        ActivityController<OrdenarVersaoctivity> order = Robolectric.buildActivity(OrdenarVersaoctivity.class).setup();
        RecyclerView rows = order.get().findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 2);
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.actionButton).getVisibility());
        rows.getChildAt(1).findViewById(R.id.actionButton).performClick();
        assertEquals("[]", prefs().getString("versoesselecionadas", ""));
    }
}
