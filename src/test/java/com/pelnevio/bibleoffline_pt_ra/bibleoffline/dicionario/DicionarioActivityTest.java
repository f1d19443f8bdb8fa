package com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DicionarioActivityTest {

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void termsAreListedFilteredJumpedToAndATapOpensTheReference() {
        prefs().edit().putBoolean("compra_noads", true).putString("versaob", "acf").commit();
        DicionarioActivity activity = Robolectric.buildActivity(DicionarioActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.temasList);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Abismo", title(list, 0));

        activity.onQueryTextChange("rab");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.card_view).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                opened.getComponent().getClassName());
        assertEquals("43N", prefs().getString("livro", ""));
        assertEquals(3, prefs().getInt("cap", 0));
        assertEquals(2, prefs().getInt("ver", 0));

        activity.onQueryTextChange("");
        activity.findViewById(R.id.floatButton).performClick();
        AlertDialog letters = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, letters.getListView().getAdapter().getCount());  // Ab, Ca, Ni, Ra
        assertEquals("Ni", letters.getListView().getAdapter().getItem(2));
    }

    /** Opens the dictionary of a version that downloads it, served db (a gzip of an SQLite file), and waits for the list. */
    private DicionarioActivity openDownloading(byte[] db) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dicionario/libplayservices.jpg", exchange -> {
            exchange.sendResponseHeaders(200, db.length);
            exchange.getResponseBody().write(db);
            exchange.close();
        });
        server.start();
        prefs().edit().putBoolean("compra_noads", true).putString("versaob", "kjv")
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();

        DicionarioActivity activity = Robolectric.buildActivity(DicionarioActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.temasList);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void otherVersionsDownloadTheDictionaryDatabaseFromTheServer() throws Exception {
        // a gzip of an SQLite file with the dicionario(termo, descricao) table, as the server holds it
        byte[] db;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("bible_pt_ra.jpg")) {
            db = in.readAllBytes();
        }
        DicionarioActivity activity = openDownloading(db);
        RecyclerView list = activity.findViewById(R.id.temasList);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Abismo", title(list, 0));
        assertTrue(activity.getDatabasePath("libplayservices.jpg").exists());
    }

    @Test
    public void aDescriptionEndingWithAColonStillListsTheDictionary() throws Exception {
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dic.db");
        SQLiteDatabase built = SQLiteDatabase.openOrCreateDatabase(plain, null);
        built.execSQL("CREATE TABLE dicionario (termo TEXT, descricao TEXT)");
        built.execSQL("INSERT INTO dicionario VALUES ('Abismo', 'Águas profundas. Veja Gênesis 1:2.')");
        built.execSQL("INSERT INTO dicionario VALUES ('Rabi', 'Título de um mestre. Veja João 3:')");
        built.close();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(Files.readAllBytes(plain.toPath()));
        }
        DicionarioActivity activity = openDownloading(gz.toByteArray());
        RecyclerView list = activity.findViewById(R.id.temasList);
        assertNotNull("dictionary never listed", list.getAdapter());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarCenter).getVisibility());
    }
}
