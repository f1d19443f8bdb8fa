/*
 * Shows the signed-in Parse user's profile and backs up or restores the app's "Options"
 * preferences as a JSON file stored on Parse. onCreate looks up the first MySharedPreferences
 * object in the background and keeps it in MySharedPreferencesobject, which both buttons then
 * read; null means no backup is known. Backup turns every preference into a string entry of one
 * JSON object, uploads it as a ParseFile and saves it on that object under an ACL for the current
 * user. Restore downloads the file, writes back only keys matching fixed name patterns, commits
 * them and tells BackupManager the data changed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.parse;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class SampleProfileActivity extends AppCompatActivity {
    /**
     * Name of the preference file that backup reads and restore writes.
     */
    public static final String PREFS_NAME = "Options";

    private TextView titleTextView;
    private TextView emailTextView;
    private TextView nameTextView;
    private TextView lastbackupTextView;
    private Button backup_button;
    /**
     * Bytes of the JSON built by the latest backup; it is set in saveSharedPreferences just before
     * the upload starts and is read only there.
     */
    byte[] datab;
    // For referencing and retrieving a ParseObject in Parse
    private ParseObject MySharedPreferencesobject;
    /**
     * Dialog for backup uploads; restores use rprogressDialog, so each set of callbacks closes its
     * own dialog.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog rprogressDialog;
    private Button restore_button;
    private ProgressBar spinner;
    private LinearLayout profile_layout;
    private BackupManager backupManager;
    private Context mContext;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * Restore needs a known backup: while the lookup has not returned or found nothing, the field
     * is null and the click does nothing; otherwise the user confirms before local values are
     * overwritten.
     */
    private View.OnClickListener btnrestore = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (MySharedPreferencesobject != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SampleProfileActivity.this);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The download runs in the background; this call only sets up the dialog
                        // and the callbacks.
                        restoreSharedPreferences();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.setMessage(R.string.profile_dialog_restore_msg)
                        .setTitle(R.string.profile_dialog_restore_title);
                // Create the AlertDialog object and show it

                AlertDialog dialog = builder.create();
                dialog.show();


            }


        }
    };
    private View.OnClickListener btnbackup = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // No backup yet: save directly, otherwise ask before overwriting it
            if (MySharedPreferencesobject == null)
            {
                // With no object yet, the save creates a new one, so nothing is overwritten and no
                // prompt is needed.
                saveSharedPreferences();
            } else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SampleProfileActivity.this);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        saveSharedPreferences();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.setMessage(R.string.profile_dialog_backup_msg)
                        .setTitle(R.string.profile_dialog_backup_title);
                // Create the AlertDialog object and show it

                AlertDialog dialog = builder.create();
                dialog.show();




            }


        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        //add menu backbutton at action bar

        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch lets
            // the screen open without the up arrow in that case.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

        mContext = getApplicationContext();
        // Kept so restore can call dataChanged after it rewrites the preferences.
        backupManager = new BackupManager(mContext);
        // Backup and restore both cover only the "Options" preference file.
        settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        titleTextView = (TextView) findViewById(R.id.profile_title);
        emailTextView = (TextView) findViewById(R.id.profile_email);
        nameTextView = (TextView) findViewById(R.id.profile_name);
        lastbackupTextView = (TextView) findViewById(R.id.profile_last_backup);
        titleTextView.setText(R.string.profile_title_logged_in);
        backup_button = (Button) findViewById(R.id.backup_button);
        restore_button = (Button) findViewById(R.id.restore_button);
        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        profile_layout = (LinearLayout) findViewById(R.id.profile_layout);
        backup_button.setOnClickListener(btnbackup);
        restore_button.setOnClickListener(btnrestore);
        //retrieve the last backup from parse
        MySharedPreferencesobject = null;
        // The query adds no constraints, so the result is whichever object of this class the
        // server returns first among those the current user may read.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MySharedPreferences");

        // The profile layout is made visible only inside this callback, in both branches, after
        // the spinner is hidden.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (object == null) {
                    Log.d("score", "The getFirst request failed.");
                    // object is null here, so this clears any earlier reference; a not-found result
                    // means there is no backup yet.
                    MySharedPreferencesobject = object;
                    spinner.setVisibility(View.GONE);
                    lastbackupTextView.setText(getString(R.string.profile_last_backup)+"\n"+ getString(R.string.profile_last_backup_no));
                    // OBJECT_NOT_FOUND is the normal answer when no backup exists and leaves
                    // backup enabled; any other error code replaces the label with an error text.
                    if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                        // The backup state is unknown, so backup stays off to avoid a second object.
                        lastbackupTextView.setText(getString(R.string.profile_last_backup_error));
                        backup_button.setEnabled(false);
                    }
                    profile_layout.setVisibility(View.VISIBLE);
                } else {
                    Log.d("score", "Retrieved the object.");
                    spinner.setVisibility(View.GONE);
                    MySharedPreferencesobject = object;
                    // getUpdatedAt is the server time of the backup object's last save, shown
                    // under the label.
                    lastbackupTextView.setText(getString(R.string.profile_last_backup) +"\n"+  MySharedPreferencesobject.getUpdatedAt().toString());
                    profile_layout.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.logout_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onClick(View v) {
                        // Clears the cached current user before leaving this screen.
                        ParseUser.logOut();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // Go to the SampleDispatchActivity.Define any flags
                            // that will be used for the Intent.
                            Intent intent = new Intent(SampleProfileActivity.this, SampleDispatchActivity.class);
                            // CLEAR_TASK together with NEW_TASK removes this screen and everything
                            // below it, so Back cannot return to the signed-in profile; CLEAR_TASK
                            // needs API 11, which is why older devices just finish instead.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            finish();
                        }
                    }
                });
    }

    private void restoreSharedPreferences()
    {
        // The backup content is a ParseFile stored under the same key as the class name; the
        // restore listener only calls this method when the object is non-null.
        ParseFile backupFile = (ParseFile) MySharedPreferencesobject.get("MySharedPreferences");
        rprogressDialog = new ProgressDialog(this);
        rprogressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        rprogressDialog.setCancelable(true);
        // Keeps the screen from sleeping while the download runs.
        rprogressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rprogressDialog.setMessage(getString(R.string.mprofile_dialog_restore_msg));
        if (rprogressDialog != null)
        {
            rprogressDialog.show();
        }

        // Cancelling only closes the dialog; the download keeps running and its callback still
        // dismisses it and shows the result.
        rprogressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        // A fresh editor on the same "Options" file; its puts take effect only when commit runs
        // below.
        mContext = getApplicationContext();
        backupManager = new BackupManager(mContext);
        settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();


        // The first callback receives the file bytes or an error; the second reports download
        // progress into the dialog.
        backupFile.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, ParseException e) {
                if (e == null)
                {

                    try
                    {
                        // The bytes are the UTF-8 JSON written by saveSharedPreferences, where
                        // every value was stored as text.
                        String json = new String(data, "UTF-8");
                        try
                        {
                            JSONObject obj = new JSONObject(json);
                            // here we print out all of our key/value pairs
                            for (int i = 0; i < obj.names().length(); i++)
                            {
                                Log.v("score", "key = " + obj.names().getString(i) +
                                        " value = " + obj.get(obj.names().getString(i)));
                                String key = obj.names().getString(i);
                                String value = obj.get(obj.names().getString(i)).toString();
                                // Keys are matched by substring, so "bookmark_12" with value "Gn
                                // 1:1" is written back with putString, while a key matching
                                // neither list is skipped.
                                if (key.contains("cores_")||key.contains("anotacoes_")||key.contains("bookmark_")||key.contains("plano_livro")||key.contains("i_plano_r_sel")||key.contains("plano_duracao"))
                                {
                                    editor.putString(key,value);
                                }
                                // These keys held numbers that backup saved as text, so they are
                                // parsed back: "plano_inicial_dia" with "15" becomes putInt 15. A
                                // key matching both lists gets putInt last. A non-numeric value
                                // throws, the catch below logs it, and commit is never reached, so
                                // none of the puts are written.
                                if (key.contains("plano_inicial_dia")||key.contains("plano_inicial_mes")||key.contains("plano_inicial_ano")||key.contains("plano_final_dia")||key.contains("plano_final_mes")||key.contains("plano_final_ano")||key.contains("plano_cap")||key.contains("plano_month"))
                                {
                                    editor.putInt(key,Integer.valueOf(value));
                                }

                            }
                            // All puts from the loop are written together here.
                            editor.commit();
                            // Tells Android's backup service that the preference data changed so
                            // it can schedule its own backup.
                            backupManager.dataChanged();
                            Log.d("score", obj.keys().toString());
                        }
                        catch (Throwable t)
                        {
                            Log.e("score", "Could not parse malformed JSON: \"" + json + "\"");
                        }
                    }catch (UnsupportedEncodingException el)
                    {
                        Log.v("score","Erro the encoding");
                    }

                } else
                {
                    Log.v("score","Nao consegui dar um resotre nos dados");
                }
                // The dialog closes in every outcome; the snackbar choice depends only on whether
                // the download itself failed.
                rprogressDialog.dismiss();
                if (e == null)
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.mprofile_dialog_restore_sucfull), Snackbar.LENGTH_LONG).show();
                } else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.mprofile_dialog_restore_error), Snackbar.LENGTH_LONG).show();

                }


            }
        }, new ProgressCallback() {

            public void done(Integer percentDone) {
                // Update your progress spinner here. percentDone will be between 0 and 100.
                rprogressDialog.setProgress(percentDone);
            }
        });
    }

    /**
     * Both uploads start at once from this thread and report separately: the file callback only
     * closes the dialog, and the object callback updates the date label or shows an error.
     */
    private void saveSharedPreferences()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog.setMessage(getString(R.string.mprofile_dialog_save_msg));
        if (progressDialog != null)
        {
            progressDialog.show();
        }

        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        mContext = getApplicationContext();
        backupManager = new BackupManager(mContext);
        settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try
        {
            // getAll returns every entry of the file, of any stored type.
            Map<String,?> keys = settings.getAll();
            JSONObject outputj = new JSONObject();

            for(Map.Entry<String,?> entry : keys.entrySet()){
                Object value=entry.getValue();
                if (value!=null)
                {
                    Log.d("score1", entry.getKey()+" "+value.toString());
                    // toString flattens every type to text, so an int 15 becomes "15" and true
                    // becomes "true"; restore turns only the listed int keys back into numbers,
                    // and other keys come back only if they are in the string list.
                    outputj.put(entry.getKey(),value.toString());
                }
            }


            // A failure here or in the JSON puts above lands in the catch at the end before any
            // upload has started.
            datab = outputj.toString().getBytes("UTF-8");
            if (MySharedPreferencesobject == null)
            {
                Log.d("score", "The getFirst request failed.");
                final ParseFile file = new ParseFile("MySharedPreferences.txt", datab);

                file.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                    // The dialog closes when the file upload ends, whether or not it succeeded;
                    // the object save below reports a failure.
                    progressDialog.dismiss();
                    }
                }, new ProgressCallback() {
                    public void done(Integer percentDone) {
                        // Update your progress spinner here. percentDone will be between 0 and 100.
                        progressDialog.setProgress(percentDone);
                    }
                });
                // The new object is assigned at once, so a later click on backup takes the
                // prompt-and-overwrite path.
                MySharedPreferencesobject = new ParseObject("MySharedPreferences");
                MySharedPreferencesobject.put("MySharedPreferences", file);

                //Save ACL
                MySharedPreferencesobject.setACL(new ParseACL(ParseUser.getCurrentUser()));

                //Waits for save to finish and shows the lastUpdated date.
                MySharedPreferencesobject.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            lastbackupTextView.setText(getString(R.string.profile_last_backup)+"\n"
                                    + MySharedPreferencesobject.getUpdatedAt().toString());
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.profile_last_backup_error), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });


            }
            else
            {
                Log.d("score", "Retrieved the object.");
                final ParseFile file = new ParseFile("MySharedPreferences.txt", datab);
                file.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        progressDialog.dismiss();
                    }
                }, new ProgressCallback() {
                    public void done(Integer percentDone) {
                        // Update your progress spinner here. percentDone will be between 0 and 100.
                        progressDialog.setProgress(percentDone);
                    }
                });
                // Points the existing object at the newly uploaded file; the earlier file is not
                // removed here.
                MySharedPreferencesobject.put("MySharedPreferences", file);

                MySharedPreferencesobject.setACL(new ParseACL(ParseUser.getCurrentUser()));

                //Waits for save to finish and shows the lastUpdated date.
                MySharedPreferencesobject.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            lastbackupTextView.setText(getString(R.string.profile_last_backup)+"\n"
                                    + MySharedPreferencesobject.getUpdatedAt().toString());
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.profile_last_backup_error), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }


        }catch (Exception e1)
        {
            // Reached only when building the JSON fails, so no upload is running and the dialog
            // can be closed here.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.profile_last_backup_error), Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so the email and name are refreshed
        // from the cached user.
        ParseUser user = ParseUser.getCurrentUser();
        showProfile(user);
    }

    private void showProfile(ParseUser user) {
        if (user != null) {
            /**
             * Set the email address
             */
            emailTextView.setText(user.getEmail());
            /**
             * Set the full name
             */
            String fullName = user.getString("name");
            // The name field is optional; when it is absent the text view keeps its layout text.
            if (fullName != null) {
                nameTextView.setText(fullName);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity.class);
                // CLEAR_TOP reuses a main activity already on the stack and removes the screens
                // above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
