package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import app.main.MainCardAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.db.BibleDatabaseHelper
import kotlin.properties.Delegates
import app.model.PlanInfo
import app.model.VerseItem
import utils.BibleUtils
import views.ViewIds

class NewPlanoTexto : AppCompatActivity() {

    private var versionId = "acf"
    private var bookCode: String = "01O"
    private var chapter = 1
    private lateinit var audioBaseUrl: String
    private lateinit var backgroundId: String
    private lateinit var audioFiles: List<String>

    private var languageCode: String? = null
    private lateinit var database: BibleDatabaseHelper

    lateinit var bookTitles: Array<String>
    lateinit var bookNames2: Array<String>
    lateinit var noteCounts: Array<Int?>
    lateinit var verseMarks: Array<Int?>
    private lateinit var notesScrollView: ScrollView
    private var bookName: String? = null

    private var highlightColor: Int? = null
    private var backgroundColorId: Int? = null
    private var keepScreenOn: Int? = null
    private var chapterKey: String? = null
    private lateinit var adView: AdView
    private var adLoaded: Boolean = false
    private var bookAbbrev: String? = null
    private lateinit var context: Context
    private var preferences: SharedPreferences? = null

    private var verseTexts: List<String?> = ArrayList()
    private var typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private var verseItems: List<VerseItem>? = null
    private var verseCount = 0
    private lateinit var bookmarks: java.util.ArrayList<Int>
    private var audioReady = false
    private var analytics: FirebaseAnalytics? = null

    private var audioPrepared = false
    private var playbackState: PlaybackStateCompat? = null
    private var mediaCallback: MediaCallback? = null

    private var verseAdapter: MainCardAdapter? = null
    private lateinit var videoId: String
    companion object {
        // Assigned when the class is initialized
        var MAX_VERSES: Int by Delegates.notNull()
            private set
        lateinit var TAG: String
            private set

        private fun onScheduledUpdate(instance: NewPlanoTexto) = instance.updateProgress()

        // ── Listeners topbar e playBar ──
        private fun onBackClick(instance: NewPlanoTexto, it: View) = instance.copyVerses()
        private fun onMenuClick(instance: NewPlanoTexto, it: View) = instance.showBuyDialog()
        private fun onStopClick(instance: NewPlanoTexto, it: View) = instance.addBookmark()
        private fun onVideoClick(instance: NewPlanoTexto, it: View) = instance.playVideo()
        private fun onHideClick(instance: NewPlanoTexto, it: View) = instance.hideAudioBar()
        private fun onAudioClick(instance: NewPlanoTexto, it: View) = instance.shareExplanation()
        private fun onAudioToggle(instance: NewPlanoTexto, it: View) = instance.toggleAudioPlayer()
        private fun onPrevClick(instance: NewPlanoTexto, it: View) = instance.goToPrevious()
        private fun onNextClick(instance: NewPlanoTexto, it: View) = instance.copyCommentary()
        private fun onTouchAudio(instance: NewPlanoTexto, it: View?, e: MotionEvent?): Boolean {
            // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Each one clicks play/pause once.
            if (e?.action == 1) instance.findViewById<ImageButton>(ViewIds.playPauseButton).performClick()
            if (e?.action == 0) instance.findViewById<ImageButton>(ViewIds.playPauseButton).performClick()
            // The event is still passed to the view. When there is no view it counts as handled.
            return it?.onTouchEvent(e) ?: true
        }

        // ── Listeners dos diálogos ──
        private fun onShareDismiss(instance: NewPlanoTexto, dialog: DialogInterface) = instance.refreshVerses()
        private fun onDialogDismiss(instance: NewPlanoTexto, dialog: DialogInterface) = instance.refreshVerses()

        // ── loadAds ──
        private fun loadAdOnce(instance: NewPlanoTexto) {
            // The flag is set before loading, so later calls never request a second banner.
            if (!instance.adLoaded) {
                instance.adLoaded = true
                instance.loadBannerAd()
            }
        }

        private fun shareVerse(
            bookCode3: String, chapter3: String, verse3: String,
            instance: NewPlanoTexto,
            fullMsg: String, shortMsg: String, shareVerse: String,
            dialog: DialogInterface,
            which: Int
        ) {
            val bundle = Bundle()
            bundle.putString("item_id", bookCode3 + "_" + chapter3 + "_" + verse3)
            bundle.putString("content_type", "versiculomain")
            bundle.putString("versionsid", instance.versionId)

            // which is the index of the chosen dialog item: 0 Facebook, 1 WhatsApp, 2 Image, 3
            // Other.
            if (which == 0) {
                android.util.Log.i("Facebook", "Entrei no log do Facebook")
                bundle.putString("method", "Facebook")
                if (r9.a_2.k.d(q9.f_2::class.java)){
                    android.util.Log.i("Facebook", "Entrei no log do Facebook 2")
                    com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ParseTextTask().execute(fullMsg)
                }
            }
            if (which == 1) {
                bundle.putString("method", "WhatsApp")
                val share = Intent()
                share.setAction(Intent.ACTION_SEND)
                share.putExtra(Intent.EXTRA_TEXT, shortMsg + "\n https://bible-share.example/app/" + instance.versionId + "/" + bookCode3 + "/" + chapter3 + "/" + verse3)
                share.setType("text/plain")
                // Limits the share to WhatsApp. If it is not installed, startActivity throws and
                // the share is dropped without notice.
                share.setPackage("com.whatsapp")
                try {
                    instance.startActivity(share)
                }catch (ex: Exception){}
            }
            if (which == 2) {
                bundle.putString("method", "Image")
                val shareImageIntent = Intent(instance, ShareImageActivity::class.java)
                shareImageIntent.putExtra("livrod", bookCode3)
                shareImageIntent.putExtra("capd", chapter3)
                shareImageIntent.putExtra("verd", verse3)
                shareImageIntent.putExtra("sver", shareVerse)
                instance.startActivity(shareImageIntent)
            }
            if (which == 3) {
                bundle.putString("method", "Other")
                val share = Intent(Intent.ACTION_SEND)
                share.setType("text/plain")
                share.putExtra(Intent.EXTRA_TEXT, fullMsg)
                try {
                    // The chooser lets the user pick any app that accepts plain text.
                    instance.startActivity(Intent.createChooser(share, instance.getString(com.pelnevio.bibleoffline_pt_ra.R.string.share)))
                } catch (e: java.lang.Exception) {
                }
            }
            // Logged for every index, and for other indexes no method is set. analytics must be
            // non-null here.
            instance.analytics!!.logEvent("share", bundle)
            instance.refreshVerses()
        }
    }

