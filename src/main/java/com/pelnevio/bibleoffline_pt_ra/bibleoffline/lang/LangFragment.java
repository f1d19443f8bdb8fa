/*
 * Lets the user choose which Bible text the app reads. It lists every entry of the pref_lang
 * array, plus any "sqlite_" file found in the external versions folder, each with a checkbox, and
 * keeps one of them checked. There are two install paths. A gzip file already in external storage,
 * or the bundled asset when the entry's first field equals R.string.versaob, is unpacked straight
 * into the app's databases folder by startCopy. Otherwise startDownload fetches the file through
 * DownloadFileAsync, whose copyFile does the same unpacking. Both paths save the choice under
 * "versaob" in the "Options" preferences, notify BackupManager and start YourAppMainActivity. The
 * fields linguaCod, linguaSel and linguaSelB carry the current pick between click handlers,
 * permission callbacks and the async task, so they must be set before either path starts.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.annotation.NonNull;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.file.FileExplorer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.AdView;
import com.parse.ParseConfig;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Builds its rows in code rather than from XML, because the number of rows depends on the
 * pref_lang array and on the files present in the versions folder when the view is created.
 */
public class LangFragment extends Fragment {
    /**
     * Host activity captured in onCreateView; used to create views, dialogs, asset streams and the
     * files-dir path.
     */
    private Context mContext;
    View view;

    /**
     * Vertical layout found by R.id.linearLayout1; every row, fixed or sqlite, is appended here,
     * and onResume watches its layout pass to scroll to the current row.
     */
    LinearLayout tl;
    /**
     * These four arrays run in parallel with pref_lang: index m in each of them belongs to the
     * same row, and that index is also stored as the tag of the row's checkbox and icon.
     */
    TextView[] linguasTex;
    LinearLayout[] linguasLay;
    ImageView[] linguasBut;
    CheckBox[] linguasChe;

    private ProgressDialog mProgressDialog;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    /**
     * Set to 1 by onResume and cleared after the first layout pass, so the auto-scroll runs once
     * per resume.
     */
    Integer flagscroll;
    /**
     * linguaCha is the second field and linguaCod the first field of the entry being installed;
     * linguaCod builds both the file name "<linguaCod>.jpg" and the preference key for its version
     * number.
     */
    String linguaCha;
    String linguaCod;
    /**
     * Value stored under "versaob" when the view was created, falling back to R.string.versaob; it
     * decides which row starts checked and where onResume scrolls.
     */
    String linguaBan;
    /**
     * linguaSel is the row being installed now; linguaSelB is the row checked at creation, which
     * every failure path re-checks.
     */
    int linguaSel;
    int linguaSelB;
    int linguasTot;
    /**
     * Byte count reported by the server (or counted, when the server gives none) and the byte
     * count of the saved file; onPostExecute accepts the download only when the two are equal.
     */
    int tamanhoDown;
    int tamanhoCard;
    /**
     * Scratch value holding the version number stored for the row currently being built in
     * onCreateView.
     */
    Integer linguaDow;
    /**
     * Third field of each pref_lang entry, parsed as an integer; copyFile stores it under the
     * entry's key after a successful install, and onCreateView compares against that stored value.
     */
    Integer[] linguasDow;
    String[] linguasCha;
    String[] linguasCod;
    Button btnfileexplorer;
    Boolean compra_noads;
    /**
     * Notified after each install so the new "versaob" value is included in the next system
     * backup.
     */
    private BackupManager backupManager;

    private AdView adView;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Parent view passed to onCreateView; its id is the target that the file-explorer button
     * replaces with FileExplorer.
     */
    private ViewGroup locContainer;

    /**
     * Ids to identify the storage permission requests.
     */
    private static final int REQUEST_STORAGE = 0;
    /**
     * Request code for the read permission, kept apart from REQUEST_STORAGE so that
     * onRequestPermissionsResult can resume the right action.
     */
    private static final int REQUEST_FSTORAGE = 1;

    private static final String TAG = "Versoes";
    final String maintag = "maintag";

    /**
     * Bundle key under which newInstance stores its text argument.
     */
    private static final String TEXT_FRAGMENT = "LANG_FRAGMENT";

