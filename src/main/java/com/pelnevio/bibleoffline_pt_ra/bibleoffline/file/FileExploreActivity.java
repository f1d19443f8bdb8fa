package com.pelnevio.bibleoffline_pt_ra.bibleoffline.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;

import java.io.File;

import utils.BibleUtils;

/**
 * The versions screen's "Importar": hosts FileExplorer, which copies the chosen file into the versions list's folder
 * as "sqlite_<name without its extension>.jpg"; the list is then opened anew, so that it shows the imported file.
 */
public class FileExploreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int mode = getSharedPreferences("Options", MODE_PRIVATE).getInt("modo", 0);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true));
        super.onCreate(savedInstanceState);
        setTitle(R.string.import_version);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportFragmentManager().setFragmentResultListener(FileExplorer.IMPORTED, this, (key, result) -> {
            // The list reads its folder when it is built: CLEAR_TOP replaces the one below with a new one.
            startActivity(new Intent(this, LangNewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString(FileExplorer.FOLDER, new File(getExternalFilesDir(null), "/" + getPackageName() + "/versions/").getPath());
            FileExplorer explorer = new FileExplorer();
            explorer.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, explorer).commit();
        }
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