    private fun hideAudioBar() {
        hScrollCores.visibility = View.GONE
        // Only the "apostolica" version also hides the notes panel.
        if (versionId.contentEquals("apostolica")) notesScrollView.visibility = View.GONE
        // Each button is shown only if it was gone, and is made clickable again because it may
        // have been disabled.
        if (fabVol.visibility == View.GONE) {
            fabVol.show()
            fabVol.isClickable = true
        }
        if (fabAva.visibility == View.GONE) {
            fabAva.show()
            fabAva.isClickable = true
        }
        animateReelButton(true)
        refreshVerses()
    }

    private fun showSeekBar() {
        findViewById<ProgressBar>(ViewIds.audioLoading).visibility = View.GONE
        findViewById<SeekBar>(ViewIds.audioSeekBar).visibility = View.VISIBLE
    }

    private fun getAdSize(): AdSize {
        val display = if (windowManager != null) windowManager.defaultDisplay else null
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        // This value is the screen density, not a width. Dividing by it turns pixels into dp: 1080
        // px at density 2.625 gives 411 dp.
        val widthPixels = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(ViewIds.adContainer).width.toFloat()
        // The container reports width 0 before layout, so the full screen width is used then.
        if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / widthPixels).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun highlightVerse(currentPosition: Int) {

        try {
            // currentPosition is in milliseconds and the verse times are in seconds, so 12500 ms
            // becomes 12.5. With times "0", "10.2" and "15.0", the first time above 12.5 is at
            // index 2, so index 2 gets the bar.
            val timeLimit = currentPosition * 0.001
            for (index in verseTexts.indices) {
                val nextString = verseTexts[index]
                // A leading byte-order mark is stripped before parsing. A null entry becomes the
                // text "null", and parsing that throws. Any throw ends the whole pass silently
                // with the highlight left as it was.
                val theTime = nextString?.replace("\uFEFF", "").toString()
                val tempo = java.lang.Double.parseDouble(theTime)
                if (timeLimit < tempo) {
                    if (index < verseTexts.size) {
                        indexes[index] = 1
                        if (verseItems!!.get(index).visibilidade != View.GONE) {
                            // verseCount must not exceed verseItems' size. If it does, get throws
                            // inside the try and the pass stops.
                            for (j in 0 until verseCount) {
                                if (j == index) {
                                    verseItems!!.get(j).audiobar = View.VISIBLE
                                } else {
                                    verseItems!!.get(j).audiobar = View.INVISIBLE
                                }
                            }
                            verseAdapter?.notifyDataSetChanged()
                            // Scrolls only when the highlighted row is not already fully shown, so
                            // playback does not keep jerking the list.
                            if (!isVerseVisible(index)) {
                                el.b_2.b(this, null, ScrollLauncher(index, this))
                            }
                        }
                    }
                    break
                }
            }
        } catch (ex: Exception) {}
    }

