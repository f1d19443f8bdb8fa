/*
 * Shows a vertically paged feed of short verse videos, one per day of the year, with native ad
 * slots mixed in. onCreate reads preferences and intent extras, then on a background thread
 * loadRemoteConfig parses the remote list of codes and rebuildList turns it into MediaItem entries
 * that start at today's (or the requested) code and wrap round to the start of the year. Back on
 * the UI thread setupPager hands that list to ReelsAdapter, which reports each prepared player
 * into players. onPause, onResume and onDestroy act on those players, matching them to the pager's
 * current page.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.reels

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.databinding.ActivityReelsBinding
import com.google.gson.Gson
import app.model.MediaItem
import app.model.PlanInfo
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.reels.ReelsAdapter
import app.reels.VideoPlaybackEvent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ReelsActivity : AppCompatActivity() {

    // ===== Campos que outros arquivos podem usar =====
    lateinit var livros: Array<String>

    // ===== Preferência / estado =====
    private var preferences: SharedPreferences? = null
    private var backupManager: BackupManager? = null
    /**
     * Taken once in onCreate and used only to clear the firstreels flag.
     */
    private var preferencesEditor: SharedPreferences.Editor? = null

    private lateinit var binding: ActivityReelsBinding
    private lateinit var adapter: ReelsAdapter

    private var noAds: Boolean = false
    /**
     * Theme mode from the "modo" preference; values of 1 or more pick a theme before
     * super.onCreate.
     */
    private var mode: Int = 0
    /**
     * Assigned only when page 0 is shown while firstRun holds; startRocketAnimation is posted
     * after the assignment, so the lateinit is set by then.
     */
    private lateinit var rocketAnimation: AnimationDrawable

    /**
     * This same list instance is given to ReelsAdapter, so it is fully built before setupPager
     * runs.
     */
    private var items = ArrayList<MediaItem>()
    /**
     * Position i in this list is read as day i of the year counted from 1 January; each entry is
     * expected as book_chapter_verse.
     */
    private var codes: List<String> = ArrayList()

    private var linguaBan: String = "acf"
    /**
     * Filled by the adapter callback as videos get prepared; used for pause, resume and release.
     */
    private val players = ArrayList<VideoPlaybackEvent>()
    /**
     * Built from intent extras; if it equals one of the codes, the feed starts at that code
     * instead of today.
     */
    private var lastKey: String = ""
    /**
     * -1 means no code matched lastKey, so rebuildList falls back to today's day of year.
     */
    private var currentIndex: Int = -1
    private val TAG = "TAG_REELS"

    /**
     * Overwritten from remote config in addAdPlaceholders.
     */
    private var reelsInterval: Int = 4
    private var firstRun: Boolean = true

    // ===== Firebase Remote Config =====
    private fun loadRemoteConfig() {
        // Runs inside doAsync, off the main thread, and only reads values already held by Remote
        // Config.
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val text = if (mFirebaseRemoteConfig.getString("biblereels").isEmpty()) ""
        else mFirebaseRemoteConfig.getString("biblereels")

        // Gson returns null for empty input, so a missing "biblereels" value leaves codes as it
        // was, which is an empty list on first load.
        val plan = Gson().fromJson(text, PlanInfo::class.java)

        if (plan != null) codes = plan.string_cod

        // Reset before the scan; if lastKey appears more than once, the last matching index wins.
        currentIndex = -1
        codes.forEachIndexed { index, key ->
            if (key.contentEquals(lastKey)) currentIndex = index
        }
        rebuildList()
    }

    private fun rebuildList() {
        items.clear()
        val year = Calendar.getInstance()[Calendar.YEAR]
        val lastDayOfYear = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse("31/12/$year")
        val dayFormat = SimpleDateFormat("D", Locale.US)

        // Day-of-year of the last day of the year: 366 in a leap year, capped to 365 so every year
        // uses the same range. The range below is inclusive; it stops at the last code there is.
        var julianFinal = dayFormat.format(lastDayOfYear).toInt()
        if (julianFinal > 365) julianFinal = 365

        // Pattern "D" gives the 1-based day of year, so 1 February gives 32 and start index 31.
        var currentStartIndex = dayFormat.format(Date()).toInt() - 1
        if (currentIndex >= 0) currentStartIndex = currentIndex

        // With start 31 this adds indices 31..365 and then 0..30; with start 0 the second call
        // gets 0..-1 and adds nothing.
        addReelsRange(currentStartIndex, julianFinal)
        addReelsRange(0, currentStartIndex - 1)

        if (!noAds) addAdPlaceholders()
    }

    private fun addReelsRange(start: Int, end: Int) {
        val msYear = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val year = Calendar.getInstance()[Calendar.YEAR]
        val firstDayOfYear = msYear.parse("01/01/$year")

        for (i in start..end) {
            // Both ranges stop at the first index past the end of codes.
            val key = codes.getOrNull(i) ?: break
            val baseUrl = BibleUtils.getBaseUrl()
            val reels = "$baseUrl/reels/pt/mov/$key.mp4"
            val thumb = "$baseUrl/reels/pt/img/$key.jpg"

            val parts = key.split("_").toTypedArray()
            // A code not split into exactly three parts is skipped, but later items still take
            // their date from their own index i.
            if (parts.size != 3) continue

            val book = parts[0]
            val chapter = parts[1]
            val verse = parts[2]

            val bookName = livros[BibleUtils.getBookIndex(book)]
            val verseRef = "$bookName $chapter:$verse"

            // The label date comes from the code's index i, not from the current date, so a code
            // opened from lastKey keeps its own day label.
            val date = BibleUtils.addDays(firstDayOfYear, i)
            val dayStr = SimpleDateFormat("dd", Locale.getDefault()).format(date)
            val monthStr = SimpleDateFormat("MMM", Locale.getDefault()).format(date)

            // The final false marks a video entry; addAdPlaceholders uses true for ad slots.
            items.add(MediaItem(verseRef, reels, thumb, "", "$dayStr - $monthStr", key, book, chapter, verse, false))
        }
    }

    private fun addAdPlaceholders() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        reelsInterval = mFirebaseRemoteConfig.getLong("reelsnativeads").toInt()
        var i = mFirebaseRemoteConfig.getLong("reelsnativeadsstart").toInt()

        // The list grows while ads are inserted, so the bound is checked on every pass
        while (i <= items.size) {
            // Example: start 3, interval 4 and 10 items insert at 3, 7 and 11, then stop at 15
            // because the list has 13 items; the <= bound also allows an insert at the very end.
            items.add(i, MediaItem("", "", "", "", "", "", "", "", "", true))
            i += reelsInterval
        }
    }

    private fun setupPager() {
        adapter = ReelsAdapter(this, this, items, object : ReelsAdapter.VideoPreparedListener {
            override fun onVideoPrepared(exoPlayerItem: VideoPlaybackEvent) {
                // Every prepared player is kept here until onDestroy releases it.
                players.add(exoPlayerItem)
            }
        })
        binding.viewPager.adapter = adapter

        binding.viewPager.registerOnPageChangeCallback(object :
            androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The tutorial overlay is shown only on page 0, and only while firstRun is true
                // for this session.
                if (position == 0) {
                    if (firstRun) {
                        binding.tutorialLayout.visibility = View.VISIBLE
                        binding.tutorialLayout.setOnClickListener { this@ReelsActivity.hideTutorialOnClick(it) }
                        binding.tutorialAnimation.setBackgroundResource(R.drawable.reelstutorialanim)

                        // The cast holds only if reelstutorialanim is an animation drawable.
                        rocketAnimation = binding.tutorialAnimation.background as AnimationDrawable

                        binding.tutorialAnimation.setOnClickListener { this@ReelsActivity.hideTutorialOnSecondClick(it) }
                        // Posted so the animation starts after the view has been laid out.
                        binding.tutorialAnimation.post { startRocketAnimation() }
                    } else {
                        binding.tutorialLayout.visibility = View.GONE
                    }
                } else {
                    binding.tutorialLayout.visibility = View.GONE
                }
            }
        })
    }

    private fun hideTutorialOnClick(view: View) {
        binding.tutorialLayout.visibility = View.GONE
    }

    private fun hideTutorialOnSecondClick(view: View) {
        binding.tutorialLayout.visibility = View.GONE
    }

    private fun startRocketAnimation() {
        rocketAnimation.start()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        preferencesEditor = preferences?.edit()

        // Falls back to the bundled versaob string when the preference is missing; the value
        // selects the book names.
        linguaBan = preferences?.getString("versaob", getString(R.string.versaob)).toString()

        livros = BibleUtils.getBookNames(linguaBan, this)
        mode = preferences?.getInt("modo", 0) ?: 0
        noAds = preferences?.getBoolean("compra_noads", false) ?: false
        firstRun = preferences?.getBoolean("firstreels", true) ?: true

        val extras = intent.extras
        if (extras != null) {
            try {
                // Joins book, chapter and verse with underscores to match the code format used in
                // codes.
                lastKey = "${extras.getString("livrod", "")}_" +
                        "${extras.getInt("capd", 1)}_" +
                        extras.getString("verd", "")
            } catch (e: Exception) {
                android.util.Log.v(TAG, "Erro OnCreate")
            }
        }

        // The theme has to be set before super.onCreate inflates anything.
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, false))
        super.onCreate(savedInstanceState)

        binding = ActivityReelsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Parsing and list building run in the background; the adapter is created only afterwards
        // on the UI thread, so it never sees a half-built list.
        doAsync {
            loadRemoteConfig()
            uiThread {
                setupPager()
                binding.progressBar.visibility = View.GONE
            }
        }

        title = ""
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = ""
        val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)!!
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
        supportActionBar!!.setHomeAsUpIndicator(upArrow)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (firstRun) {
            // The flag is cleared at once, so the next launch skips the tutorial, while the
            // firstRun field stays true for this session.
            preferencesEditor?.putBoolean("firstreels", false)
            preferencesEditor?.apply()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases every player the adapter reported and destroys any native ad attached to it.
        if (!players.isEmpty()) {
            for (item in players) {
                val exo: ExoPlayer? = item.exoPlayer
                exo?.stop()
                exo?.clearMediaItems()
                exo?.release()
                item.nativeAd?.destroy()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed(); true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    public override fun onPause() {
        super.onPause()
        var position = -1
        // Only the player whose position equals the pager's current page is paused; the others are
        // left as they are.
        for ((index, item) in players.withIndex()) {
            if (item.position == binding.viewPager.currentItem) {
                position = index
                break
            }
        }
        var exo: ExoPlayer?
        if (position != -1) {
            exo = players[position].exoPlayer
            exo?.pause()
            exo?.setPlayWhenReady(false)
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        adapter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onResume() {
        super.onResume()
        var position = -1
        for ((index, item) in players.withIndex()) {
            if (item.position == binding.viewPager.currentItem) {
                position = index
                break
            }
        }
        var exo: ExoPlayer?
        if (position != -1) {
            exo = players[position].exoPlayer
            // When the isFoto preference is set, playback is not restarted on resume.
            if (!(preferences?.getBoolean("isFoto", false) ?: false) && exo != null) {
                exo.playWhenReady = true
                exo.play()
            }
        }
    }
}
