/*
 * Shows a grid of cards whose icon, image name and title come from three parallel resource arrays
 * read at the same index. The saved display mode in the "Options" preferences picks the theme
 * before the layout is inflated. The number of cards is the length of the image-name array, so the
 * icon and title arrays must be at least that long. Tapping a card is handled by the adapter, and
 * the home arrow acts as Back.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.bible.ui.CardAdapter;
import app.bible.ui.CardItem;
import app.bible.ui.ItemOffsetDecoration;
import utils.BibleUtils;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.ArrayList;
import java.util.List;

public class ApostolicaMainActivity extends AppCompatActivity {

    private CardAdapter adapter;
    private List<CardItem> items;
    Integer mode;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private BackupManager backupManager;

    /**
     * Builds one card per index from 0 to size-1, pairing the icon resource id, image name and
     * title that sit at that index in their arrays. The result is also kept in the items field.
     */
    private List<CardItem> createItemList(int size) {
        items = new ArrayList<>();
        Resources resources = getResources();
        TypedArray image_icons = resources.obtainTypedArray(R.array.apo_image_icon_main);
        TypedArray image_placeholder = resources.obtainTypedArray(R.array.apo_image_fundo_main);
        TypedArray titulo_string = resources.obtainTypedArray(R.array.apo_string_titulo_main);

        for (int i = 0; i < size; i++) {
            CardItem item = new CardItem();
            item.iconDrawable = VectorDrawableCompat.create(getResources(), image_icons.getResourceId(i, 0), getTheme());
            item.imageName = image_placeholder.getString(i);
            // The image name doubles as both tag and plan id, so it is the value that identifies a
            // card.
            item.tag = item.planId = item.imageName;
            item.title = titulo_string.getString(i);
            items.add(item);
        }
        // TypedArrays are shared resources and must be recycled once their values have been copied
        // out.
        image_icons.recycle();
        image_placeholder.recycle();
        titulo_string.recycle();
        return items;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        backupManager = new BackupManager((ApostolicaMainActivity.this));
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        mode = preferences.getInt("modo", 0);

        // The theme is set before super.onCreate so it is in force when the views are inflated;
        // mode 0 keeps the default theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apostolica_main);

        setTitle(getString(R.string.apo_biblia_menu));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true);

        // Two columns are used in portrait and four in landscape, so 8 cards fill 4 rows in
        // portrait and 2 rows in landscape.
        GridLayoutManager layoutManager = new GridLayoutManager(ApostolicaMainActivity.this, 2);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(ApostolicaMainActivity.this, 4);
        }
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(getApplicationContext(), R.dimen.item_rec_margin));

        // The card count comes from the image-name array; for example, 6 entries give 6 cards.
        int size = getResources().getStringArray(R.array.apo_image_fundo_main).length;

        adapter = new CardAdapter(createItemList(size), ApostolicaMainActivity.this);
        recyclerView.setAdapter(adapter);
    }

    //go back to previous activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow behaves like the Back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
