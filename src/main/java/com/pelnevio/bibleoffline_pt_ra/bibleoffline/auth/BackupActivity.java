/*
 * Saves every entry of the "Options" SharedPreferences as one JSON object in Firebase Storage,
 * under a path that holds the signed-in user's uid, and can download it again to restore the
 * entries. onCreate looks up the stored file's metadata, and the metadata field then governs the
 * buttons: restore only runs when a file is known, and backup asks for confirmation before
 * replacing one. A backup turns each value into a string, so type information is lost. A restore
 * therefore chooses a string, int, long, boolean or string-set write from substrings of each key
 * name, then commits and notifies the Android backup service. A banner ad is shown unless the
 * "compra_noads" flag is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.storage.OnProgressListener;
import utils.BibleUtils;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupActivity extends AppCompatActivity {

    private LinearLayout profileLayout;
    private TextView lastBackupText;

    Integer mode;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private BackupManager backupManager;

    private FirebaseAuth auth;
    private StorageReference storage;
    /**
     * Assigned only when a user is signed in; it stays null otherwise.
     */
    private StorageReference backupFileRef;
    /**
     * Non-null once a stored backup has been found in onCreate or uploaded in this session; null
     * means no backup is known.
     */
    private StorageMetadata metadata;
    private String logTag = "Firebase";
    private ProgressBar progressBar;
    private Context appContext;
    private ProgressDialog restoreDialog;
    private ProgressDialog saveDialog;
    byte[] backupBytes;
    private Button restoreButton;
    private Button backupButton;
    private TextView titleText;
    private TextView nameText;
    private TextView emailText;

    private FrameLayout adContainer;
    private AdView adView;
    private Boolean adLoaded =
            false; // Ensures the ad is loaded only once.

    /**
     * Read from "compra_noads"; true means no banner view is created.
     */
    Boolean noAds;

    /**
     * Does nothing unless a backup is known, and asks the user before restoring, because restored
     * keys replace the local values.
     */
    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (metadata != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startRestore();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                // Set the dialog message and title.
                builder.setMessage(R.string.profile_dialog_restore_msg).setTitle(R.string.profile_dialog_restore_title);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        }
    };
    /**
     * Uploads at once when no backup is known; otherwise it asks first, because the upload
     * overwrites the same file.
     */
    private View.OnClickListener backupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (metadata == null) {
                startBackup();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startBackup();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                // Set the dialog message and title.
                builder.setMessage(R.string.profile_dialog_backup_msg).setTitle(R.string.profile_dialog_backup_title);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    /**
     * The ad width in dp is the pixel width divided by the density; for example, 1080 px at
     * density 3.0 gives 360.
     */
    private AdSize createAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return ad size.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The global layout listener fires on every layout pass, so the flag makes sure only the first
     * pass loads an ad.
     */
    private void loadAdOnce() {
        if (!adLoaded) {
            adLoaded = true;
            loadAd();
        }
    }

    private void loadAd() {
        AdSize adSize = createAdSize();
        adView.setAdUnitId(getString(R.string.banner_vazios));
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Receives the downloaded JSON text as its only parameter and writes each recognised key back
     * into the preferences editor. It reports progress as a percentage string. It needs
     * onPreExecute to have set up the editor, backup manager and dialog first.
     */
    class RestoreTask extends AsyncTask<String, String, String> {

        private int progressValue = 0;
        private boolean finished = false;

        @Override
        protected String doInBackground(String... params) {
            String data = params[0];
            JSONObject dataRes;
            try {
                dataRes = new JSONObject(data);
                JSONArray keysArray = dataRes.names();
                // The values come back in the same order as the names, so index i pairs each key
                // with its value.
                JSONArray valuesArray = dataRes.toJSONArray(keysArray);

                for (int i = 0; i < dataRes.names().length(); i++) {

                    String key = keysArray.get(i).toString();
                    String value = valuesArray.get(i).toString();

                    // Integer division gives the percent done; with 50 keys, i = 10 reports "20".
                    // The loop never reaches 100, and onPostExecute sets that.
                    publishProgress("" + i * 100 / dataRes.names().length());

                    // Each group check is a separate if, so a key that matches several groups is
                    // written several times and the last put wins. A key that matches no group is
                    // not restored.
                    if ((key.contains("cores_") || key.contains("anotacoes_")
                            || key.contains("bookmark_") || key.contains("plano_livro")
                            || key.contains("i_plano_r_sel")
                            || key.contains("plano_duracao") || key.contains("MarkerAmarelo")
                            || key.contains("MarkerVermelho") || key.contains("MarkerVerde")
                            || key.contains("MarkerAzul") || key.contains("MarkerLaranja") || key.contains("MarkerRosa")
                            || key.contains("MarkerRoxo") || key.contains("namemarker_"))) {

                        preferencesEditor.putString(key, value);

                    }

                    if ((key.contains("readtotal_") || key.contains("plano_inicial_dia") || key.contains("plano_inicial_mes")
                            || key.contains("plano_inicial_ano") || key.contains("plano_final_dia")
                            || key.contains("plano_final_mes") || key.contains("plano_final_ano")
                            || key.contains("plano_cap") || key.contains("plano_month"))) {

                        // A value that is not numeric throws here. The outer catch then reports an
                        // error and skips the commit, so nothing from this run is saved.
                        preferencesEditor.putInt(key, Integer.valueOf(value));
                    }

                    // A string set was saved as its toString form, "[a, b, c]". The brackets are
                    // stripped and the rest is split on ", ". An empty set "[]" stays an empty
                    // set. If parsing fails, the stored set is left as it
                    // was.
                    if (key.contentEquals("coresCustom")) {
                        try {
                            String cores = (value.substring(1, value.length() - 1));
                            String[] splitcores = cores.split(", ");
                            Set<String> qs = new HashSet<String>();
                            if (!cores.isEmpty()) {
                                Collections.addAll(qs, splitcores);
                            }
                            preferencesEditor.putStringSet("coresCustom", qs);
                        } catch (Exception ignored) {
                        }
                    }

                    // Keys holding "_date" are stored as longs, for example "1700000000000".
                    if (key.contains("_date")) {
                        preferencesEditor.putLong(key, Long.parseLong(value));
                    } else if (key.contains("read_")
                            || key.contains("all365day_") || key.contains("nt90day_")
                            || key.contains("ot90day_") || key.contains("greatmiracles_")
                            || key.contains("famouspsalms_") || key.contains("strongwomen_") || key.contains("mt28day_")
                            || key.contains("thegospels_") || key.contains("easter7day_") || key.contains("easter40day_")) {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text is stored as false.
                        preferencesEditor.putBoolean(key, Boolean.valueOf(value));
                    }
                }
                // commit writes synchronously; dataChanged asks the Android backup service to
                // schedule a backup of the new data.
                preferencesEditor.commit();
                backupManager.dataChanged();

                Log.d("score", dataRes.keys().toString());
                restoreDialog.dismiss();
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.mprofile_dialog_restore_sucfull), Snackbar.LENGTH_LONG).show();
            } catch (Throwable e) {
                restoreDialog.dismiss();
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.mprofile_dialog_restore_error), Snackbar.LENGTH_LONG).show();
            }

            return null;
        }

        @Override
        protected void onCancelled(String result) {
            try {
                restoreDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(String result) { //result is what is returned from doInBackground
            try {
                // The bar is pushed to 100 before closing, because the loop's last report is below
                // 100.
                restoreDialog.setProgress(100);
                restoreDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
            try {
                // The progress arrives as text, for example "40", and is parsed back to an int.
                restoreDialog.setProgress(Integer.parseInt(text[0]));
            } catch (Exception ignored) {
            }
        }

        /**
         * Runs on the UI thread before doInBackground. Besides the dialog, it rebuilds the editor
         * and backup manager that doInBackground writes through.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                restoreDialog = new ProgressDialog(BackupActivity.this);
                restoreDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                restoreDialog.setCancelable(true);
                restoreDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                restoreDialog.setMessage(getString(R.string.mprofile_dialog_restore_msg));
                if (restoreDialog != null) {
                    restoreDialog.show();
                }
                restoreDialog.setOnCancelListener
                        (new DialogInterface.OnCancelListener

                                () {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });

                appContext = getApplicationContext();
                backupManager = new

                        BackupManager(appContext);
                preferences = appContext.getSharedPreferences("Options", Context.MODE_PRIVATE);
                preferencesEditor = preferences.edit();
            } catch (Exception ignored) {
            }
        }
    }

    ;

    /**
     * Downloads the backup with a 10 MB cap (1024 * 1024 * 10 = 10,485,760 bytes). A larger file
     * or any other download error goes to the failure listener. On success the bytes are handed to
     * a new RestoreTask.
     */
    private void startRestore() {
        appContext = getApplicationContext();
        backupManager = new BackupManager(appContext);
        preferences = appContext.getSharedPreferences("Options", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        backupFileRef.getBytes(1024 * 1024 * 10).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            // Decoded as UTF-8 to match the encoding startBackup uses.
                            String data2 = new String(bytes, "UTF-8");
                            new RestoreTask().execute(data2);
                        } catch (UnsupportedEncodingException e) {
                            try {
                                restoreDialog.dismiss();
                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.mprofile_dialog_restore_error), Snackbar.LENGTH_LONG).show();
                            } catch (Exception ee) {
                                FirebaseCrashlytics.getInstance().recordException(ee);
                            }
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Handle any errors
                        try {
                            // The restore dialog only exists once a RestoreTask has started, so it
                            // can still be null when a download fails.
                            if (restoreDialog != null) {
                                restoreDialog.dismiss();
                            }
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.mprofile_dialog_restore_error), Snackbar.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                        }
                    }
                });

    }

    /**
     * Shows the account's email and, if set, its display name; a missing name leaves the text from
     * the layout.
     */
    private void showUserInfo(FirebaseUser user) {
        if (user != null) {
            emailText.setText(user.getEmail());
            String name = user.getDisplayName();
            if (name != null) {
                nameText.setText(name);
            }
        }
    }

    /**
     * Serialises all preferences to JSON and uploads them to backupFileRef while a progress dialog
     * runs. On success the stored metadata and the "last backup" time are updated. Any failure
     * closes the dialog and shows an error.
     */
    public void startBackup() {
        saveDialog = new ProgressDialog(BackupActivity.this);
        saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        saveDialog.setCancelable(true);
        saveDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        saveDialog.setMessage(getString(R.string.mprofile_dialog_save_msg));
        if (saveDialog != null) {
            saveDialog.show();
        }
        saveDialog.setOnCancelListener
                (new DialogInterface.OnCancelListener

                        () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        appContext = getApplicationContext();
        backupManager = new

                BackupManager(appContext);
        preferences = appContext.getSharedPreferences("Options", Context.MODE_PRIVATE);
        try {
            Map<String, ?> allEntries = preferences.getAll();

            JSONObject prefs = new JSONObject();

            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                Object o = entry.getValue();
                // Null values are skipped, so those keys are absent from the backup.
                if (o == null) {
                    continue;
                }
                Log.d("score1", entry.getKey() + " " + o.toString());
                // Every value is stored as its toString form: 12 becomes "12", true becomes
                // "true", and a string set becomes "[a, b]". RestoreTask relies on the key names
                // to turn these strings back into their types.
                prefs.put(entry.getKey(), o.toString());
            }

            backupBytes = prefs.toString().getBytes("UTF-8");

            // With no signed-in user, backupFileRef is null. The exception this raises lands in
            // the outer catch and shows the error message.
            backupFileRef.putBytes(backupBytes)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // Handle unsuccessful uploads
                            try {
                                saveDialog.dismiss();

                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.profile_last_backup_error), Snackbar.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Handle successful uploads on complete
                            try {
                                saveDialog.dismiss();

                                // Keeping the new metadata makes the next backup tap ask for
                                // confirmation and lets restore run.
                                metadata = taskSnapshot.getMetadata();
                                Date timestamp = new Date(taskSnapshot.getMetadata().getUpdatedTimeMillis());
                                lastBackupText.setText(getString(R.string.profile_last_backup) + "\n" + timestamp.toString());

                            } catch (Exception e) {
                            }
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Update the progress dialog while the upload runs
                            try {
                                // The multiplication is done in long before dividing; for example,
                                // 512 of 2048 bytes gives 25. A total of 0 throws, and the catch
                                // ignores it.
                                Integer progress = (int) ((100 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount());

                                saveDialog.setProgress(progress);
                            } catch (Exception e) {
                            }

                        }
                    });

        } catch (Exception e) {
            try {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }

                Snackbar.make(findViewById(android.R.id.content), getString(R.string.profile_last_backup_error), Snackbar.LENGTH_LONG).show();
            } catch (Exception ee) {
            }

        }
    }

    /**
     * The preferences are read before super.onCreate so the saved mode can set the theme first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        appContext = getApplicationContext();
        backupManager = new BackupManager(appContext);
        preferences = appContext.getSharedPreferences("Options", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        mode = preferences.getInt("modo", 0);
        noAds = preferences.getBoolean("compra_noads", false);

        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ee) {

        }

        titleText = (TextView) findViewById(R.id.profile_title);
        emailText = (TextView) findViewById(R.id.profile_email);
        nameText = (TextView) findViewById(R.id.profile_name);
        lastBackupText = (TextView) findViewById(R.id.profile_last_backup);
        titleText.setText(R.string.profile_title_logged_in);

        backupButton = (Button) findViewById(R.id.backup_button);
        restoreButton = (Button) findViewById(R.id.restore_button);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);

        profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
        profileLayout.setVisibility(View.VISIBLE);

        backupButton.setOnClickListener(backupClickListener);
        restoreButton.setOnClickListener(restoreClickListener);

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Initialize Firebase Storage.
        storage = FirebaseStorage.getInstance().getReference();

        // Without a signed-in user there is no file reference and metadata stays null, so restore
        // does nothing and backup reaches startBackup directly.
        if (user != null) {

            showUserInfo(user);

            // The file path is MySharedPreferences/<uid>/MySharedPreferences.txt, one file per
            // user.
            backupFileRef = storage.child("MySharedPreferences").child(user.getUid()).child("MySharedPreferences.txt");
            Log.v(logTag, "StoregeMetadata: " + backupFileRef.toString());
            // A metadata result means a backup exists, and its update time is shown.
            backupFileRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    // A backup exists: show its time
                    metadata = storageMetadata;
                    Log.v(logTag, "Metadata: " + metadata.toString());
                    Log.v(logTag, "Metadata: " + metadata.getUpdatedTimeMillis());
                    progressBar.setVisibility(View.GONE);
                    Date timestamp = new Date(metadata.getUpdatedTimeMillis());
                    lastBackupText.setText(getString(R.string.profile_last_backup) + "\n" + timestamp.toString());
                    profileLayout.setVisibility(View.VISIBLE);

                }
            }).addOnFailureListener(new OnFailureListener() {
                // Any lookup failure, such as no file yet, is treated as having no backup.
                @Override
                public void onFailure(Exception exception) {
                    // Handle any errors
                    metadata = null;
                    Log.v(logTag, "Metadata E: " + exception.toString());
                    progressBar.setVisibility(View.GONE);
                    lastBackupText.setText(getString(R.string.profile_last_backup) + "\n" + getString(R.string.profile_last_backup_no));
                    profileLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        adContainer = findViewById(R.id.ad_view_container);
        // The banner view is created only when the no-ads flag is off; otherwise adView stays null
        // and the lifecycle methods skip it.
        if (!noAds) {
            adView = new AdView(BackupActivity.this);
            adContainer.addView(adView);
            adView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adContainer.setBackgroundColor(
                                    Color.BLACK);
                        }
                    });
            // Load the ad once the container has been laid out.
            adContainer
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            () -> loadAdOnce());
        }

    }

    /**
     * The ad view is released before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //go back to previous activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ad is paused together with the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The ad is resumed before the activity's own resume.
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
