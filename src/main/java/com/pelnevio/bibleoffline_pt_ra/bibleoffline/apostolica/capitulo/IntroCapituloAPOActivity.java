package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.R;

import utils.BibleUtils;

/**
 * The Apostólica edition's introduction to a book (extra "livro"), opened by the picker's chapter page for buyers of
 * the edition: the "introducao" table (livro, texto) of the installed edition, databases/apostolica.split.
 */
public class IntroCapituloAPOActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int mode = getSharedPreferences("Options", MODE_PRIVATE).getInt("modo", 0);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apostolica_texto);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String livro = getIntent().getStringExtra("livro");
        setTitle(BibleUtils.getBookNames("apostolica", this)[BibleUtils.getBookIndex(livro)]);

        String texto = "";
        // An edition that is not installed (or has no introductions) leaves the page empty.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath("apostolica.split").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("introducao", new String[]{"texto"}, "livro = ?", new String[]{livro}, null, null, null)) {
            if (cursor.moveToFirst()) texto = cursor.getString(0);
        } catch (SQLiteException e) {
        }
        ((TextView) findViewById(R.id.apo_texto)).setText(Html.fromHtml(texto, Html.FROM_HTML_MODE_LEGACY));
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
