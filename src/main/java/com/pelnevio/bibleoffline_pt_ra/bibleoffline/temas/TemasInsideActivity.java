/*
 * Shows the Bible verses listed under one theme, which arrive through the intent as a title and an
 * "@"-separated string of references. onCreate reads the display, ordering and ad settings from
 * the "Options" preferences. loadVerses then parses each reference, reads its text through
 * loadVerseText and gives the items built by buildVerseItems to a NotesAdapter2. The search box
 * filters the last built item list, and the order menu item flips the stored ordering flag and
 * rebuilds the list. A banner ad is shown unless the no-ads flag is set, and it is paused, resumed
 * and destroyed with the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.db.BibleDatabaseHelper;
import utils.BibleUtils;
import app.bible.ui.NotesAdapter2;
import app.bible.ui.LabelItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the search listener itself, so the SearchView created in onCreateOptionsMenu reports
 * each query change straight to onQueryTextChange.
 */
public class TemasInsideActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


   private NotesAdapter2 adapter;
   /**
    * Last list built by buildVerseItems; search always filters this full list rather than the one
    * on screen, so clearing the query brings every item back.
    */
   private List<LabelItem> verseItems;
    String word;
    /**
     * verseTexts, bookCodes, chapters, startVerses and endVerses are parallel arrays filled by
     * loadVerses, and index i of each describes the same reference.
     */
    String[] verseTexts;
    String[] bookCodes;
    /**
     * Book names for the chosen version, indexed by the value BibleUtils.getBookIndex returns for
     * a book code.
     */
    String[] bookNames;
    Integer[] chapters;
    Integer[] startVerses;
    Integer[] endVerses;
    /**
     * When true, buildVerseItems leaves every label empty instead of formatting a reference.
     */
    Boolean noVerses = false;
    BibleDatabaseHelper databaseHelper;
    Cursor cursor;
    Integer mode;
    /**
     * Ordering flag read from preferences in onCreate; true sorts the references before they are
     * displayed.
     */
    Boolean reorderThemes;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    Boolean noAds;
    private AdView adView;
    /**
     * Lets requestAdOnce send only one ad request, however many layout passes happen.
     */
    private Boolean adLoaded = false;
    private FrameLayout adContainer;
    String versionId;
    private FirebaseAnalytics analytics;



    /**
     * Builds one item per text and reads the reference arrays at the same index i. The label is
     * "Name chapter:start" when the range is a single verse and "Name chapter:start-end" when the
     * end is greater. For example, chapter 3 with verses 16 to 18 gives "Name 3:16-18", while 16
     * to 16 gives "Name 3:16". The result also replaces verseItems.
     */
    private List<LabelItem> buildVerseItems(String[] texts) {

        int count = texts.length;
        verseItems = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            LabelItem item = new LabelItem();
            item.subtitle  = texts[i];
            if(noVerses) {
                item.label = "";
            } else {
                if (endVerses[i] > startVerses[i]) {
                    item.label = bookNames[BibleUtils.getBookIndex(bookCodes[i])] + " " + chapters[i] + ":" + startVerses[i] + "-" + endVerses[i];
                } else {
                    item.label = bookNames[BibleUtils.getBookIndex(bookCodes[i])] + " " + chapters[i] + ":" + startVerses[i];
                }
            }
            // The book index, chapter and start verse are stored on the item even when the label
            // is left blank.
            item.iconRes      = BibleUtils.getBookIndex(bookCodes[i]);
            item.badgeRes     = chapters[i];
            item.flagDrawable = startVerses[i];
            verseItems.add(item);
        }

        return verseItems;
    }

    /**
     * Keeps the items whose verse text or reference label contains the keyword, ignoring case. An
     * empty keyword matches every item, a null list gives an empty result, and the original list
     * is not changed.
     */
    private List<LabelItem> filterVerses(List<LabelItem> original, String keyword) {
        keyword = keyword.toLowerCase();
        List<LabelItem> filtered = new ArrayList<>();

        if (original != null) {
            try {
                for (LabelItem item : original) {
                    String palavra = item.getSubtitle().toLowerCase();
                    String tema   = item.getLabel().toLowerCase();
                    // If the search keywords are found in the item, add it to output
                    if (palavra.contains(keyword) || tema.contains(keyword)) {
                        filtered.add(item);
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return filtered;
    }


    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner;
     * for example, 1080 pixels at density 3.0 gives a width of 360.
     */
    private AdSize buildAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return the adaptive ad sizes.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The global layout listener registered in onCreate fires on every layout pass, and the flag
     * lets only the first pass send a request.
     */
    private void requestAdOnce() {
        if (!adLoaded) {
            adLoaded = true;
            requestAd();
        }
    }

    /**
     * Sets the ad unit id and size on adView before loading, so it depends on onCreate having
     * created adView.
     */
    private void requestAd() {
        AdRequest adRequest;
        AdSize adSize = buildAdSize();
        adView.setAdUnitId(getString(R.string.banner_versoes));
        adView.setAdSize(adSize);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }



    /**
     * Reads the theme word and references from the intent extras, logs an analytics event with the
     * word and version, and rebuilds the list. Each reference has the form book_chapter_verses,
     * where verses is one number or start-end. For example, "abc_3_16-18" gives book abc, chapter
     * 3, start 16 and end 18, and "abc_3_16" gives 16 for both. Any exception stops the method
     * before the new adapter is set, so the list stays as it was.
     */
    private void loadVerses(Boolean reorder) {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                word = extras.getString("palavra");
                String verses = extras.getString("verses");


                setTitle(word);

                analytics = FirebaseAnalytics.getInstance(this);
                Bundle bundleAnalytics = new Bundle();
                bundleAnalytics.putString("word", word);
                bundleAnalytics.putString("versionsid", versionId);

                analytics.logEvent("biblethemes", bundleAnalytics);


                String[] tempTag = verses.split("@");
                int verseCount = tempTag.length;

                for(int i = 0; i < tempTag.length; i++){
                    Log.v("Temas", tempTag[i]);
                }


                if (reorder) { // sort the references alphabetically
                    // Sorts whole reference strings, so the book code decides the order first and
                    // the rest of the text breaks ties.
                    Arrays.sort(tempTag);
                }
                verseTexts = new String[verseCount];
                bookCodes = new String[verseCount];
                chapters = new Integer[verseCount];
                startVerses = new Integer[verseCount];
                endVerses = new Integer[verseCount];
                String[] tempTag2;
                String[] tempTag3;

                for (int i = 0; i < verseCount; i++) {

                    tempTag2 = tempTag[i].split("_"); //to separate book code, chapter and verse number(s)
                    bookCodes[i] = tempTag2[0];
                    chapters[i] = Integer.valueOf(tempTag2[1]);
                    tempTag3 = tempTag2[2].split("-"); //to get start and end verse numbers
                    startVerses[i] = Integer.valueOf(tempTag3[0]);
                    // A single verse has no "-" part, so its end verse equals its start verse.
                    if (tempTag3.length >= 2) {
                        endVerses[i] = Integer.valueOf(tempTag3[1]);
                    } else {
                        endVerses[i] = Integer.valueOf(tempTag3[0]);
                    }

                    // Each reference runs its own database query through loadVerseText.
                    verseTexts[i] = loadVerseText(bookCodes[i], chapters[i], startVerses[i], endVerses[i]);
                }



                RecyclerView rv = findViewById(R.id.cardList);
                rv.setHasFixedSize(true);


                LinearLayoutManager llm = new LinearLayoutManager(this);
                llm.setOrientation(LinearLayoutManager.VERTICAL);

                rv.setLayoutManager(llm);

                if (verseTexts == null) {
                    noVerses = true;
                    verseTexts = new String[1] ;
                    verseTexts[0] = getString(R.string.resultado2);
                }


                // A new adapter replaces the old one on each call, which is how toggleOrder shows
                // the list in its new order.
                adapter = new NotesAdapter2(buildVerseItems(verseTexts), this);
                rv.setAdapter(adapter);

            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Returns the texts of verses firstVerse through lastVerse of one chapter, joined by spaces.
     * It returns an empty string when no rows match or the query fails. Rows arrive in descending
     * verse order and each is put in front of the text built so far, so the result reads in
     * ascending order: rows 18, 17, 16 give "t16 t17 t18 ", with a trailing space. A failure to
     * prepare the database becomes an Error and an open failure is rethrown, unlike query errors.
     */
    public String loadVerseText(String bookCode, Integer chapter, Integer firstVerse,
                     Integer lastVerse) {


        String verse_text = "";

        databaseHelper = new BibleDatabaseHelper(this);
        try {
            databaseHelper.prepareDatabase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        try {
            databaseHelper.openReadOnly();
        } catch (SQLException sqle) {
            throw sqle;
        }

        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            // The projection holds a single string, and column 0 of each row is read as the verse
            // text.
            cursor = db.query("bible", new String[]{"texto, versiculo"}, "livro = ? and capitulo = ? and versiculo >= ? and versiculo <= ?",
                    new String[]{bookCode, String.valueOf(chapter), String.valueOf(firstVerse), String.valueOf(lastVerse)}, null, null, "versiculo DESC");

            for (int i = 0; i < cursor.getCount(); i++) {

                cursor.moveToPosition(i);

                String verse = cursor.getString(0);

                // Replaces every Unicode replacement character in the verse with "à".
                verse = verse.replace("\ufffd", "à");

                verse_text = (verse + " " + verse_text);

            }

            cursor.close();
        } catch (Exception e) {
           //do nothing
        }

        // Closed after each call, because a new helper is created on each call.
        databaseHelper.close();

        return verse_text;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Returns true to mark the change as handled. Any exception, such as a change arriving before
     * the adapter exists, leaves the list unchanged.
     */
    @Override
    public boolean onQueryTextChange(String s) {

        try {
            List<LabelItem> filteredItems = filterVerses(verseItems, s);
            adapter.replaceItems(filteredItems);
        } catch (Exception e) {
            // Do nothing
        }

        return true;
    }

    /**
     * The theme must be set before super.onCreate and setContentView so that the chosen style
     * applies to the inflated views; mode 0 keeps the default theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (prefs != null) {
            versionId = prefs.getString("versaob", getString(R.string.versaob));
            bookNames = BibleUtils.getBookNames(versionId, this);
            mode = prefs.getInt("modo", 0);
            reorderThemes = prefs.getBoolean("reorder_temas", false);
            noAds = prefs.getBoolean("compra_noads", false);

            if (mode >= 1) {

                setTheme(BibleUtils.themeForMode(mode, true));

            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temas_inside);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

        // An ad view is created only when the no-ads flag is false, which is why the lifecycle
        // methods check adView for null.
        if(!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);


            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container turns black only after an ad has loaded.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                requestAdOnce();
            });
        }

        loadVerses(reorderThemes);
    }





    /**
     * In dark modes every menu icon is tinted white; mutate keeps the tint from reaching other
     * users of the same drawable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_temas_biblia_order, menu);

        if (BibleUtils.isDarkTheme(mode)) {

            for (int i = 0; i < menu.size(); i++) {

                Drawable drawable = menu.getItem(i).getIcon();

                if (drawable != null) {

                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white),
                            PorterDuff.Mode.SRC_ATOP);

                }

            }
        }

        // Filter the list as the search text changes
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

        // Both handlers return true so that the search view may open and close.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;  // Return true to collapse action view
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adView != null) {

            adView.destroy();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_order) {
            // After toggling, control falls through to the superclass call.
            toggleOrder();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Reads the stored flag rather than the field and writes its opposite. It then tells the
     * backup service that preferences changed, shows which order is now active and reloads the
     * list with the new value.
     */
    private void toggleOrder() {

        reorderThemes = prefs.getBoolean("reorder_temas", false);

        if(reorderThemes) {
            prefsEditor.putBoolean("reorder_temas", false);
            prefsEditor.apply();
            backupManager.dataChanged();
            Snackbar.make(findViewById(R.id.main_temas), getString(R.string.order_temas_relevancia), Snackbar.LENGTH_LONG).show();
            loadVerses(false);
        } else {
            prefsEditor.putBoolean("reorder_temas", true);
            prefsEditor.apply();
            backupManager.dataChanged();
            Snackbar.make(findViewById(R.id.main_temas), getString(R.string.order_temas_livro), Snackbar.LENGTH_LONG).show();

            loadVerses(true);
        }
    }








}
