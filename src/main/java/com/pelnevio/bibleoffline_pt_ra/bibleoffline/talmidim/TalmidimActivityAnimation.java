package com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import utils.BibleUtils;
import app.bible.ui.TabsPagerAdapter;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.plan.DayListFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class TalmidimActivityAnimation extends AppCompatActivity {
	CoordinatorLayout rootLayout;
	Toolbar toolbar;
	ViewPager viewPager;
	TabLayout tabLayout;
	/**
	 * Theme mode from "modo": it selects the theme and, through lightTema, whether menu icons are
	 * tinted.
	 */
	Integer mode;
	CollapsingToolbarLayout collapsingToolbar;
	AppBarLayout appBarLayout;
	ProgressBar progressBar;
	/**
	 * Read from the "pref" preferences key "tamanhotexto", defaulting to 18.
	 */
	float textSize;
	private SharedPreferences optionsPrefs;
	private SharedPreferences.Editor optionsEditor;
	private BackupManager backupManager;
	/**
	 * Position of the last selected tab, updated by the tab listener.
	 */
	int selectedTab;
	Boolean noAds;
	private FirebaseAnalytics analytics;
	/**
	 * Zero-based day of the year, capped at 364.
	 */
	int todayIndex;
	/** Plan code: the day list reads the array of this name. */
	String planName = "talmidim";
	private DatabaseReference database;
	/**
	 * Value of "pushplanoF" from "Options", defaulting to 0.
	 */
	int pushPlan;
	private AdView adView;
	private FrameLayout adContainer;
	private Boolean adLoaded = false; // ensures the banner is requested only once

	/**
	 * Converts the screen width to dp for the adaptive anchored banner, e.g. 1080 px at density
	 * 3.0 gives 360.
	 */
	private AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Must run after setupTabs, because getSupportActionBar returns null until setSupportActionBar
	 * has installed the toolbar.
	 */
	private void setupToolbarAndWindow() {
		// Configure the action bar.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
		SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
		textSize = prefs.getFloat("tamanhotexto", 18);

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);

		collapsingToolbar.setTitle(".");
		appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

		// Draw the status bar background instead of a translucent status bar.
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// Keep the keyboard hidden when the activity opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * The pager gets its adapter before the tabs are linked. The tabs are linked again once the
	 * day pages arrive.
	 */
	private void setupTabs() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		viewPager = (ViewPager) findViewById(R.id.tabanim_viewpager);
		setupPager(viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabanim_tabs);
		tabLayout.setupWithViewPager(viewPager);
		setSupportActionBar(toolbar);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				selectedTab = tab.getPosition();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * The global layout listener fires on every layout pass. The flag is set before loadAd, so the
	 * banner is requested once.
	 */
	private void requestAdOnce() {
		if (!adLoaded) {
			adLoaded = true;
			loadAd();
		}
	}

	/**
	 * The ad unit id comes from a string resource, and the size is recomputed on each call.
	 */
	private void loadAd() {
		AdSize adSize = getAdSize();
		adView.setAdUnitId(getString(R.string.banner_versoes));
		adView.setAdSize(adSize);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	private void setupPager(ViewPager viewPager) {
		final TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// A single-value listener gets one delivery, so later changes to the total do not add
		// tabs.
		database = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com/").getReference();
		database.child("talmidim").child("total").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onCancelled(DatabaseError databaseError) {
				// On a failed read only the spinner is hidden, and the pager stays empty.
				try {
					progressBar.setVisibility(View.GONE);
				} catch (Exception e) {
					;
				}
			}

			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {

				// A missing total gives null: no tabs are added and the spinner stays visible.
				Integer totaldias = dataSnapshot.getValue(Integer.class);
				if (totaldias != null) {
					// Tab labels are 1-based and two-digit, e.g. i = 3 gives "03" for fragment
					// index 2.
					for (int i = 1; i <= totaldias; i += 1) {
						// Um Fragment para cada dia do plano (the day list counts days from 0).
						Log.v("Entrei ", String.format(Locale.ENGLISH, "%02d", i));
						adapter.addFragment(
								DayListFragment.newInstance(planName, i - 1),
								String.format(Locale.ENGLISH, "%02d", i));
					}
					// Re-linking after notifyDataSetChanged rebuilds the tab strip so the new
					// pages get tabs.
					adapter.notifyDataSetChanged();
					tabLayout.setupWithViewPager(viewPager);
					try {
						viewPager.setCurrentItem(todayIndex);
						progressBar.setVisibility(View.GONE);
					} catch (Exception e) {
						;
					}
				}
			}
		});
	}

	/**
	 * These overrides only call the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate so setTheme can run before the layout is
		// inflated.
		backupManager = new BackupManager(this);
		optionsPrefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
		optionsEditor = optionsPrefs.edit();
		noAds = optionsPrefs.getBoolean("compra_noads", false);
		mode = optionsPrefs.getInt("modo", 0);
		pushPlan = optionsPrefs.getInt("pushplanoF", 0);
		if (mode >= 1) {
			setTheme(BibleUtils.themeForMode(mode, Boolean.FALSE));
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talmidimaanimation);
		adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
		// With the purchase flag set, adView stays null and the lifecycle methods skip it.
		if (!noAds) {
			adView = new AdView(this);
			adContainer.addView(adView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// The container gets an opaque black background only after an ad has loaded.
					adContainer.setBackgroundColor(0xff000000);
				}
			});
			// Load the banner once the container has been laid out.
			adContainer.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									requestAdOnce();
								}
							});
		}

		// The spinner stays visible until the day total arrives or the read is cancelled.
		progressBar = (ProgressBar) findViewById(R.id.progressBart);
		progressBar.setVisibility(View.VISIBLE);

		analytics = FirebaseAnalytics.getInstance(this);
		Intent i = getIntent();
		Date hoje = new Date(System.currentTimeMillis());
		// "D" is the day of the year from 1 to 366. For example, 1 February gives 32 and index 31,
		// while day 366 gives 365, capped to 364.
		todayIndex = Integer.valueOf(new SimpleDateFormat("D").format(new Date())) - 1;
		Log.v("Talmidim", todayIndex + "");
		if (todayIndex >= 365) {
			todayIndex = 364;
		}
		// The order matters: setupTabs installs the toolbar that setupToolbarAndWindow then
		// configures.
		setupTabs();
		setupToolbarAndWindow();
		ImageView img = (ImageView) findViewById(R.id.talmidimimg);
		String urlBase = BibleUtils.getBaseUrl();

		// The header image loads from the shared base URL. Both callbacks are empty, so a failed
		// load just leaves the image blank.
		Picasso.get()
				.load(urlBase + "/res/drawable/planos/talmidim.jpg").into(img, new Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(Exception e) {

			}
		});

		Button compradevocional = (Button) findViewById(R.id.compradevocional);
		// The click is logged to analytics before the external link opens.
		compradevocional.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, "edrene");
				analytics.logEvent("clickBuyPlano", params);
				String url = "https://www.amazon.com.br/gp/product/8573258306/ref=as_li_qf_asin_il_tl?ie=UTF8&tag=YOUR_ASSOCIATE_TAG&creative=9325&linkCode=as2&creativeASIN=8573258306&linkId=YOUR_LINK_ID";
				BibleUtils.openLink(
						TalmidimActivityAnimation.this,
						url,
						"Talmidim");
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_meusplanos, menu);
		// On light themes each icon is tinted white; mutate keeps the tint from reaching other
		// users of the same drawable.
		boolean whiteTheme = BibleUtils.lightTema(mode);
		if (whiteTheme) {
			for (int i = 0; i < menu.size(); i++) {

				Drawable drawable = menu.getItem(i).getIcon();
				if (drawable != null) {
					drawable.mutate();
					drawable.setColorFilter(
							ContextCompat.getColor(this, R.color.white),
							PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The toolbar's up arrow acts as the back button.
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == R.id.item_meusplanos) {

			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.talmidim))
					.setMessage(
							"Copyright © 2012 por Ed René Kivitz\n" +
									"Publicado por Editora Mundo Cristão.\n" +
									"Todos os direitos reservados em língua portuguesa.\n" +
									"Usado com permissão.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// adView is null when ads are off, hence the checks here and in onResume and onDestroy.
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
		if (adView != null) {
			adView.resume();
		}

	}
}
