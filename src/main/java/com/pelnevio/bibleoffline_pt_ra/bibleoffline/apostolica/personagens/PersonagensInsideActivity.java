package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.R;

import utils.BibleUtils;

/** A character's page: the study card's text (extra "item", HTML) that StudyAdapter hands on. */
public class PersonagensInsideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int mode = getSharedPreferences("Options", MODE_PRIVATE).getInt("modo", 0);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apostolica_texto);
        setTitle(R.string.intro_personagens);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String item = getIntent().getStringExtra("item");
        ((TextView) findViewById(R.id.apo_texto)).setText(Html.fromHtml(item == null ? "" : item, Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
