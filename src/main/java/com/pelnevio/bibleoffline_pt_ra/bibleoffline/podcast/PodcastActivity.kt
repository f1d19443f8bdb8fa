/*
 * Shows a list of podcast platforms built from two parallel resource arrays, and opens the show
 * when an entry is tapped: in the installed app through a deep-link intent when its package is
 * present, otherwise as a web page through BibleUtils.openLink. onCreate reads the saved
 * preferences before super.onCreate because the theme must be set before the layout is inflated.
 * When the no-ads flag is false, it creates an AdView, attaches it to its container and waits for
 * the first global layout so that getAdSize can read the container width. The adRequested flag
 * makes repeated layout callbacks request only one ad, and the lifecycle methods pass pause,
 * resume and destroy to the AdView when one exists.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.podcast

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import utils.BibleUtils
import app.model.Note
import app.podcast.NoteAdapter
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class PodcastActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private lateinit var backupManager: BackupManager

    /**
     * Theme index read from "modo"; 0 keeps the layout's default theme, and any value of 1 or more
     * is mapped through BibleUtils.themeForMode.
     */
    private var mode: Int = 0
    /**
     * Checked with == false, so a null value leaves ads off, just as true does.
     */
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null

    private var adView: AdView? = null
    /**
     * The global layout listener is never removed and fires on every layout pass, so this flag is
     * what limits loadAd to a single call per activity instance.
     */
    private var adRequested: Boolean = false

    /**
     * Load the podcast platform list (titles and images from resources) into the RecyclerView
     */
    private fun loadPodcastList() {

        val podcastTitleList = resources.getStringArray(R.array.podcast)
        // Titles and images are paired by index, so both arrays must keep the same order; an image
        // index with no entry gives -1 as its resource id.
        val typedArray = resources.obtainTypedArray(R.array.podcast_img)

        val platforms = arrayListOf<Note>()
        for ((i, title) in podcastTitleList.withIndex()) {
            // The drawable id stored here is what the click handler matches on, so each platform
            // is recognised by its image rather than by its title or position.
            platforms.add(Note(typedArray.getResourceId(i, -1), title, title, -2))
        }
        typedArray.recycle()

        // Set up RecyclerView
        findViewById<RecyclerView>(R.id.recycler_view)?.setHasFixedSize(true)
        // A grid with a single column lays the entries out as a plain vertical list.
        val layoutManager = GridLayoutManager(this, 1)
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler_view)?.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))
        findViewById<RecyclerView>(R.id.recycler_view)?.isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter =
            NoteAdapter(platforms, this) { itemDto, _ ->
            // On item click
                var hasSpotifyApp: Boolean
                var hasDeezerApp: Boolean
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // and that is turned into false; both checks run on every tap, whichever entry was
                // tapped.
                try {
                    packageManager.getPackageInfo("com.spotify.music", 0);
                    hasSpotifyApp = true
                } catch (e: PackageManager.NameNotFoundException) {
                    hasSpotifyApp = false;
                }
                try {
                    packageManager.getPackageInfo("deezer.android.app", 0);
                    hasDeezerApp = true
                } catch (e: PackageManager.NameNotFoundException) {
                    hasDeezerApp = false;
                }

                // An image id not listed below falls through with no action, so a new platform
                // needs both a resource entry and a branch here.
                when (itemDto.imageInt) {
                    R.drawable.ic_new_spotify -> {
                        if (hasSpotifyApp) {
                            val intentSpotify = Intent(Intent.ACTION_VIEW)
                            intentSpotify.data = Uri.parse("spotify:show:1oPpsdhC8TKSyBH9VDD0uM");
                            intentSpotify.putExtra(
                                Intent.EXTRA_REFERRER,
                                Uri.parse("android-app://$packageName")
                            );
                            startActivity(intentSpotify);
                        } else {
                            // Without the app installed, the same show is opened as a web page
                            // instead of the deep link.
                            BibleUtils.openLink(this, "https://open.spotify.com/show/1oPpsdhC8TKSyBH9VDD0uM", getString(R.string.menu_podcast))
                        }
                    }
                    R.drawable.ic_new_googlepodcast -> {
                        BibleUtils.openLink(this, "https://podcasts.google.com/?feed=aHR0cHM6Ly9hbmNob3IuZm0vcy8xMGJiNjFiNC9wb2RjYXN0L3Jzcw%3D%3D", getString(R.string.menu_podcast))
                    }
                    R.drawable.ic_new_podanchor -> {
                        BibleUtils.openLink(this, "https://anchor.fm/sample-podcast", getString(R.string.menu_podcast))
                    }
                    R.drawable.ic_new_deezer -> {
                        if (hasDeezerApp) {
                            val intentDeezer = Intent(Intent.ACTION_VIEW)
                            intentDeezer.data = Uri.parse("deezer://www.deezer.com/show/929752");
                            intentDeezer.putExtra(
                                Intent.EXTRA_REFERRER,
                                Uri.parse("android-app://$packageName")
                            );
                            startActivity(intentDeezer);
                        } else {
                            BibleUtils.openLink(this, "https://www.deezer.com/br/show/929752", getString(R.string.menu_podcast))
                        }
                    }
                }
            }
    }

    /**
     * @return anchored adaptive banner size
     */
    private fun getAdSize(): AdSize {

        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // Before the first layout the container width is still 0, so the full screen width is used
        // instead.
        var adWidthPixels = findViewById<FrameLayout>(R.id.adViewPodcast)!!.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Pixels are converted to dp and truncated, for example a width of 1080 px at density
        // 2.625 gives 411.
        val adWidth = (adWidthPixels / density).toInt()
        // The returned size has the given width and a banner height chosen for the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadAd() {
        adView!!.adUnitId = getString(R.string.banner_devocionais)
        // The unit id and size are set before loadAd is called; getAdSize needs the container to
        // exist, which holds once the layout listener fires.
        adView!!.adSize = getAdSize ()

        val adRequest = AdRequest.Builder()
            .build()
        adView!!.loadAd(adRequest)
    }

    /**
     * Takes the activity explicitly, but it is always called with this same instance from the
     * layout listener.
     */
    private fun loadAdOnce(activity: PodcastActivity) {
        if (!activity.adRequested) {
            activity.adRequested = true
            activity.loadAd()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // For backup
        backupManager = BackupManager(this)

        // Shared preferences to save user modifications
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()

        // Check if is there ads or not
        noAds = prefs?.getBoolean("compra_noads", false)

        // Last mode
        mode = prefs!!.getInt("modo",0)

        // Last version selected by user that will be used
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))

        // Set theme from last mode
        if (mode >= 1)
            // setTheme has to run before super.onCreate and setContentView, or the inflated views
            // keep the default theme.
            setTheme(BibleUtils.themeForMode(mode, true))

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_podcast)

        // Ad
        if (noAds == false) {
            // Create an ad.
            adView = AdView(this)

            // Add the AdView to the view hierarchy. The view will have no size
            // until the ad is loaded.
            val layout = findViewById<FrameLayout>(R.id.adViewPodcast)
            // The AdView is added with no size and only takes space once an ad has loaded into it.
            layout!!.addView(adView)

            // Paint the ad container black once the ad has loaded
            adView!!.adListener = object : AdListener() {
                // The black background is applied only after a successful load, so an ad that
                // fails to load leaves the container unpainted.
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    val layout = findViewById<FrameLayout>(R.id.adViewPodcast)
                    layout!!.setBackgroundColor(Color.BLACK)
                }
            }

            // Load the ad once, after the container has been laid out
            val adContainer = findViewById<FrameLayout>(R.id.adViewPodcast)
            // Every layout pass calls loadAdOnce, and only the first call gets past the
            // adRequested check.
            adContainer!!.viewTreeObserver.addOnGlobalLayoutListener { this@PodcastActivity.loadAdOnce(this) }

        }

        loadPodcastList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_help, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            // adView stays null when ads are off, so the AdView is only destroyed when it was
            // created.
            adView!!.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuhelp -> {
                BibleUtils.openLink(
                    this,
                    "https://bible-app.example/podcast/",
                    getString(R.string.menu_podcast)
                )
                return true
            }
            android.R.id.home -> {
                // The toolbar's home arrow behaves like the system back button.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Pause the AdView.
        if(adView!=null)
            // Pausing the AdView stops its work while the activity is not in the foreground.
            adView!!.pause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Resume the AdView.
        if(adView!=null)
            // Resuming happens after super.onResume, the reverse of the order used in onPause.
            adView!!.resume()
    }

}
