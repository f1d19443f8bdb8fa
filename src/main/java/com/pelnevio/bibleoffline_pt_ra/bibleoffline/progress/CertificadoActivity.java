/*
 * Shows a reading certificate image and lets the user share it as a PNG. onCreate applies the
 * saved theme, binds the text views, picks a "pt" or "en" image prefix from the device locale and
 * hides two views. When the launching intent has extras, the boolean extra "tipo" decides between
 * the full certificate (loadCertificate) and a sample image. loadCertificate takes the name from
 * the signed-in Firebase user or asks for it in askName's dialog, sets today's date and loads the
 * image with Picasso. The share menu item runs shareCertificate, which draws the shareImage layout
 * into a bitmap, caches it as a file and sends it through a chooser.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import utils.BibleUtils;

public class CertificadoActivity extends AppCompatActivity {

    private BackupManager backupManager;
    /**
     * The "Options" preferences file; this activity only reads the theme mode from it.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    TextView dateView, nameView, titleView, subtitleView;
    ImageView imageView;
    /**
     * Theme mode read from "modo": 0 keeps the default theme, 1 or more applies
     * BibleUtils.themeForMode, and BibleUtils.isDarkTheme uses it to decide the menu icon tint.
     */
    Integer mode;

    /**
     * baseUrl starts empty and is set in onCreate before any image load; language is "en" or "pt"
     * and becomes the image file name prefix.
     */
    String baseUrl = "", language;

    /**
     * Needs onCreate to have bound the views and set baseUrl and language first.
     */
    protected void loadCertificate() {
        dateView.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            // A signed-in user with no display name is handled like no user. show() does not
            // block, so the date and image below load while the name dialog is still open.
            if (currentUser.getDisplayName() != null)
                nameView.setText(currentUser.getDisplayName());
            else
                askName();
        } else {
            askName();
        }
        // Unpadded day, full month name and four-digit year, in the configuration locale's
        // language.
        String date = new SimpleDateFormat("d MMMM yyyy", getResources().getConfiguration().locale).format(Calendar.getInstance().getTime());
        dateView.setText(date);
        // With language "pt" the URL ends in "/res/drawable/certificado/pt_certificado.jpg".
        Picasso.get().load(baseUrl + "/res/drawable/certificado/" + language + "_certificado.jpg").into(imageView);
    }

    /**
     * Asks for a name in a one-field dialog. OK copies the typed text, which may be empty, into
     * nameView; Cancel leaves nameView as it was.
     */
    protected void askName() {
        // The content root's first child is given as parent only so the inflated layout gets
        // layout params; attachToRoot is false, so the dialog holds the view.
        final ViewGroup nullParent = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.name_input_progresso, nullParent, false);

        final EditText input = (EditText) dialogView.findViewById(R.id.input);

        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                nameView.setText(input.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Any exception is caught and printed, so on failure nothing is shared and the user sees no
     * message.
     */
    protected void shareCertificate() {
        try {
            View view = findViewById(R.id.shareImage);
            view.setDrawingCacheEnabled(true);
            ConstraintLayout constraintlayoutText = (ConstraintLayout) findViewById(R.id.shareImage);
            int height = constraintlayoutText.getChildAt(0).getHeight();
            // Lays the view out at its first child's height and that child's width plus 100 px.
            // For example, a 900×1200 child gives a 1000×1200 capture.
            view.layout(0, 0, constraintlayoutText.getChildAt(0).getWidth() + 100, height);
            view.buildDrawingCache(true);
            // The cached bitmap is copied before caching is turned off, because turning it off
            // destroys the cache bitmap.
            Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File dir = getApplicationContext().getExternalCacheDir();
            // The fixed name means each share overwrites the previous image. The authority,
            // package name plus ".provider", has to match a declared FileProvider.
            File file = new File(dir, "toshare.png");
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
            FileOutputStream fOut = new FileOutputStream(file);
            // finally closes the stream even when compress or flush throws.
            try {
                // PNG is lossless, so the quality value 100 is ignored.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the layout would
        // inflate with the default theme.
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        mode = prefs.getInt("modo", 0);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificado);

        baseUrl = BibleUtils.getBaseUrl();

        this.imageView = findViewById(R.id.imageCertificado);

        dateView = findViewById(R.id.data);
        nameView = findViewById(R.id.nome);
        subtitleView = findViewById(R.id.textosub);
        titleView = findViewById(R.id.textotit);

        // Any language code containing "pt" selects "pt"; every other code, and any exception,
        // keeps "en".
        language = "en";
        try {
            String langCode = Locale.getDefault().getLanguage();
            if (langCode != null && langCode.contains("pt"))
                language = "pt";
        }catch (Exception e) {

        }

        findViewById(R.id.line).setVisibility(View.GONE);
        findViewById(R.id.minsal).setVisibility(View.GONE);

        // With no extras, no image is requested. getBoolean returns false when "tipo" is absent,
        // so a missing key shows the sample image.
        if (getIntent().getExtras() != null) {
            Boolean tipo = Boolean.valueOf(getIntent().getExtras().getBoolean("tipo"));
            if (tipo)
                loadCertificate();
            else
                Picasso.get().load(baseUrl + "/res/drawable/certificado/" + language + "_exemplo.jpg").into(imageView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_share, menu);

        // In dark themes each menu icon is tinted white. mutate() keeps the tint off other users
        // of the same drawable resource.
        if (BibleUtils.isDarkTheme(mode)) {
            for (int i = 0; i < menu.size(); i++) { // makes icons white
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back, and the share item runs shareCertificate.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_item_share:
                shareCertificate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