    private fun isVerseVisible(i: Int): Boolean {
        try {
            val recyclerView = findViewById<RecyclerView>(ViewIds.verseList)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val first = layoutManager.Z1()
            val v_now = layoutManager.D(i)
            val v_pri = layoutManager.D(first)
            // A row that is not laid out gets top -100 and bottom -50. That fails the check below,
            // so such a row counts as not visible.
            val imini_t = v_now?.top ?: -100
            val iend = v_now?.bottom ?: -50
            val ipri_t = v_pri?.top ?: 0
            val ipri_b = findViewById<LinearLayout>(ViewIds.audioPanel).top
            // A row is visible when its top is at or below the first visible row's top and its
            // bottom is at or above the audio panel's top. Any exception counts as not visible.
            if (imini_t >= ipri_t && iend <= ipri_b) return true// view is visible
        }catch (e: java.lang.Exception){}
        return false // view not is visible
    }

    private fun getCurrentPosition(): Int {
        // Returns 0 until a playback state has been received.
        if (playbackState == null) return 0
        // Atualiza o estado
        updatePlaybackState(MediaControllerCompat.getMediaController(this).playbackState)
        var currentPosition = playbackState?.position ?: 0L
        if (playbackState != null &&
            playbackState!!.state == PlaybackStateCompat.STATE_PLAYING) {
            // Calcule o deslocamento de tempo desde a última atualização
            val timeDiff = (SystemClock.elapsedRealtime() - (playbackState?.lastPositionUpdateTime ?: 0L)).toInt()
            // Adds the time since the last state update, scaled by speed. With position 40000,
            // 1000 ms elapsed and speed 1.0, the result is 41000. The speed is truncated to Int,
            // so 1.5 counts as 1 and 0.5 as 0.
            currentPosition += (timeDiff * (playbackState?.playbackSpeed?.toInt() ?: 0)).toLong()
        }

        return currentPosition.toInt()
    }

    private fun showProgressBar() {
        findViewById<ProgressBar>(ViewIds.audioLoading).visibility = View.VISIBLE
        findViewById<SeekBar>(ViewIds.audioSeekBar).visibility = View.GONE
    }

    private fun fetchReelVerses() {
        // The list is cleared first so that when reels are disabled or unsupported, no stale
        // chapter numbers remain.
        bookmarks.clear()
        // Default is true, so only an explicit false turns reels off.
        if (preferences?.getBoolean("rreels", true) == false) return
        if (!BibleUtils.isPortuguese(versionId)) return

        val ri = FirebaseRemoteConfig.getInstance()
        // An empty remote value is replaced by "{}" so the parse gets valid JSON.
        val json = if (ri.getString("biblereels").isNotEmpty()) ri.getString("biblereels") else "{}"
        val ip: PlanInfo = sh.e_2().i(json, PlanInfo::class.java)
        for (key in ip.string_cod) {
            // Keys look like book_chapter_verse, for example "01O_3_16", which adds 16. The
            // trailing underscore keeps chapter 1 from matching chapter 10.
            if (key.startsWith(bookCode + "_" + chapter + "_")) {
                // Split the key into parts
                val parts = key.split("_")
                if (parts.size >= 3) {
                    bookmarks.add(parts[2].toInt()) // Add the bookmark as an integer
                }
            }
        }
    }

