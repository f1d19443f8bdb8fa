/*
 * Lets the user choose a font face, a font size and night mode, then writes the choice and reopens
 * the screen that launched it. onCreate reads the stored values from the "Options" preferences
 * before super.onCreate so the theme can be set. It then reads the caller's context from the
 * intent extras and wires the seek bar, the four font buttons and OK/Cancel. buttonClicked and
 * highlightFontType use the same colouring scheme: accent colour for the chosen face and the
 * default colour for the rest. selectedFontType carries the choice to the OK handler, which writes
 * both "Options" and the default preferences; Cancel only finishes.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import java.util.ArrayList;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import utils.BibleUtils;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FontMainActivity extends Activity {

	Button normalButton;
	Button monoSpaceButton;
	Button sansSerifButton;
	Button serifButton;
	/**
	 * Colour for the unselected font buttons, taken in onCreate from the platform's
	 * secondary_text_dark.
	 */
	int defaultTextColor;
	/**
	 * Stored theme mode from "modo". Values of 1 or more apply a theme, and 1 or 15 also turn the
	 * night switch on.
	 */
	Integer mode;
	Integer fontType;
	/**
	 * Set from an intent extra; when true, OK returns to TextoBiblicoActivity at the saved book,
	 * chapter and verse.
	 */
	Boolean openedFromBible = false;
	private SharedPreferences optionsPrefs;
	private SharedPreferences.Editor optionsEditor;
	private BackupManager backupManager;
	SharedPreferences.Editor defaultPrefsEditor;
	TextView fontSizeText;
	SeekBar fontSizeSeekBar;
	/**
	 * Font index 0 to 3 chosen on this screen. It starts as the stored value and is written on OK.
	 */
	Integer selectedFontType;
	float fontSize;
	/**
	 * The book, chapter and verse defaults stay in use when the caller sends no such extras.
	 */
	String bookCode = "01O";
	String chapterNumber = "1";
	String verseNumber = "1";
	private FirebaseAnalytics analytics;
	/**
	 * Non-null only when the screen was opened with plan extras; on OK this route wins over
	 * openedFromBible.
	 */
	String pendingText;
	int pendingStart;
	int pendingEnd;
	int pendingOffset;
	ArrayList<Parcelable> pendingModel;

	/**
	 * Maps the clicked button to an index: 0 normal, 1 monospace, 2 sans-serif, 3 serif. Any other
	 * view id changes neither colours nor selection.
	 */
	public void buttonClicked(View v) {
		if (v.getId() == R.id.buttonNormal) {
			normalButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			monoSpaceButton.setTextColor(defaultTextColor);
			sansSerifButton.setTextColor(defaultTextColor);
			serifButton.setTextColor(defaultTextColor);
			selectedFontType = 0;
		} else if (v.getId() == R.id.buttonMonoSpace) {
			monoSpaceButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			normalButton.setTextColor(defaultTextColor);
			sansSerifButton.setTextColor(defaultTextColor);
			serifButton.setTextColor(defaultTextColor);
			selectedFontType = 1;
		} else if (v.getId() == R.id.buttonSansSerif) {
			sansSerifButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			normalButton.setTextColor(defaultTextColor);
			monoSpaceButton.setTextColor(defaultTextColor);
			serifButton.setTextColor(defaultTextColor);
			selectedFontType = 2;

		} else if (v.getId() == R.id.buttonSerif) {
			serifButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			normalButton.setTextColor(defaultTextColor);
			monoSpaceButton.setTextColor(defaultTextColor);
			sansSerifButton.setTextColor(defaultTextColor);
			selectedFontType = 3;
		}
	}

	/**
	 * Applies the same colouring as buttonClicked without touching selectedFontType; values
	 * outside 0 to 3 leave all colours as they are.
	 */
	public void highlightFontType(Integer fontType) {
		switch (fontType) {
		case 0:
			normalButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			monoSpaceButton.setTextColor(defaultTextColor);
			sansSerifButton.setTextColor(defaultTextColor);
			serifButton.setTextColor(defaultTextColor);
			break;
		case 1:
			monoSpaceButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			normalButton.setTextColor(defaultTextColor);
			sansSerifButton.setTextColor(defaultTextColor);
			serifButton.setTextColor(defaultTextColor);
			break;
		case 2:
			sansSerifButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			normalButton.setTextColor(defaultTextColor);
			monoSpaceButton.setTextColor(defaultTextColor);
			serifButton.setTextColor(defaultTextColor);
			break;
		case 3:
			serifButton.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
			normalButton.setTextColor(defaultTextColor);
			monoSpaceButton.setTextColor(defaultTextColor);
			sansSerifButton.setTextColor(defaultTextColor);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These reads must come before super.onCreate and setContentView, because setTheme only
		// affects views created after it. Defaults are mode 0, size 18 and type 0.
		backupManager = new BackupManager(this);
		optionsPrefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
		optionsEditor = optionsPrefs.edit();
		mode = optionsPrefs.getInt("modo", 0);
		fontSize = optionsPrefs.getFloat("fonte", 18);
		fontType = optionsPrefs.getInt("fonte_tipo", 0);

		// Mode 0 keeps the theme the activity already has.
		if (mode >= 1) {
			setTheme(BibleUtils.themeForMode(mode, Boolean.TRUE));
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_font_main);
		analytics = FirebaseAnalytics.getInstance(this);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// The flag decides which set of extras is read; fields from the other set keep their
			// defaults.
			openedFromBible = extras.getBoolean("bibleoffline.sal.BOL", false);
			if (openedFromBible) {
				bookCode = extras.getString("bibleoffline.sal.LIVRO", "01O");
				chapterNumber = extras.getString("bibleoffline.sal.CAP", "1");
				verseNumber = extras.getString("bibleoffline.sal.VER", "1");
			} else {
				pendingStart = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0);
				pendingText = extras.getString(ReflexaoTextoActivityAnimation.EXTRA_PLANO);
				pendingEnd = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0);
				pendingOffset = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0);
				pendingModel = extras.getParcelableArrayList(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL);
			}
		}

		// The default preferences receive "NEW_" copies of the same settings that go to "Options".
		defaultPrefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

		final Switch noturnoSwitch = (Switch) findViewById(R.id.noturnoSwitch);
		View linearLayout = (LinearLayout) findViewById(R.id.mainlinear);
		// Only modes 1 and 15 count as night here: switch on and a black background. Every other
		// mode shows white.
		if (mode == 1 || mode == 15) {
			noturnoSwitch.setChecked(true);
			linearLayout.setBackgroundResource(R.color.black);
		} else {
			noturnoSwitch.setChecked(false);
			linearLayout.setBackgroundResource(R.color.white);
		}

		normalButton = (Button) findViewById(R.id.buttonNormal);
		monoSpaceButton = (Button) findViewById(R.id.buttonMonoSpace);
		sansSerifButton = (Button) findViewById(R.id.buttonSansSerif);
		serifButton = (Button) findViewById(R.id.buttonSerif);
		defaultTextColor = ContextCompat.getColor(getApplicationContext(),
				android.R.color.secondary_text_dark);
		// Seeding selectedFontType means pressing OK without touching a button rewrites the stored
		// type unchanged.
		highlightFontType(fontType);
		selectedFontType = fontType;

		fontSizeSeekBar = (SeekBar) findViewById(R.id.seekBarFonte);
		// The float size is rounded for the integer seek bar, e.g. 17.6 shows as 18.
		fontSizeSeekBar.setProgress(Math.round(fontSize));
		fontSizeText = (TextView) findViewById(R.id.textFonte);
		fontSizeText.setText(String.valueOf(Math.round(fontSize)));

		fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					// The label never shows less than 10, matching the floor the OK handler
					// applies.
					if (progress <= 10) {
						progress = 10;
					}
					fontSizeText.setText(String.valueOf(progress));
				} catch (Exception e) {
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});

		Button okButton = (Button) findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int selectedMode;
				// the new night mode, if not changed it will be the previous mode: default, dark or black

				if (noturnoSwitch.isChecked()) {
					// With the switch on, mode 1 is stored regardless of the previous mode.
					defaultPrefsEditor.putBoolean("NEW_modo", true);
					optionsEditor.putInt("modo", 1);
					try {
						Bundle params = new Bundle();
						params.putInt("modo", 1);
						params.putString(
								FirebaseAnalytics.Param.CONTENT_TYPE,
								"main");
						// Analytics failures are swallowed so the settings are still saved.
						analytics.logEvent("themecolor", params);
					} catch (Exception e) {
						;
					}
				} else {
					defaultPrefsEditor.putBoolean("NEW_modo", false);
					// With the switch off, the mode comes from "modo2", or 0 if that key is
					// absent.
					selectedMode = optionsPrefs.getInt("modo2", 0);
					optionsEditor.putInt("modo", selectedMode);
					try {
						Bundle params = new Bundle();
						params.putInt("modo", selectedMode);
						params.putString(
								FirebaseAnalytics.Param.CONTENT_TYPE,
								"main");
						analytics.logEvent("themecolor", params);
					} catch (Exception e) {
						;
					}
				}

				// Sizes of 10 or less are saved as 10, e.g. progress 7 gives 10 and 24 stays 24.
				int selectedSize = fontSizeSeekBar.getProgress();
				if (selectedSize <= 10) {
					selectedSize = 10;
				} else {
					selectedSize = fontSizeSeekBar.getProgress();
				}

				defaultPrefsEditor.putInt("NEW_fonte", selectedSize);
				// The size is stored as a float in "Options" and as an int under "NEW_fonte".
				optionsEditor.putFloat("fonte", selectedSize);
				optionsEditor.putInt("fonte_tipo", selectedFontType);

				// The face index goes in as a string here but as an int under "fonte_tipo".
				defaultPrefsEditor.putString("NEW_fonte_tipo", String.valueOf(selectedFontType));
				// write the preferences or changes will be lost!
				defaultPrefsEditor.apply();
				// apply writes in the background, and dataChanged asks the platform backup service
				// to schedule a backup of the new values.
				optionsEditor.apply();
				backupManager.dataChanged();
				// Return route: plan extras first, then the Bible position, otherwise the home
				// screen.
				if (pendingText != null) {
					Intent voltadialogo = new Intent(FontMainActivity.this, NewPlanoTexto.class);
					voltadialogo.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, pendingText);
					voltadialogo.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, pendingStart);
					voltadialogo.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pendingEnd);
					voltadialogo.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, pendingOffset);
					voltadialogo.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, pendingModel);
					// The caller's extras are passed back so the plan text reopens where it was.
					voltadialogo.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(voltadialogo);
				} else if (openedFromBible) {
					Intent intent = new Intent(FontMainActivity.this, TextoBiblicoActivity.class);
					intent.putExtra("bibleoffline.sal.LIVRO", bookCode);
					intent.putExtra("bibleoffline.sal.CAP", chapterNumber);
					intent.putExtra("bibleoffline.sal.VER", verseNumber);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				} else {
					// Both menu layouts ("escolheumenu") open YourAppMainActivity.
					Intent restart = new Intent(FontMainActivity.this, YourAppMainActivity.class);
					startActivity(restart);
				}
				// Finishing keeps this settings screen off the back stack after the caller
				// reopens.
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves without writing anything, so all changes on the screen are dropped.
				finish();
			}
		});
	}
}
