/*
 * Builds a search screen from the "Options" preferences. It offers four radio options, a switch
 * and a book spinner, and saves each change at once with commit() and then a
 * BackupManager.dataChanged() call. onCreateView must run before any listener fires, because it
 * sets the editor and backupManager fields that the listeners use. When the search text is not
 * empty, the search button stores it with a "realpesq" flag, logs a search event and swaps the
 * container's fragment for BuscaResultFragment on the back stack. A banner ad is loaded only when
 * "compra_noads" is false, and the lifecycle methods pause, resume and destroy it when it exists.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.AdView;

public class BuscaFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores its text argument; this class never reads the
     * argument back.
     */
    private static final String TEXT_FRAGMENT = "BUSCA_FRAGMENT";

    /**
     * Parent passed to onCreateView; its id is the target of the fragment replacement done by the
     * search button.
     */
    private ViewGroup locContainer;
    View view;
    EditText textpesq;
    /**
     * pconf holds the stored radio choice, expected to be 0 to 3.
     */
    Integer pconf,modo;
    RadioButton myOption1,myOption2,myOption3,myOption4;
    Boolean compra_noads, switchincompletos;
    private AdView adView;
    private BackupManager backupManager;

    public static final String PREFS_NAME = "Options";
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    String linguaBan;
    private Switch mySwitch1;

    /**
     * This is an instance method, not static, so a caller needs an existing BuscaFragment to
     * obtain a new one carrying the text.
     */
    public BuscaFragment newInstance(String text) {
        BuscaFragment mFragment = new BuscaFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, text);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //adiciona pagina no backup.
        backupManager = new BackupManager(getActivity());

        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        compra_noads=settings.getBoolean("compra_noads",false);
        switchincompletos=settings.getBoolean("switchincompletos", true);
        locContainer=container;

        //versao da biblia
        linguaBan= settings.getString("versaob", getString(R.string.versaob));

        //ADICIONA ARRAY BACKUP
        int tfragment_size= settings.getInt("tfragment_size",0);
        // Appends this class's simple name to an indexed list in preferences and bumps the
        // counter, so each view creation adds one entry; a counter of 3 writes "tfragment_3" =
        // "BuscaFragment" and stores 4.
        editor.putString("tfragment_" + tfragment_size, getClass().getSimpleName());
        editor.putInt("tfragment_size", tfragment_size+1);
        editor.commit();

        // Both layouts must contain every id looked up below; the AdView is only looked up when
        // the ads layout is used.
        if (!compra_noads) {
            view = inflater.inflate(R.layout.pesquisa, container, false);
        } else {
            view = inflater.inflate(R.layout.pesquisa_noads, container, false);
        }

        ImageButton btnpesq = (ImageButton) view.findViewById(R.id.botaopesquisa);
        btnpesq.setOnClickListener(btnpesqListener);
        textpesq = (EditText) view.findViewById(R.id.textpesquisa);

        myOption1 = (RadioButton) view.findViewById(R.id.option1);
        myOption2 = (RadioButton) view.findViewById(R.id.option2);
        myOption3 = (RadioButton) view.findViewById(R.id.option3);
        myOption4 = (RadioButton) view.findViewById(R.id.option4);
        mySwitch1 = (Switch) view.findViewById(R.id.switchincompletos);

            // ativar Spinner livro
            Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
            int layout_spinner = android.R.layout.simple_spinner_item;
            // Devices on API 10 or older get a custom spinner item layout.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                layout_spinner = R.layout.simple_2_spinner_item;
            }
            // The array resource of book names is chosen from the stored Bible version string.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    Convertfunctions.langlivrosint(linguaBan), layout_spinner);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The listener is attached before setSelection, so restoring the saved book can fire
            // onItemSelected and write "plivro" during view creation.
            spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
            String livro = settings.getString("livro", "01O");
            // The initial book is read from "livro" (default "01O"), while selections are written
            // under "plivro".
            spinner.setSelection(Convertfunctions.getIndexBible(livro));

            pconf = settings.getInt("pconf", 0);



            // A stored value outside 0 to 3 leaves all four options unchecked.
            if (pconf == 0) {
                myOption1.setChecked(true);
            }
            if (pconf == 1) {
                myOption2.setChecked(true);
            }
            if (pconf == 2) {
                myOption3.setChecked(true);
            }
            if (pconf == 3) {
                myOption4.setChecked(true);
            }

            // i set a View.OnClickListener object to each button
            // each button has the same OnClickListener
            View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {

                // Checks each button's state instead of using v, so whichever option is checked
                // after the click decides the saved pconf value.
                public void onClick(View v) {

                    if (myOption1.isChecked()) {
                        editor.putInt("pconf", 0);
                    }
                    if (myOption2.isChecked()) {
                        editor.putInt("pconf", 1);
                    }
                    if (myOption3.isChecked()) {
                        editor.putInt("pconf", 2);
                    }
                    if (myOption4.isChecked()) {
                        editor.putInt("pconf", 3);
                    }
                    editor.commit();
                    // Notifies the backup service that preferences changed, so the new value can
                    // be included in the next backup.
                    backupManager.dataChanged();
                }
            };

            // i set the OnClickListener to each radio button
            myOption1.setOnClickListener(myOptionOnClickListener);
            myOption2.setOnClickListener(myOptionOnClickListener);
            myOption3.setOnClickListener(myOptionOnClickListener);
            myOption4.setOnClickListener(myOptionOnClickListener);




        // The listener is set before setChecked, so restoring the saved state fires it whenever
        // that state differs from the layout default, rewriting the same value.
        mySwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    editor.putBoolean("switchincompletos", true);
                } else {
                    // The toggle is disabled
                    editor.putBoolean("switchincompletos", false);
                }
                editor.commit();
                backupManager.dataChanged();
            }
        });
        mySwitch1.setChecked(switchincompletos);


        if (!compra_noads) {
            // Obtem referencia para o Admob banner view
            adView = (AdView) view.findViewById(R.id.adView);
            // Registers the emulator as a test device for ad requests; this runs on every view
            // creation.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(java.util.Collections.singletonList(AdRequest.DEVICE_ID_EMULATOR)).build());
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }


    @Override
    public void onPause() {
        // Pauses the banner while the fragment is not in the foreground; adView is null in the
        // no-ads layout.
        if (adView!=null) adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // After onDestroyView has run, adView is already null, so the banner is not destroyed a
        // second time here.
        if (adView!=null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Destroys the banner together with its view and clears the reference, because a recreated
        // view gets a new AdView.
        if (adView!=null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard on every resume using the forced-show and implicit-hide flags.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        if (adView!=null) adView.resume();
        super.onResume();
    }

    private View.OnClickListener btnpesqListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //hide teclado
            if (textpesq.getText().toString().length()>=1) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard only when a focused view with a window token exists, since
                // hideSoftInputFromWindow needs that token.
                if (imm != null && getActivity() != null && getActivity().getCurrentFocus() != null
                        && getActivity().getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                //estatisticas FACEBOOK
                try {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    Bundle parameters = new Bundle();
                    parameters.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, textpesq.getText().toString());
                    logger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, parameters);
                } catch (Exception e) {}

                // commit() writes synchronously, so the query and flag are already stored before
                // the transaction below is started.
                editor.putString("textpesq", textpesq.getText().toString());
                editor.putBoolean("realpesq", true);
                editor.commit();
                backupManager.dataChanged();
                // addToBackStack lets Back return to this screen, which runs onCreateView again
                // and appends another tfragment entry.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(locContainer.getId(), new BuscaResultFragment())
                        .addToBackStack(null).commit();

            }else{
                Snackbar.make(getView(), getString(R.string.pesquisa_dialog_msg), Snackbar.LENGTH_LONG).show();
            }
        }
    };

    //spinner livros
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Converts the spinner position back to a book code with getIndexBibleR and saves it under
         * "plivro", then requests a backup.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            editor.putString("plivro", Convertfunctions.getIndexBibleR(pos));
            editor.commit();
            backupManager.dataChanged();
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
}
