/*
 * Shows the hymn search form: a text field, radio options that pick which hymn table to search
 * ("cc", "nc", "hcc" or "adv"), and an ad banner unless "compra_noads" is set. All state lives in
 * the shared "Options" preferences: the chosen table goes to "hino" as soon as an option is
 * clicked, and the search text goes to "textpesq" when the search button is pressed. The button
 * then swaps this form for HinarioBuscaResultFragment in the same container, and that fragment
 * reads both keys back. The ad view follows the fragment's pause, resume and destroy callbacks.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.hinario;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HinarioBuscaFragment extends Fragment{
	
	/**
	 * Builds a separate new fragment, not this one, with the text stored in its arguments under
	 * TEXT_FRAGMENT.
	 */
	public HinarioBuscaFragment newInstance(String text) {

		HinarioBuscaFragment mFragment = new HinarioBuscaFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString(TEXT_FRAGMENT, text);
		mFragment.setArguments(mBundle);
		return mFragment;
	}

	private static final String TEXT_FRAGMENT = "HINARIOBUSCA_FRAGMENT";
	View view;
	String hino;
	/**
	 * This is the container handed to onCreateView; its id is the target of the replace
	 * transaction, so the results fill the same slot as this form.
	 */
	private ViewGroup locContainer;
	
	public static final String PREFS_NAME = "Options";
	private Editor editor;
	private BackupManager backupManager;

	private SharedPreferences settings;

	EditText textpesq;
	RadioButton myOption1;
	RadioButton myOption2;
	RadioButton myOption3;
	RadioButton myOption4;
	Integer pconf;
	Boolean compra_noads;
	private AdView adView;

	private OnClickListener btnpesqListener = new OnClickListener() {
        public void onClick(View v) {

            //Get the string
            editor.putString("textpesq", textpesq.getText().toString());
            // commit() writes synchronously, so the result fragment's background read of
            // "textpesq" already sees the new text.
            editor.commit();
            backupManager.dataChanged();

            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Uses the clicked button's window token, so the keyboard hides for this window before
            // the view is replaced.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // addToBackStack lets Back return to this form with its preferences unchanged.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(locContainer.getId(), new HinarioBuscaResultFragment())
                    .addToBackStack(null).commit();

        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		backupManager = new BackupManager(getActivity());
		// This is the same "Options" file the result fragment reads, so the keys written here are
		// its input.
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		// Defaults to "cc", so the first option is checked when nothing has been stored yet.
		hino = settings.getString("hino", "cc");
		compra_noads = settings.getBoolean("compra_noads", false);
		locContainer = container;

        // Appends this class name to a counted list: with a size of 3 it writes "tfragment_3" and
        // sets the size to 4. Each time the view is created, one entry is added.
        int tfragment_size = settings.getInt("tfragment_size", 0);
        editor.putString("tfragment_" + tfragment_size, this.getClass().getSimpleName().toString());
        editor.putInt("tfragment_size", tfragment_size + 1);
        editor.commit();
		if (compra_noads == false) {
			view = inflater.inflate(R.layout.pesquisa_hinos, container, false);
		} else {
			view = inflater.inflate(R.layout.pesquisa_hinos_noads, container,
					false);
		}
		
		ImageButton btnpesq = (ImageButton) view
				.findViewById(R.id.botaopesquisa);
		btnpesq.setOnClickListener(btnpesqListener);
		textpesq = (EditText) view.findViewById(R.id.textpesquisa);
		myOption1 = (RadioButton) view.findViewById(R.id.option1);
		myOption2 = (RadioButton) view.findViewById(R.id.option2);
		myOption3 = (RadioButton) view.findViewById(R.id.option3);
		myOption4 = (RadioButton) view.findViewById(R.id.option4);
		// The fourth option is hidden but still wired; a stored "adv" can still check it.
		myOption4.setVisibility(View.INVISIBLE);
		

		pconf = settings.getInt("pconf", 0);
		// A stored value that matches none of the four leaves every option unchecked.
		if (hino.contentEquals("cc")) {
			myOption1.setChecked(true);
		}
		if (hino.contentEquals("nc")) {
			myOption2.setChecked(true);
		}
		if (hino.contentEquals("hcc")) {
			myOption3.setChecked(true);
		}
		if (hino.contentEquals("adv")) {
			myOption4.setChecked(true);
		}

		// The checks run in the order 1 to 4 on the same key, so if several options were checked,
		// the last match is the one committed.
		OnClickListener myOptionOnClickListener = new OnClickListener() {

			public void onClick(View v) {

				if (myOption1.isChecked()) {
					editor.putString("hino", "cc");
				}
				if (myOption2.isChecked()) {
					editor.putString("hino", "nc");
				}

				if (myOption3.isChecked()) {
					editor.putString("hino", "hcc");
				}
				if (myOption4.isChecked()) {
					editor.putString("hino", "adv");
				}

				editor.commit();
				backupManager.dataChanged();

			}
		};
		myOption1.setOnClickListener(myOptionOnClickListener);
		myOption2.setOnClickListener(myOptionOnClickListener);
		myOption3.setOnClickListener(myOptionOnClickListener);
		myOption4.setOnClickListener(myOptionOnClickListener);
		// Look up the AdView as a resource and load a request.
		if (compra_noads == false) {
			adView = (AdView) view.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
		            .build();
			adView.loadAd(adRequest);
		}

		return view;

	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onPause() {
		// The ad is paused before super so it stops while the fragment is paused.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (adView != null) {
			// The field is nulled so the null check in onDestroy skips a second destroy.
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
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Forces the soft keyboard open on every resume so the user can type the search text at
		// once.
		InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

}
