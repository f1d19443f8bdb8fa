/*
 * Shows the quiz menu: theme cards loaded from the game database for the device language, the
 * signed-in user's photo and overall score, and a banner ad unless the no-ads purchase flag is
 * set. onCreate reads preferences and applies the theme before inflating, then calls
 * loadGameThemes. That call builds entries and the adapter. For each theme it starts a second read
 * that fills in the theme's score and last answered question, and each of those reads calls
 * loadUserScores. entries and adapter are shared by all these callbacks. The options menu opens
 * the ranking screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import android.animation.ValueAnimator;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.adapter.ThemeAdapter;
import app.model.PlayerScore;
import com.pelnevio.bibleoffline_pt_ra.android.models.JogoModel;

import app.bible.ui.CircleTransform;
import utils.BibleUtils;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class GameMainActivity extends AppCompatActivity {
    /** The quiz database: themes, questions, players' answers and scores (the ranking reads the scores). */
    public static final String GAMEDBURL = "https://game-database.example/";
    ImageView profileImage;
    ProgressBar progressBar;
    private ThemeAdapter adapter;
    private List<JogoModel> entries;
    RecyclerView cardList;
    Integer mode;
    Boolean noAds;
    String userName,userEmail;
    private DatabaseReference database;
    TextView scoreText;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private BackupManager backupManager;
    String bibleVersion;
    FirebaseUser user;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Set by the first ad request so that later layout passes do not request again.
     */
    private Boolean adRequested = false;

    /**
     * Animates the number in texto from minpoints to maxpoints. durationMs goes to setDuration,
     * which takes milliseconds, so 500 is half a second.
     */
    private void animateScore(int minpoints, int maxpoints, TextView texto , int durationMs){
        ValueAnimator animator = ValueAnimator.ofInt(minpoints, maxpoints);
        animator.setDuration(durationMs);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                texto.setText(String.format("%s %s",a.getAnimatedValue().toString(),getString(R.string.tab_jogos_result)));
            }
        });

        animator.start();
    }

    /**
     * Reads the node jogos/users/<uid> once and copies its pontuacaop into pontuacaopT of every
     * theme entry. It then refreshes the list and animates scoreText over 500 ms, up to that score
     * or up to 0 when the node has no pontuacaop child. It uses entries and adapter, so it only
     * works after loadGameThemes has created them.
     */
    private void loadUserScores() {
        database.child("jogos").child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //get user score to update texts
                PlayerScore value = dataSnapshot.getValue(PlayerScore.class);

                // When the user node does not exist, value is null and every entry keeps its
                // previous pontuacaopT.
                if (value!=null) {
                    for (int y=0;y<entries.size();y++) {
                        entries.get(y).pontuacaopT = value.pontuacaop;
                    }
                }

                adapter.notifyDataSetChanged();

                if (dataSnapshot.hasChild("pontuacaop")) {
                    // The cast drops the fraction, so a stored 152.7 counts up to 152.
                    animateScore(0, (int) value.pontuacaop,scoreText,500);
                } else {
                    animateScore(0, 0,scoreText,500);
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

    /**
     * The adaptive banner wants a width in dp, so the pixel width is divided by density. For
     * example, 1080 px at density 2.625 gives 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * This is called from a global layout listener that fires on every layout pass; the flag
     * limits it to one request per activity instance.
     */
    private void loadAdOnce() {
        if (!adRequested) {
            adRequested = true;
            loadAd();
        }
    }
    /**
     * Both the ad unit id and the size must be set before loadAd. adView exists only when the
     * no-ads flag was false in onCreate.
     */
    private void loadAd() {
        AdSize adSize = getAdSize();
        adView.setAdUnitId(getString(R.string.banner_versoes));
        adView.setAdSize(adSize);

        // Create an ad request to load an ad.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }


    /**
     * Fills userName and userEmail and loads the account photo into profileImage through Picasso,
     * cropped by CircleTransform. If the load fails, the default account icon is shown. Nothing
     * happens when no user is signed in.
     */
    private void loadProfileImage() {

        if (user!=null) {
            // Name, email address, and profile photo Url
            Uri photoUrl = user.getPhotoUrl();
            userName = user.getDisplayName();
            userEmail = user.getEmail();

            Log.v("gamesmain",user.getEmail() + " " + user.getDisplayName() + " " + user.getProviderId());


            // A provider whose id contains the checked text supplies the photo URL instead, unless
            // the account's own URL contains the other checked text.
            for (UserInfo profile : user.getProviderData()) {
                Log.v("gamesmain",profile.getEmail() + " " + profile.getDisplayName() + " " + user.getProviderId());
                if (profile.getProviderId().contains("facebook.com"))
                {
                    if (!photoUrl.toString().contains("photo-storage.example")) {
                        photoUrl = profile.getPhotoUrl();
                    }
                }
            }

            // With no photo URL, nothing is loaded and the image from the layout stays.
            if (photoUrl!=null) {
                Picasso.get().load(photoUrl).transform(new CircleTransform()).into(profileImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.v("gamesmain","Carreguei a imagem ");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.v("gamesmain","Deu pau na imagem");
                        VectorDrawableCompat vectorimage = VectorDrawableCompat.create(getResources(), R.drawable.ic_account_circle_black_24dp,getTheme());
                        profileImage.setImageDrawable(vectorimage);
                    }
                });
            }
        }
    }

    /**
     * Only "pt" and "es" are kept; any other device language reads the "en" node. For example,
     * "fr" loads jogos/temas/en.
     */
    public void loadGameThemes() {
        String myLanguage = Locale.getDefault().getLanguage();

        // SET CORRECT DATABASE VALUE
        if (myLanguage.contentEquals("pt")) {
            myLanguage = "pt";
        } else if (myLanguage.contentEquals("es")) {
            myLanguage = "es";
        } else {
            myLanguage = "en";
        }

        //load the game themes for the language
        database.child("jogos").child("temas").child(myLanguage).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //mostrar dados numa lista
                Log.v("Entrei","3");

                try {
                    entries = new ArrayList<>();

                    // Each child of the language node becomes one JogoModel, added in the order
                    // the snapshot returns them.
                    for (DataSnapshot qnaSnapshot: dataSnapshot.getChildren()) {
                        Log.v("Entrei",qnaSnapshot.getKey());

                        JogoModel entry = qnaSnapshot.getValue(JogoModel.class);
                        entries.add(entry);

                        // A separate read of jogos/users/<uid>/<theme key> is made for each theme.
                        // Its callback uses adapter, which is assigned further down in this
                        // callback.
                        database.child("jogos").child("users").child(user.getUid()).child(qnaSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // entryIndex stays -1 when no entry id matches the key. If ids repeat, the
                                // last matching index wins.
                                int y,entryIndex = -1;

                                //search for existing theme name
                                for (y=0;y<entries.size();y++) {
                                    // The match compares each model's id with the node key, so a
                                    // theme is only updated when its id equals the key it is
                                    // stored under.
                                    if (entries.get(y).id.contentEquals(dataSnapshot.getKey())) {
                                        entryIndex = y;
                                    }
                                }

                                //check existing gamemode data
                                String lastquestion = "000";

                                for (DataSnapshot qnaSnapshot: dataSnapshot.getChildren()) {
                                    //load registered game scores, if any
                                    try {
                                        // Any exception while reading the score is swallowed,
                                        // including entryIndex being -1, so the remaining children are
                                        // still read.
                                        if (qnaSnapshot.getKey().contentEquals("pontuacaop")) {
                                            entries.get(entryIndex).pontuacaop = qnaSnapshot.getValue(double.class);
                                        }
                                    } catch (Exception e) {}

                                    if (qnaSnapshot.getKey().contentEquals("respostas")) {

                                        // lastquestion ends as the last answer key in snapshot
                                        // order; for example, children 001, 002 and 005 leave 005.
                                        for (DataSnapshot respostaSnapshot: qnaSnapshot.getChildren()) {
                                            Log.v("Entrei 1",respostaSnapshot.getKey());
                                            lastquestion = respostaSnapshot.getKey();
                                        }
                                    }
                                }

                                // Only a matched theme is updated; an unmatched key leaves every
                                // perguntalast untouched.
                                if (entryIndex>=0) {
                                    entries.get(entryIndex).perguntalast = lastquestion;
                                }

                                adapter.notifyDataSetChanged();

                                // Because this runs once per theme read, the overall score is
                                // fetched and re-animated once for each theme.
                                loadUserScores();
                            }

                            @Override
                            public void onCancelled(DatabaseError firebaseError) {

                            }
                        });
                    }


                    adapter = new ThemeAdapter(entries, GameMainActivity.this);
                    cardList.setAdapter(adapter);

                    // Any exception while building the list is swallowed by the catch below. If it
                    // happens before this point, the progress bar stays visible.
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // On cancellation no adapter is set, so the list stays empty and only the spinner
                // is hidden.
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        editor = prefs.edit();
        mode = prefs.getInt("modo",0);
        bibleVersion = prefs.getString("versaob",getString(R.string.versaob));
        noAds = prefs.getBoolean("compra_noads",false);

        // Runs before super.onCreate so the theme applies; this screen passes false where the
        // result and ranking screens pass true.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode,false));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_main);

        //admob container
        adContainer = findViewById(R.id.ad_view_container);

        setTitle(" ");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar on the line above ensures there is an action bar to enable the up
        // arrow on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get user stuff
        user = FirebaseAuth.getInstance().getCurrentUser();
        profileImage = findViewById(R.id.image_profile);
        scoreText = findViewById(R.id.pontuacao);

        //load profile image into top area
        try {
            loadProfileImage();
        }catch (Exception e) {
            //do nothing
        }

        final CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // The title shows only when the bar is fully collapsed. scrollRange is cached on the first
        // call, and verticalOffset runs from 0 down to minus that range. With a range of 300, the
        // title appears at -300 and is blanked at any other offset after being shown. isShow stops
        // the blank title from being reset on every scroll step.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(getString(R.string.game_menu));

                    if (BibleUtils.isDarkTheme(mode)) {
                        collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
                    }

                    isShow = true;
                } else if(isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });

        database = FirebaseDatabase.getInstance(GAMEDBURL).getReference();
        cardList = findViewById(R.id.cardList);
        cardList.setHasFixedSize(true);
        // One column in portrait, two in landscape. GridLayoutManager extends LinearLayoutManager,
        // which is why llm can hold it.
        LinearLayoutManager llm = new GridLayoutManager(this,1);

        //force grid
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            llm = new GridLayoutManager(this,2);
        }
        llm.setOrientation(GridLayoutManager.VERTICAL);

        cardList.setLayoutManager(llm);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        loadGameThemes();

        LinearLayout patrocinio = findViewById(R.id.patrocinio);
        patrocinio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BibleUtils.openLink(GameMainActivity.this,"https://sweepstakes.example/regras-do-sorteio/","Regulamento");
            }
        });

        // Boolean.valueOf gives true only for "true", ignoring case; any other remote value hides
        // the banner, and INVISIBLE keeps its space in the layout.
        Boolean openlink = Boolean.valueOf(FirebaseRemoteConfig.getInstance().getString("jogos_sorteio_ativo"));

        if (openlink) {
            patrocinio.setVisibility(View.VISIBLE);
        } else {
            patrocinio.setVisibility(View.INVISIBLE);
        }

        //if no ads, no show ads
        if (noAds==false) {
            adView = new AdView(this);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container turns black only once an ad has actually loaded.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // The ad request waits for the first layout pass, and loadAdOnce keeps later passes
            // from requesting again.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadAdOnce());
        }

        if (BibleUtils.isDarkTheme(mode)) {
            scoreText.setTextColor(Color.WHITE);
            Drawable upArrow = toolbar.getNavigationIcon();
            // requireNonNull throws if the toolbar has no navigation icon; the up arrow was
            // enabled above, which supplies it.
            Objects.requireNonNull(upArrow).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            Drawable dots = toolbar.getOverflowIcon();
            Objects.requireNonNull(dots).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ranking, menu);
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

        // The ranking item opens the leaderboard, and the toolbar's up button acts as back.
        switch(id) {
            case R.id.item_ranking:
                startActivity(new Intent(this,GameRankingActivity.class));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards pause and resume to the ad view when one exists.
     */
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
    }
}
