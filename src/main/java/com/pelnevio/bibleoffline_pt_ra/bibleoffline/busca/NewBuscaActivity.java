/*
 * Search screen that restores search options from the "Options" preferences and lets the user pick
 * a book, one of four match options and two toggles, writing each change back at once and
 * notifying the backup service. Searches arrive as intents, either at creation or through
 * onNewIntent, and handleSearchIntent saves the query as a suggestion, logs it to analytics,
 * stores it under "textpesq" with "realpesq" set, and starts BuscaResultActivity. Query history
 * lives in an in-memory set copied from preferences in onCreate and written back in onStop. Unless
 * the no-ads purchase flag is set, a banner is created, loaded once after the first layout, and
 * paused, resumed and destroyed along with the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.app.SearchManager;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Set;

import utils.BibleUtils;

public class NewBuscaActivity extends AppCompatActivity {
    private FrameLayout adContainer;
    /**
     * Guards loadAdOnce, because the global-layout listener that calls it can fire many times.
     */
    private Boolean adLoaded = false;
    /**
     * Stays null when the no-ads purchase flag is set, which is why every lifecycle method checks
     * it before forwarding.
     */
    private AdView adView;
    String bibleVersion;
    private BackupManager backupManager;
    private FirebaseAnalytics analytics;
    Boolean incompletosEnabled;
    Boolean orderEnabled;
    Integer modo;
    Boolean purchasedNoAds;
    /**
     * Match option 0 to 3, shown by the four radio buttons; any other stored value leaves all four
     * unchecked.
     */
    Integer pconf;
    private SharedPreferences preferences;
    /**
     * One editor shared by every listener; each write is followed by a synchronous commit.
     */
    private SharedPreferences.Editor preferencesEditor;
    RadioButton radioOption1;
    RadioButton radioOption2;
    RadioButton radioOption3;
    RadioButton radioOption4;
    /**
     * Additions stay in memory until onStop writes the whole set back through saveSearchHistory.
     */
    private Set<String> searchHistory;
    private Switch incompletosSwitch;
    private Switch orderSwitch;


    public NewBuscaActivity() {
    }

    /**
     * Stores the book code for the chosen spinner position under "plivro", so spinner positions
     * must follow the same book order that BibleUtils.getBookCode uses.
     */
    public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public SpinnerItemSelectedListener() {
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            NewBuscaActivity.this.preferencesEditor.putString("plivro", BibleUtils.getBookCode(position));
            NewBuscaActivity.this.preferencesEditor.commit();
            NewBuscaActivity.this.backupManager.dataChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Adds a query only if it is new, so each string is kept once; nothing is persisted here.
     */
    private void saveSearch(String query) {
        if (!this.searchHistory.contains(query)) {
            this.searchHistory.add(query);
            createHistoryAdapter();
        }
    }

    /**
     * Converts the screen width from pixels to dp, for example 1080 px at density 2.75 gives 392
     * dp, and requests an anchored adaptive banner of that width for the current orientation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    private void handleSearchIntent(Intent intent) {
        // Only the platform search action or the Google Actions search action is handled; any
        // other intent, such as a normal launch, does nothing.
        if ("android.intent.action.SEARCH".equals(intent.getAction()) || "com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            // The authority and mode must match those passed to setupSuggestions in
            // MySuggestionProvider. The query is saved before the length check, so even a
            // one-character query becomes a suggestion.
            new SearchRecentSuggestions(getApplicationContext(), "com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.MySuggestionProvider", MySuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
            Log.v("Busquei: ", query);

            // A query shorter than two characters shows a message and returns, so it is not
            // logged, kept in history or searched.
            if (query.length() < 2) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.pesquisa_dialog_msg), Snackbar.LENGTH_LONG).show();
                return;
            }
            // The keyboard is hidden only when a focused view with a window token exists.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (!(imm == null || getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null)) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            // Any exception from the logger is swallowed so the search still runs; saveSearch is
            // inside the same try, so history is skipped if logging throws.
            try {
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                Bundle params = new Bundle();
                params.putString("fb_search_string", query);
                logger.logEvent("fb_mobile_search", params);
                saveSearch(query);
            } catch (Exception e) {
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putString("search_term", query);
                bundle.putString("versionsid", this.bibleVersion);
                this.analytics.logEvent("search", bundle);
            } catch (Exception e) {
            }
            // The query reaches the result screen through preferences, not intent extras; commit
            // is synchronous, so the values are written before startActivity runs.
            this.preferencesEditor.putString("textpesq", query);
            this.preferencesEditor.putBoolean("realpesq", true);
            this.preferencesEditor.commit();
            this.backupManager.dataChanged();
            startActivity(new Intent(this, BuscaResultActivity.class));
        }
    }

    private void loadAdOnce() {
        if (!this.adLoaded) {
            this.adLoaded = true;
            loadAd();
        }
    }

    /**
     * Called only through loadAdOnce from the layout listener, once the window exists and its
     * metrics can be measured for getAdSize. The extras bundle is empty.
     */
    private void loadAd() {
        AdSize adSize = getAdSize();
        this.adView.setAdUnitId(getString(R.string.banner_busca));
        this.adView.setAdSize(adSize);
        Bundle extras = new Bundle();
        this.adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    /**
     * Writes the whole set under "SearchHistory"; it is called only from onStop.
     */
    private void saveSearchHistory() {
        this.preferencesEditor.putStringSet("SearchHistory", this.searchHistory);
        this.preferencesEditor.commit();
    }

    /**
     * Builds a one-line dropdown adapter over an array copied from the set, so later additions do
     * not appear in an adapter already built. Text color -1 is opaque white in ARGB.
     */
    private ArrayAdapter<String> createHistoryAdapter() {
        return new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, this.searchHistory.toArray(new String[this.searchHistory.size()])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(-1);
                return view;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the theme chosen from "modo" has to
        // be set first.
        this.backupManager = new BackupManager(this);
        this.preferences = getSharedPreferences("Options", MODE_PRIVATE);
        this.preferencesEditor = this.preferences.edit();
        this.purchasedNoAds = this.preferences.getBoolean("compra_noads", false);
        this.incompletosEnabled = this.preferences.getBoolean("switchincompletos", true);
        this.orderEnabled = this.preferences.getBoolean("switchinorder", true);
        this.modo = this.preferences.getInt("modo", 0);
        this.bibleVersion = this.preferences.getString("versaob", getString(R.string.versaob));
        // Append this screen's name to the stored list of opened screens
        int tfragment = this.preferences.getInt("tfragment_size", 0);
        this.preferencesEditor.putString("tfragment_" + tfragment, getClass().getSimpleName());
        this.preferencesEditor.putInt("tfragment_size", tfragment + 1);
        this.preferencesEditor.commit();
        // Modes 1 and above pick a theme, which takes effect only if set before super.onCreate and
        // setContentView; mode 0 keeps the default theme.
        if (this.modo.intValue() >= 1) {
            setTheme(BibleUtils.themeForMode(this.modo, true));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_busca);
        this.adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Copy the stored set, since the instance returned by SharedPreferences must not be modified
        this.searchHistory = new HashSet<>(this.preferences.getStringSet("SearchHistory", new HashSet<>()));
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.radioOption1 = (RadioButton) findViewById(R.id.option1);
        this.radioOption2 = (RadioButton) findViewById(R.id.option2);
        this.radioOption3 = (RadioButton) findViewById(R.id.option3);
        this.radioOption4 = (RadioButton) findViewById(R.id.option4);
        this.incompletosSwitch = (Switch) findViewById(R.id.switchincompletos);
        this.orderSwitch = (Switch) findViewById(R.id.orderSwitch);
        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        // Book names come from a resource array chosen for the Bible version.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, BibleUtils.getBookArray(this.bibleVersion), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);// set adapter
        spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
        // The initial selection comes from "livro", defaulting to "01O", converted to a position
        // by BibleUtils.getBookIndex.
        spinner.setSelection(BibleUtils.getBookIndex(this.preferences.getString("livro", "01O")));
        this.pconf = Integer.valueOf(this.preferences.getInt("pconf", 0));
        // Checks each button in turn and puts the index of the checked one; if none is checked,
        // nothing is put, but the commit and backup notification still run.
        View.OnClickListener radio_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NewBuscaActivity.this.radioOption1.isChecked()) {
                    NewBuscaActivity.this.preferencesEditor.putInt("pconf", 0);
                }
                if (NewBuscaActivity.this.radioOption2.isChecked()) {
                    NewBuscaActivity.this.preferencesEditor.putInt("pconf", 1);
                }
                if (NewBuscaActivity.this.radioOption3.isChecked()) {
                    NewBuscaActivity.this.preferencesEditor.putInt("pconf", 2);
                }
                if (NewBuscaActivity.this.radioOption4.isChecked()) {
                    NewBuscaActivity.this.preferencesEditor.putInt("pconf", 3);
                }
                NewBuscaActivity.this.preferencesEditor.commit();
                NewBuscaActivity.this.backupManager.dataChanged();
            }
        };
        // setChecked does not fire click listeners, so restoring the stored option writes nothing
        // back.
        if (this.pconf.intValue() == 0) {
            this.radioOption1.setChecked(true);
        }
        if (this.pconf.intValue() == 1) {
            this.radioOption2.setChecked(true);
        }
        if (this.pconf.intValue() == 2) {
            this.radioOption3.setChecked(true);
        }
        if (this.pconf.intValue() == 3) {
            this.radioOption4.setChecked(true);
        }
        this.radioOption1.setOnClickListener(radio_listener);
        this.radioOption2.setOnClickListener(radio_listener);
        this.radioOption3.setOnClickListener(radio_listener);
        this.radioOption4.setOnClickListener(radio_listener);
        // Registered before setChecked below, so if the stored value differs from the switch's
        // initial state, the restore fires this listener and writes the same value back.
        this.incompletosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchCompat, boolean isChecked) {
                if (isChecked) {
                    NewBuscaActivity.this.preferencesEditor.putBoolean("switchincompletos", true);
                } else {
                    NewBuscaActivity.this.preferencesEditor.putBoolean("switchincompletos", false);
                }
                NewBuscaActivity.this.preferencesEditor.commit();
                NewBuscaActivity.this.backupManager.dataChanged();
            }
        });
        this.incompletosSwitch.setChecked(this.incompletosEnabled.booleanValue());
        this.orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchCompat, boolean isChecked) {
                if (isChecked) {
                    NewBuscaActivity.this.preferencesEditor.putBoolean("switchinorder", true);
                } else {
                    NewBuscaActivity.this.preferencesEditor.putBoolean("switchinorder", false);
                }
                NewBuscaActivity.this.preferencesEditor.commit();
                NewBuscaActivity.this.backupManager.dataChanged();
            }
        });
        this.orderSwitch.setChecked(this.orderEnabled.booleanValue());
        // The banner view is added to the container now, but the request waits for layout.
        if (!this.purchasedNoAds) {
            this.adView = new AdView(this);
            this.adContainer.addView(this.adView);
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // -16777216 is opaque black in ARGB; the container turns black only once an ad
                    // has loaded.
                    NewBuscaActivity.this.adContainer.setBackgroundColor(-16777216);
                }
            });
            // Global layout can fire repeatedly; loadAdOnce turns this into a single ad request.
            this.adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadAdOnce());
        }
        // Handles a search intent that launched the activity; later searches arrive through
        // onNewIntent.
        handleSearchIntent(getIntent());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // In dark modes each icon is mutated before tinting, so the tint does not change the
        // drawable's shared state used elsewhere.
        if (BibleUtils.isDarkTheme(this.modo)) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.app_bar_search));
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_hint));
        // Links the SearchView to this activity's searchable configuration, so submitted queries
        // come back as search intents for handleSearchIntent.
        searchView.setSearchableInfo(((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public void onDestroy() {
        BaseAdView baseAdView = this.adView;
        if (baseAdView != null) {
            baseAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this search, not the launch
        // intent.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up button behaves like Back; other items go to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        // The banner is paused before the superclass call, and the keyboard is hidden; any
        // exception while hiding it is ignored.
        BaseAdView baseAdView = this.adView;
        if (baseAdView != null) {
            baseAdView.pause();
        }
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (!(imm == null || getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null)) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The banner resumes before the superclass call, matching the pause order in onPause.
        BaseAdView baseAdView = this.adView;
        if (baseAdView != null) {
            baseAdView.resume();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // History is persisted each time the screen stops, so searches made during this visit are
        // saved before it leaves the foreground.
        super.onStop();
        saveSearchHistory();
    }
}
