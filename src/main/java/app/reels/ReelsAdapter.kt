/*
 * Drives a vertical feed in which each item is either a looping video card or a native ad card,
 * chosen by the item's isAds flag. Video cards show a title, a Bible passage read from the local
 * database, and either the playing video or its thumbnail photo. Two stored preferences, isMute
 * and isFoto, are read at bind and attach time and written by the card buttons, so every card
 * follows the same choice. Share and download buttons copy the photo or the downloaded video to
 * other apps or to the gallery, with downloads running on a background thread. Older Android
 * versions first ask for storage permission and resume the save in onRequestPermissionsResult.
 */
package app.reels

import android.Manifest
import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.database.SQLException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.reels.ReelsActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import app.db.BibleDatabaseHelper
import app.databinding.ListVideoBinding
import app.databinding.UnifiedAdBinding
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.util.EventLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL

/**
 * Every position in videos becomes one card, so getItemCount and getItemViewType both index this
 * list directly. The adapter also acts as the permission-result callback, because a download
 * started from a card may have to wait for the user to grant storage access.
 */
class ReelsAdapter(
        private val activity: ReelsActivity,
        private val context: Context,
        private val videos: ArrayList<app.model.MediaItem>,
        private val videoPreparedListener: VideoPreparedListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ActivityCompat.OnRequestPermissionsResultCallback {
    private val tag = "TAG_REELS"
    /**
     * Holds the player made most recently in onCreateViewHolder; each new holder overwrites it,
     * and onViewRecycled releases whatever it holds at that moment.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Both the preferences and their editor are re-fetched on every onCreateViewHolder call; they
     * stay null until the first holder is created, so the null-safe reads before that fall back to
     * false.
     */
    private var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Set to true while onBindViewHolder runs. The click and check listeners return early while it
     * is true, so the check calls that bind makes itself do not write preferences.
     */
    private var isBinding = false
    private var isMuted = false
    /**
     * Unmuted playback volume, copied from a freshly built player in onCreateViewHolder; muting
     * passes 0f instead of changing this value.
     */
    private var volume = 1.0f
    private val batchSize = 5
    /**
     * View type codes returned by getItemViewType and compared against holder.itemViewType in the
     * lifecycle callbacks.
     */
    private val videoViewType = 0
    private val adViewType = 1
    /**
     * Request codes that let onRequestPermissionsResult tell a pending video download apart from a
     * pending image save.
     */
    private val videoPermissionRequestCode = 0
    private val imagePermissionRequestCode = 1
    /**
     * Targets of the last download tap. They are remembered so the save can run once permission is
     * granted, and each new tap overwrites them.
     */
    private var lastVideoUrl: URL? = null
    private var lastProgressBar: ProgressBar? = null
    private var lastImageView: ImageView? = null


    /**
     * Attached only to native ads whose media has video content; on video end it just calls the
     * base implementation.
     */
    private class AdVideoLifecycleCallback : VideoController.VideoLifecycleCallbacks() {
        override fun onVideoEnd() {
            super.onVideoEnd()
        }
    }

    /**
     * Owns one video card and the player shown in its playerView. The constructor's player is
     * replaced, after being released, on the first setVideoPath call.
     */
    class VideoViewHolder(
            val binding: ListVideoBinding,
            val context: Context,
            private var exoPlayer: ExoPlayer,
            private var videoPreparedListener: VideoPreparedListener,
    ) : RecyclerView.ViewHolder(binding.root) {

        private val tag = "TAG_REELS 2"


        /**
         * Shared by each player this holder builds, because setVideoPath adds it to every new
         * instance.
         */
        private val playerListener = object : Player.Listener {
            override fun onPlayerErrorChanged(e: PlaybackException?) {
                super.onPlayerErrorChanged(e)
                Log.v(tag, "error 2 - " + e?.localizedMessage)
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                Toast.makeText(context, context.getString(R.string.reels_problem_video), Toast.LENGTH_SHORT).show()
            }

            // Shows the loading bar while buffering and hides it once ready. Idle and ended states
            // leave it as it is.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        binding.loadingBar.visibility = View.GONE
                    }
                    Player.STATE_BUFFERING -> {
                        binding.loadingBar.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Stops the card and rewinds it to the default position, so the next play starts from
         * there instead of resuming.
         */
        fun pausePlayback() {
            exoPlayer.setPlayWhenReady(false)
            exoPlayer.seekToDefaultPosition()
            exoPlayer.pause()
        }

        /**
         * Called once per bind. It always builds a fresh player, so a recycled holder never keeps
         * the previous item's media, state or listeners.
         */
        fun setVideoPath(url: String, volume: Float) {
            Log.v(tag, "setVideoPath - $url")
            // Releasing before reassigning frees the decoder resources of the old player; only the
            // new instance is kept in this holder.
            exoPlayer.release()
            exoPlayer = ExoPlayer.Builder(context).build();
            exoPlayer.addAnalyticsListener(EventLogger())
            exoPlayer.trackSelectionParameters = DefaultTrackSelector.Parameters.Builder(context).setForceHighestSupportedBitrate(false).build()
            exoPlayer.addListener(playerListener)
            binding.playerView.player = exoPlayer
            // Landscape uses FIT, which letterboxes the whole frame. Portrait uses FILL, which
            // stretches the video to the view's size.
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            exoPlayer.seekTo(0L)
            // REPEAT_MODE_ONE loops the single item indefinitely, giving the reel behaviour
            // without any end-of-media handling.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE;
            val mediaItem: MediaItem = MediaItem.fromUri(url)
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.setVolume(volume)
            // Only the card at adapter position 0 starts playing during bind. Other cards start
            // when attached, through playWithVolume.
            if (absoluteAdapterPosition == 0) {
                exoPlayer.setPlayWhenReady(true)
                exoPlayer.play()
            }
            // Reports the new player and its position so the listener can track which player
            // belongs to which page. The ad slot of the event is null for video cards.
            videoPreparedListener.onVideoPrepared(VideoPlaybackEvent(exoPlayer, absoluteAdapterPosition, null))
        }

        /**
         * Seeking to the default position before play means each reattachment restarts the video
         * instead of resuming where it was paused.
         */
        fun playWithVolume(volume: Float) {
            exoPlayer.setPlayWhenReady(true)
            exoPlayer.seekToDefaultPosition()
            exoPlayer.setVolume(volume)
            exoPlayer.play()

        }

    }

    /**
     * Holds one native ad card and the ad currently shown in it.
     */
    class AdViewHolder(
            private val binding: UnifiedAdBinding,
            private val context: Context,
            private var videoPreparedListener: VideoPreparedListener,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun getBinding(): UnifiedAdBinding {
            return binding
        }

        private var currentAd: NativeAd? = null

        /**
         * The identity check keeps a repeated bind of the same ad from destroying the ad it is
         * about to keep. A different ad releases the old one before replacing it. The listener
         * then receives the ad with a null player.
         */
        fun bindAd(ad: NativeAd) {
            if (currentAd !== ad) currentAd?.destroy()
            currentAd = ad
            videoPreparedListener.onVideoPrepared(VideoPlaybackEvent(null, absoluteAdapterPosition, ad))
        }

    }

    /**
     * Runs once per new holder, not per bind. Each call rebuilds the backup manager and the
     * preferences editor and creates another player that overwrites the shared exoPlayer field.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        backupManager = BackupManager(context)
        preferences = context.getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = preferences?.edit()

        val viewHolder: RecyclerView.ViewHolder
        exoPlayer = ExoPlayer.Builder(context).build()
        exoPlayer?.addAnalyticsListener(EventLogger())
        // A newly built player reports its default volume, which becomes the unmuted level used by
        // all cards.
        volume = exoPlayer!!.volume
        // Any view type other than the ad type falls back to a video card, so an unexpected code
        // still produces a usable holder.
        if (viewType == videoViewType) {
            val binding = ListVideoBinding.inflate(LayoutInflater.from(context), parent, false);
            viewHolder = VideoViewHolder(binding, context, exoPlayer!!, videoPreparedListener)
        } else if (viewType == adViewType) {
            val adBinding = UnifiedAdBinding.inflate(LayoutInflater.from(context), parent, false);
            viewHolder = AdViewHolder(adBinding, context, videoPreparedListener)
        } else {
            val binding = ListVideoBinding.inflate(LayoutInflater.from(context), parent, false);
            viewHolder = VideoViewHolder(binding, context, exoPlayer!!, videoPreparedListener)
        }
        return viewHolder
    }


    override fun getItemCount(): Int {
        return videos.size
    }

    /**
     * Ad items get the ad layout; every other item, including one whose flag is false, gets the
     * video layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = videos[position]
        if (item.isAds) {
            return adViewType
        } else {
            return videoViewType
        }
    }

    /**
     * Playback is started here rather than in bind, so a card plays only while its view is on
     * screen. The mute and photo preferences are reread each time, so a change made on one card
     * applies to the next card shown.
     */
    override fun onViewAttachedToWindow(viewHolder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(viewHolder)

        if (viewHolder.itemViewType == videoViewType) {
            viewHolder as VideoViewHolder
            Log.v(tag, "onViewAttachedToWindow " + viewHolder.binding.titleText.text)
            // The muted state only changes the volume passed to playWithVolume and the icon. The
            // stored unmuted volume is kept for when sound is turned back on.
            isMuted = preferences?.getBoolean("isMute", false) ?: false
            var volume = this.volume
            if (isMuted) {
                volume = 0f
                viewHolder.binding.soundButton.setImageResource(R.drawable.ic_volume_off)
            } else {
                viewHolder.binding.soundButton.setImageResource(R.drawable.ic_volume_up)
            }
            // In photo mode the video is paused and rewound but kept prepared, so switching back
            // can play it without loading it again.
            val isFoto = preferences?.getBoolean("isFoto", false) ?: false
            if (isFoto) {
                viewHolder.pausePlayback()
                viewHolder.binding.photoView.visibility = View.VISIBLE
                viewHolder.binding.playerView.visibility = View.GONE

                viewHolder.binding.mediaTypeGroup.check(R.id.fotoRadioButton);
            } else {
                viewHolder.playWithVolume(volume)
                viewHolder.binding.photoView.visibility = View.GONE
                viewHolder.binding.playerView.visibility = View.VISIBLE
                viewHolder.binding.mediaTypeGroup.check(R.id.videoRadioButton);
            }

        }
    }

    /**
     * Releases the recycled card's player. It also releases the adapter's most recently created
     * player, which may belong to a different holder than this one.
     */
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        super.onViewRecycled(viewHolder)
        if (viewHolder is VideoViewHolder) {
            viewHolder.binding.playerView.player?.release()
        }
        exoPlayer?.release()
    }

    /**
     * Pausing on detach keeps cards that have scrolled off screen from playing audio.
     */
    override fun onViewDetachedFromWindow(viewHolder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(viewHolder)
        if (viewHolder.itemViewType == videoViewType) {
            viewHolder as VideoViewHolder
            Log.v(tag, "onViewDetachedFromWindow " + viewHolder.binding.titleText.text)
            viewHolder.pausePlayback()

        }
    }

    /**
     * Video cards fill their text, prepare the player, apply the stored mute and photo choices,
     * and install the button listeners inside the isBinding window. Ad cards instead start a new
     * native ad load for the holder on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == videoViewType) {
            val videoViewHolder = holder as VideoViewHolder;
            val itemData = videos[position]
            videoViewHolder.binding.titleText.text = itemData.title
            // Missing book, chapter or verse fields fall back to "01O", "1" and "1", so the query
            // always gets non-null arguments.
            videoViewHolder.binding.bodyText.text = queryBibleVerse(context, itemData.livrocod ?: "01O", itemData.cap ?: "1", itemData.ver ?: "1")
            videoViewHolder.binding.headText.text = itemData.datetitle?.uppercase()
            // Everything from here down to the reset at the end of this branch is treated as
            // binding, so listener callbacks triggered synchronously by check() are ignored.
            isBinding = true

            isMuted = preferences?.getBoolean("isMute", false) ?: false
            var volume = this.volume
            if (isMuted) {
                volume = 0f
                videoViewHolder.binding.soundButton.setImageResource(R.drawable.ic_volume_off)
            } else {
                videoViewHolder.binding.soundButton.setImageResource(R.drawable.ic_volume_up)
            }

            // The player is prepared even in photo mode. A null media_url becomes an empty string
            // passed to the player.
            videoViewHolder.setVideoPath(itemData.media_url ?: "", volume)
            val isFoto = preferences?.getBoolean("isFoto", false) ?: false
            // Photo mode loads the thumbnail with Picasso, resized to fit photoView, and hides the
            // player. Video mode only toggles visibility, because playback starts on attach.
            if (isFoto == true) {
                Picasso.get().load(itemData.thumbnail).fit().into(videoViewHolder.binding.photoView);
                videoViewHolder.binding.photoView.visibility = View.VISIBLE
                videoViewHolder.binding.playerView.visibility = View.GONE
                videoViewHolder.binding.mediaTypeGroup.check(R.id.fotoRadioButton);
            } else {
                videoViewHolder.binding.photoView.visibility = View.GONE
                videoViewHolder.binding.playerView.visibility = View.VISIBLE
                videoViewHolder.binding.mediaTypeGroup.check(R.id.videoRadioButton);
            }


            // Tapping the passage toggles between one line and up to 100 lines. A one-line view
            // expands, and any other value collapses back to one line.
            videoViewHolder.binding.bodyText.setOnClickListener { view ->
                if ((view as TextView).maxLines == 1) {
                    view.maxLines = 100
                } else {
                    view.maxLines = 1
                }
            }
            // Switching mode updates this card immediately, stores isFoto for all cards, and asks
            // for a backup of the changed preferences. commit writes synchronously before
            // dataChanged runs.
            videoViewHolder.binding.mediaTypeGroup.setOnCheckedChangeListener { group, checkedId ->
                if (!isBinding) {
                    if (checkedId == R.id.videoRadioButton) {
                        videoViewHolder.binding.photoView.visibility = View.GONE
                        videoViewHolder.binding.playerView.visibility = View.VISIBLE
                        prefsEditor?.putBoolean("isFoto", false)
                        videoViewHolder.binding.playerView.player?.play()
                        Log.v(tag, "Clicquei video " + videoViewHolder.binding.titleText.text)
                    } else {
                        videoViewHolder.pausePlayback()
                        Picasso.get().load(itemData.thumbnail).fit().into(videoViewHolder.binding.photoView);
                        videoViewHolder.binding.photoView.visibility = View.VISIBLE
                        videoViewHolder.binding.playerView.visibility = View.GONE
                        prefsEditor?.putBoolean("isFoto", true)
                    }
                    prefsEditor?.commit()
                    backupManager?.dataChanged()
                }
            }

            // The button state comes from the stored isMute value, not from the icon. The stored
            // flag is flipped and only this card's player volume changes; other cards pick the new
            // value up when next bound or attached.
            videoViewHolder.binding.soundButton.setOnClickListener { view ->
                if (!isBinding) {
                    isMuted = preferences?.getBoolean("isMute", false) ?: false
                    if (isMuted == true) {
                        videoViewHolder.binding.soundButton.setImageResource(R.drawable.ic_volume_up)
                        videoViewHolder.binding.playerView.player?.setVolume(this.volume)
                        prefsEditor?.putBoolean("isMute", false)
                    } else {
                        videoViewHolder.binding.soundButton.setImageResource(R.drawable.ic_volume_off)
                        videoViewHolder.binding.playerView.player?.setVolume(0f)
                        prefsEditor?.putBoolean("isMute", true)
                    }
                    prefsEditor?.commit()
                    backupManager?.dataChanged()
                }
            }
            // Photo mode shares a snapshot of photoView as drawn on screen. Video mode downloads
            // the original file first and opens the share sheet only after the download finishes.
            videoViewHolder.binding.shareButton.setOnClickListener { view ->
                if (!isBinding) {

                    val isFoto = preferences?.getBoolean("isFoto", false) ?: false
                    if (isFoto) {
                        val bmp = captureView(videoViewHolder.binding.photoView)
                        shareImage(bmp)
                    } else {
                        val url = URL(itemData.media_url)
                        downloadAndShareVideo(url, videoViewHolder.binding.loadingBar)
                    }
                }
            }

            // Gallery saves need no permission from Android Q on, because MediaStore inserts into
            // the app's own entries. Below Q, a missing WRITE_EXTERNAL_STORAGE grant triggers a
            // request, and the remembered targets let the result callback finish the save.
            videoViewHolder.binding.downloadButton.setOnClickListener { view ->
                if (!isBinding) {
                    val isFoto = preferences?.getBoolean("isFoto", false) ?: false
                    if (isFoto) {
                        lastImageView = videoViewHolder.binding.photoView
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            saveImageToGallery(captureView(videoViewHolder.binding.photoView))
                        } else {
                            if (ContextCompat.checkSelfPermission(context,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestStoragePermission(imagePermissionRequestCode )
                            } else {
                                // Permission is granted, perform the image saving operation
                                saveImageToGallery(captureView(videoViewHolder.binding.photoView))
                            }
                        }
                    } else {

                        val url = URL(itemData.media_url)
                        // Kept before the permission branch, so onRequestPermissionsResult knows
                        // which URL and progress bar to use if the user has to grant access first.
                        lastVideoUrl = url
                        lastProgressBar = videoViewHolder.binding.loadingBar

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            downloadVideoToGallery(url, videoViewHolder.binding.loadingBar)
                        } else {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Permission is not granted, request it
                                requestStoragePermission(videoPermissionRequestCode)
                            } else {
                                // Permission is granted, perform the video download operation
                                downloadVideoToGallery(url, videoViewHolder.binding.loadingBar)
                            }
                        }
                    }
                }
            }
            // Listener installation is complete, so user taps from now on act normally.
            isBinding = false

        } else {

            // An ad video starts muted when the feed is muted, matching the stored isMute
            // preference.
            val videoOptions: com.google.android.gms.ads.VideoOptions = com.google.android.gms.ads.VideoOptions.Builder()
                    .setStartMuted(preferences?.getBoolean("isMute", false) ?: false)
                    .build()
            val adOptions = NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .setVideoOptions(videoOptions)
                    .build()
            val vh: AdViewHolder = holder as AdViewHolder
            try {
                val adRequest = AdRequest.Builder().build()
                // The ad unit id comes from a string resource. On success the loaded ad is bound
                // into this exact holder, even if the holder has since moved to another position.
                val builder = AdLoader.Builder(context, context.getString(R.string.banner_nativo_avancado))
                        .forNativeAd { ad: NativeAd ->
                            bindNativeAd(vh, ad)
                        }
                        .withAdListener(object : AdListener() {
                            override fun onAdClosed() {
                                super.onAdClosed()
                                Log.v(tag, "Fechei Ad")
                            }

                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                super.onAdFailedToLoad(loadAdError)
                                Log.v(tag, "Problema ao carregar ad $loadAdError")
                            }

                            override fun onAdImpression() {
                                super.onAdImpression()
                                Log.v(tag, "Imprimir Ad")
                            }

                            override fun onAdLoaded() {
                                super.onAdLoaded()
                                Log.v(tag, "Carreguei Ad")
                            }

                            override fun onAdClicked() {
                                super.onAdClicked()
                                Log.v(tag, "Cliquei AD")
                            }

                            override fun onAdOpened() {
                                super.onAdOpened()
                                Log.v(tag, "Abri Ad")
                            }
                        })
                        .withNativeAdOptions(adOptions)
                // The load is asynchronous; the ad reaches the card later through the forNativeAd
                // callback. The listener above only logs lifecycle events.
                builder.build().loadAd(AdRequest.Builder().build())
            } catch (e: OutOfMemoryError) {
                Log.v(tag, e.toString())
            }

        }
    }

    /**
     * Every video share writes to the same cache file name, so a new share overwrites the previous
     * download.
     */
    private fun downloadAndShareVideo(url: URL, bar: ProgressBar) {
        val cachePath = context.externalCacheDir
        val tempFile = File(cachePath, "toshare.mp4")
        // The content URI is built before the file exists; FileProvider only maps the path, so the
        // URI becomes readable once the download writes the file.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", tempFile)

        bar.visibility = View.VISIBLE

        // The download runs off the main thread. The task hides the bar on failure, or opens the
        // share sheet on success.
        doAsync(task = ShareVideoDownloadTask(url, tempFile, bar, uri, this))
    }

    /**
     * Draws the view into a bitmap of its current size. Bitmap.createBitmap throws if the width or
     * height is zero, so the view has to be laid out first.
     */
    private fun captureView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }


    /**
     * Writes the bitmap as a quality-100 JPEG to a fixed cache file and offers it through a share
     * chooser.
     */
    private fun shareImage(bitmap: Bitmap) {
        val cachePath = context.externalCacheDir
        val tempFile = File(cachePath, "toshare.jpg")

        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", tempFile)
        val shareIntent = Intent()
        val stream = FileOutputStream(tempFile)
        stream.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
        }

        shareIntent.apply {
            action = Intent.ACTION_SEND
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(uri, context.contentResolver.getType(uri))
            putExtra(Intent.EXTRA_STREAM, uri)

            type = "image/*"
        }

        val chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.share))

        // Each activity that can handle the chooser is granted read and write access to the URI in
        // advance, alongside the read flag carried by the intent.
        val resInfoList: List<ResolveInfo> = context.packageManager.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)

        for (resolveInfo in resInfoList) {
            val packageName: String = resolveInfo.activityInfo.packageName
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(chooserIntent)
    }

    /**
     * Copies a local video file into MediaStore under the given display name. Q and later place it
     * in Movies/<app name>. A null source path does nothing. A copy failure deletes the new entry,
     * shows a toast and returns. Any other exception is only logged. isMV picks video/quicktime
     * instead of video/mp4.
     */
    fun saveVideoToGallery(from: String?, isMV: Boolean, fileName: String) {
        try {
            var saved = false
            if (from != null) {
                val sdCard = Environment.DIRECTORY_MOVIES
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                values.put(MediaStore.Images.Media.TITLE, fileName)
                // The keys come from MediaStore.Images.Media, but these column names are shared by
                // all media types, so they are valid for the video table used below.
                values.put(MediaStore.Images.Media.MIME_TYPE, if (isMV) "video/quicktime" else "video/mp4")

                // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000;
                // for example, 5250 ms becomes 5 s.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "$sdCard/${context.getString(R.string.app_name)}")
                    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                    // IS_PENDING set to 1 hides the entry from other apps until the copy completes
                    // and the flag is cleared below.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1)
                } else {
                    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                }

                // Q and later insert into the primary external volume by name; older versions use
                // the legacy external video URI.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    context.contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                else context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

                if (uri != null) {
                    // A null descriptor skips the copy, but the entry is still marked finished and
                    // reported as saved below.
                    context.contentResolver.openFileDescriptor(uri, "w")?.use { pfd ->
                        try {
                            FileOutputStream(pfd.fileDescriptor).use { out ->
                                val file = File(from)
                                FileInputStream(file).use { fileInputStream ->
                                    val buf = ByteArray(8192)
                                    var len: Int = 0
                                    // Copies in chunks of 8192 bytes until read returns 0 or -1 at
                                    // end of file.
                                    while (fileInputStream.read(buf).also { len = it } > 0) {
                                        out.write(buf, 0, len)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.v(tag, e.toString())
                            Toast.makeText(context, "couldn't save the video", Toast.LENGTH_SHORT).show()
                            context.contentResolver.delete(uri, null, null)
                            return
                        }
                    }

                    // Clearing values and reusing them sends only IS_PENDING=0 on Q and later. On
                    // older versions the update carries an empty set. Failures of this update are
                    // ignored.
                    values.clear()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    try {
                        context.contentResolver.update(uri, values, null, null)
                    } catch (_: Exception) {

                    }
                    // The success toast shows only after a non-null insert, so a failed insert
                    // stays silent apart from the log.
                    saved = true
                }
            }
            if (saved) try {
                Toast.makeText(context, context.getString(R.string.reels_image_saved), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.v(tag, e.toString())
            }

        } catch (e: Exception) {
            Log.v(tag, e.toString())
        }
    }

    /**
     * Uses a uniquely named temp file in the external cache, so two downloads in parallel do not
     * write to the same file. VideoDownloadedCallback later copies it to the gallery and deletes
     * it.
     */
    private fun downloadVideoToGallery(url: URL, bar: ProgressBar) {
        val cachePath = context.externalCacheDir
        val tempFile = File.createTempFile("toshare", ".mp4", cachePath)
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", tempFile)

        bar.visibility = View.VISIBLE

        doAsync(task = VideoDownloadTask(url, tempFile, this, bar))
    }

    /**
     * The views are filled before the holder takes ownership of the ad, so bindAd's listener call
     * sees a card that is already populated.
     */
    private fun bindNativeAd(holder: AdViewHolder, ad: NativeAd) {
        populateNativeAdView(ad, holder.getBinding())
        holder.bindAd(ad)
    }

    /**
     * Registers each asset view with the NativeAdView and fills the views the ad provides. Missing
     * assets are hidden with INVISIBLE, which keeps their space, except the icon, which uses GONE
     * and gives up its space.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adBinding: UnifiedAdBinding) {
        Log.v(tag, nativeAd.advertiser.toString())
        Log.v(tag, nativeAd.starRating.toString())
        Log.v(tag, nativeAd.mediaContent.toString())
        // Set the media view.
        val adView = adBinding.root
        adView.mediaView = adBinding.mediaView

        // Set other ad assets.
        adView.headlineView = adBinding.headline
        adView.bodyView = adBinding.body
        adView.callToActionView = adBinding.callToAction
        adView.iconView = adBinding.icon
        adView.starRatingView = adBinding.rating

        adBinding.headline.text = nativeAd.headline

        // Media content is assigned only when present; otherwise mediaView keeps its previous
        // content.
        if (nativeAd.mediaContent != null) {
            adBinding.mediaView.mediaContent = nativeAd.mediaContent
        }

        if (nativeAd.body == null) {
            adBinding.body.visibility = View.INVISIBLE
        } else {
            adBinding.body.visibility = View.VISIBLE
            adBinding.body.text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adBinding.callToAction.visibility = View.INVISIBLE
        } else {
            adBinding.callToAction.visibility = View.VISIBLE
            adBinding.callToAction.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adBinding.icon.visibility = View.GONE
        } else {
            adBinding.icon.setImageDrawable(nativeAd.icon?.drawable)
            adBinding.icon.visibility = View.VISIBLE
        }

        if (nativeAd.store == null) {
            adBinding.store.visibility = View.INVISIBLE
        } else {
            adBinding.store.visibility = View.VISIBLE
            adBinding.store.text = nativeAd.store
        }

        if (nativeAd.price == null) {
            adBinding.price.visibility = View.INVISIBLE
        } else {
            adBinding.price.visibility = View.VISIBLE
            adBinding.price.text = nativeAd.price
        }

        // starRating is a Double, so it is converted to Float for the rating bar.
        if (nativeAd.starRating == null) {
            adBinding.rating.visibility = View.INVISIBLE
        } else {
            adBinding.rating.rating = nativeAd.starRating!!.toFloat()
            adBinding.rating.visibility = View.VISIBLE
        }


        // Called after every asset view is registered and filled, so the ad is attached to a fully
        // populated view.
        adView.setNativeAd(nativeAd)

        val mediaContent = nativeAd.mediaContent
        val vc = mediaContent?.videoController

        // Lifecycle callbacks are registered only when the ad has a video controller and its media
        // really contains video.
        if (vc != null && mediaContent?.hasVideoContent() == true) {
            vc.setVideoLifecycleCallbacks(AdVideoLifecycleCallback())
        }
    }

    /**
     * Returns the concatenated text of the matching verse rows, or an empty string. Prepare and
     * open failures are swallowed and the query is still attempted. Any exception during the query
     * keeps the text built so far.
     */
    private fun queryBibleVerse(context: Context, book_id: String, chapter: String, verse: String?): String {
        var text = ""
        val db = BibleDatabaseHelper(context)
        try {
            db.prepareDatabase()
        } catch (_: IOException) {
        }
        try {
            db.openReadOnly()
        } catch (_: SQLException) {
        }
        try {
            val sqliteDB = db.writableDatabase
            // Splits a range such as "3-5" into ["3","5"]. For "3-" the trailing empty part is
            // dropped, leaving one part, so the equality query runs with the unsplit "3-".
            val array = verse?.split("-".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            val fields = arrayOf("texto", "capitulo", "versiculo", "livro")
            var where = "livro = ? and capitulo = ? and versiculo = ?"
            var whereArgs: Array<String?> = arrayOf(book_id, chapter, verse)
            // With two or more parts, only the first two form an inclusive range; "3-5" selects
            // verses 3 through 5 of the given book and chapter.
            if (array!!.size >= 2) {
                where = "livro = ? and capitulo = ? and ( versiculo >= ? and versiculo <= ? )"
                whereArgs = arrayOf(book_id, chapter, array[0], array[1])
            }
            // No ORDER BY is given, so rows come back in whatever order the database returns them.
            val cursor = sqliteDB.query("bible", fields, where, whereArgs, null, null, null)
            val items = cursor.count
            for (i in 0 until items) {
                cursor.moveToPosition(i)
                val texto = cursor.getString(0)
                // Replaces each occurrence of the Unicode replacement character with "à" and
                // removes every "{~}" marker.
                val cleanedText = texto.replace("\ufffd", "à").replace("{~}", "")
                // The lookarounds keep the tags but remove what lies between them, so "a<n>3</n>b"
                // becomes "a<n></n>b".
                val formattedText = "(?<=<n>).*?(?=</n>)".toRegex().replace(cleanedText, "")
                // Rows are joined with no separator between them.
                text += formattedText
            }
            cursor.close()
        } catch (ex: Exception) {
        }
        try {
            db.close()
        } catch (_: Exception) {
        }
        // Each <J> and </J> tag becomes a space, so the tags never appear in the card's text.
        return text.replace("<J>", " ").replace("</J>", " ")
    }

    /**
     * Receives one event per prepared video card, carrying its player, or per bound ad card,
     * carrying its ad, along with the adapter position.
     */
    interface VideoPreparedListener {
        fun onVideoPrepared(event: VideoPlaybackEvent)
    }

    /**
     * Resumes the action saved before the request. A grant for the video code downloads the last
     * URL into the last progress bar. A grant for the image code snapshots the last photo view and
     * saves it. A denial or an empty result does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == videoPermissionRequestCode) {
            // Handle the result of requesting permission
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted, perform the video download operation
                lastVideoUrl?.let { lastProgressBar?.let { bar -> downloadVideoToGallery(it, bar) } }
            }
        } else if (requestCode == imagePermissionRequestCode) {
            // Handle the result of requesting permission
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted, perform the image saving operation
                lastImageView?.let { saveImageToGallery(captureView(it)) }
            }
        }
    }

    /**
     * Saves a quality-100 JPEG named toshare.jpg under Pictures. Q and later go through
     * MediaStore; older versions write straight to the public directory. If no stream can be
     * opened, nothing is written and no toast appears. Exceptions are only logged.
     */
    private fun saveImageToGallery(bitmap: Bitmap) {
        try {
            val filename = "toshare.jpg"
            var outputStream: OutputStream? = null
            // On Q and later a failed insert leaves the stream null, so the use block below is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.contentResolver?.also { resolver ->
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    outputStream = uri?.let { resolver.openOutputStream(it) }
                }
            } else {
                // The direct file path needs WRITE_EXTERNAL_STORAGE, which the download button
                // checks on these versions before calling here.
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                val image = File(imagesDir, filename)
                outputStream = FileOutputStream(image)
            }

            // The toast appears after compress returns, whatever compress reports; use then closes
            // the stream.
            outputStream?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                Toast.makeText(context, context.getString(R.string.reels_image_saved), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.v(tag, e.toString())
        }
    }

    /**
     * When the system says a rationale should be shown, an indefinite snackbar explains the need
     * and the request starts only from its OK action; otherwise the request starts at once. Both
     * paths request only on Android M and later.
     */
    private fun requestStoragePermission(requestCode: Int) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(activity.findViewById<ViewPager2>(R.id.viewPager2), R.string.permission_storage_hationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.changelog_ok_button) { view: View? ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
                        }
                    }
                    .show()
        } else {
            // Permission is not granted, request it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
            }
        }
    }

    /** A video that failed to download hides its bar and tells the user. */
    private fun showVideoProblem(doAsync: AnkoAsyncContext<ReelsAdapter>, bar: ProgressBar, e: IOException) {
        // Runs on the background thread, so the view and toast changes are posted to the UI
        // thread.
        Log.v(tag, e.toString())
        doAsync.uiThread {
            bar.visibility = View.GONE
            Toast.makeText(context, context.getString(R.string.reels_problem_video), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Background body for gallery downloads. It streams the URL into the temp file in 1024-byte
     * reads, then posts the save to the UI thread. An IOException reports the problem and skips
     * the save, leaving the temp file in the cache.
     */
    private class VideoDownloadTask(private val url: URL, private val file: File, private val adapter: ReelsAdapter, private val bar: ProgressBar) : (AnkoAsyncContext<ReelsAdapter>) -> Unit {
        override fun invoke(doAsync: AnkoAsyncContext<ReelsAdapter>) {
            try {
            url.openStream().use { inputStream ->
                BufferedInputStream(inputStream).use { bufferedInputStream ->
                    FileOutputStream(file).use { fileOutputStream ->
                        val dataBuffer = ByteArray(1024)
                        var bytesRead: Int

                        // read returns -1 only at end of stream, so each chunk, including a short
                        // final one, is written with its exact byte count.
                        while (bufferedInputStream.read(dataBuffer, 0, 1024).also { bytesRead = it } != -1) {
                            fileOutputStream.write(dataBuffer, 0, bytesRead)
                        }
                    }
                }
            }
            } catch (e: IOException) {
                adapter.showVideoProblem(doAsync, bar, e)
                return
            }

            // The save runs on the UI thread because saveVideoToGallery shows toasts.
            doAsync.uiThread(VideoDownloadedCallback(adapter, file, bar))
        }
    }

    /**
     * Ignores the receiver argument and works through the adapter passed in at construction.
     */
    private class VideoDownloadedCallback(private val adapter: ReelsAdapter, private val file: File, private val bar: ProgressBar) : (ReelsAdapter) -> Unit {
        override fun invoke(item: ReelsAdapter) {
            // The temp file is deleted only after saveVideoToGallery returns, which has finished
            // copying it by then, whether the copy worked or not.
            adapter.saveVideoToGallery(file.path, false, "toshare.mp4")
            file.delete()
            bar.visibility = View.GONE
        }
    }

    /**
     * Background body for video sharing. It downloads into the fixed cache file behind the
     * prepared URI, then opens the share sheet on the UI thread; an IOException instead hides the
     * bar and shows a toast.
     */
    private class ShareVideoDownloadTask(private val url: URL, private val file: File, private val bar: ProgressBar, private val uri: Uri, private val adapter: ReelsAdapter) : (AnkoAsyncContext<ReelsAdapter>) -> Unit {
        override fun invoke(doAsync: AnkoAsyncContext<ReelsAdapter>) {
            try {
            url.openStream().use { inputStream ->
                BufferedInputStream(inputStream).use { bufferedInputStream ->
                    FileOutputStream(file).use { fileOutputStream ->
                        val dataBuffer = ByteArray(1024)
                        var bytesRead: Int

                        while (bufferedInputStream.read(dataBuffer, 0, 1024).also { bytesRead = it } != -1) {
                            fileOutputStream.write(dataBuffer, 0, bytesRead)
                        }
                    }
                }
            }
            } catch (e: IOException) {
                adapter.showVideoProblem(doAsync, bar, e)
                return
            }

            // Video download complete. Share it now.
            doAsync.uiThread(ShareVideoReadyCallback(bar, uri, adapter))
        }
    }

    /**
     * Shares the downloaded video through a chooser and grants read and write access on the URI to
     * each app that can handle it.
     */
    private class ShareVideoReadyCallback(private val bar: ProgressBar, private val uri: Uri, private val adapter: ReelsAdapter) : (ReelsAdapter) -> Unit {
        override fun invoke(item: ReelsAdapter) {
            bar.visibility = View.GONE
            // The intent carries only a type and EXTRA_STREAM with no data URI, so receivers find
            // the file through the stream extra.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "video/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooserIntent = Intent.createChooser(shareIntent, adapter.context.getString(R.string.share))

            val resInfoList: List<ResolveInfo> = adapter.context.packageManager.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)

            for (resolveInfo in resInfoList) {
                val packageName: String = resolveInfo.activityInfo.packageName
                adapter.context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            adapter.context.startActivity(chooserIntent)
        }
    }
}
