/*
 * Shows the top-20 leaderboard. It reads the user nodes under jogos/users ordered by pontuacaop
 * and keeps the last 20. It then reverses them so the best score comes first and hands them to
 * RankingAdapter. onCreate sets the theme, layout, list manager, progress bar and database
 * reference before calling loadRanking, which needs all of them.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.PlayerScore;

import app.bible.ui.RankingAdapter;
import utils.BibleUtils;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class GameRankingActivity extends AppCompatActivity {
    Integer mode;
    RecyclerView rankingList;
    ProgressBar progressBar;
    private RankingAdapter rankingAdapter;
    private DatabaseReference database;
    private List<PlayerScore> rankings;
    Boolean noAds;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private BackupManager backupManager;

    /**
     * Ordering is ascending, so limitToLast(20) returns the 20 highest scores, lowest first, and
     * the reverse below puts the highest on top. For example, scores returned as 5, 12, 40 are
     * shown as 40, 12, 5. Users without pontuacaop sort before all scored users, so they appear
     * only when fewer than 20 users have a score.
     */
    protected void loadRanking() {
        progressBar.setVisibility(View.VISIBLE);
        database.child("jogos").child("users").orderByChild("pontuacaop").limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new list is built on each load, so reloading replaces the previous ranking
                // rather than appending to it.
                rankings = new ArrayList<>();

                for (DataSnapshot rankingSnapshot: dataSnapshot.getChildren()) {
                    PlayerScore rankingScore = rankingSnapshot.getValue(PlayerScore.class);
                    rankings.add(rankingScore);
                }

                Collections.reverse(rankings);

                rankingAdapter = new RankingAdapter(rankings, GameRankingActivity.this);
                rankingList.setAdapter(rankingAdapter);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // On cancellation the previous list, if any, stays on screen and only the spinner
                // is hidden.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        editor = prefs.edit();
        noAds = prefs.getBoolean("compra_noads",false);
        mode = prefs.getInt("modo",0);

        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode,true));
        }

        super.onCreate(savedInstanceState);

        // Both branches inflate the same layout, so the no-ads flag does not change this screen.
        if (noAds) {
            setContentView(R.layout.activity_game_ranking);
        } else {
            setContentView(R.layout.activity_game_ranking);
        }

        rankingList = findViewById(R.id.cardList);
        rankingList.setHasFixedSize(true);
        LinearLayoutManager llm = new GridLayoutManager(this,1);
        llm.setOrientation(GridLayoutManager.VERTICAL);
        rankingList.setLayoutManager(llm);

        progressBar = findViewById(R.id.progressBar);
        // Uses the same database constant as the menu, so the ranking reads the scores the menu
        // shows.
        database = FirebaseDatabase.getInstance(GameMainActivity.GAMEDBURL).getReference();

        loadRanking();
    }
}