    private fun loadBannerAd() {
        findViewById<FrameLayout>(ViewIds.adContainer).visibility = View.VISIBLE

        adView.adUnitId = getString(com.pelnevio.bibleoffline_pt_ra.R.string.banner_principal)
        adView.adSize = getAdSize()
        Log.v("Ads AdSize", getAdSize().toString())
        val adRequest = AdRequest.Builder()
            .build()
        adView.loadAd(adRequest)
    }

    private fun showAudioPanel() {
        Log.v("PlanAudio", "audioBIGAnimation")
        findViewById<LinearLayout>(ViewIds.audioPanel).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.topBar).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.titleText).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.audioButton).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.subtitleText).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(ViewIds.controlsLayout).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.saveButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.downloadButton).visibility = View.INVISIBLE

        findViewById<ImageButton>(ViewIds.nextButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.closeButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.previousButton).visibility = View.GONE
        if (fabAva.visibility == View.VISIBLE) fabAva.hide()
        if (fabVol.visibility == View.VISIBLE) fabVol.hide()
        animateReelButton(false)

    }

    private fun animateReelButton(expand: Boolean) {
        // Only an id longer than one character shows the video button. An empty id always hides
        // it, even when expand is true.
        if (videoId.length > 1) {
            if (expand) fabVideo.show() else fabVideo.hide()
        } else {
            fabVideo.hide()
        }
    }

    private fun closeAudioPanel() {
        Log.v("PlanAudio", "audioCLOSEAnimation")
        val mainLayout = findViewById<LinearLayout>(ViewIds.audioPanel) // LinearLayout principal
        Log.v("PlanAudio", mainLayout.visibility.toString())
        mainLayout.visibility = View.GONE
        Log.v("PlanAudio", "audioCLOSEAnimation GONE")
        Log.v("PlanAudio", mainLayout.visibility.toString())
        findViewById<LinearLayout>(ViewIds.topBar).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.titleText).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.audioButton).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.subtitleText).visibility = View.VISIBLE

        findViewById<ImageButton>(ViewIds.nextButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.closeButton).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.previousButton).visibility = View.GONE

        findViewById<ConstraintLayout>(ViewIds.controlsLayout).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.saveButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.downloadButton).visibility = View.INVISIBLE

        if (fabAva.visibility == View.VISIBLE) fabAva.show()
        if (fabVol.visibility == View.VISIBLE) fabVol.show()
        animateReelButton(true)
    }

    private fun playVideo() {
        // Create an intent to open YouTube
        val intent = ne.c_2.e(this, videoId)
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // No app can handle the intent: fall back to the link
            BibleUtils.openLink(this, "https://youtu.be/" + videoId, livros[BibleUtils.getBookIndex(bookCode)] + " " + chapter)
        }
    }

    private fun playAudio(mediaController: MediaControllerCompat) {
        audioBaseUrl = BibleUtils.getBaseUrl() + "/audio/"
        // Example: <server>/audio/acf/<backgroundId>/01O_1.mp3. backgroundId must be assigned
        // before this runs.
        val audioFileToPlay = "$audioBaseUrl$versionId/$backgroundId/${bookCode}_$chapter.mp3"

        // Paused resumes, none starts the chapter from its URL, and playing pauses. Buffering,
        // stopped and other states do nothing.
        when (mediaController.playbackState.state) {
            PlaybackStateCompat.STATE_PAUSED -> {
                mediaController.transportControls.play()
            }
            PlaybackStateCompat.STATE_NONE -> {
                try {
                    val mediaBundle = Bundle()
                    mediaBundle.putBoolean("noplaylist", true)
                    mediaController.transportControls.playFromMediaId(audioFileToPlay, mediaBundle)
                    // The panel opens only after playFromMediaId returns without throwing.
                    showAudioPanel()
                } catch (ex: Exception) {}
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                mediaController.transportControls.pause()
            }
        }
    }

}
