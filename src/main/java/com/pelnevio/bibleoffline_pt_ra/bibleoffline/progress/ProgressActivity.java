/*
 * Shows reading progress per section and per Bible book, built from chapter counts saved in the
 * "Options" preferences. It also shows an overall percentage, a reset action and a certificate
 * button. onCreate reads preferences and book names and sets up the toolbar and collapsing title;
 * setupList then builds the list items and totals. onResume animates the progress bar to the
 * percent that setupList stored, so setupList has to run first. A banner ad is created only when
 * "compra_noads" is false, and it is requested once, on the first layout pass.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import utils.BibleUtils;
import app.bible.ui.BookInfo;
import app.bible.ui.DividerDecoration;
import app.bible.ui.IndexComparator;
import app.bible.ui.ProgressAdapter;
import app.bible.ui.ProgressBarAnimation;

public class ProgressActivity extends AppCompatActivity {

    /**
     * A sortOrder of 1 sorts books by name; any other value keeps Bible order. readChapters,
     * totalChapters and percent are overall totals that setupList resets and refills.
     */
    Integer mode, sortOrder, totalChapters, readChapters, percent;
    /**
     * bookNames and bookOrder are parallel arrays: bookOrder[i] is the Bible-order position of
     * bookNames[i], and that position is used to look up the book code.
     */
    String version, bookNames[];
    Integer[] bookOrder;
    private SharedPreferences prefs;
    private BackupManager backupManager;
    private SharedPreferences.Editor prefsEditor;
    private FrameLayout adContainer;
    private AdView adView;
    private Context context;
    /**
     * adLoaded makes sure loadAdIfNeeded requests an ad only once; noAds comes from
     * "compra_noads".
     */
    private Boolean adLoaded = false, noAds;
    ProgressAdapter adapter;
    /**
     * The field is static, so all instances of this activity share it; setupList replaces it with
     * a new list on each call.
     */
    private static List<BookInfo> progressItems;

    /**
     * The adaptive banner width is in dp, found as pixels divided by density. For example, 1080 px
     * at density 3.0 gives 360 dp.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Runs on every global layout pass. The flag is set before loadAd, so only the first pass
     * requests an ad.
     */
    private void loadAdIfNeeded() {
        if (adLoaded)
            return;
        adLoaded = true;
        loadAd();
    }

    /**
     * adLoaded limits this to one run per AdView.
     */
    private void loadAd() {
        AdSize adSize = createAdSize();
        adView.setAdUnitId(getString(R.string.banner_versoes));
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @SuppressWarnings("deprecation")
    protected void setupList(final Toolbar toolbar) {
        // Names are stripped of accents before sorting. NFD splits an accented letter into its
        // base letter plus a combining mark, and the regex then removes every non-ASCII character,
        // so "Êxodo" sorts as "Exodo". The index array sorted with the comparator maps each new
        // slot to an original position.
        if (sortOrder == 1) { // Sort bible books by name
            String[] normalizedBookNames = new String[bookNames.length];
            String books[] = new String[bookNames.length];
            for (int i=0; i<bookNames.length; i++) {
                normalizedBookNames[i] = bookNames[i];
                normalizedBookNames[i] = Normalizer.normalize(normalizedBookNames[i], Normalizer.Form.NFD);
                normalizedBookNames[i] = normalizedBookNames[i].replaceAll("[^\\p{ASCII}]", "");
            }
            IndexComparator comparator = new IndexComparator(normalizedBookNames);
            Integer[] idx = comparator.indices();
            Arrays.sort(idx, comparator);
            for (int i=0; i<bookNames.length; i++) {
                books[i] = bookNames[idx[i]];
            }
            // bookNames keeps the sorted copy and bookOrder the matching original positions, so
            // the two arrays stay aligned.
            bookNames = books;
            bookOrder = idx;
        } else {
            // Bible order leaves each book at its own position: bookOrder[i] is i.
            for (int i=0; i<bookNames.length; i++) {
                bookOrder[i] = i;
            }
        }
        // Totals start from zero on every call, so a rerun does not add to old counts.
        readChapters = 0;
        totalChapters = 0;
        percent = 0;
        progressItems = new ArrayList<>();

        String[] sections = getResources().getStringArray(R.array.progresso_secoes);
        // The two arrays are read in parallel by index, so sections_ids needs at least as many
        // entries as sections.
        String[] sections_ids = getResources().getStringArray(R.array.progresso_secoes_id);
        Log.v("Evento", sections.length + " " + sections_ids.length);
        for (int i=0; i<sections.length; i++) {
            BookInfo info = new BookInfo();
            Log.v("Evento", sections[i] + " " + sections_ids[i]);
            info.title = sections[i];
            // Each section id is either "from;to", an inclusive range of Bible-order positions, or
            // a single position.
            String[] values = sections_ids[i].split(";");
            if (values.length > 1) {
                int from = Integer.valueOf(values[0]);
                int to = Integer.valueOf(values[1]);
                int read = 0, total = 0;
                int book_total, read_total;
                // Adds up the saved read counts and the chapter counts over the inclusive range.
                // For example, "0;4" covers the five positions 0 through 4.
                for (int j = from; j<=to; j++) {
                    // A book with no saved "readtotal_" key counts as 0 chapters read.
                    read_total = prefs.getInt("readtotal_" + BibleUtils.getBookCode(j), 0);
                    book_total = BibleUtils.getChapterCount(BibleUtils.getBookCode(j));
                    read += read_total;
                    total += book_total;
                }
                // Integer division truncates: 2 read of 3 shows "66%".
                info.subtitle = (read*100/total) + "%";
                info.summary = read + "/" + total;
                progressItems.add(info);
            } else {
                int index = Integer.valueOf(values[0]);
                int read_total = prefs.getInt("readtotal_" + BibleUtils.getBookCode(index), 0);
                int book_total = BibleUtils.getChapterCount(BibleUtils.getBookCode(index));
                info.subtitle = (read_total*100/book_total) + "%";
                info.summary = read_total + "/" + book_total;
                progressItems.add(info);
            }

        }

        // Adds one item per book, after the section items and in display order; description
        // carries the book code. Only these book items feed the overall totals.
        for (int i=0; i<bookNames.length; i++) {
            BookInfo info = new BookInfo();
            info.title = bookNames[i];
            int read_total = prefs.getInt("readtotal_" + BibleUtils.getBookCode(bookOrder[i]), 0);
            int book_total = BibleUtils.getChapterCount(BibleUtils.getBookCode(bookOrder[i]));
            int book_percent = read_total*100/book_total;
            readChapters += read_total;
            totalChapters += book_total;
            info.subtitle = book_percent + "%";
            info.summary = read_total + "/" + book_total;
            info.description = BibleUtils.getBookCode(bookOrder[i]);
            progressItems.add(info);
        }
        // The overall percent truncates too, so 1188 of 1189 chapters gives 99, not 100. That
        // value keeps showCertificateDialog on the sample path.
        percent = readChapters*100/totalChapters;
        TextView procentagemText = findViewById(R.id.procentagem_text), procentagemLabel = findViewById(R.id.lidos_text);
        procentagemText.setText(String.format(Locale.getDefault(), "%d%%", percent));
        procentagemLabel.setText(String.format(Locale.getDefault(), "%d/%d %s", readChapters, totalChapters, getString(R.string.progress_read)));
        // In any non-zero mode the header text and the toolbar's back and overflow icons are
        // tinted white. This needs the action bar that onCreate sets before calling setupList.
        if (mode > 0) {
            procentagemText.setTextColor(Color.WHITE);
            procentagemLabel.setTextColor(Color.WHITE);
            Drawable backIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_white_black_24dp, null);
            backIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
            Drawable menuIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_black_24dp, null);
            menuIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
            toolbar.setOverflowIcon(menuIcon);
        }

        RecyclerView mRecyclerView = findViewById(R.id.myList);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerDecoration(this));
        // Tapping an item does nothing.
        adapter = new ProgressAdapter(progressItems, new ProgressAdapter.ItemSelectionListener() {
            @Override
            public void onItemSelected(View view, int position) { }
        });
        try {
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setAdapter(adapter);
        } catch (Exception e) {

        }
    }

    /**
     * Yes removes every key containing "read_" or "readtotal_"; both checks are needed, since
     * "readtotal_" does not contain "read_". It then commits, tells the backup service the data
     * changed, and restarts the activity with the same intent so setupList recomputes from the
     * cleared values. No does nothing.
     */
    protected void showResetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.progress_action_reset))
                .setMessage(getString(R.string.progress_action_reset_msg))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        for (String key : prefs.getAll().keySet()) {
                            if (key.contains("read_") || key.contains("readtotal_")) {
                                prefsEditor.remove(key);
                            }
                        }
                        // commit writes synchronously, so the restarted instance reads the cleared
                        // values.
                        prefsEditor.commit();
                        backupManager.dataChanged();
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Below 100 percent, a prompt offers the sample certificate ("tipo" false); at 100 the full
     * certificate ("tipo" true) opens without a prompt.
     */
    protected void showCertificateDialog() {
        if (percent < 100) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.certificado))
                    .setMessage(getString(R.string.certificado_msg))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent certificateActivity = new Intent(ProgressActivity.this, CertificadoActivity.class);
                            certificateActivity.putExtra("tipo", false);
                            ProgressActivity.this.startActivity(certificateActivity);

                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else {
            Intent certificateActivity = new Intent(ProgressActivity.this, CertificadoActivity.class);
            certificateActivity.putExtra("tipo", true);
            ProgressActivity.this.startActivity(certificateActivity);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All preference reads and setTheme come before super.onCreate so the theme applies to the
        // inflated layout.
        context = this;
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        mode = prefs.getInt("modo", 0);
        version = prefs.getString("versaob", getString(R.string.versaob));
        bookNames = BibleUtils.getBookNames(version, context);
        // Sized to bookNames; setupList fills it in.
        bookOrder = new Integer[bookNames.length];
        sortOrder = prefs.getInt("sort", 0);
        noAds = prefs.getBoolean("compra_noads", false);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, false));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        // A single space keeps the expanded header without a title.
        setTitle(" ");
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {

        }

        final CollapsingToolbarLayout collapsingLayout = findViewById(R.id.toolbar_layout);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // Shows the title only when the app bar is fully collapsed. The offset runs from 0 down to
        // minus the scroll range, so a range of 400 at offset -400 sums to 0. The range is cached
        // on the first callback, and showTitle stops the title being reset on every scroll step.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean showTitle = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = layout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingLayout.setTitle(getString(R.string.menu_progress));
                    showTitle = true;
                } else if (showTitle) {
                    collapsingLayout.setTitle(" ");
                    showTitle = false;
                }
            }
        });

        if (mode > 0) {
            collapsingLayout.setCollapsedTitleTextColor(Color.WHITE);
        }

        // Has to follow setSupportActionBar, because setupList may replace the home icon.
        setupList(toolbar);

        adContainer = findViewById(R.id.ad_view_container);
        // The AdView is built and added only without the no-ads flag; the container turns black
        // once an ad loads.
        if (!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            ProgressActivity activity = this;
            // The listener stays registered and fires on every layout; loadAdIfNeeded ignores
            // every call after the first.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> activity.loadAdIfNeeded());
        }
        Button certificado = findViewById(R.id.certificado);
        certificado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCertificateDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_progress, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView stays null when ads are off, so this and the pause and resume handlers check it
        // first.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_progress_reset:
                showResetDialog();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Animate progress bars
        ProgressBar progress = findViewById(R.id.progressBar_name);
        // Built from the bar, 0 and the percent that setupList computed in onCreate, and run for
        // 2000 ms on every resume.
        ProgressBarAnimation anim = new ProgressBarAnimation(progress, 0, (float) percent);
        anim.setDuration(2000);
        progress.startAnimation(anim);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
