/*
 * Builds the settings screen and persists each choice to the "Options" SharedPreferences file
 * through one shared editor, calling BackupManager.dataChanged after most writes. onCreateView
 * reads the purchase flag to pick an ad or no-ad layout, appends this fragment's class name to a
 * counted list in preferences, then loads stored values into the seek bars, checkboxes and font
 * spinner before wiring their listeners. Seek bars convert between progress units and font size or
 * spacing, and save only when a drag ends. Buttons open the purchase-restore activity, replace the
 * shared container with the language or plan fragment, or clear the stored reading plan. A
 * successful restore sets the flag that onCreateView reads on the next inflation.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.RestorePurchaseActivity;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BlundellActivityFragment;
import com.pelnevio.bibleoffline_pt_ra.android.bill.util.Log;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangFragment;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano.PlanoFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.Locale;

public class ConfigFragment extends BlundellActivityFragment implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Root of the inflated layout; assigned in onCreateView and read by the first checkbox
	 * listener's field initializer.
	 */
	View view;
	private static final String TAG = "MyActivity";
	private static final String TEXT_FRAGMENT = "CONFIG_FRAGMENT";
	TextView mProgressText,  mProgressSpac;
	TextView mModo, mModo_m, mConfigF, mConfigF_m;
	TextView mFull, mFull_m;
	TextView mPush, mPush_m;
	TextView mRtitulos, mRtitulos_m;
	TextView mInvite, mInvite_m;
	TextView mConfigS, mConfigS_m, mSort, mSort_m;
	TextView c_fonte_type, mPower, mPower_m;
	SeekBar mSeekBar, mSeekBarespac;
	/**
	 * Font size and spacing last shown by the seek bars; onStopTrackingTouch saves whatever these
	 * hold, and 18 and 0 match the defaults read from preferences.
	 */
	int realp = 18, reals = 0;
	private SharedPreferences settings;
	private BackupManager backupManager;
	private SharedPreferences.Editor editor;
	private Context mContext;
	Spinner spinner_fonte;
	public static final String PREFS_NAME = "Options";
	private ViewGroup locContainer;
	/**
	 * Stays null when the no-ads purchase flag is set, which is why every lifecycle method
	 * null-checks it.
	 */
	private AdView adView;

	public ConfigFragment newInstance(String text) {

		ConfigFragment mFragment = new ConfigFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString(TEXT_FRAGMENT, text);
		mFragment.setArguments(mBundle);

		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	/**
	 * Read once per onCreateView; a restore made while the screen is open does not change the
	 * current layout.
	 */
	Boolean compra_noads;

	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		// The application context, not the activity, backs the preferences and BackupManager, so
		// both outlive this fragment's view.
		mContext = getActivity().getApplicationContext();
		backupManager = new BackupManager(mContext);
		settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		compra_noads = settings.getBoolean("compra_noads", false);
		// BACKSTACK DEFINITION
		locContainer = container; // recuperar container do topo
		// Appends this class's simple name at index tfragment_size and stores the count plus one.
		// For example, with count 2 it writes tfragment_2 and sets the count to 3, so each view
		// creation adds one entry.
		int tfragment_size = settings.getInt("tfragment_size", 0);
		// putString in position
		editor.putString("tfragment_" + tfragment_size, this.getClass()
				.getSimpleName());
		// put string count ++
		editor.putInt("tfragment_size", tfragment_size + 1);
		editor.commit();


		// end

		if (!compra_noads) {
            // The two layouts must share the view ids looked up below; only the ad layout is
            // expected to contain R.id.adView.
            view = inflater.inflate(R.layout.config, container, false);
		} else {
            view = inflater.inflate(R.layout.config_noads, container, false);
		}

		view.findViewById(R.id.config_layout);

		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		mSeekBar.setOnSeekBarChangeListener(this);

		mSeekBarespac = (SeekBar) view.findViewById(R.id.seekBarespac);
		mSeekBarespac.setOnSeekBarChangeListener(this);

		mProgressText = (TextView) view.findViewById(R.id.textView1);


		mProgressSpac = (TextView) view.findViewById(R.id.textViewespac);

		mModo = (TextView) view.findViewById(R.id.config_modo);
		mModo_m = (TextView) view.findViewById(R.id.config_modo_m);
		mConfigF = (TextView) view.findViewById(R.id.config_temp_g);
		mConfigF_m = (TextView) view.findViewById(R.id.config_temp_p);

		mConfigS = (TextView) view.findViewById(R.id.config_espac_g);
		mConfigS_m = (TextView) view.findViewById(R.id.config_espac_p);
		mSort = (TextView) view.findViewById(R.id.config_sort);
		mSort_m = (TextView) view.findViewById(R.id.config_sort_m);

		c_fonte_type = (TextView) view.findViewById(R.id.config_fonte_type);
		
		mPower = (TextView) view.findViewById(R.id.config_power);
		mPower_m = (TextView) view.findViewById(R.id.config_power_m);
		
		mFull = (TextView) view.findViewById(R.id.config_full);	
		mFull_m = (TextView) view.findViewById(R.id.config_full_m);		
		mPush = (TextView) view.findViewById(R.id.push_full);	
		mPush_m = (TextView) view.findViewById(R.id.push_full_m);
		mRtitulos = (TextView) view.findViewById(R.id.rtitulos_full);	
		mRtitulos_m = (TextView) view.findViewById(R.id.rtitulos_m);
		mInvite = (TextView) view.findViewById(R.id.rinvite_full);
	    mInvite_m = (TextView) view.findViewById(R.id.rinvite_m);
		
		// On Gingerbread MR1 and older, the spinner uses this project's own item layout instead of
		// the platform one.
		int layout_spinner = android.R.layout.simple_spinner_item;

		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			layout_spinner = R.layout.simple_2_spinner_item;
		}

		// fonte type
		spinner_fonte = (Spinner) view.findViewById(R.id.spinnerfonte);
		
		// Application of the Array to the Spinner
		ArrayAdapter<CharSequence> adapter_fonte = ArrayAdapter
				.createFromResource(getActivity(), R.array.fonte_arrays,
						layout_spinner);

		adapter_fonte
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner_fonte.setAdapter(adapter_fonte);
		// registrar listener
		spinner_fonte.setOnItemSelectedListener(new MyOnItemSelectedListener());

		
		float fonte = settings.getFloat("fonte", 18);
		int espac = settings.getInt("espac", 0);
		// Progress is stored at two steps per font point, offset by 10. Stored 18 gives rint(8)*2
		// = 16 and realp 16/2+10 = 18; a stored 18.6 rounds to 9, giving progress 18 and size 19.
		int fp =(int)(Math.rint(fonte - 10) * 2);
		int fespac = espac * 5;
		realp = (fp / 2) + 10;
		// Each flag is stored as an int, where 0 means off and any other value checks its box.
		int modo = settings.getInt("modo", 0);
		int sort = settings.getInt("sort", 0);
		int power = settings.getInt("power", 0);
		int full = settings.getInt("full", 0);
		int pushday = settings.getInt("pushday", 0);
		int rtitulos = settings.getInt("rtitulos", 0);
		int fonte_tipo = settings.getInt("fonte_tipo", 0);
		int rinvite = settings.getInt("rinvite", 0);
		
		
		// The spinner listener is already registered, so the platform's initial selection callback
		// can write this same fonte_tipo value straight back.
		spinner_fonte.setSelection(fonte_tipo);
		// setProgress fires onProgressChanged with fromTouch false when the value changes, which
		// fills in the size and spacing labels and realp and reals.
		mSeekBar.setProgress(fp);
		mSeekBarespac.setProgress(fespac);

		// CHECK BOX NORMAL MODE
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
		if (modo == 0) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}

		checkBox.setOnClickListener(new View.OnClickListener() {
			View CView = view.findViewById(R.id.config_layout);

			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					editor.putInt("modo", 1);
				} else {
					editor.putInt("modo", 0);
				}
				editor.commit();
				backupManager.dataChanged();
			}

		});

		// CHECK BOX SORT
		CheckBox checkBoxSort = (CheckBox) view.findViewById(R.id.checkBoxSort);
		if (sort == 0) {
			checkBoxSort.setChecked(false);
		} else {
			checkBoxSort.setChecked(true);
		}

		checkBoxSort.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					editor.putInt("sort", 1);
				} else {
					editor.putInt("sort", 0);
				}
				editor.commit();
				backupManager.dataChanged();
			}

		});
		
		// CHECK BOX power
		CheckBox checkBoxpower = (CheckBox) view.findViewById(R.id.checkBoxpower);
		if (power == 0) {
			checkBoxpower.setChecked(false);
		} else {
			checkBoxpower.setChecked(true);
		}

		checkBoxpower.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					editor.putInt("power", 1);
				} else {
					editor.putInt("power", 0);
				}
				editor.commit();
				backupManager.dataChanged();
			}

		});
		
		// CHECK BOX full
		CheckBox checkBoxfull = (CheckBox) view.findViewById(R.id.checkBoxfull);
		if (full == 0) {
			checkBoxfull.setChecked(false);
		} else {
			checkBoxfull.setChecked(true);
		}

		checkBoxfull.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					editor.putInt("full", 1);
				} else {
					editor.putInt("full", 0);
				}
				editor.commit();
				backupManager.dataChanged();
			}

		});
		
		// CHECK BOX pushday
				CheckBox checkBoxpush = (CheckBox) view.findViewById(R.id.checkBoxpush);
				if (pushday == 0) {
					checkBoxpush.setChecked(false);
				} else {
					checkBoxpush.setChecked(true);
				}

				checkBoxpush.setOnClickListener(new View.OnClickListener() {

					// The device language, falling back to "pt", is saved to the Parse
					// installation on every click, before subscribing or unsubscribing.
					public void onClick(View v) {
						String lingua = Locale.getDefault().getLanguage();
						if (lingua == null) lingua = "pt";
						ParseInstallation.getCurrentInstallation().put("deviceLanguage", lingua);
						ParseInstallation.getCurrentInstallation().saveInBackground();
						if (((CheckBox) v).isChecked()) {
													
							// pushday is written only inside the callback and only when no
							// ParseException is returned, so after a failed call the checkbox and
							// the stored value can disagree. This handler does not call
							// dataChanged.
							ParsePush.subscribeInBackground("verseday", new SaveCallback() {
								  @Override
								  public void done(ParseException e) {
								    if (e == null) {
									editor.putInt("pushday", 1);
									editor.commit();
								    }
								  }
								});
						} else {
							ParsePush.unsubscribeInBackground("verseday", new SaveCallback() {
								  @Override
								  public void done(ParseException e) {
								    if (e == null) {
									editor.putInt("pushday", 0);
									editor.commit();
								    }
								  }
								});
						}
					}

				});
				
				// CHECK BOX rtitulos
				CheckBox checkBoxrtitulos = (CheckBox) view.findViewById(R.id.checkBox_rtitulos_full);
				if (rtitulos == 0) {
					checkBoxrtitulos.setChecked(false);
				} else {
					checkBoxrtitulos.setChecked(true);
				}

				checkBoxrtitulos.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							editor.putInt("rtitulos", 1);
						} else {
							editor.putInt("rtitulos", 0);
						}
						editor.commit();
						backupManager.dataChanged();
					}

				});
				
				// CHECK BOX rinvite
				CheckBox checkBoxrinvite = (CheckBox) view.findViewById(R.id.checkBox_rinvite_full);
				if (rinvite == 0) {
					checkBoxrinvite.setChecked(false);
				} else {
					checkBoxrinvite.setChecked(true);
				}

				checkBoxrinvite.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							editor.putInt("rinvite", 1);
						} else {
							editor.putInt("rinvite", 0);
						}
						editor.commit();
						backupManager.dataChanged();
					}

				});

		// BUTTON COMPRA
		final Button btnads = (Button) view.findViewById(R.id.button1);
	    // The restore result comes back through onActivityResult under REQUEST_PASSPORT_RESTORE.
	    btnads.setOnClickListener(btnadsListener);

		if ("pt_ra".equals("pt_ra_paid") || "pt_ra".equals("pt_ra_paid_bemobi")) {
			btnads.setVisibility(View.INVISIBLE);
		}
		
        //BUTTON SOBRE
		Button btnver = (Button) view.findViewById(R.id.button2);
		
		btnver.setOnClickListener(btnverListener);
		

		Button btnzera = (Button) view.findViewById(R.id.button3);	
		btnzera.setOnClickListener(btnzeraPlano);

		// Create and configure the BannerView
		if (!compra_noads) {
			// START THE BANNER---------
			// Create an ad.
			adView = (AdView) view.findViewById(R.id.adView);
			
			// Runs only for users without the no-ads purchase, and the ad layout supplies the
			// AdView.
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// END THE BANNER---------------
		}
		return view;
	}

	private View.OnClickListener btnadsListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				Intent intent = new Intent(getActivity(),
						RestorePurchaseActivity.class);
				startActivityForResult(intent, REQUEST_PASSPORT_RESTORE);

			} catch (Exception ex) {

			}
		}
	};

	

	/**
	 * Uses the container id captured in onCreateView. addToBackStack lets the back button return
	 * to this screen.
	 */
	private View.OnClickListener btnverListener = new View.OnClickListener() {
		public void onClick(View v) {
			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(locContainer.getId(), new LangFragment())
					.addToBackStack(null).commit();
		}
	};

	/**
	 * Clears the plan's start and end dates, current book and chapter, selection, duration and the
	 * config_first flag in a single commit. It then opens PlanoFragment, which sees no saved plan.
	 */
	private View.OnClickListener btnzeraPlano = new View.OnClickListener() {
		public void onClick(View v) {
			editor.remove("plano_inicial_dia");
			editor.remove("plano_inicial_mes");
			editor.remove("plano_inicial_ano");
			editor.remove("plano_final_dia");
			editor.remove("plano_final_mes");
			editor.remove("plano_final_ano");
			editor.remove("plano_cap");
			editor.remove("plano_livro");
			editor.remove("i_plano_r_sel");
			editor.remove("config_first");
			editor.remove("plano_duracao");
			editor.commit();
			backupManager.dataChanged();

			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(locContainer.getId(), new PlanoFragment())
					.addToBackStack(null).commit();
		}
	};
	
	
	// INICIO DO CODIGO SEEKBAR
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Progress maps to size by integer division: progress 17 gives 8+10 = 18, the same as 16,
		// so each size covers two steps.
		if (seekBar.getId() == R.id.seekBar1){
			realp = (progress / 2) + 10;
			mProgressText.setText(String.valueOf(realp));
		}else{
			// Spacing uses five progress steps per unit: progress 13 gives 2, and stored spacing 2
			// starts the bar at 10.
			reals = (progress / 5);
			mProgressSpac.setText(String.valueOf(reals));
		}		
	}

	/**
	 * While a drag is in progress, the label shows "--" until onProgressChanged or
	 * onStopTrackingTouch overwrites it.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.seekBar1){
			mProgressText.setText("--");
		}else{
			mProgressSpac.setText("--");
		}
		
	}

	/**
	 * Values are saved only when a drag ends. realp and reals hold the last values from
	 * onProgressChanged, or, if no change has fired yet, the stored font size and the start
	 * spacing default.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Any seek bar other than seekBar1 is treated as the spacing bar; this relies on the
		// fragment listening to exactly these two bars.
		if (seekBar.getId() == R.id.seekBar1){	
			mProgressText.setText(String.valueOf(realp));
			// The font size is stored as a float, though realp is always a whole number.
			editor.putFloat("fonte", realp);
			editor.commit();	
		}else{
			mProgressSpac.setText(String.valueOf(reals));
			editor.putInt("espac", reals);
			editor.commit();	
		}
		backupManager.dataChanged();
	}

	// END OF CODIGO SEEK BAR

	@Override
	public void onPause() {
		// Pauses and resumes the banner with the fragment's own lifecycle so it does not keep
		// running off screen.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroyView() {
		// Nulling the field after destroy keeps the later onDestroy and any pause or resume from
		// touching the released view.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Saves the selected position itself as fonte_tipo, so the index depends on the order of
	 * R.array.fonte_arrays; reordering that array changes the meaning of stored values.
	 */
	public class MyOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {
		
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			editor.putInt("fonte_tipo", pos);
			editor.commit();
			backupManager.dataChanged();
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	//RESTORE PURCHASE
	public static final int REQUEST_PASSPORT_PURCHASE = 2012;
	/**
	 * Only the restore code is handled below; any other request code falls through after the super
	 * call.
	 */
	public static final int REQUEST_PASSPORT_RESTORE = 2013;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Entrei");
		// Any result other than RESULT_OK, including cancellation, is treated as a failed restore.
		if (REQUEST_PASSPORT_RESTORE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				dealWithSuccessfulRestore();
			} else {
				dealWithFailedRestore();
			}
		}
	}

	private void dealWithSuccessfulRestore() {
		// Only sets the flag. The ad layout stays until onCreateView runs again and chooses
		// config_noads.
		editor.putBoolean("compra_noads", true);
		editor.commit();
		backupManager.dataChanged();
		Log.d("Purchased restored");
		popToast(getString(R.string.restore_purchase_config));
	}

	/**
	 * Leaves preferences untouched and only passes the failure message to popToast.
	 */
	private void dealWithFailedRestore() {
		Log.d("Failed to restore purchase");
		popToast(getString(R.string.restore_purchase_no_config));
	}

}
