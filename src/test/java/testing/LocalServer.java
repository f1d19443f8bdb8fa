package testing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** An HTTP server on 127.0.0.1 serving fixed files; Options "server_url" points the app at it. */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();

    public LocalServer(Context context) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public LocalServer serve(String path, byte[] body) {
        files.put(path, body);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A Bible version as the server ships it: gzip of an SQLite file with table bible and one verse. */
    public static byte[] version(Context context, String book, int chapter, int verse, String text) throws Exception {
        return gzip(database(context, book, chapter, verse, text));
    }

    public static byte[] database(Context context, String book, int chapter, int verse, String text) throws Exception {
        File file = File.createTempFile("version", ".db", context.getCacheDir());
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE bible (livro TEXT, capitulo INTEGER, versiculo INTEGER, texto TEXT)");
        db.execSQL("INSERT INTO bible VALUES (?, ?, ?, ?)", new Object[]{book, chapter, verse, text});
        db.close();
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(data);
        }
        return bytes.toByteArray();
    }
}
