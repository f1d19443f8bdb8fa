package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.MainIgrejasActivity;
import com.pelnevio.hinario.HinarioMainActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.R;

import utils.BibleUtils;

/**
 * One message: extras "titulo" and "conteudo" are shown; for a "tipo" other than "detail" a button opens the
 * part of the app the message points to, through the main screen's "classw" extra.
 */
public class InboxDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int mode = getSharedPreferences("Options", MODE_PRIVATE).getInt("modo", 0);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String tipo = getIntent().getStringExtra("tipo");
        ((TextView) findViewById(R.id.inbox_titulo)).setText(getIntent().getStringExtra("titulo"));
        ((TextView) findViewById(R.id.inbox_conteudo)).setText(getIntent().getStringExtra("conteudo"));
        Button open = findViewById(R.id.inbox_abrir);
        if (tipo == null || tipo.equals("detail")) {
            open.setVisibility(View.GONE);
        } else {
            open.setOnClickListener(v -> startActivity(target(tipo)));
        }
    }

    /** The home's links name the plans "plano" and the "Mais" tab "more"; the hymnal and the churches open directly. */
    private Intent target(String tipo) {
        if (tipo.equals("hinario")) return new Intent(this, HinarioMainActivity.class);
        if (tipo.equals("geochurch")) return new Intent(this, MainIgrejasActivity.class);
        String classw = tipo.equals("planos") ? "plano" : tipo.equals("options") ? "more" : tipo;
        return new Intent(this, YourAppMainActivity.class).putExtra("classw", classw);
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