    /**
     * Creates a separate fragment that carries the given text as an argument; the instance this is
     * called on is not changed.
     */
    public LangFragment newInstance(String Text) {
        LangFragment mFragment = new LangFragment();

        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, Text);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    private View.OnClickListener btnfileexplorerListener = new View.OnClickListener() {

        // Opens FileExplorer in place of this fragment, added to the back stack so Back returns
        // here. Below Android M the runtime check is skipped because permissions are granted at
        // install; otherwise a denied read permission routes through requestFStoragePermission,
        // whose result handler clicks this button again.
        @Override
        public void onClick(View v) {
            // Check if the READ_STORAGE permission has been granted
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                // READ_STORAGE permission is already been granted.
                getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new FileExplorer()).addToBackStack(null).commitAllowingStateLoss();
            } else {
                // READ_STORAGE permission has not been granted yet. Request it directly.

                requestFStoragePermission();
            }
        }
    };


    /**
     * Handles a tap on any fixed row's checkbox and keeps exactly one checked: the tapped row is
     * matched by its tag and every other checkbox is cleared in the same loop.
     */
    private View.OnClickListener linguasCheListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int m = 0; m < linguasTot; m++) {
                // Tags hold the row index set in onCreateView, so this picks the row whose index
                // equals the tapped view's tag.
                if (linguasChe[m].getTag() == v.getTag()) {
                    if (linguasChe[m].isChecked()) {
                        linguaCod = linguasCod[ m];
                        linguaCha = linguasCha[ m];
                        linguaSel = m;
                        int local = 0;
                        // local becomes 1 only for the entry whose first field equals
                        // R.string.versaob; that entry is read from the app assets instead of
                        // external storage.
                        if (linguaCod.contentEquals(getString(R.string.versaob))) {
                            local = 1;
                        }
                        // Check if the WRITE_STORAGE permission has been granted
                        if (ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ) {
                            // WRITE_STORAGE permission is already been granted.

                            File dir = Environment.getExternalStorageDirectory();
                            // For example, package "p" and first field "abc" give <external
                            // storage>/p/versions/abc.jpg; this is the same path DownloadFileAsync
                            // writes to.
                            File yourFile = new File(dir, "/" + getActivity().getPackageName() + "/versions/" + linguaCod + ".jpg");
                            // An existing file is installed without a network trip; only a
                            // missing, non-asset entry needs startDownload.
                            if (yourFile.exists()) {
                                startCopy(local);
                            } else {
                                if (local == 1) {
                                    // o local == 1 não necessita ser baixado por conseguir captura do assets
                                    startCopy(local);
                                } else {
                                    startDownload();
                                }
                            }
                        } else {
                            // WRITE_STORAGE permission has not been granted yet. Request it directly.
                            requestStoragePermission();
                        }
                    } else {
                        // Cria e exibe a caixa de dialogo de instruções.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The tap unchecked the row that was already checked; instead of leaving
                        // no selection, a notice is shown and the box is re-checked below.
                        builder.setMessage(getString(R.string.biblesel)).setCancelable(
                                false).setNegativeButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        linguasChe[m].setChecked(true);
                    }
                } else {
                    // Clears every other row, so after a successful pick only the tapped checkbox
                    // stays checked.
                    linguasChe[m].setChecked(false);
                }
            }
        }
    };

    /**
     * Installs a "sqlite_" file listed under the fixed rows. Each such checkbox has the file's
     * index in the onCreateView listing as its id, and this handler finds the matching index in a
     * fresh listing of the same folder.
     */
    private View.OnClickListener linguasCheEswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copia o banco de dados Sqlite_ escolhido para a pasta de bancos do app
            File dir = Environment.getExternalStorageDirectory();
            File f = new File(dir, "/" + getActivity().getPackageName()
                    + "/versions/");
            File[] files = f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    // Nome is the name minus its last four characters, or the whole name when it
                    // is shorter; here it is only logged.
                    String Nome = file.getName().length() >= 4 ? file.getName().substring(0, file.getName().length() - 4) : file.getName();
                    Log.v("Sqlite", Nome);
                    Log.v("Sqlite id", String.valueOf(v.getId()));
                    Log.v("Sqlite i", String.valueOf(i));
                    if (file.getName().startsWith("sqlite_")) {
                        // The index only matches the intended file while the folder listing keeps
                        // the same contents and order as when the rows were built.
                        if (v.getId() == i) {
                            // Drops the four-character extension, so "sqlite_ABC.ext" becomes
                            // "sqlite_ABC"; startCopy then opens that value plus ".jpg" and
                            // gunzips it.
                            linguaCod = file.getName().substring(0, file.getName().length() - 4);
                            startCopy(0);
                        }
                    }
                }
            }


        }
    };

    /**
     * Handles the download icon, which onCreateView adds only when a newer version number is
     * listed for a file already on storage; it always fetches again (or copies the asset), without
     * checking whether the file exists or whether storage permission is granted.
     */
    private View.OnClickListener linguasButListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int m = 0; m < linguasTot; m++) {
                if (linguasBut[m].getTag() == v.getTag()) {
                    linguaCod = linguasCod[ m];
                    linguaCha = linguasCha[ m];
                    linguaSel = m;
                    int local = 0;
                    if (linguaCod.contentEquals(getString(R.string.versaob))) {
                        local = 1;
                    }
                    if( local == 1 ){
                        startCopy( local );
                    } else {
                        startDownload();
                    }
                }
            }
        }
    };

    /**
     * Builds the whole list on each view creation. It reads the preferences, registers this
     * fragment in the open-fragments list, then adds one row per pref_lang entry and one per
     * "sqlite_" file. It finally wires the file-explorer button and, unless "compra_noads" is set,
     * loads a banner ad.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();

        locContainer = container;


        backupManager = new BackupManager(mContext);

        // All saved choices, version numbers and the fragment list share the private "Options"
        // preferences file.
        settings = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        editor = settings.edit();
        linguaBan = settings.getString("versaob",
                getString(R.string.versaob));

        flagscroll = 0;

        //Carregando as preferencias noads e outras.
        compra_noads = settings.getBoolean("compra_noads", false);



        /* Registra esta classe de fragmento na lista de fragmentos abertos
         */
        Integer tfragment_size = settings.getInt("tfragment_size", 0);
        // Appends this class name to a counted list. If "tfragment_size" is 2, it writes
        // "tfragment_2" = "LangFragment" and then stores 3.
        editor.putString("tfragment_" + tfragment_size, this.getClass().getSimpleName().toString());
        tfragment_size++;
        editor.putInt("tfragment_size", tfragment_size); // value to store
        editor.commit();

        // Layout com ou sem anúncios.
        if ( !compra_noads  ) {
            // Without the "compra_noads" purchase the layout containing R.id.adView is used; the
            // noads layout is expected to omit it, since adView is only looked up in the ads
            // branch.
            view = inflater.inflate(R.layout.pref_lang_main, container, false);
        } else {
            view = inflater.inflate(R.layout.pref_lang_main_noads, container, false);
        }

        String[] pref_lang_tot = getResources().getStringArray(R.array.pref_lang);
        linguasTot = pref_lang_tot.length;

        tl = (LinearLayout) view.findViewById(R.id.linearLayout1);
        linguasLay = new LinearLayout[linguasTot];
        linguasTex = new TextView[linguasTot];
        linguasChe = new CheckBox[linguasTot];
        linguasBut = new ImageView[linguasTot];

        linguasCha = new String[linguasTot];
        linguasCod = new String[linguasTot];
        linguasDow = new Integer[linguasTot];

        // Initial value is overwritten on every pass of the loop below; it only matters if the
        // array is empty, in which case it goes unused.
        String[] tokensc = {"portuguese", "Portuguese", "0"};

        for (int m = 0; m < linguasTot; m++) {

            Log.v("Linguas", pref_lang_tot[m]);

            // Each entry needs at least three ";"-separated fields: "abc;Label;3" gives first
            // field "abc", label "Label" and version 3. Fewer fields throw
            // ArrayIndexOutOfBoundsException.
            tokensc = pref_lang_tot[m].split(";");

            Log.v("Linguas", tokensc[0]);

            linguasCha[m] = tokensc[1];
            linguasCod[m] = tokensc[0];
            // Throws NumberFormatException if the third field is not an integer, which aborts the
            // whole view creation.
            linguasDow[m] = Integer.valueOf(tokensc[2]);

            // Version number recorded by copyFile for this entry; 0 when the entry was never
            // installed through a download.
            linguaDow = settings.getInt(linguasCod[m],0);

            // Alimentando línguas
            linguasLay[m] = new LinearLayout(mContext);
            linguasLay[m].setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams lay = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            linguasLay[m].setLayoutParams(lay);
            linguasChe[m] = new CheckBox(mContext);

            // Forçando o check para versões anteriores à 21
            // Talvez seja necessário arquivo vector se for usar para outras situações
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&  Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH  ) {
                // On API 14 to 20 the plain CheckBox is replaced by one inflated from
                // R.layout.newcheckbox, which is needed to force the checked style there.
                linguasChe[m]  = (CheckBox) inflater.inflate( R.layout.newcheckbox, null );
            }

            // The tag is the row index that linguasCheListener compares against.
            linguasChe[m].setTag(m);
            linguasChe[m].setOnClickListener(linguasCheListener);

            // Marks the saved choice as the current one and as the fallback. If no entry matches
            // linguaBan, both indexes keep their default of 0.
            if (linguasCod[m].contentEquals(linguaBan)) {
                linguasChe[m].setChecked(true);
                linguaSel = m;
                linguaSelB = m;
            }
            LayoutParams che = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            linguasChe[m].setLayoutParams(che);

            linguasTex[m] = new TextView(mContext);
            linguasTex[m].setText(linguasCha[m]);
            LayoutParams tex = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            linguasTex[m].setLayoutParams(tex);
            linguasTex[m].setSingleLine(true);

            Display display = ((WindowManager) getActivity().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            // Label takes 80% of the display width, leaving room for the checkbox and the optional
            // icon on one line.
            linguasTex[m].setWidth((int) (width * 0.80));

            linguasBut[m] = new ImageView(mContext);
            linguasBut[m].setImageDrawable(getActivity().getResources().getDrawable(R.drawable.downlang));
            LayoutParams down = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            linguasBut[m].setLayoutParams(down);
            linguasBut[m].setOnClickListener( linguasButListener );
            linguasBut[m].setTag(m);

            linguasLay[m].addView(linguasChe[m]);
            linguasLay[m].addView(linguasTex[m]);

            // Testa se existe a imagem da versão
            File dir = Environment.getExternalStorageDirectory();
            File yourFile = new File(dir, "/" + getActivity().getPackageName() + "/versions/" + linguasCod[m] + ".jpg");
            // A opção baixar só fica visível se o arquivo existir e a versão baixada for diferente da atual
            if( yourFile.exists() && !linguasDow[m].equals(linguaDow) ) {
                linguasLay[m].addView(linguasBut[m]);
            }
            tl.addView(linguasLay[m]);

        }

        // Lista os bancos de dados Sqlite_ existentes na pasta de versões
        File dir = Environment.getExternalStorageDirectory();
        // Scans the same versions folder again for extra "sqlite_" files; listFiles returns null
        // when the folder is missing, and then no extra rows are added.
        File f = new File(dir, "/" + getActivity().getPackageName()
                + "/versions/");
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                Log.v("Sqlite", file.getName());
                if (file.getName().startsWith("sqlite_")) {
                    Log.v("Sqlite", "Entrei para atualizar Sqlite");
                    LinearLayout linguasLayEsword = new LinearLayout(mContext);
                    linguasLayEsword.setOrientation(LinearLayout.HORIZONTAL);
                    LayoutParams lay = new LayoutParams(LayoutParams.FILL_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    linguasLayEsword.setLayoutParams(lay);
                    CheckBox linguasCheEsword = new CheckBox(mContext);
                    // The index i in this listing becomes the checkbox id that
                    // linguasCheEswordListener matches against.
                    linguasCheEsword.setId(i);
                    linguasCheEsword.setOnClickListener(linguasCheEswordListener);
                    // Checks this row when the saved value contains the file name minus its last
                    // four characters; names shorter than four characters would throw here.
                    if (linguaBan.contains(file.getName().substring(0, file.getName().length() - 4))) {
                        linguasCheEsword.setChecked(true);
                    }
                    LayoutParams che = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    linguasCheEsword.setLayoutParams(che);
                    TextView linguasTexEsword = new TextView(mContext);
                    // substring(7, length-4) removes the 7-character "sqlite_" prefix and a
                    // 4-character extension, so "sqlite_ABC.ext" is shown as "ABC".
                    linguasTexEsword.setText("Bíblia Sqlite: " + file.getName().substring(7, file.getName().length() - 4));
                    LayoutParams tex = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    linguasTexEsword.setLayoutParams(tex);

                    linguasTexEsword.setSingleLine(true);
                    Display display = ((WindowManager) getActivity().getSystemService(
                            Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int widthEsword = display.getWidth();  // deprecated
                    linguasTexEsword.setWidth((int) (widthEsword * 0.80));

                    linguasLayEsword.addView(linguasCheEsword);
                    linguasLayEsword.addView(linguasTexEsword);

                    tl.addView(linguasLayEsword);
                }
            }
        }

        btnfileexplorer = (Button)view.findViewById(R.id.openfileexplorer);
        btnfileexplorer.setOnClickListener( btnfileexplorerListener );

        // adView stays null on the noads path, which is why the lifecycle methods below test it
        // before use.
        if ( !compra_noads  ) {
            adView = (AdView) view.findViewById(R.id.adView);
            // serve como não publicidade desse dispositivo para teste.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(java.util.Collections.singletonList(AdRequest.DEVICE_ID_EMULATOR)).build());
            // The test-device configuration is set before the request is built, so an emulator
            // receives test ads.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        return view;
    }

    /**
     * Requests the {@code Manifest.permission.WRITE_EXTERNAL_STORAGE} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestStoragePermission() {
        Log.i(TAG, "STORAGE permission has NOT been granted. Requesting permission.");
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Log.i(TAG, "Displaying Storage permission rationale to provide additional context.");

            // When the system says a rationale should be shown, the request is deferred until the
            // user taps the Snackbar action; otherwise it is made at once. Either way the answer
            // arrives in onRequestPermissionsResult with REQUEST_STORAGE.
            Snackbar.make(getView(), R.string.permission_storage_vrationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_STORAGE);
                }
            })
                    .show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    /**
     * Read-permission counterpart of requestStoragePermission, used by the file-explorer button;
     * its answer arrives with REQUEST_FSTORAGE.
     */
    private void requestFStoragePermission() {
        Log.i(TAG, "STORAGE permission has NOT been granted. Requesting permission.");
        // Permission has not been granted and must be requested.
        //noinspection ConstantConditions
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Log.i(TAG,
                    "Displaying Storage permission rationale to provide additional context.");
            Snackbar.make(getView(), R.string.permission_storage_frationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_FSTORAGE);
                }
            })
                    .show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_FSTORAGE);
        }
    }

    /**
     * Resumes the action that needed the permission once it is granted. REQUEST_STORAGE repeats
     * the checkbox decision for the pick saved in linguaCod before the request; REQUEST_FSTORAGE
     * clicks the file-explorer button again. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.i(TAG, "Entrei no onRequestPermissionsResult. " + requestCode);

        if (requestCode == REQUEST_STORAGE) {
            // Received permission result for Storage permission.
            Log.i(TAG, "Received response for Storage permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted
                Log.i(TAG, "Storage permission has now been granted. Showing preview.");
                Snackbar.make(getView(), R.string.permision_available_vstorage,
                        Snackbar.LENGTH_SHORT).show();

                // Uses linguaCod as set by the checkbox tap that triggered the request, so the
                // same entry is installed without a second tap.
                int local = 0;
                if (linguaCod.contentEquals(getString(R.string.versaob))) {
                    local = 1;
                }
                // Verifica se a versão já foi baixada
                File dir = Environment.getExternalStorageDirectory();
                File yourFile = new File(dir, "/" + getActivity().getPackageName() + "/versions/" + linguaCod + ".jpg");
                if (yourFile.exists()) {
                    startCopy(local);
                } else {
                    if (local == 1) {
                        // o local == 1 não necessita ser baixado por conseguir captura do assets
                        startCopy(local);
                    } else {
                        startDownload();
                    }
                }
            } else {
                // On denial the checkboxes are not restored, so the tapped row stays checked until
                // the view is rebuilt.
                Log.i(TAG, "Storage permission was NOT granted.");
                Snackbar.make(getView(), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        }  else if (requestCode == REQUEST_FSTORAGE) {
            Log.i(TAG, "Received response for FSTORAGE permissions request.");

            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(getView(), R.string.permision_available_fstorage,
                        Snackbar.LENGTH_SHORT).show();
                // Re-runs btnfileexplorerListener, which now passes its permission check and opens
                // FileExplorer.
                btnfileexplorer.performClick();
            } else {
                Log.i(TAG, "Contacts permissions were NOT granted.");
                Snackbar.make(getView(), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        }else {
            // Send unhandled requests to the parent fragment to handle
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }


    /**
     * Gunzips either the bundled asset (local 1) or <external>/<package>/versions/<linguaCod>.jpg
     * over the app's database file. It then records linguaCod as "versaob" and restarts the main
     * activity. Unlike copyFile, it does not store a version number.
     */
    private void startCopy( int local ){
        InputStream myInput2 = null;
        GZIPInputStream myInput = null;
        OutputStream myOutput = null;
        try {
                if( local == 1 ){
                    myInput2 = mContext.getAssets().open(getResources().getString(R.string.db_name));
                } else {
                    myInput2 = new FileInputStream( Environment.getExternalStorageDirectory().getPath() + "/" + getActivity().getPackageName() + "/versions/" + linguaCod + ".jpg");
                }
            myInput = new GZIPInputStream(myInput2);
            String destPath = mContext.getFilesDir().getPath();
            // Derives the databases folder as a sibling of the files folder: "<app dir>/files"
            // becomes "<app dir>/databases/".
            destPath = destPath.substring(0, destPath.lastIndexOf("/")) + "/databases/";
            String DB_PATH = destPath;
            String DB_NAME = getResources().getString(R.string.db_name);
            String outFileName = DB_PATH + DB_NAME;
            // Opens with truncation, so the current database is replaced; a failure partway leaves
            // a partial file, which the catch block overwrites by copying the asset again.
            myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, and with a non-empty buffer it does not
            // return 0, so this loop copies everything.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
            myInput2.close();
            // The preference is written only after the data has been fully written and the streams
            // closed, so an IOException above never records the failed choice.
            editor.putString("versaob", linguaCod);
            editor.commit();
            // Registra nova versão baixada
            backupManager.dataChanged();

            Intent myIntent = new Intent(getActivity(), com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity.class);
            startActivityForResult(myIntent, 0);
        } catch (IOException e) {
            // Closes whatever was opened before the failure; closeQuietly skips the streams that
            // were never created.
            closeQuietly(myOutput);
            closeQuietly(myInput);
            closeQuietly(myInput2);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(R.string.errodown)).setCancelable(
                    false).setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            // Deletes the external file for linguaCod so a corrupt download is not reused; for the
            // asset path the file usually does not exist and delete just returns false.
            String selectedFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + getActivity().getPackageName() + "/versions/" + linguaCod + ".jpg";
            File file = new File(selectedFilePath);
            boolean finish = file.delete();
            Log.d("ANDRO_ASYNC", "Lenght of file APAGADO: " + finish);
            // Moves the check back from the failed row to the row that was checked when the view
            // was built.
            linguasChe[linguaSel].setChecked(false);
            linguasChe[linguaSelB].setChecked(true);
            // Volta para a versão embutida nos assets
            if (local != 1) {
                // Falls back to the bundled asset; the recursion stops after one level because
                // that call passes 1.
                startCopy(1);
            }
        }
    }


    /**
     * Closes c and swallows any IOException, so cleanup in an error path cannot throw a second
     * exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Starts the background download of the selected entry, or, when offline, shows
     * R.string.isdownload and restores the previous checkbox.
     */
    private void startDownload() {
        if (isOnline()) {
            // Base address comes from the current Parse remote config key "hostversion", falling
            // back to the built-in default. The file name is then appended, for example base +
            // "abc.jpg".
            final String hostversion = ParseConfig.getCurrentConfig().getString("hostversion", "https://static.example/versions/");
            String url = hostversion + linguaCod + ".jpg";

            new DownloadFileAsync().execute(url);

        } else {
            // Cria e exibe a caixa de dialogo de instruções.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(R.string.isdownload)).setCancelable(
                    false).setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            linguasChe[linguaSel].setChecked(false);
            linguasChe[linguaSelB].setChecked(true);
        }
    }

    /**
     * Reports true when an active network exists and is connected or connecting; with no active
     * network getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {

            return true;
        } else {

            return false;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Pauses the banner before the fragment pauses; the null check covers the noads layout.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Destroys the banner with the view and clears the field, so onDestroy does not destroy it a
     * second time.
     */
    @Override
    public void onDestroyView() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Scrolls the list so the current row is visible once the layout has measured positions;
     * positions are only valid after a layout pass, hence the one-shot global layout listener.
     */
    @Override
    public void onResume() {
        Log.v("Entrei ------------>", "RESUME");
        super.onResume();
        if( adView != null ) {
            adView.resume();
        }
        flagscroll = 1;
        ViewTreeObserver vto = tl.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                    if( flagscroll == 1 ) {
                        Log.d("FRAGMENT -----> 2", "CARREGUEI");
                        int[] values = new int[2];
                        int[] values1 = new int[2];
                        // Indexing uses linguaSel, which points at the row last picked or, if none
                        // was picked, the saved row or 0.
                        if (linguasTex.length > 0 && linguasTex != null) {
                            linguasTex[linguaSel].getLocationOnScreen(values);
                            Log.d("FRAGMENT -----> 2", linguaBan);
                            ScrollView s = (ScrollView) view.findViewById(R.id.scrollView1);
                            s.getLocationOnScreen(values1);
                            // Scroll offset is the row's screen Y minus the scroll view's screen
                            // Y: a row at 900 inside a scroll view at 200 gives scrollTo(0, 700).
                            if (values[1] != values1[1]) {
                                s.scrollTo(0, values[1] - values1[1]);
                                Log.d("FRAGMENT -----> 2", values1[1] + " " + values[1]);
                            }
                        }
                        // Saved sqlite choices sit below all fixed rows, so for them the list is
                        // scrolled to the bottom instead.
                        if (linguaBan.contains("sqlite")) {
                            ScrollView s = (ScrollView) view.findViewById(R.id.scrollView1);
                            s.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }

                // Removing the listener after the first call keeps later layout passes from moving
                // the list again.
                flagscroll = 0;
                tl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }




    /**
     * Downloads one file to <external>/<package>/versions/<linguaCod>.jpg with a progress dialog
     * and, on success, installs it through copyFile on the UI thread. It returns null on success
     * or the exception text on failure, and shares tamanhoDown and tamanhoCard with the fragment.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private int mProgressStatus = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog can be dismissed, but its cancel listener does nothing, so the download
            // keeps running and still installs when done.
            progressDialog.setCancelable(true);
            progressDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setMessage(getString(R.string.msgdown)
                    + "\n" + linguaCha);
            mProgressStatus = 0;
            if (progressDialog != null)
                progressDialog.show();

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Fechar o diálogo não interrompe o download
                }
            });

        }

        /**
         * Runs off the UI thread. It reads the length the server reports, streams the body to the
         * versions folder, and then records the saved file's size for the check in onPostExecute.
         */
        @Override
        protected String doInBackground(String... urls) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(urls[0]);
                URLConnection conexion;

                conexion = url.openConnection();
                conexion.connect();

                // getContentLength returns -1 when the server sends no length; progress is then
                // not published and the counted total is used instead.
                int lenghtOfFile = conexion.getContentLength();
                tamanhoDown = lenghtOfFile;
                Log.d("ANDRO_ASYNC", "Lenght of file Download: " + lenghtOfFile);

                input = new BufferedInputStream(url.openStream());

                File dir = new File(Environment
                        .getExternalStorageDirectory()
                        .getPath()
                        + "/"
                        + getActivity().getPackageName()
                        + "/versions/");
                // Creates the versions folder on first download; mkdirs returning false when it
                // already exists is harmless.
                dir.mkdirs();

                output = new FileOutputStream(Environment
                        .getExternalStorageDirectory().getPath()
                        + "/"
                        + getActivity().getPackageName()
                        + "/versions/" + linguaCod + ".jpg");

                byte data[] = new byte[1024];

                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (lenghtOfFile > 0) {
                        // Percentage of the reported length: 512000 of 1024000 bytes gives "50".
                        // Multiplying before dividing in long keeps the small steps from rounding
                        // down to 0.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                if (lenghtOfFile <= 0) {
                    // With no reported length, the counted bytes become the expected size, so the
                    // later size check compares the count with the file.
                    tamanhoDown = (int) total;
                }

                InputStream myInput = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + getActivity().getPackageName() + "/versions/" + linguaCod + ".jpg");

                // available() on a freshly opened FileInputStream gives the bytes left to read,
                // which here is the file size.
                int lenghtOfFileW = myInput.available();
                tamanhoCard = lenghtOfFileW;
                Log.d("ANDRO_ASYNC", "Lenght of file SDCard: " + lenghtOfFileW);
                myInput.close();
            } catch (Exception e) {
                Log.e("ANDRO_ASYNC", "Erro no download", e);
                // Returning the text instead of null tells onPostExecute that the download failed.
                return e.toString();
            } finally {
                // Also runs after the explicit close calls on success; closing those streams again
                // has no effect.
                closeQuietly(output);
                closeQuietly(input);
            }
            return null;
        }

        /**
         * Moves the horizontal bar to the published percentage; parse errors or a missing dialog
         * are ignored.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            try {

                progressDialog.setProgress(Integer.parseInt(progress[0]));

            } catch (Exception e) {
            }
        }

        /**
         * Only dismisses the dialog; this class never calls cancel itself.
         */
        protected void onCancelled(String error) {

            Log.d("ANDRO_ASYNC", "Lenght of file Canceled: " + error);
            progressDialog.dismiss();
        }

        /**
         * Runs on the UI thread. It installs the file only when no error was returned and the
         * saved size equals the expected size, for example 1024000 against 1024000. Otherwise it
         * deletes the partial file, shows R.string.errodown and restores the previous checkbox.
         */
        protected void onPostExecute(String error) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            if (error == null && tamanhoDown == tamanhoCard) {
                copyFile(0);
            } else {
                // Removes the partial or mismatched file so the next tap downloads again instead
                // of installing it.
                if (linguaCod != null) {
                    try {
                        String selectedFilePath = Environment
                                .getExternalStorageDirectory()
                                .getPath()
                                + "/"
                                + getActivity().getPackageName()
                                + "/versions/"
                                + linguaCod
                                + ".jpg";
                        File file = new File(selectedFilePath);
                        Boolean finish = file.delete();
                        Log.d("ANDRO_ASYNC", "Lenght of file APAGADO: "
                                + finish);
                    } catch (Exception e) {
                    }
                }

                try {
                    // Skips the dialog and checkbox reset when the fragment is no longer attached
                    // to an activity.
                    if( getActivity() != null ) {
                        // Cria e exibe a caixa de dialogo de instruções.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.errodown)).setCancelable(
                                false).setNegativeButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        linguasChe[linguaSel].setChecked(false);
                        linguasChe[linguaSelB].setChecked(true);
                    }
                } catch (NullPointerException enull){
                    // A NullPointerException raised while the view is being torn down is logged
                    // instead of crashing.
                    Log.d("Erros no download", "Erro " + enull );
                }
            }
        }


        /**
         * Same unpacking as startCopy, but after a successful download it also stores the entry's
         * listed version number under linguaCod, which hides the row's download icon the next time
         * the view is built. It catches every Exception and falls back to the asset once.
         */
        private void copyFile(int local) {
            InputStream myInput2 = null;
            GZIPInputStream myInput = null;
            OutputStream myOutput = null;
            try {
                if( local == 1 ){
                    myInput2 = getActivity().getAssets().open(getResources().getString(R.string.db_name));
                } else {
                    myInput2 = new FileInputStream( Environment.getExternalStorageDirectory().getPath() + "/" + getActivity().getPackageName() + "/versions/" + linguaCod + ".jpg");
                }
                myInput = new GZIPInputStream(myInput2);
                String destPath = mContext.getFilesDir().getPath();
                destPath = destPath.substring(0, destPath.lastIndexOf("/")) + "/databases/";
                String DB_PATH = destPath;
                String DB_NAME = getResources().getString(R.string.db_name);
                String outFileName = DB_PATH + DB_NAME;
                myOutput = new FileOutputStream(outFileName);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
                myOutput.close();
                myInput.close();
                editor.putString("versaob", linguaCod);
                // Stores the third pref_lang field for this row; onCreateView compares it with the
                // listed number to decide on the download icon.
                editor.putInt(linguaCod, linguasDow[linguaSel]); // value to store
                editor.commit();
                // Registra nova versão baixada
                backupManager.dataChanged();

                Intent myIntent = new Intent(getActivity(), com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity.class);
                startActivityForResult(myIntent, 0);
            } catch (Exception e) {
                closeQuietly(myOutput);
                closeQuietly(myInput);
                closeQuietly(myInput2);

                // Cria e exibe a caixa de dialogo de instruções.

                if( getActivity() != null ) {
                    // The error path runs only while attached to an activity, since it needs an
                    // activity for the path and the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(getString(R.string.errodown)).setCancelable(
                            false).setNegativeButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // Deletes the downloaded file so an archive that fails to unpack is not
                    // installed again from storage.
                    String selectedFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + getActivity().getPackageName() + "/versions/" + linguaCod + ".jpg";
                    File file = new File(selectedFilePath);
                    boolean finish = file.delete();
                    Log.d("ANDRO_ASYNC", "Lenght of file APAGADO: " + finish);
                    linguasChe[linguaSel].setChecked(false);
                    linguasChe[linguaSelB].setChecked(true);
                    // Reinstalls the bundled asset after a failed download install; the call with
                    // 1 does not recurse further.
                    if (local != 1) {
                        copyFile(1);
                    }
                }
            }
        }
    }
}
