/*
 * Shows the result screen after a quiz round. The round's points and game mode come from the
 * launching Intent's extras, and the local score counts up from zero. In ranked mode the total
 * score also counts up and is shown; otherwise it is hidden. The theme comes from the stored
 * "modo" preference, and the OK button goes back to the game menu.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import android.animation.ValueAnimator;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelnevio.bibleoffline_pt_ra.R;

import utils.BibleUtils;

public class GameFinalActivity extends AppCompatActivity {
    String gameType;
    String gameMode;
    int totalPoints;
    int localPoints;
    Boolean noAds;
    int mode;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private BackupManager backupManager;

    /**
     * Animates the number in texto from minpoints to maxpoints. durationMs goes to setDuration,
     * which takes milliseconds, so 1000 means one second.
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
     * Finishes this screen after starting the menu, so pressing back from the menu does not return
     * to a stale result.
     */
    private void returnToMain(View v){
        startActivity(new Intent(GameFinalActivity.this, GameMainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        editor = prefs.edit();
        noAds = prefs.getBoolean("compra_noads",false);
        mode = prefs.getInt("modo",0);

        // setTheme has to run before super.onCreate and setContentView so the inflated views pick
        // up the theme; mode 0 keeps the manifest theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode,true));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_final);

        //inflate elements
        ConstraintLayout finalayout = findViewById(R.id.finalayout);
        TextView totalpontos = findViewById(R.id.totalpontos);
        TextView localpontos = findViewById(R.id.localpontos);
        finalayout.setBackgroundColor(BibleUtils.getColorFromAttr(this, R.attr.colorPrimary));

        Bundle extras = getIntent().getExtras();

        // With no extras, neither score is animated and totalpontos keeps whatever visibility the
        // layout gives it.
        if (extras!=null) {
            // Missing keys fall back to defaults: mode "perguntastreino", type "arca", points 0.
            // For example, an absent "totalpontoslocal" animates the local score from 0 to 0.
            gameMode = extras.getString("modojogo","perguntastreino");
            gameType = extras.getString("tipo","arca");
            totalPoints = extras.getInt("totalpontos",0);
            localPoints = extras.getInt("totalpontoslocal",0);

            animateScore(0,localPoints,localpontos,1000);

            // Only ranked mode animates and shows the total.
            if (gameMode.contentEquals("perguntasrank")) {
                animateScore(0,totalPoints, totalpontos,1000);
                totalpontos.setVisibility(View.VISIBLE);
            } else {
                totalpontos.setVisibility(View.GONE);
            }
        }

        // A dark mode needs white score text to stay readable on the theme's primary-colour
        // background.
        if (BibleUtils.isDarkTheme(mode)) {
            localpontos.setTextColor(Color.WHITE);
            totalpontos.setTextColor(Color.WHITE);
        }

        Button okbutton = findViewById(R.id.button2);
        okbutton.setOnClickListener(this::returnToMain);
    }
}
