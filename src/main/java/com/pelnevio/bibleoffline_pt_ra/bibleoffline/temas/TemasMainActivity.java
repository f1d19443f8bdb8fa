/*
 * Lists Bible themes read from a string array resource, sorted, with a search filter, a letter
 * shown while scrolling and a dialog for jumping to a letter. onCreate chooses the array from the
 * "mulheres" extra. buildThemes turns each entry into a BookItem and records where each new
 * initial letter starts, and a VerseCardAdapter displays the items. themes holds the full list and
 * shownThemes the one on screen; search replaces shownThemes, and closing the search view restores
 * the full list. A banner ad is shown unless the no-ads flag is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.BookItem;
import utils.BibleUtils;
import app.bible.ui.VerseCardAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemasMainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private VerseCardAdapter adapter;
    /**
     * Full list built by buildThemes; search always filters this list, never shownThemes.
     */
    private List<BookItem> themes;
    /**
     * The list currently held by the adapter. The scroll listener and the letter dialog index into
     * it, so it must change together with every replaceItems call.
     */
    private List<BookItem> shownThemes;
    RecyclerView themesList;
    TextView letterView;
    FloatingActionButton floatButton;
    int letterPosition;
    Boolean noAds;
    Integer mode;
    /**
     * Initial letters in list order, filled by buildThemes, which needs this list created first;
     * the letter dialog offers these letters.
     */
    ArrayList<String> letters;
    /**
     * Position in the full list where each entry of letters first appears, kept parallel to
     * letters.
     */
    ArrayList<Integer> letterIndexes;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    private AdView adView;
    private Boolean adLoaded = false;
    private FrameLayout adContainer;


    /**
     * Splits each entry on "|": field 0 is the title, field 1 is skipped, and fields 2 onward are
     * joined with "@" into the verses string. For example, "Amor|x|a_1_1|b_2_3-4" gives title
     * "Amor", verses "a_1_1@b_2_3-4" and letter "A". An entry with fewer than two fields is still
     * added, with none of these set.
     */
    private List<BookItem> buildThemes(String[] verses) {

        int count = verses.length;

        themes = new ArrayList<>();
        String[] separated;
        String firstLetter = "";
        for (int i = 0; i < count; i++) {


            BookItem item = new BookItem();

            separated = verses[i].split("\\|");
            if (separated.length >= 2) {
                String verses2 = "";
                // Starting at 2 keeps a leading "@" off the first reference; with exactly two
                // fields, verses stays empty.
                for(int j = 2; j < separated.length; j++) {

                    if(j == 2) {
                        verses2 = separated[j];
                    } else {
                        verses2 += "@" + separated[j];
                    }
                }

                item.verses = verses2;
                item.title = separated[0];
                item.nota = (String.valueOf(item.title.charAt(0))).toUpperCase();

                // Compared with the last recorded letter, so in a sorted list a run of themes
                // sharing an initial adds a single entry.
                if (!item.nota.contentEquals(firstLetter)) {
                    letters.add(item.nota);
                    // i is the position in the full list, which matches the adapter position only
                    // while no filter is active.
                    letterIndexes.add(i);
                    firstLetter = item.nota;
                }
            }



            themes.add(item);


        }

        return themes;
    }

    /**
     * Keeps the themes whose initial letter or title contains the keyword, ignoring case; an empty
     * keyword keeps all of them.
     */
    private List<BookItem> filterThemes(List<BookItem> original, String keyword) {
        keyword = keyword.toLowerCase();
        List<BookItem> filtered = new ArrayList<>();
        for (BookItem item : original) {
            String letter = item.getNota().toLowerCase();
            String palavra = item.getTitle().toLowerCase();
            // If the search keywords are found in the item, add it to output
            if (letter.contains(keyword) || palavra.contains(keyword)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Ad width in density-independent units; for example, 1080 pixels at density 3.0 gives 360.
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
     * Only the first global layout pass sends a request; later passes find the flag already set.
     */
    private void requestAdOnce() {
        if (!adLoaded) {
            adLoaded = true;
            requestAd();
        }
    }

    private void requestAd() {
        AdRequest adRequest;
        AdSize adSize = buildAdSize();
        adView.setAdUnitId(getString(R.string.banner_versoes));
        adView.setAdSize(adSize);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Filters the full list and records the result in shownThemes, so the scroll letter and the
     * jump dialog index the list that is shown.
     */
    @Override
    public boolean onQueryTextChange(String s) {

        List<BookItem> filteredItems = filterThemes(themes, s);
        shownThemes = filteredItems;
        adapter.replaceItems(filteredItems);
        return true;
    }

    /**
     * The theme is set before super.onCreate. The list is built synchronously, so the progress bar
     * is hidden at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (prefs != null) {
            noAds = prefs.getBoolean("compra_noads", false);
            mode = prefs.getInt("modo", 0);
            if (mode >= 1) {

                setTheme(BibleUtils.themeForMode(mode, true));

            }

        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_temas_main);

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        themesList = findViewById(R.id.temasList);
        themesList.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        themesList.setLayoutManager(llm);


        // Show the first letter of the topmost visible theme while scrolling
        themesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                try {
                    // Returns -1 when nothing is visible, for example after a search with no
                    // matches; get then throws, and the catch leaves the letter as it was.
                    int position = llm.findFirstVisibleItemPosition();

                    letterView.setText(shownThemes.get(position).getNota());

                } catch (Exception e) {
                    // do nothing
                }

            }
        });

        Bundle extras = getIntent().getExtras();

        // Missing extras or a false "mulheres" value select the general themes array.
        boolean mulheres = extras != null && extras.getBoolean("mulheres", false);
        int temas_id;

        if(mulheres) {
            temas_id = R.array.array_temas_mulher;
        } else {
            temas_id = R.array.array_temas;
        }

        String[] temas = getResources().getStringArray(temas_id);
        // Sorting here is what lets buildThemes find each initial letter as one contiguous run.
        Arrays.sort(temas);

        // Must be created before buildThemes adds to them.
        letters = new ArrayList<>();
        letterIndexes = new ArrayList<>();


        adapter = new VerseCardAdapter(buildThemes(temas), getApplicationContext());
        // Both fields point at the same list until a search runs.
        shownThemes = themes;
        themesList.setAdapter(adapter);

        letterView = findViewById(R.id.letterFloat);
        floatButton = findViewById(R.id.floatButton);
        letterPosition = 0;

        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLetterDialog();
            }
        });

        setTitle(getString(R.string.tema_menu));

        // An ad view is created only when the no-ads flag is false; the lifecycle methods check
        // adView for null for this reason.
        if(!noAds) {

            adView = new AdView(this);
            adContainer.addView(adView);


            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });


            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                requestAdOnce();
            });

        }

        ProgressBar pb = findViewById(R.id.progressBarCenter);
        pb.setVisibility(View.GONE);
    }

    /**
     * Offers the recorded letters in a list dialog. Choosing one scrolls to the first shown theme
     * with that letter, and cancel only closes the dialog.
     */
    private void showLetterDialog() {

        Log.v("Temas", letters.toString());
        Log.v("Temas", letterIndexes.toString());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.select_dialog_item,
                letters
        );

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialogBuilder.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LinearLayoutManager llm = (LinearLayoutManager) themesList.getLayoutManager();
                        // The stored indexes are positions in the full list; under a filter the
                        // first shown theme of that letter is the target.
                        int target = -1;
                        for (int i = 0; target < 0 && i < shownThemes.size(); i++) {
                            if (letters.get(which).equals(shownThemes.get(i).getNota())) target = i;
                        }
                        // Offset 0 aligns that theme with the top edge; a letter with no shown
                        // theme does nothing.
                        if (target >= 0) llm.scrollToPositionWithOffset(target, 0);
                    }
                });

        dialogBuilder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_temas_biblia, menu);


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


        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restores the full list when the search view closes and keeps shownThemes in step
                // with the adapter.
                shownThemes = themes;
                adapter.replaceItems(themes);
                return true;  // Return true to collapse action view
            }
        });

        return true;
    }




    @Override
    public void onDestroy() {
        super.onDestroy();

        // adView exists only when ads are enabled, so it is released only in that case.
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






}
