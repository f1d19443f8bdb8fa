/*
 * Shows one text step of a reading plan and lets the user advance through the plan. Reading
 * preferences (font, size, theme mode, keep-screen-on, fullscreen, ad removal) are read before
 * super.onCreate so the theme applies. The text comes either from the RowItem list passed in the
 * intent at the current position or, when no list is passed, from a devotional string-array
 * resource chosen by plan id and day. The floating button calls goToNext, which marks the step
 * done in preferences and either launches the activity for the next item's type with the same
 * extras or finishes the list. A banner ad is requested once after the first layout unless ad
 * removal was purchased, and it follows the activity's pause, resume and destroy.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.AudioPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;

import app.model.RowItem;

import utils.BibleUtils;

public class DevPlanoTextoActivity extends AppCompatActivity {

    /**
     * Indexed by the "fonte_tipo" preference, so valid values are 0 to 3.
     */
    Typeface[] typefaces = {Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF};

    /**
     * The plan day taken from EXTRA_PLANO_TAB; it also forms part of the completion keys in
     * preferences.
     */
    int dayIndex;

    /**
     * Set only when an item list is passed in; otherwise it stays 0.
     */
    int itemCount;
    /**
     * Index into items of the step being shown; goToNext advances it.
     */
    int position;


    Float fontSize;
    Integer spacing;
    Integer fontType;
    Integer modeValue;
    Integer powerKeepOn;
    Integer fullScreen;
    int lastIndex;
    String planId;
    FloatingActionButton fabNext;


    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    private Context context;
    Boolean adsRemoved;

    private AdView adView;
    private ArrayList<RowItem> items;

    private FrameLayout adContainer;

    private boolean adShown = false;

    /**
     * These static accessors let the anonymous listeners reach the activity's fields.
     */
    static FrameLayout getAdContainer(DevPlanoTextoActivity mainActivity) {
        return mainActivity.adContainer;
    }

    static Context getContextOf(DevPlanoTextoActivity mainActivity) {
        return mainActivity.context;
    }

    /**
     * Converts the screen width from pixels to dp. For example, 1080 px at density 2.625 gives 411
     * dp, and the adaptive banner size is computed for that width.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the adaptive ad size for the screen width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void openLink(String openLink, String title, View view) {
        BibleUtils.openLink(this.context,openLink, title);
    }

    /**
     * The global layout listener fires on every layout pass, so this flag limits it to a single ad
     * load.
     */
    private Boolean adRequested = false;

    private void requestAdOnce() {
        if (!adRequested) {
            adRequested = true;
            loadAd();
        }
    }

    /**
     * Depends on adView, which onCreate creates only when ads have not been removed.
     */
    private void loadAd() {
        final AdSize adSize = createAdSize();
        adView.setAdUnitId(this.getString(R.string.banner_planosbiblicos));
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    public void goToNext() {
        if (items != null) {
            // Marks this step done under a key of the form planId_day_position; for example, plan
            // "abc", day 2, position 0 gives "abc_2_0".
            prefsEditor.putBoolean(planId + "_" + dayIndex + "_" + position, true);
            prefsEditor.commit();

            position = position + 1;
            if (position < itemCount) {

                String namecod = items.get(position).getNamecod();
                Log.v("PlanFlow", String.valueOf(namecod));
                Intent intent;

                intent = new Intent();
                if (namecod != null) {
                    // Routes by item type: "texto" opens this activity again, "versiculo" opens
                    // NewPlanoTexto, and "video", "audio" and "imagem" open their own activities.
                    if ("texto".contentEquals(namecod)) {
                        Log.v("PlanFlow", namecod);
                        intent = new Intent(this, DevPlanoTextoActivity.class);
                    }
                    if ("versiculo".contentEquals(namecod)) {
                        intent = new Intent(this, NewPlanoTexto.class);
                    }

                    if ("video".contentEquals(namecod)) {
                        intent = new Intent(this, VideoPlanoActivity.class);
                    }
                    if ("audio".contentEquals(namecod)) {
                        intent = new Intent(this, AudioPlanoActivity.class);
                    }
                    if ("imagem".contentEquals(namecod)) {
                        intent = new Intent(this, ImagemPlanoActivity.class);
                    }


                }

                // Every target receives the same plan id, day, new position, total and full item
                // list, so it can continue the chain.
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, dayIndex);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, position);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, lastIndex);
                intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, items);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // FLAG_ACTIVITY_NO_ANIMATION is combined here with a custom slide-in/slide-out
                // animation bundle.
                startActivity(intent
                        , ActivityOptions.makeCustomAnimation(context, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left).toBundle()
                );

                // Finishing means each step replaces the previous one instead of stacking on the
                // back stack.
                finish();

            }else{
                //Cancelar a notificação do dia (EXTRA_PLANO_TAB_TOTAL carries the number of days)
                if (dayIndex == lastIndex - 1) {
                    cancelNotification(planId, "", "",false);
                }

                // Puts position back on the last valid index before finishing.
                position = position - 1;
                finish();
            }

        } else{

            // Without an item list, the day's devotional is marked done under
            // planId_devotional_day, and NewPlanoTexto opens for the same day.
            prefsEditor.putBoolean(planId + "_devotional_" + dayIndex, true);
            prefsEditor.commit();
            Intent intent = new Intent(this, NewPlanoTexto.class);

            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, dayIndex);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, position );
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);
            finish();

        }
    }

    /**
     * Rebuilds the PendingIntent with the same receiver class and request code (planId.hashCode())
     * as the one used for scheduling, so AlarmManager.cancel can match it. Extras are not compared
     * by Intent.filterEquals, so the title and image values do not affect the match.
     */
    protected void cancelNotification(String planId, String titplanodh, String imgplanodh, boolean repeat ) {



        Calendar calendar = Calendar.getInstance();
        Intent alarmIntent = new Intent(getApplicationContext(), Notification_Plano_Receiver.class);

        alarmIntent.putExtra("notId", planId.hashCode());
        alarmIntent.putExtra("titPlano", titplanodh);
        alarmIntent.putExtra("imgPlano", imgplanodh);

        int flags=0;
        // Android 12 and later require an explicit mutability flag on PendingIntents.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; // create a PendingIntent with the FLAG_IMMUTABLE flag
        }else{
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), planId.hashCode(), alarmIntent, flags);
        AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmmanager.cancel(pendingIntent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first because the helpers and BackupManager below use it.
        context = this;
        backupManager = new BackupManager(this.context);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        fontSize = prefs.getFloat("fonte", 18);
        spacing = prefs.getInt("espac", 0);
        fontType = prefs.getInt("fonte_tipo", 0);
        modeValue = prefs.getInt("modo", 0);
        powerKeepOn = prefs.getInt("power", 0);
        fullScreen = prefs.getInt("full", 0);
        adsRemoved = prefs.getBoolean("compra_noads", false);

        // The theme has to be set before super.onCreate for it to apply to the inflated views.
        if (modeValue >= 1) {
            setTheme(BibleUtils.themeForMode(modeValue, true));
        }

        super.onCreate(savedInstanceState);

        // A "full" value of 1 means fullscreen. Any other value forces non-fullscreen; the
        // opposite flag is cleared first in each case.
        if (fullScreen == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        }


        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The layout is inflated manually so keep-screen-on can be set on its root before
        // setContentView.
        View view = getLayoutInflater().inflate(R.layout.content_dev_plano_texto, null);

        if (powerKeepOn == 1) {
            view.setKeepScreenOn(true);
        }
        setContentView(view);

        Intent intent = getIntent();

        // Missing extras default to 0. items is null when the caller passed no list.
        dayIndex = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0);
        planId = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO);
        position = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0);
        lastIndex = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0);
        items = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL);

        TextView devocional = (TextView) findViewById(R.id.devocional);


        String valor;
        if (items != null) {
            // The current item supplies the body (nota) and the screen title (name).
            valor = items.get(position).getNota();
            setTitle(items.get(position).getName());
            final String linkbtn = items.get(position).getLinkbtn();
            final String titulobtn = items.get(position).getTitulobtn();

            // "NULO" marks an absent value; the link button appears only when both the link and
            // its title differ from it.
            if (!linkbtn.contentEquals("NULO") && !titulobtn.contentEquals("NULO")){
                Button btnYoutube = findViewById(R.id.video_devocional);
                btnYoutube.setText(titulobtn);
                btnYoutube.setVisibility(View.VISIBLE);
                btnYoutube.setOnClickListener(v -> openLink(linkbtn,titulobtn,v));

            }

            itemCount = items.size();
        }else {
            Resources res = getResources();
            // The array is found by name, "devocional_" plus the plan id; for example, plan "x"
            // resolves R.array.devocional_x.
            TypedArray devotionals = res.obtainTypedArray(res.getIdentifier("devocional_" + planId, "array", getPackageName()));


            // Weekly plans have one devotional per 7 days. Day 9 reads index 1 and is titled
            // number 2.
            if (BibleUtils.isWeeklyPlan(planId)){
                valor = devotionals.getString(dayIndex/7);
                setTitle(getString(R.string.devotional_plan) + " " + String.valueOf((dayIndex / 7) + 1));
            }else {
                valor = devotionals.getString(dayIndex);
                setTitle(getString(R.string.devotional_plan) + " " + String.valueOf((dayIndex) + 1));
            }
            devotionals.recycle();
        }
        // Three pairs of line breaks add blank space after the HTML text.
        devocional.setText(Html.fromHtml(valor + "<br><br>" + "<br><br>" + "<br><br>"));
        devocional.setTypeface (typefaces[ fontType]);
        devocional.setTextSize(fontSize);

        fabNext = findViewById(R.id.fabava);
        fabNext.setBackgroundTintList(ColorStateList.valueOf(BibleUtils.getColorFromAttr(this.context, R.attr.colorAccent)));

        Drawable iconNext = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_chevron_right_black_24dp, getTheme());

        // The last item gets a check icon instead of a chevron.
        if(this.position == this.itemCount - 1){
            iconNext = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_check_black_24dp, getTheme());
        }
        // SRC_ATOP tints the vector icon white while keeping its shape.
        iconNext.setColorFilter(androidx.core.content.ContextCompat.getColor(this.context,R.color.white), PorterDuff.Mode.SRC_ATOP);
        fabNext.setImageDrawable(iconNext);

        fabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNext();
            }
        });

        fabNext.bringToFront();


        adContainer = findViewById(R.id.ad_view_container);

        // The banner is created only when the "compra_noads" preference is false; otherwise adView
        // stays null.
        if (!adsRemoved) {

            adView = new AdView(this);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container turns black only after an ad has actually loaded.
                    getAdContainer(DevPlanoTextoActivity.this).setBackgroundColor(Color.BLACK);
                }
            });


            // The ad waits for layout so the window metrics used by createAdSize are available.
            // The listener stays registered, and requestAdOnce absorbs the repeated calls.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            requestAdOnce();

                        }
                    });

        }

        // This plan id always shows the video button. Days 0 to 4 each get their own playlist
        // entry, and any other day gets the default entry.
        if (planId.contentEquals("temorxmedo")) {
            Button btnYoutube = findViewById(R.id.video_devocional);
            btnYoutube.setVisibility(View.VISIBLE);
            btnYoutube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String youtubeURL = "";
                    switch (dayIndex){
                        default:
                            youtubeURL = "https://www.youtube.com/watch?v=yw9Fi9Nk0RA&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=1";
                        break;
                        case 0:
                            youtubeURL = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=2";
                            break;
                        case 1:
                            youtubeURL = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=3";
                            break;
                        case 2:
                            youtubeURL = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=4";
                            break;
                        case 3:
                            youtubeURL = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=5";
                            break;
                        case 4:
                            youtubeURL = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=6";
                            break;

                    }


                    BibleUtils.openLink(getContextOf(DevPlanoTextoActivity.this), youtubeURL, DevPlanoTextoActivity.this.getString(R.string.devocional_pro));
                }
            });
        }


    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // adView is null when ads were removed, so this check is needed.
        if (adView != null) {
            adView.destroy();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The action-bar home button behaves like the system back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing and resuming the banner follows the activity's lifecycle; nothing happens when
        // no banner exists.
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
}
