/*
 * Shows the results of a Bible text search and opens the reader at the verse the user taps. When
 * the "realpesq" preference is set, onCreate starts a SearchTask that first asks a remote search
 * service for the term saved in "textpesq". If that fails or returns nothing, the task queries the
 * local "bible" table instead. Both paths fill the parallel arrays results, bookIds, chapters and
 * verses, which onPostExecute hands to ResultAdapter, and the adapter highlights the term in each
 * row. onPause and onStop cancel the task, onResume restarts it while no list is shown, and a
 * banner ad is loaded once unless "compra_noads" is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.AppCompatActivity;

import utils.BibleUtils;
import app.db.BibleDatabaseHelper;
import net.HttpDownloader;

import java.io.IOException;
import java.text.Normalizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscaResultActivity extends AppCompatActivity {

    /**
     * Row texts in the form "book chapter.verse - text", kept index-aligned with bookIds, chapters
     * and verses so a tapped position can be resolved in all four arrays.
     */
    String[] results;
    String[] bookNames;
    String version;
    String selectedBook;
    /**
     * resultCount sizes the arrays and totalCount is the number shown in the snackbar. They differ
     * only when the local query finds nothing: that case has one placeholder row but a count of 0.
     */
    Integer resultCount, totalCount;
    Integer[] chapters, verses;
    String[] bookIds;
    /**
     * searchMode comes from "pconf": 0 searches every book, 1 books whose id ends in O, 2 ids
     * ending in N, and 3 the single book stored in "plivro".
     */
    Integer themeMode, searchMode;
    Boolean noAds;
    /**
     * When true, the term may match inside a word; when false, both search paths match whole words
     * only.
     */
    boolean incompleteWords;
    boolean orderAlphabetically;
    boolean exactSearch;
    private SearchTask searchTask;
    BibleDatabaseHelper database;
    Cursor cursor;
    private BackupManager backupManager;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private Context appContext;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * The global layout listener fires on every layout pass, so this flag is what limits the
     * banner to a single load request.
     */
    private Boolean adLoaded = false;
    private ListView listView;

    // highlighting method
    private Spannable applyHighlight(String fullText, String searchText, final int color) {
        Spannable spannable = new SpannableString(fullText);
        int start = 0;
        try {
            // an empty search text would never move past its first match
            if (searchText.isEmpty()) {
                return spannable;
            }
            while (true) {
                final int found = stripAccents(fullText.toLowerCase()).indexOf(stripAccents(searchText.toLowerCase()), start);
                final ForegroundColorSpan fgspan = new ForegroundColorSpan(color);
                if (found < 0) {
                    break;
                }
                // The next search starts right after this match. For example, "amor e amor"
                // searched for "amor" gets spans 0–4 and 6–10.
                start = found + searchText.length();
                spannable.setSpan(fgspan, found, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception ignored) {
        }
        return spannable;
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392 dp.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Runs from the container's layout listener, so the width is measured only after the layout
     * exists. The flag is set before loadAd, so later layout passes do nothing.
     */
    private void requestAdOnce() {
        if (!adLoaded) {
            adLoaded = true;
            loadAd();
        }
    }

    /**
     * Needs adView from onCreate. It sets the unit id and the anchored size before building and
     * sending one request.
     */
    private void loadAd() {
        AdSize adSize = buildAdSize();
        adView.setAdUnitId(getString(R.string.banner_vazios));
        adView.setAdSize(adSize);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * NFD splits "ã" into "a" plus a combining tilde, and the regex then deletes the mark, so
     * "coração" becomes "coracao".
     */
    private String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }

    /**
     * Counts a connection that is still connecting as available. SearchTask calls this from the
     * background thread to decide whether to try the remote service first.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        appContext = getApplicationContext();

        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        themeMode = prefs.getInt("modo", 0);
        int tabNum = prefs.getInt("tfragment_size", 0);
        // Appends this screen's class name as the next "tfragment_N" entry. For example, a size of
        // 2 writes "tfragment_2" and stores 3. These edits are only written when a later commit
        // runs, either before the search or on a row tap.
        prefsEditor.putString("tfragment_" + tabNum, getClass().getSimpleName());
        prefsEditor.putInt("tfragment_size", tabNum + 1);

        exactSearch = prefs.getBoolean("realpesq", false);
        version = prefs.getString("versaob", getString(R.string.versaob));

        incompleteWords = prefs.getBoolean("switchincompletos", false);
        orderAlphabetically = prefs.getBoolean("switchinorder", false);

        noAds = prefs.getBoolean("compra_noads", false);

        // Changing theme
        if (themeMode >= 1)
            setTheme(BibleUtils.themeForMode(themeMode, true));

        // The theme is set above, before this call, because setTheme must precede super.onCreate
        // and setContentView to take effect. Mode 0 keeps the theme from the manifest.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_busca_result);

        listView = (ListView) findViewById(R.id.list);

        getSupportActionBar();

        // Without "realpesq" no task is created, so the list stays empty and the lifecycle methods
        // find searchTask null.
        if (exactSearch) {
            prefsEditor.commit();
            searchTask = new SearchTask();
            searchTask.execute();
        }

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

        // With the no-ads purchase flag set, adView stays null, and every lifecycle method checks
        // for that.
        if (!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container turns black only once an ad has actually arrived.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::requestAdOnce);
        }

    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.close();
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();

        // The action bar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen mid-search drops the results, and onResume runs the search again.
        // The background work checks for cancellation only after the local query.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (adView != null) {
            adView.pause();
        }

    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        // A search cancelled by onPause before its results were listed runs again.
        if (searchTask != null && searchTask.isCancelled() && listView.getAdapter() == null) {
            searchTask = new SearchTask();
            searchTask.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (database != null) {
            database.close();
        }
    }


    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground fills the result
     * arrays from the remote service or the local database, and onPostExecute builds the list.
     * Every return value is "Done!" and none of them is read.
     */
    class SearchTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... args) {

            // Remote path. A download or parse failure, or an empty result array, falls through to
            // the local query below.
            if (isNetworkAvailable()) {

                try {

                    String fixed;
                    // The service gets fixed=1 unless partial-word matching is on, and orderAZ=1
                    // only when alphabetical order is on.
                    if (!incompleteWords)
                        fixed = "1";
                    else
                        fixed = "";

                    String orderAZ;
                    if (!orderAlphabetically)
                        orderAZ = "";
                    else
                        orderAZ = "1";

                    searchMode = prefs.getInt("pconf", 0);

                    String palavrapesq = prefs.getString("textpesq", "");
                    String ntest = "";

                    // The tipo parameter is empty for mode 0, "atest" for 1, "ntest" for 2, and
                    // the book id from "plivro" for 3.
                    if (searchMode == 1) {
                        ntest = "atest";
                    }
                    if (searchMode == 2) {
                        ntest = "ntest";
                    }

                    if (searchMode == 3) {
                        ntest = prefs.getString("plivro", "01O");
                    }

                    // Only the search text is URL-encoded, as UTF-8. The other values are appended
                    // as they are, for example "s=amor&tipo=ntest&trad=" followed by the version,
                    // then "&fixed=1&orderAZ=".
                    String searchUrl = BibleUtils.getBaseUrl() + "/ws/busca_api.php?" + "s=" + java.net.URLEncoder.encode(palavrapesq, "UTF-8") + "&" + "tipo=" + ntest + "&" + "trad=" + version + "&" + "fixed=" + fixed + "&" + "orderAZ=" + orderAZ;

                    Log.v("Download", searchUrl);

                    String jsonString = new HttpDownloader().download(searchUrl);

                    try {
                        final JSONObject response = new JSONObject(jsonString);
                        final JSONArray resultsJArray = response.getJSONArray("results");
                        resultCount = resultsJArray.length();
                        totalCount = resultCount;
                        results = new String[totalCount];
                        bookIds = new String[resultCount];
                        chapters = new Integer[resultCount];
                        verses = new Integer[resultCount];
                        bookNames = BibleUtils.getBookNames(version, appContext);

                        for (int i = 0; i < resultsJArray.length(); i++) {
                            final JSONObject resultJson = resultsJArray.getJSONObject(i);

                            // Builds the row from the book name, the chapter and verse joined by a
                            // dot, " - ", and the verse text rendered as HTML. Before rendering,
                            // U+FFFD becomes "à", "{~}" is removed, and anything between <n> and
                            // </n> is emptied. For example, chapter 3 verse 16 gives "<book> 3.16
                            // - <text>".
                            results[i] = bookNames[BibleUtils.getBookIndex(resultJson.get("orig_book_index").toString())] + " " + resultJson.get("orig_chapter").toString() + "." + resultJson.get("orig_verse").toString() + " - " + Html.fromHtml(resultJson.get("text").toString().replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", ""));
                            bookIds[i] = resultJson.get("orig_book_index").toString();
                            chapters[i] = Integer.valueOf(resultJson.get("orig_chapter").toString());
                            verses[i] = Integer.valueOf(resultJson.get("orig_verse").toString());

                        }

                        // An empty array leaves results with length 0, so control continues to the
                        // local search. A parse error or download exception does the same.
                        if (results.length > 0) {
                            return "Done!";
                        }

                    } catch (Throwable tx) {
                        // Throwable is caught here, so even errors while parsing are only logged,
                        // together with the raw response.
                        Log.e("My App", "Could not parse malformed JSON: \"" + jsonString + "\"");
                    }

                } catch (Exception err) {
                    Log.d("Download", err.toString());
                }

            }

            // run search locally

            // Create an instance of our database helper class.
            database = new BibleDatabaseHelper(getApplicationContext());

            try {
                database.prepareDatabase();
            } catch (IOException ioe) {
                // A failure to prepare the database becomes an Error, which ends the background
                // work without building any rows.
                throw new Error("Unable to create database");
            }

            // Now that you are sure that the database exists, open it for use.
            try {
                database.openReadOnly();
            } catch (SQLException sqle) {
                throw sqle;
            }

            String ps = prefs.getString("textpesq", "");
            // The term is spliced directly into SQL string literals, so single quotes are doubled.
            // For example, "d'água" becomes "d''água".
            ps = ps.replace("'", "''");

            if (ps.length() > 2) {
                // Logs the last character, the first character, and the term with double quotes
                // replaced. This runs only for terms longer than two characters.
                Log.v("Pesquisa ---->", ps.substring(ps.length() - 1, ps.length()));
                Log.v("Pesquisa ---->", ps.substring(0, 1));
                Log.v("Pesquisa ---->", ps.replace("\"", " "));
            }

            final SQLiteDatabase db = database.getWritableDatabase();

            // Outside the Russian versions, lowercasing, NFD and dropping non-ASCII turn "Jesús"
            // into "jesus", to compare with the accent-folded column.
            ps = ps.toLowerCase().trim();
            if (!(version.contains("russian_synodal_1876") || version.contains("russian_makarij"))) {
                ps = Normalizer.normalize(ps, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            }

            // The default clause folds accents in lower(texto) with a chain of replace() calls,
            // then matches the folded term as a whole word in five LIKE shapes: at the start
            // followed by a space, after a hyphen, as the last word plus one character, between
            // spaces, and followed by one character and then a space. In LIKE, "_" matches exactly
            // one character, so for "amor" the text "o amor, que" matches the last shape and "de
            // amor." the third.
            String ps1 = "  replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto)," + " '\u00e1'," + "'a'), '\u00e3'," + "'a'), '\u00e2'," + "'a'), '\u00e9'," + "'e'), '\u00ea'," + "'e'), '\u00ed'," + "'i'),'\u00f3'," + "'o') ,'\u00f5'," + "'o'),'\u00f6'," + "'o') ,'\u00f4'," + "'o'),'\u00fa'," + "'u'), '\u00e7'," + "'c') LIKE '" + ps + " %'" + " or " + " replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto)," + " '\u00e1'," + "'a'), '\u00e3'," + "'a'), '\u00e2'," + "'a'), '\u00e9'," + "'e'), '\u00ea'," + "'e'), '\u00ed'," + "'i'),'\u00f3'," + "'o') ,'\u00f5'," + "'o') ,'\u00f6'," + "'o') ,'\u00f4'," + "'o'),'\u00fa'," + "'u'), '\u00e7'," + "'c') LIKE '%-" + ps + " %'" + " or " + " replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto)," + " '\u00e1'," + "'a'), '\u00e3'," + "'a'), '\u00e2'," + "'a'), '\u00e9'," + "'e'), '\u00ea'," + "'e'), '\u00ed'," + "'i'),'\u00f3'," + "'o') ,'\u00f5'," + "'o') ,'\u00f6'," + "'o') ,'\u00f4'," + "'o'),'\u00fa'," + "'u'), '\u00e7'," + "'c') LIKE '% " + ps + "_'" + " or " + " replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto)," + " '\u00e1'," + "'a'), '\u00e3'," + "'a'), '\u00e2'," + "'a'), '\u00e9'," + "'e'), '\u00ea'," + "'e'), '\u00ed'," + "'i'),'\u00f3'," + "'o') ,'\u00f5'," + "'o') ,'\u00f6'," + "'o') ,'\u00f4'," + "'o'),'\u00fa'," + "'u'), '\u00e7'," + "'c') LIKE '% " + ps + " %'" + " or " + " replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto)," + " '\u00e1'," + "'a'), '\u00e3'," + "'a'), '\u00e2'," + "'a'), '\u00e9'," + "'e'), '\u00ea'," + "'e'), '\u00ed'," + "'i'),'\u00f3'," + "'o') ,'\u00f5'," + "'o') ,'\u00f6'," + "'o') ,'\u00f4'," + "'o'),'\u00fa'," + "'u'), '\u00e7'," + "'c') LIKE '% " + ps + "_ %'";

            // These versions skip the replace chain and compare the term with lower(texto) alone.
            // Because contains is used, any version name containing one of these fragments, such
            // as "web", also selects this form.
            if (version.contentEquals("niv") || version.contentEquals("kjv_apocrypha") || version.contentEquals("asv") || version.contains("basic_english") || version.contains("darby") || version.contains("douay_rheims") || version.contains("webster") || version.contains("weymouth_nt") || version.contains("web") || version.contains("ylt") || version.contains("russian_synodal_1876") || version.contains("russian_makarij")) {
                ps1 = "  lower(texto) LIKE '" + ps + " %'" + " or " + "lower(texto) LIKE '%-" + ps + " %'" + " or " + "lower(texto) LIKE '% " + ps + "_'" + " or " + "lower(texto) LIKE '% " + ps + " %'" + " or " + "lower(texto) LIKE '% " + ps + "_ %'";
            }

            // Partial-word mode replaces all five shapes with a single '%term%' pattern. The
            // Russian versions are absent from the inner list, so in this mode they keep the
            // folded replace expression.
            if (incompleteWords) {
                ps1 = "  replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto)," + " '\u00e1'," + "'a'), '\u00e3'," + "'a'), '\u00e2'," + "'a'), '\u00e9'," + "'e'), '\u00ea'," + "'e'), '\u00ed'," + "'i'),'\u00f3'," + "'o') ,'\u00f6'," + "'o') ,'\u00f5'," + "'o') ,'\u00f4'," + "'o'),'\u00fa'," + "'u'), '\u00e7'," + "'c') LIKE '%" + ps + "%'";
                if (version.contentEquals("niv") || version.contentEquals("kjv_apocrypha") || version.contentEquals("asv") || version.contains("basic_english") || version.contains("darby") || version.contains("douay_rheims") || version.contains("webster") || version.contains("weymouth_nt") || version.contains("web") || version.contains("ylt")) {
                    ps1 = "  lower(texto) LIKE '%" + ps + "%'";
                }

            }

            searchMode = prefs.getInt("pconf", 0);

            Log.v("Pesquisa ----> ", String.valueOf(searchMode));
            Log.v("Pesquisa ---->", ps1);

            try {

                // Each mode passes its ORDER BY inside the selection string, so rows come back in
                // book, chapter and verse order. In the other modes, ps1 is wrapped in parentheses
                // so its ORs are grouped before the "and" filter on livro.
                if (searchMode == 0) {

                    // Query the table.
                    cursor = db.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, " " + ps1 + " order by livro,capitulo,versiculo", null, null, null, null);
                }

                if (searchMode == 1) {

                    // Query the table.
                    cursor = db.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, " (" + ps1 + ") and livro like '%O' order by livro,capitulo,versiculo", null, null, null, null);
                }

                if (searchMode == 2) {

                    // Query the table.
                    cursor = db.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, " (" + ps1 + ") and livro like '%N' order by livro,capitulo,versiculo", null, null, null, null);
                }

                if (searchMode == 3) {

                    selectedBook = prefs.getString("plivro", "01O");
                    // Query the table.
                    cursor = db.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, " (" + ps1 + ") and livro = '" + selectedBook + "' order by livro,capitulo,versiculo", null, null, null, null);
                }

                Log.v("Pesquisa ---->", ps1);

                // Determine if this background task has been cancelled.
                if (isCancelled()) {
                    // After onPause, onStop or onDestroy has cancelled the task, the rows are not
                    // built. AsyncTask then calls onCancelled instead of onPostExecute.
                    return "Done!";
                }

                // With no match, one placeholder row with R.string.resultado0 is built and linked
                // to the book, chapter and verse already saved in "livro", "cap" and "ver", so
                // tapping it reopens the current place. totalCount is 0, so the snackbar reports
                // zero.
                if (cursor.getCount() == 0) {
                    resultCount = 1;
                    totalCount = 0;
                    results = new String[resultCount];
                    bookIds = new String[resultCount];
                    chapters = new Integer[resultCount];
                    verses = new Integer[resultCount];
                    bookNames = BibleUtils.getBookNames(version, appContext);

                    for (int i = 0; i < resultCount; i++) {
                        cursor.moveToPosition(i);
                        results[i] = getResources().getString(R.string.resultado0);
                        bookIds[i] = prefs.getString("livro", "01O");
                        chapters[i] = prefs.getInt("cap", 1);
                        verses[i] = prefs.getInt("ver", 1);
                    }

                } else {
                    resultCount = cursor.getCount();
                    totalCount = resultCount;
                    results = new String[cursor.getCount()];
                    bookIds = new String[cursor.getCount()];
                    chapters = new Integer[cursor.getCount()];
                    verses = new Integer[cursor.getCount()];
                    bookNames = BibleUtils.getBookNames(version, appContext);

                    for (int i = 0; i < resultCount; i++) {
                        cursor.moveToPosition(i);
                        // Cursor columns 0–3 are livro, capitulo, versiculo and texto, in the
                        // order requested. The row format and text cleanup are the same as on the
                        // remote path.
                        results[i] = bookNames[BibleUtils.getBookIndex(cursor.getString(0))] + " " + cursor.getString(1) + "." + cursor.getString(2) + " - " + Html.fromHtml(cursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", ""));
                        bookIds[i] = cursor.getString(0);
                        chapters[i] = Integer.valueOf(cursor.getString(1));
                        verses[i] = Integer.valueOf(cursor.getString(2));

                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The finally block closes the cursor and the helper on every outcome, including
                // swallowed exceptions from the query or the row loop.
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }

            return "Done!";
        }

        @Override
        protected void onPostExecute(final String result) {

            // Runs on the UI thread. Once the adapter is set, listView.getAdapter() is no longer
            // null, which stops onResume from running the search again.
            super.onPostExecute(result);
            try {
                final ListView lv = (ListView) findViewById(R.id.list);
                lv.setAdapter(new ResultAdapter(getApplicationContext(), R.layout.list_pesquisa, R.id.listview, results));
                lv.setTextFilterEnabled(true);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Saves the tapped row's position under "livro", "cap" and "ver". commit
                        // writes synchronously before the reader starts, and dataChanged tells the
                        // backup service the preferences changed.
                        prefsEditor.putString("livro", bookIds[position]);
                        prefsEditor.putInt("cap", chapters[position]);
                        prefsEditor.putInt("ver", verses[position]);
                        prefsEditor.commit();
                        backupManager.dataChanged();
                        // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                        Intent intent = new Intent(BuscaResultActivity.this, YourAppMainActivity.class);
                        startActivity(intent);

                    }
                });
                progressDialog.dismiss();
                // The count shown is totalCount formatted into R.string.resultsfound, so a
                // placeholder-only list reports 0.
                Snackbar.make(findViewById(R.id.snack), String.format(getString(R.string.resultsfound), totalCount), Snackbar.LENGTH_LONG).show();

            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onCancelled() {
            // Closes the dialog when the task was cancelled from onPause, onStop or onDestroy,
            // since onPostExecute will not run.
            super.onCancelled();
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BuscaResultActivity.this);
            progressDialog.setMessage(getString(R.string.search_dialog));
            progressDialog.setIndeterminate(false);
            // The dialog can be closed with back, but no cancel listener is set, so closing it
            // leaves the background search running.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

    }

    // create a list adapter
    private class ResultAdapter extends ArrayAdapter<String> {

        String[] items;

        LayoutInflater inflater;

        public ResultAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
            // The adapter keeps the same array it passed to super, and getView reads rows from
            // this array.
            items = objects;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v = inflater.inflate(R.layout.list_pesquisa, null, false);
            final TextView tv = (TextView) v.findViewById(R.id.listview);
            tv.setText(items[position]);

            final Spannable spannable = applyHighlight(tv.getText().toString(), prefs.getString("textpesq", ""), Color.RED);
            try {
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tv.getText().toString().indexOf("-"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ignored) {
            }
            tv.setText(spannable);

            return v;
        }

    }

}
