/*
 * Shows a three-page swipeable screen whose pages are fragments built by the inner adapter. The
 * starting page comes from the launching intent, or else from the saved "tabselect" preference,
 * and each page change is written back to that preference. The saved "modo" value chooses the
 * theme and the toolbar and tab colours. Unless the "compra_noads" flag is set, an adaptive banner
 * is added to the ad container and requested once, after the container's first layout pass. The
 * lifecycle callbacks then pause, resume and destroy it, and activity results are passed to every
 * attached fragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import app.audio.download.NivAudioDownloadFragment;
import app.audio.download.VersionListFragment;
import app.audio.download.VersionPickerFragment;
import utils.BibleUtils;

public class LangNewActivity extends AppCompatActivity {

	private SharedPreferences.Editor preferencesEditor;
	private SharedPreferences preferences;
	private BackupManager backupManager;
	private FrameLayout adContainer;
	private AdView adView;

	Integer mode;
	Integer tabSelected;
	Boolean adsRemoved;
	private LangPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("Versoes", "onActivityResult + LangNewActivity");
		for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Set by loadAdsOnce; the global layout listener fires on every layout pass, and this flag
	 * limits them to a single ad request.
	 */
	private Boolean adRequested = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate because setTheme has to run before the
		// activity creates its views.
		backupManager = new BackupManager(this);
		preferences = getSharedPreferences("Options", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		adsRemoved = preferences.getBoolean("compra_noads", false);
		tabSelected = preferences.getInt("tabselect", 0);
		mode = preferences.getInt("modo", 0);
		// Mode 0 keeps the manifest theme; any value of 1 or more gets its theme from BibleUtils.
		if (mode >= 1) {
			setTheme(BibleUtils.themeForMode(mode, false));
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lang_new);
		adContainer = findViewById(R.id.ad_view_container);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (BibleUtils.lightTema(mode)) {
			toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
			Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		}
		pagerAdapter = new LangPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);
		TabLayout tabLayout = findViewById(R.id.tabs);

		// Modes 1 and 15 keep the theme's tab bar background; every other mode forces it to white.
		if (mode != 1 && mode != 15){tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));}
		if (BibleUtils.lightTema(mode)){ tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, R.color.state_list));}
		tabLayout.setupWithViewPager(viewPager);
		// Intent extras override the saved tab; if extras exist but hold no "tabselect", getInt
		// returns 0 and the first page opens.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			tabSelected = extras.getInt("tabselect");
		}
		viewPager.setCurrentItem(tabSelected);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Log.v("Plano: Posicao:", position + "");
				// commit writes synchronously, so the chosen page is stored before the user can
				// leave the screen.
				getPreferencesEditor().putInt("tabselect", position);
				getPreferencesEditor().commit();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		//Carrega banner
		if (!adsRemoved) {
			// The AdView is created only in this branch, so adView stays null when ads are
			// removed, and the pause, resume and destroy null checks depend on that.
			adView = new AdView(this);
			adContainer.addView(adView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// The container turns black only after an ad has actually loaded.
					getAdContainer().setBackgroundColor(Color.BLACK);
				}
			});
			// Wait for ad container to layout before loading the ad.
			ViewTreeObserver vto = adContainer.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						loadAdsOnce();
					}
				});
		}

	}

	/**
	 * Converts the screen width from pixels to dp for the adaptive banner; for example, 1080 px at
	 * density 3.0 gives 360.
	 */
	private AdSize createAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	private FrameLayout getAdContainer() {
		return adContainer;
	}
	private SharedPreferences.Editor getPreferencesEditor() {
		return preferencesEditor;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow acts like the back button.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	private void loadAdsOnce() {
		if (!adRequested) {
			adRequested = true;
			loadBannerAd();
		}
	}

	/**
	 * The unit id and size must be set before loadAd; any exception here is swallowed and leaves
	 * the banner empty.
	 */
	private void loadBannerAd() {
		try {
			AdSize adSize = createAdSize();
			adView.setAdUnitId(getString(R.string.banner_versoes));
			adView.setAdSize(adSize);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception ignored) {
		}
	}
	/**
	 * A fixed three-page adapter; each fragment receives its 1-based page number (position + 1).
	 */
	public class LangPagerAdapter extends FragmentPagerAdapter {

		public LangPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return VersionListFragment.newInstance(position + 1);
				case 1:
					return VersionPickerFragment.newInstance(position + 1);
				case 2:
					return NivAudioDownloadFragment.newInstance(position + 1);
				// Positions outside 0..2 are never requested while getCount returns 3.
				default:
					return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.lang_slide1);
				case 1:
					return getString(R.string.lang_slide2);
				case 2:
					return getString(R.string.lang_slide3);
				default:
					return null;
			}
		}
	}
}
