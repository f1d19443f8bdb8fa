/*
 * Shows an introduction screen for one Bible book. It reads a per-language XML asset named after
 * the book id, fills the header text views from its closing tags, and builds a tappable list of
 * passage titles. Tapping a title stores the book, chapter and verse in preferences, then opens
 * the main reading activity. Parsing relies on shared fields: parsedText holds the latest text
 * node, title and chapter carry over until a "ver" tag closes, and bodyText gathers "item" lines
 * until "fontes" or "curiosidades" closes. When ads are enabled, a banner is requested once the ad
 * container is first laid out.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.introducao;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import model.VerseEntry;

import utils.BibleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IntroducaoGeralActivity extends AppCompatActivity {

	String imageUrl;
	ImageView eventImage;
	
	private String title;

	Integer mode;

	String bookId;
	
	private BackupManager backupManager;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Integer chapter;

	Integer verse;
	
	/**
	 * Last text event seen by the parser, so each closing tag reads the text that came right
	 * before it.
	 */
	private String parsedText;
	TextView authorView;
	TextView dateView;
	TextView keywordsView;
	TextView sourcesView;
	TextView charactersView;
	TextView summaryView;
	TextView curiosityView;
	/**
	 * Reused buffer: during parsing it holds newline-joined "item" lines, and afterwards the
	 * newline-joined passage titles.
	 */
	String bodyText = "";
	/**
	 * One entry per closing "ver" tag, in document order; its index must match the line order of
	 * the clickable list.
	 */
	ArrayList<VerseEntry> chapters = new ArrayList<VerseEntry>();

	private String bibleVersion;
	String[] bookNames;
	Boolean noAds;
	private AdView adView;
	private FrameLayout adContainer;
	/**
	 * Guards the global layout listener, which can fire on every layout pass, so only one ad
	 * request is made.
	 */
	private Boolean adLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate so that setTheme takes effect before any view
		// is inflated; mode 0 keeps the manifest theme.
		backupManager = new BackupManager(this);
		prefs = getSharedPreferences("Options", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		mode = prefs.getInt("modo", 0);
		bibleVersion = prefs.getString("versaob", getString(R.string.versaob));
		bookNames = BibleUtils.getBookNames(bibleVersion, this);
		noAds = prefs.getBoolean("compra_noads", false);
		if (mode.intValue() >= 1) setTheme(BibleUtils.themeForMode(mode, false));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introducao_geral);

		adContainer = findViewById(R.id.ad_view_container);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
		CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
		AppBarLayout appBarLayout = findViewById(R.id.app_bar);
		// In mode 0 the up arrow and overflow icon are recoloured as the bar scrolls; other modes
		// keep a fixed white arrow.
		if (mode == 0) {

			collapsingToolbarLayout.setCollapsedTitleTextColor(Color.BLACK);
			collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE);

			appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayoutC, verticalOffset) -> updateToolbarColors(toolbar, appBarLayoutC, verticalOffset));

		} else {
			collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
			collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE);
			Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_white_black_24dp, null);
			upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
		}

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.hide();
		fab.setOnClickListener(view -> showSnackbar(view));

		authorView = (TextView) findViewById(R.id.subautor);
		dateView = (TextView) findViewById(R.id.subdata);
		keywordsView = (TextView) findViewById(R.id.subpchave);
		sourcesView = (TextView) findViewById(R.id.subfontes);
		charactersView = (TextView) findViewById(R.id.subperson);
		summaryView = (TextView) findViewById(R.id.subresumo);
		curiosityView = (TextView) findViewById(R.id.subcurio);
		eventImage = findViewById(R.id.event_image);

		// Default book id, used when the activity starts without extras.
		bookId = "01O";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any exception here, such as an id that BibleUtils cannot index, is swallowed and
			// leaves the title and header image unset.
			try {
				bookId = extras.getString("livro");
				setTitle(bookNames[BibleUtils.getBookIndex(bookId)]);
				imageUrl = BibleUtils.getBaseUrl() + "/res/drawable/introducao/" + bookId + ".jpg";
				// The image downloads in the background and is set on the main thread later.
				new BitmapLoadTask(eventImage).execute(imageUrl);
			} catch (Exception e) {
			}

		}
		// Runs synchronously after the text views are bound, because parseContent writes straight
		// into them.
		loadXmlContent();

		if (!noAds) {
			adView = new AdView(this);
			adContainer.addView(adView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();

					adContainer.setBackgroundColor(Color.BLACK);
				}
			});
			// The listener stays registered, so loadAdIfNeeded's flag is what limits this to a
			// single load.
			adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadAdIfNeeded());
		}

	}

	/**
	 * Splits on newlines and gives each line a BulletSpan with a 10 dp radius, rejoining with
	 * newlines but none after the last line. For example, "A\nB" becomes two bulleted lines, and
	 * "" gives one empty line.
	 */
	private SpannableStringBuilder buildBulletList(String textToMakeBullets) {

		String[] split = textToMakeBullets.split("\n");
		int bulletRadius = (int) dpToPx(10);
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		for (int i = 0; i < split.length; i++) {
			SpannableString string = new SpannableString(split[i]);
			string.setSpan(new BulletSpan(bulletRadius), 0, split[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ssb.append(string);

			if (i + 1 < split.length) {
				ssb.append("\n");
			}

		}
		return ssb;
	}

	/**
	 * Each line plus its own trailing newline gets a bullet and a ClickableSpan, and a further
	 * newline separates items. So "A\nB" becomes "A\n\nB\n", with blank lines between entries.
	 * Line i maps to chapters.get(i), so titles must not contain newlines or later taps point at
	 * the wrong verse.
	 */
	private SpannableStringBuilder buildClickableList(String text) {

		String[] split = text.split("\n");
		int bulletRadius = (int) dpToPx(10);
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		for (int i = 0; i < split.length; i++) {
			String span1 = split[i] + "\n";
			final SpannableString string = new SpannableString(span1);
			string.setSpan(new BulletSpan(bulletRadius), 0, span1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			final int itemIndex = i;
			string.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Log.v("introducao", "cliquei");
					// commit writes synchronously, so the saved position is on disk before the
					// main activity starts and reads it.
					prefsEditor.putString("livro", bookId);
					prefsEditor.putInt("cap", chapters.get(itemIndex).chapter);
					prefsEditor.putInt("ver", chapters.get(itemIndex).verse);
					prefsEditor.commit();
					// Tells the backup service the preferences changed so they are included in the
					// next backup.
					backupManager.dataChanged();
					Integer escolheumenu = prefs.getInt("escolheumenu", 1);
					Intent intent = new Intent(getApplicationContext(), YourAppMainActivity.class);
					// Required because the intent is started from the application context rather
					// than an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				}
			}, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ssb.append(string);

			if (i + 1 < split.length) {
				ssb.append("\n");
			}

		}
		return ssb;
	}

	/**
	 * Multiplies by screen density; for example, 10 dp at density 2.0 gives 20 px.
	 */
	private float dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return dp * density;
	}


	/**
	 * Downloads one image URL off the main thread; any failure yields null, which clears the
	 * ImageView in onPostExecute.
	 */
	private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public BitmapLoadTask(ImageView imageView) {

			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urlJson = urls[0];
			Bitmap bm = null;
			try {
				URL url = new URL(urlJson);
				try (InputStream in = url.openStream()) {
					bm = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {

			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			imageView.setImageBitmap(bm);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * Converts the full screen width to dp for an adaptive banner; for example, 1080 px at density
	 * 2.625 gives 411 dp.
	 */
	private AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Ad width in dp, from the full screen width
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Chooses the asset folder: "PT" for Portuguese versions, "ES" for the four listed Spanish
	 * versions, otherwise "EN". Returns null on an IOException, which makes parseContent throw
	 * inside its own try, so the screen stays unfilled.
	 */
	private String readAssetText(String fileName) {
		AssetManager assetManager = getApplicationContext().getAssets();
		String textContent = null;
		try {
			String language = BibleUtils.isPortuguese(bibleVersion) ? "PT" : "EN";
			if (bibleVersion.contentEquals("nvies")
					|| bibleVersion.contentEquals("spanish_reina_valera_1909")
					|| bibleVersion.contentEquals("spanish_reina_valera_nt_1858")
					|| bibleVersion.contentEquals("spanish_sagradas_escrituras_1569")) {
				language = "ES";
			}
			try (InputStream is = assetManager.open("introducao/" + language + "/" + fileName)) {
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			textContent = new String(buffer);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return textContent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up button behaves like the system back button.
		if (item.getItemId() == android.R.id.home) {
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
	public void onStop() {
		super.onStop();
	}

	private static void showSnackbar(View view) {

		Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
				.setAction("Action", null).show();
	}

	/**
	 * verticalOffset is 0 when the bar is fully expanded and grows more negative as it collapses.
	 * Past 200 px of scroll, the icons turn black to match the black collapsed title; otherwise
	 * they stay white over the header image.
	 */
	private void updateToolbarColors(Toolbar toolbar, AppBarLayout appBarLayout, int verticalOffset) {
		Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_white_black_24dp, null);
		if (verticalOffset < -200) {
			Log.v("introducao", verticalOffset + " - 1");
			upArrow.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);

			Drawable drawable = toolbar.getOverflowIcon();
			if (drawable != null) {
				// mutate gives this toolbar its own drawable state, so the tint does not spread to
				// other users of the same icon.
				drawable = drawable.mutate();
				drawable.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
				toolbar.setOverflowIcon(drawable);
			}

		} else {
			Log.v("introducao", verticalOffset + " - 2");
			upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			Drawable drawable = toolbar.getOverflowIcon();
			if (drawable != null) {
				drawable = drawable.mutate();
				drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
				toolbar.setOverflowIcon(drawable);
			}
		}
	}

	private void loadAdIfNeeded() {

		if (!adLoaded ) {
			adLoaded = true;
			loadAd();
		}
	}

	private void loadXmlContent() {
		parseContent(readAssetText(bookId + ".xml"));
	}

	/**
	 * The ad unit and size are set just before the first load; an UnsupportedOperationException
	 * from the ad library is ignored and leaves the container empty.
	 */
	private void loadAd() {
		try {
			AdSize adSize = getAdSize();
			adView.setAdUnitId(getString(R.string.banner_versoes));
			adView.setAdSize(adSize);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (UnsupportedOperationException e) {

		}
	}



	/**
	 * Only TEXT and END_TAG events are handled, and other events just advance the parser. For
	 * example, "<titulo>X</titulo><cap>3</cap><ver>16</ver>" adds VerseEntry("X", 3, 16). A "ver"
	 * without a preceding "cap" reuses the previous chapter.
	 */
	public void parseContent(String xmlc) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlc));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
					case XmlPullParser.TEXT:

						parsedText = parser.getText();

						break;

					case XmlPullParser.END_TAG:
						name = parser.getName();

						if (name.equalsIgnoreCase("autor")) {
							authorView.setText(parsedText);
						}
						if (name.equalsIgnoreCase("data")) {
							dateView.setText(parsedText);
						}
						if (name.equalsIgnoreCase("pchave")) {
							keywordsView.setText(parsedText);
						}
						if (name.equalsIgnoreCase("personagens")) {
							charactersView.setText(parsedText);
						}
						if (name.equalsIgnoreCase("resumo")) {
							summaryView.setText(parsedText);
						}
						if (name.equalsIgnoreCase("titulo")) {

							title = parsedText;
						}
						if (name.equalsIgnoreCase("cap")) {

							// A non-numeric value throws NumberFormatException, which the outer
							// catch swallows, ending parsing and skipping the clickable list.
							chapter = Integer.valueOf(parsedText);
						}
						if (name.equalsIgnoreCase("ver")) {

							verse = Integer.valueOf(parsedText);

							chapters.add(new VerseEntry(title, chapter, verse));
						}
						if (name.equalsIgnoreCase("item")) {

							if (bodyText.contentEquals("")) {
								bodyText = parsedText;
							} else {
								bodyText = bodyText + "\n" + parsedText;

							}
						}
						if (name.equalsIgnoreCase("fontes")) {

							// Flushing resets bodyText, so items before "fontes" and items before
							// "curiosidades" stay in separate lists.
							sourcesView.setText(buildBulletList(bodyText));
							bodyText = "";
						}
						if (name.equalsIgnoreCase("curiosidades")) {
							curiosityView.setText(buildBulletList(bodyText));
							bodyText = "";
						}

						Log.d("introducao", "Text " + parser.getText());

						break;
				}

				eventType = parser.next();

			}
			Log.d("introducao", "End document");
			LinearLayout layouts = (LinearLayout) findViewById(R.id.linearpontos);

			TextView text = new TextView(this);
			text.setTextAppearance(this, android.R.style.TextAppearance_Material_Medium);

			// Cleared so any leftover item lines not flushed by a list tag do not prefix the
			// titles.
			bodyText = "";

			for (int i = 0; i < chapters.size(); i++) {
				if (bodyText.contentEquals("")) {
					bodyText = chapters.get(i).title;
				} else {

					bodyText = bodyText + "\n" + chapters.get(i).title;
				}
			}

			// LinkMovementMethod is needed for the ClickableSpans to receive taps.
			text.setMovementMethod(LinkMovementMethod.getInstance());
			text.setText(buildClickableList(bodyText));

			layouts.addView(text);

		} catch (Exception e) {

		}

	}

}
