package app.bible.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Lê linhas de assets/libcompatv{ver}.jar (GZIP compactado).
 */
public class AssetLineReader {

    /**
     * Devolve as linhas do ficheiro GZIP, a partir da segunda, que contêm {@code filter}.
     *
     * @param context Contexto Android para aceder aos assets.
     * @param filter  Substring a pesquisar em cada linha.
     * @param ver     Sufixo da versão no nome do ficheiro.
     * @return        Lista de linhas que contêm o filtro (nunca {@code null}).
     */
    public static ArrayList<String> readLinesContaining(Context context, String filter, String ver) {
        BufferedReader reader = null;
        ArrayList<String> results = new ArrayList<>();
        try {
            // Example: ver "2" opens libcompatv2.jar. The asset is read as GZIP data whatever its
            // extension.
            InputStream fin = context.getAssets().open("libcompatv" + ver + ".jar");
            GZIPInputStream gzis = new GZIPInputStream(fin);
            reader = new BufferedReader(new InputStreamReader(gzis, "UTF-8"));
            // This first read drops line one, so it is never matched against filter.
            String line = reader.readLine();
            while (line != null) {
                // The next line is read before the null check, so the loop ends cleanly at end of
                // file.
                line = reader.readLine();
                if (line != null && line.contains(filter)) {
                    results.add(new String(line));
                }
            }
        } catch (IOException e) {
            // ficheiro não encontrado ou erro de leitura — devolve as linhas lidas até aí
        } finally {
            try {
                if (reader != null) {
                    // Closing the reader also closes the GZIP and asset streams beneath it.
                    reader.close();
                }
            } catch (IOException e) {
                // ignorado
            }
        }
        return results;
    }
}
