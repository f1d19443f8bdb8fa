package com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProfetizandoMainActivityTest {

    private HttpServer server;

    private void serve(String path, String json) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0).edit()
                    .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        }
        server.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private static String video(String id, String title) {
        return "{\"snippet\":{\"title\":\"" + title + "\",\"description\":\"Sobre " + title + "\",\"resourceId\":{\"videoId\":\""
                + id + "\"},\"thumbnails\":{\"standard\":{\"url\":\"http://127.0.0.1/" + id + ".jpg\"}}}}";
    }

    private RecyclerView open(String tipo) throws InterruptedException {
        ProfetizandoMainActivity activity = Robolectric.buildActivity(ProfetizandoMainActivity.class,
                new Intent().putExtra("tipo", tipo)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void feedVideosOpenInYouTube_lumoOpensItsLink() throws Exception {
        serve("/res/xml/miaf.json", "{\"items\":[" + video("abc123", "Missões hoje") + "," + video("zzz", "Private video")
                + "," + video("def456", "Ide por todo o mundo") + "]}");
        serve("/res/xml/lumo/android/en/lumo.json",
                "{\"array\":[{\"video\":\"http://127.0.0.1/lumo1.mp4\",\"img\":\"i.jpg\",\"titulo\":\"O batismo de Jesus\"}]}");

        RecyclerView list = open("miaf");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ide por todo o mundo", ((TextView) list.getChildAt(1).findViewById(R.id.titleText)).getText().toString());
        list.getChildAt(0).performClick();
        Intent youtube = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=abc123", youtube.getDataString());

        RecyclerView lumo = open("lumo");
        assertEquals("O batismo de Jesus", ((TextView) lumo.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        lumo.getChildAt(0).performClick();
        assertEquals("http://127.0.0.1/lumo1.mp4", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedThatCannotBeRead_endsTheSpinnerWithAnEmptyList() throws Exception {
        // The server answers, but not with this feed (404), as when the request fails
        serve("/res/xml/other.json", "{}");

        RecyclerView list = open("miaf");
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
