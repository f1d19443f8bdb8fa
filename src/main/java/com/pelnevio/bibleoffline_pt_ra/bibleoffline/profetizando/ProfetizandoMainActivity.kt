/*
 * Shows a list of videos for one category, chosen by the launching intent's "tipo" extra, with an
 * optional banner ad below it. onCreate reads stored preferences to pick the theme and decide
 * whether ads appear, sets up a one- or two-column grid, and starts loadVideos. loadVideos
 * downloads a JSON feed in the background, parses it into videoItems, then on the UI thread
 * installs a VideoAdapter whose click handler opens the video, and hides the progress bar. The ad
 * view is created only when ads are not removed, and it loads only after its container has been
 * laid out. The lifecycle overrides pass pause, resume and destroy to the ad view only if it was
 * created.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando

import adapter.VideoAdapter
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.youtube.player.YouTubeIntents
import com.google.gson.Gson
import views.ViewIds
import app.model.VideoItem
import com.pelnevio.bibleoffline_pt_ra.android.models.YTListModel.YTListModelInfo
import app.model.VideoSummaryList
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import utils.BibleUtils
import java.net.URL
import java.util.Locale

class ProfetizandoMainActivity : AppCompatActivity() {

	private var prefs: SharedPreferences? = null
	private var prefsEditor: SharedPreferences.Editor? = null
	private var backupManager: BackupManager? = null
	/**
	 * Theme mode read from the "modo" preference; a value of 1 or more switches the theme before
	 * super.onCreate runs.
	 */
	private var mode = 0
	/**
	 * Nullable flag from the "compra_noads" preference; the banner is built only when it is
	 * exactly false.
	 */
	private var adsRemoved: Boolean? = null
	private var bibleVersion: String? = null


	/**
	 * Filled by the background task and then handed to the adapter; items are appended and the
	 * list is never cleared here.
	 */
	val videoItems = ArrayList<VideoItem>()
	private var videoUrl = "https://videos-cdn.example/res/xml/profetizando.json"

	/**
	 * Only initialised when ads are shown, which is why every lifecycle override checks
	 * isInitialized first.
	 */
	private lateinit var adView: AdView
	/**
	 * Global layout callbacks fire many times, so this flag limits the banner to a single load.
	 */
	private var adLoaded = false


	/**
	 * Maps the category key to a feed URL and a display tag, downloads and parses the feed off the
	 * main thread, then binds the list on the UI thread.
	 */
	private fun loadVideos(type: String) {
			doAsync {
				print(type)

				val baseUrl = BibleUtils.getBaseUrl()
				var url = "$baseUrl/res/xml/profetizando.json"
				var tag = "Profetizando Vida"

				// An unrecognised key keeps the defaults, profetizando.json with tag "Profetizando
				// Vida"; "ondadura", for example, gives ondadura.json with tag "Ahoy".
				when {
					type == "profetizando" -> {
						url = "$baseUrl/res/xml/profetizando.json"
					}
					type == "ondadura" -> {
						url = "$baseUrl/res/xml/ondadura.json"
						tag = "Ahoy"
					}
					type == "miaf" -> {
						url = "$baseUrl/res/xml/miaf.json"
						tag = "Missões"
					}
					type == "tab_devocionais_nmn_1" -> {
						url = "$baseUrl/res/xml/lerbiblianmn.json"
						tag = "Não Morda a Maçã"

					}
					type == "tab_devocionais_nmn_2" -> {
						url = "$baseUrl/res/xml/vencendopecnmn.json"
						tag = "Não Morda a Maçã"

					}
					type == "tab_devocionais_nmn_3" -> {
						url = "$baseUrl/res/xml/namoronmn.json"
						tag = "Não Morda a Maçã"

					}
					type == "tab_devocionais_nmn_4" -> {
						url = "$baseUrl/res/xml/devocionaisnmn.json"
						tag = "Não Morda a Maçã"

					}
					type == "lumo" -> {
						// A default locale language of "pt" picks the Portuguese Lumo feed; any
						// other language gets the English one.
						val lang = Locale.getDefault().language

						if (lang.contentEquals("pt")) {
							url = "$baseUrl/res/xml/lumo/android/pt/lumo.json"

						} else {
							url = "$baseUrl/res/xml/lumo/android/en/lumo.json"

						}

						tag = "Lumo"

					}
				}



				// A network or read failure is logged, and the UI step below still runs, so the
				// progress bar hides even when the list is empty.
				try {
				val jsonBytes = URL(url).readBytes()

				val correctEncodedJSONString = String(jsonBytes, Charsets.UTF_8)

				Log.v("Quillon", correctEncodedJSONString)
				// Lumo feeds use a different JSON shape. Their items are later opened through
				// BibleUtils.openLink rather than the YouTube app.
				if (type == "lumo") {
					// In this feed shape, titulo fills both the description and the title, and the
					// video field is stored as the item's videoID.
					val responseJson = Gson().fromJson(
						correctEncodedJSONString,
						VideoSummaryList::class.java
					)
					if (responseJson != null) {
						for (u in responseJson.array) {
							videoItems.add(
								VideoItem(
									tag,
									u.titulo,
									u.titulo,
									u.video,
									u.img,
									true
								)
							)
						}
					}
				}else {
					// A parse failure here is logged by this inner catch and does not reach the
					// outer one; items added before the failure stay in the list.
					try {
						val responseJson = Gson().fromJson(correctEncodedJSONString, YTListModelInfo::class.java)
						if (responseJson != null) {
							for(t in responseJson.items){
								// Playlist entries titled "Private video" are left out of the
								// list.
								if(!t.snippet.title!!.contentEquals("Private video")) {
									videoItems.add(
										VideoItem(
											tag,
											t.snippet.description,
											t.snippet.title,
											t.snippet.resourceId.videoId,
											t.snippet.thumbnails.standard.url,
											true

											)
									)
								}

							}
						}

					} catch (e: Exception){
						Log.v("Quillon", e.toString())

					}
				}
				} catch (e: Exception) {
					Log.v("Quillon", e.toString())
				}

				uiThread {
					if (type == "lumo" ){
					// For Lumo items, the stored video value is passed straight to openLink as the
					// link.
					findViewById<RecyclerView>(ViewIds.recyclerView).adapter = VideoAdapter(videoItems, this@ProfetizandoMainActivity) { itemDto,position  ->
						Log.e("MyActivity", "Clicked on item  ${itemDto.tituloLabel} at position $position")
						BibleUtils.openLink(this@ProfetizandoMainActivity,itemDto.videoID, itemDto.tituloLabel)

					}
				}else {
						findViewById<RecyclerView>(ViewIds.recyclerView).adapter = VideoAdapter(videoItems, this@ProfetizandoMainActivity) { itemDto,position  ->
							Log.e("MyActivity", "Clicked on item  ${itemDto.tituloLabel} at position $position")

							// Other feeds first try the YouTube app; if no activity handles the
							// intent or starting it fails, the youtu.be link is opened through
							// openLink.
							val youtubeIntent = YouTubeIntents.createPlayVideoIntent(this@ProfetizandoMainActivity, itemDto.videoID)


							val videoUrl =  "https://youtu.be/"+itemDto.videoID
							val tag = itemDto.tituloLabel

							try {

								startActivity(youtubeIntent)
							} catch (e: ActivityNotFoundException) {
								BibleUtils.openLink(this@ProfetizandoMainActivity, videoUrl, tag.toString())
							} catch (e: Exception) {
								BibleUtils.openLink(this@ProfetizandoMainActivity, videoUrl, tag.toString())
							}

						}
					}
					// Runs after the adapter is set, whether or not loading succeeded.
					findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
				}
			}
		}

	/**
	 * Must run after adView exists and its container has been laid out, because computeAdSize
	 * reads the container's width.
	 */
	private fun loadBannerAd() {

		adView.setAdUnitId(getString(R.string.banner_versoes))

		adView.setAdSize(computeAdSize())
		val adRequest = AdRequest.Builder().build()
		adView.loadAd(adRequest)
	}

	private fun computeAdSize(): AdSize {
		// Determine the screen width (less decorations) to use for the ad width.
		// If the ad hasn't been laid out, default to the full screen width.

		val display = windowManager.defaultDisplay
		val outMetrics = DisplayMetrics()
		display.getMetrics(outMetrics)

		val density = outMetrics.density

		// The width is 0 before layout, so the screen width is used instead; 1080 px at density
		// 2.625 gives an ad width of 411 dp.
		var adWidthPixels = findViewById<FrameLayout>(ViewIds.adContainer).width.toFloat()

		if (adWidthPixels == 0f) {
			adWidthPixels = outMetrics.widthPixels.toFloat()
		}

		val adWidth = (adWidthPixels / density).toInt()

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
	}

	override fun onCreate(savedInstanceState: Bundle?) {

		backupManager = BackupManager(this)
		prefs = getSharedPreferences("Options", MODE_PRIVATE)

		prefsEditor = prefs?.edit()

		adsRemoved = prefs?.getBoolean("compra_noads", false)

		mode = prefs?.getInt("modo", 0)!!
		bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))

		// The theme has to be set before super.onCreate and setContentView for it to take effect.
		if (mode >= 1)
			setTheme(BibleUtils.themeForMode(mode, true))
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_profetizando_main)

		val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
		recyclerView.setHasFixedSize(true)

		// GridLayoutManager extends LinearLayoutManager, which allows the declared type; portrait
		// uses one column and landscape uses two.
		var layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
		if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			layoutManager = GridLayoutManager(this, 2)

		layoutManager.orientation = LinearLayoutManager.VERTICAL
		recyclerView.layoutManager = layoutManager


		findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE

		val extras = intent.extras

		// Without extras no load starts, and the progress bar stays visible.
		if (extras != null) {
			val type = extras.getString("tipo", "profetizando")

			loadVideos(type)
		}

		if (adsRemoved == false) {
			this.adView = AdView(this)
			this.adView.setAdListener(object : AdListener() {
				// Once an ad has loaded, the container background turns black.
				override fun onAdLoaded() {
					findViewById<FrameLayout>(ViewIds.adContainer).setBackgroundColor(
						Color.BLACK
					)
				}
			})

			val adContainer = findViewById<FrameLayout>(ViewIds.adContainer)
			adContainer.addView(this.adView)

			// Register a callback to know when the ad control has been laid out so an ad can be loaded.
			adContainer.getViewTreeObserver().addOnGlobalLayoutListener {
				if (!adLoaded) {
					adLoaded = true
					loadBannerAd()
				}
			}
		}

	}

	public override fun onDestroy() {
		// The ad view exists only when ads were shown, so destroying it is conditional.
		if (::adView.isInitialized)
			adView.destroy()
		super.onDestroy()
	}

	public override fun onPause() {
		super.onPause()
		if (::adView.isInitialized)
			adView.pause()
	}

	override fun onResume() {
		super.onResume()

		if (::adView.isInitialized)
			adView.resume()


	}
}
