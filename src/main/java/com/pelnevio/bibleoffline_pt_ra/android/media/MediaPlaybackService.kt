/*
 * Runs the app's audio playback as a media browser service. onCreate builds metadataList with one
 * entry per chapter of every book for the chosen version, sets up an audio-only ExoPlayer and
 * opens a MediaSessionCompat whose callback drives that player. Browsing clients walk from a root
 * to the folders "ot" and "nt", then to books and then to chapters through onLoadChildren, and
 * they play entries by media id or by a search query. Play requests load the chosen chapter and at
 * most one following chapter, and the player listener queues the next chapter after each
 * automatic, seek or repeat transition. Player events keep the session's playback state and
 * metadata current, and the notification listener promotes the service to foreground or demotes
 * it.
 */
package com.pelnevio.bibleoffline_pt_ra.android.media

import android.app.ActivityManager
import android.app.Notification
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.video.VideoRendererEventListener
import notification.MediaNotificationManager
import java.io.File

class MediaPlaybackService : MediaBrowserServiceCompat () {

    private lateinit var mediaSession : MediaSessionCompat
    private lateinit var mediaPlayer : ExoPlayer

    private lateinit var stateBuilder : PlaybackStateCompat.Builder
    private var currentMetadata : MediaMetadataCompat? = null
    /**
     * Speed read from the "speed_tipo" preference in onCreate; it only seeds playbackSpeed.
     */
    private var speedSetting = 1.0f
    /**
     * Current speed: changed by onSetPlaybackSpeed, applied to the player again on every
     * handlePlay and reported in every built playback state.
     */
    private var playbackSpeed = 1.0f
    /**
     * Positions in metadataList around the chosen chapter, set by the play-from-id and
     * play-from-search paths; the skip callbacks log them but move through the player's own item
     * list.
     */
    private var previousIndex = 0
    private var nextIndex = 0
    /**
     * Duration of the loaded item in milliseconds, read from the player on ready or on item change
     * and put into the session metadata.
     */
    private var duration = 0
    /**
     * True once startForeground has been called and not undone; it gates promotion in the
     * notification listener and is cleared on pause and on notification cancel.
     */
    private var isForeground = false
    private var paused = false
    private var currentIndex = 0

    private lateinit var notificationManager: MediaNotificationManager
    private lateinit var backupManager:BackupManager

    /**
     * Filled once in onCreate and ordered by versao, then book index 0 to 65, then chapter; media
     * id lookups scan it in order and take the entry after a match as the following chapter.
     */
    private val metadataList: MutableList<MediaMetadataCompat> = mutableListOf()

    /**
     * Book names indexed like BibleUtils.getBookCode, used as titles in the browse tree.
     */
    private lateinit var livros : Array<String>
    private var preferences: SharedPreferences?=null

    private var audioBaseUrl :String= "https://cdn.example/audio/"
    private var autoBaseUrl :String= "https://cdn.example/androidauto"

    private var linguaBan ="acf"

    /**
     * Suffix for the book-image folder in icon URIs, set in onCreate to "PT", "ES" or "EN" from
     * the version.
     */
    private var languageCode="PT"

    /**
     * Accepts a caller by package-name prefix; clientUid is not looked at.
     */
    private fun isClientAllowed(clientPackageName: String, clientUid: Int): Boolean {
        return clientPackageName.startsWith("com.pelnevio.bibleoffline_pt_ra")
    }

    /**
     * Transport controls from the session land here. Each path changes the player and then
     * publishes a matching playback state, while the player listener set up in onCreate reports
     * later state changes.
     */
    private val sessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {

        override fun onPlay() {

            Log.v("MediaPlaybackService", "onPlay")

            try {
                // Nothing chosen yet, so playback starts from the first list entry, which is book
                // index 0, chapter 1 of the first versao. Only that item is loaded, and an empty
                // metadataList throws here into the catch.
                if (currentMetadata==null) {

                    Log.v("MediaPlaybackService", "onPlay 1 " + metadataList[0])

                    currentMetadata = metadataList[0]
                    mediaPlayer.setMediaItem(createMediaItem(metadataList[0].description.mediaId.toString()))
                    mediaPlayer.prepare()
                    handlePlay()
                } else {
                    // A chapter is already chosen, so playback resumes on whatever the player
                    // holds.
                    Log.v("MediaPlaybackService", "onPlay 2 " +  currentMetadata)
                    mediaPlayer.play()
                    mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PLAYING))
                }

            }catch (ex : Exception){
            }

        }

        override fun onPause() {

            Log.v("MediaPlaybackService", "onPause")

            // paused is set here and cleared by handlePlay; the listener's onPlayWhenReadyChanged
            // also reports PAUSED and demotes the service.
            mediaPlayer.pause()
            mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PAUSED))
            paused = true
            super.onPause()
        }

        override fun onStop() {

            Log.v("MediaPlaybackService", "onStop")

            // The player's item list and currentMetadata are kept, so a later onPlay takes the
            // resume branch.
            mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_NONE))
            mediaPlayer.stop()
            notificationManager.hideNotification()
            super.onStop()
        }

        override fun onSkipToNext() {

            Log.v("MediaPlaybackService", "Entrei Skip: " + nextIndex)

            Log.v("MediaPlaybackService", "Entrei skip: 1 " + mediaPlayer.currentMediaItemIndex)
            // Moves within the player's item list, which holds the current chapter and at most one
            // queued follower; the resulting SEEK transition makes the listener queue the chapter
            // after the new one.
            mediaPlayer.seekToNext()
            Log.v("MediaPlaybackService", "Entrei skip: 2 " + mediaPlayer.currentMediaItemIndex)
        }

        override fun onSkipToPrevious() {

            Log.v("MediaPlaybackService", "Entrei Previous: " + previousIndex)

            // ExoPlayer goes back an item only when an item exists before the current one and the
            // position is near the start; otherwise it rewinds the current chapter. After
            // onPlayFromMediaId the chosen chapter is first in the list, so the first press
            // rewinds it.
            mediaPlayer.seekToPrevious()
        }

        override fun onSeekTo(pos: Long) {

            Log.v("MediaPlaybackService", "onSeekTo")

            mediaPlayer.seekTo(pos)
            super.onSeekTo(pos)
        }

        override fun onSetPlaybackSpeed(speed: Float) {
            Log.v("MediaPlaybackService", "onSetPlaybackSpeed: $speed")

            // Stored so that later handlePlay calls and state builds keep this speed.
            playbackSpeed = speed
            mediaPlayer.setPlaybackSpeed(speed)
            mediaSession.setPlaybackState(buildPlaybackState(mediaPlayer.playbackState))
            super.onSetPlaybackSpeed(speed)

        }

        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)

            Log.v("MediaPlaybackService", "onCommand $command $extras")

        }

        // Loads the chapter whose media id matches and, unless noplaylist is set, appends the
        // chapter after it, then starts playback.
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {

            // A missing "noplaylist" key or null extras read as false.
            val noPlaylist = extras?.getBoolean("noplaylist") ?: false

            Log.v("MediaPlaybackService", "noplaylist $noPlaylist")

            // Stops the previous load and reports NONE before the list is replaced.
            if (mediaPlayer.currentMediaItemIndex >= 0) {
                mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_NONE))
                mediaPlayer.stop()
            }

            // Unless "noplaylist" is set, the following track is queued as well
            var modeloSkip = 1

            if (noPlaylist) modeloSkip=0


            mediaPlayer.prepare()

            var i = 0
            var isNext = 0
            var contSkip = 0

            // Trace for a match at list position 4: i is 5, so previousIndex is 3, nextIndex is 5
            // and currentIndex is 4. That entry goes in with setMediaItem (contSkip 0), the entry
            // at position 5 is appended on the next pass (contSkip 1), and contSkip 2 ends the
            // work. With noplaylist, modeloSkip 0 stops after the first entry. With no match,
            // isNext stays 0, nothing is set, and handlePlay still runs.
            for (metadata : MediaMetadataCompat in metadataList) {
                i++

                if (metadata.description.mediaId == mediaId) {
                   
                    previousIndex = i - 2
                    nextIndex = i
                    currentMetadata = metadata
                    isNext = 1

                }

               if (isNext>0 && contSkip<=modeloSkip) {

                   if (contSkip==1) {

                       // The test is made on the requested mediaId rather than on the entry about
                       // to be appended.
                       if (!checkSkipTrack(mediaId)) {

                           Log.v("MediaPlaybackService", "Entrei SKIP FALSO")


                           mediaPlayer.addMediaItem(createMediaItem(metadata.description.mediaId.toString()))
                       } else {

                           Log.v("MediaPlaybackService", "Entrei SKIP FALSO 2")

                       }
                   }else {


                       Log.v("MediaPlaybackService", "Entrei SKIP TRUE")

                       // setMediaItem replaces the player's whole list, so the appended follower
                       // always comes second.
                       mediaPlayer.setMediaItem(createMediaItem(metadata.description.mediaId.toString()))
                       currentIndex = i - 1

                   }
                   contSkip++
               }
            }

            handlePlay()
        }

        // Finds a chapter from free text. The book must equal, case included, one whole
        // space-separated word of the query, and the digits of the whole query are compared with
        // the digits of each chapter title.
        override fun onPlayFromSearch(query: String, extras: Bundle) {

            try {
                if (!TextUtils.isEmpty(query)) {
                    // dropLastWhile removes trailing empty words left by a trailing space; for "X
                    // 3", pesquisaSelecionada is ["X", "3"] and queryDigits is "3".
                    val pesquisa: List<String> = query.split(" ").dropLastWhile { it.isEmpty() }

                    val pesquisaSelecionada= pesquisa.toTypedArray()

                    val queryDigits = query.replace("[^0-9]".toRegex(), "")

                    var i = 0

                    for (metadata : MediaMetadataCompat in metadataList) {

                        // The description's title and subtitle come from the title and artist keys
                        // set in onCreate, that is, the chapter label and the book name.
                        val bookName = metadata.description.subtitle
                        val queryTitleId = metadata.description.title
                        val queryTitleIdFinal = queryTitleId.toString().replace("[^0-9]".toRegex(), "")
                        if (bookName.toString() in pesquisaSelecionada) {

                            Log.v("MediaPlaybackService", "" + bookName.toString())
                            Log.v("MediaPlaybackService", "" + queryTitleIdFinal.toString())
                            Log.v("MediaPlaybackService", "" + queryDigits.toString())

                            // Chapter 1 of a matching book is kept as a fallback, and scanning
                            // goes on so that an exact chapter later in the list can replace it.
                            if (queryTitleIdFinal.toString() == "1") {

                                previousIndex = i - 1
                                nextIndex = i + 1
                                currentMetadata = metadata
                            }

                            // With no digits in the query, queryDigits is empty and never equals a
                            // title's digits, so the chapter 1 fallback stands.
                            if (queryDigits.toString() == queryTitleIdFinal.toString()) {

                                Log.v("MediaPlaybackService", "" + bookName.toString())
                                Log.v("MediaPlaybackService", "" + queryTitleIdFinal.toString())
                                Log.v("MediaPlaybackService", "" + queryDigits.toString())
                                Log.v("MediaPlaybackService", "" + metadata.description.title.toString())

                                // Trace for "X 3": chapter 1 of X sets the fallback, then the
                                // title whose digits are "3" matches here and the loop stops with
                                // i at that entry's 0-based position.
                                previousIndex = i - 1
                                nextIndex = i + 1
                                currentMetadata = metadata
                                break
                            }
                        }
                        i++
                    }
                }else{
                    // An empty query plays the first list entry.
                    currentMetadata = metadataList[0]
                }

                // If no book matched, currentMetadata keeps its earlier value, which may be null.
                // Only the found chapter is set, and the listener's transition filter leaves out
                // playlist-change transitions, so nothing is queued after it here.
                currentMetadata?.let {
                    mediaPlayer.setMediaItem(createMediaItem(it.description.mediaId.toString()))
                    mediaPlayer.prepare()
                }
                handlePlay()
            }catch (ex : Exception){

            }
        }
    }

    /**
     * Builds a fresh state on each call with a fixed action set, whatever the state. The player's
     * position and playbackSpeed, together with the elapsedRealtime stamp, let controllers advance
     * the shown position themselves.
     */
    private fun buildPlaybackState(state : Int) : PlaybackStateCompat {

        return PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            .setState(
                state,
                mediaPlayer.currentPosition,
                playbackSpeed,
                SystemClock.elapsedRealtime())
            .build()
    }

    // True for chapter 22 of book "66N", after which no next track is queued
    private fun checkSkipTrack(mediaId : String) :Boolean {


        Log.v("MediaPlaybackService", "Skip: mediaid $mediaId")

        // Example: ".../66N_22.mp3" becomes "66N_22", then ["66N", "22"]; an id with no underscore
        // gives one part and returns false at the next check.
        val mediaIdComponents = mediaId.substringAfterLast("/").replace(".mp3", "").split("_")

        if (mediaIdComponents.size < 2) {
            return false
        }

        val part1 = mediaIdComponents[0]
        val part2 = mediaIdComponents[1]

        if (part1 == "66N" && part2 == "22") {
            return true
        }

        return false
    }

    /**
     * Prefers a downloaded copy: the file name is the last path segment of the media id without
     * ".mp3", looked up under the app's external files directory in a folder for the package and
     * linguaBan. Either way the item keeps the full media id, so the listener can match it to
     * metadataList whether the audio is local or streamed.
     */
    private fun createMediaItem(mediaId : String) : MediaItem{

        val mp3FileName = mediaId.substringAfterLast("/").replace(".mp3", "")
        // If getExternalFilesDir returns null, File uses the path on its own.
        val appDirectory = getExternalFilesDir(null)
        // The versao segment of the id is not part of this path, so the "16" and "sfundo" entries
        // for a chapter look up the same file name.
        val mp3FilePath = "/$packageName/$linguaBan/mp3/$mp3FileName.mp3"
        val audioFile = File(appDirectory, mp3FilePath)
        val mediaItem: MediaItem?
        if (audioFile.exists()) {
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(Uri.fromFile(audioFile))
                .setMediaId(mediaId)
                .setTag(mp3FileName)
            mediaItem = mediaItemBuilder.build()
        } else {
            // With no local copy, the media id itself is the stream URI.
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(mediaId)
                .setMediaId(mediaId)
                .setTag(mp3FileName)
            mediaItem = mediaItemBuilder.build()
        }

        return mediaItem
    }

    /**
     * Only sets the speed and playWhenReady; sound begins once the player reaches READY, and the
     * listener's ready branch then publishes state and metadata. Errors are logged, not rethrown.
     */
    private fun handlePlay() {


           try{
               mediaPlayer.setPlaybackSpeed(playbackSpeed)
               mediaPlayer.playWhenReady = true
               paused = false


               Log.v("MediaPlaybackService", "handlePlay 3")
           }catch (ex :Exception){
               Log.v("MediaPlaybackService", "Erro: " + ex.message)
           }
    }

    /**
     * Hands ExoPlayer a single audio renderer, so the video, text and metadata outputs passed in
     * are not used and the player decodes only audio.
     */
    private fun createRenderers(
        handler: Handler?,
        videoRendererEventListener: VideoRendererEventListener?,
        audioRendererEventListener: AudioRendererEventListener?,
        textRendererOutput: TextOutput?,
        metadataRendererOutput: MetadataOutput?
    ): Array<Renderer> {
        return arrayOf(
            MediaCodecAudioRenderer(baseContext, MediaCodecSelector.DEFAULT, handler, audioRendererEventListener) // Audio render
        )
    }

    /**
     * Reads this process's importance and returns true only for foreground or visible, which gates
     * the foreground-service start in the notification listener.
     */
    fun isAppInForeground(): Boolean {
        val myProcess = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /**
     * Setup order matters: preferences decide linguaBan and speed before metadataList is built,
     * the player and its listener come next, and the session must exist before its token is handed
     * to the browser service and the notification manager.
     */
    override fun onCreate() {
        super.onCreate()

        metadataList.clear()

        // The default URLs in the fields are replaced here from BibleUtils before any metadata is
        // built.
        audioBaseUrl = BibleUtils.getBaseUrl() + "/audio/"
        autoBaseUrl = BibleUtils.getBaseUrl() + "/androidauto/"

        backupManager= BackupManager(applicationContext)
        preferences = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
        // Falls back to the R.string.versaob resource when the key is absent, and to "acf" when
        // preferences is null or the read yields null.
        linguaBan = preferences?.getString("versaob", getString(R.string.versaob)) ?: "acf"
        speedSetting = preferences?.getFloat("speed_tipo", 1.0f) ?: 1.0f
        playbackSpeed = speedSetting
        livros = BibleUtils.getBookNames(linguaBan, this)


        // Versions listed by versionsWithBackground get a second full set of entries under
        // "sfundo" besides "16", which doubles the list.
        val locutar = BibleUtils.versionsWithBackground()
        val mapaversao: String = linguaBan
        val nLivros = BibleUtils.getBookNames(mapaversao, this)
        var versoes = arrayOf("16")
        if (locutar.contains(mapaversao)) {
            versoes = arrayOf("16", "sfundo")
        }

        languageCode = if (BibleUtils.isPortuguese(linguaBan)) "PT" else if (BibleUtils.isSpanish(linguaBan)) "ES" else "EN"



        for (versao in versoes) {
            val basePathMeta = "$audioBaseUrl$mapaversao/$versao/"
            for (x in 0..65) {
                val idLivro = BibleUtils.getBookCode(x)
                val nomeLivro = nLivros[x]
                val qCap = BibleUtils.getChapterCount(idLivro)

                for (chapter in 1..qCap) {
                    // Example entry with base B, version V, versao "16", book code K and chapter
                    // 3: the media id is "B/audio/V/16/K_3.mp3", the media URI "@16_K" groups it
                    // under that book for onLoadChildren, and the icon is the book image in the
                    // languageCode folder.
                    val metadata = MediaMetadataCompat.Builder()
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            basePathMeta + idLivro + "_" + chapter + ".mp3"
                        )
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_TITLE,
                            getString(R.string.capitulo).replace(":", "") + " " + chapter
                        )
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_ARTIST,
                            nomeLivro
                        )
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_GENRE,
                            nomeLivro
                        ).putString(
                            MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            autoBaseUrl + "livros_" + languageCode + "/" + idLivro + ".jpg"
                        )
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            "@" + versao + "_" + idLivro
                        )
                        .build()
                    metadataList.add(metadata)
                }
            }
        }



        // Routes every renderer request to createRenderers.
        val renderersFactory = RenderersFactory { handler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput ->
            createRenderers(
                handler,
                videoRendererEventListener,
                audioRendererEventListener,
                textRendererOutput,
                metadataRendererOutput
            )
        }

        val audioAttributes= AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        mediaPlayer = ExoPlayer.Builder(baseContext, renderersFactory).build()
        // Passing true lets the player take and release audio focus itself.
        mediaPlayer.setAudioAttributes(audioAttributes, true)
           val trackSelectionParameters =
                DefaultTrackSelector
                .Parameters
                .Builder(baseContext)
                .setForceHighestSupportedBitrate(false)
               .build()

        mediaPlayer.setTrackSelectionParameters(trackSelectionParameters)

        // Player events are raised only after something is prepared, which happens later from the
        // session callbacks, so mediaSession and notificationManager, which are assigned below,
        // are set by then.
        mediaPlayer.addListener(object : Player.Listener {


            override fun onPlaybackStateChanged(playbackState: Int) {

                Log.v("MediaPlaybackService", "onPlaybackStateChanged - $playbackState")

                // On ready, PLAYING or PAUSED is published from playWhenReady, then metadata built
                // from currentMetadata plus the player's duration and album fields; the first
                // setMetadata call is replaced at once by the fuller one.
                if (playbackState == Player.STATE_READY) {

                    Log.v("MediaPlaybackService", "STATE_READY - MetaLivro")

                    // Duration in milliseconds, narrowed to Int.
                    duration = mediaPlayer.duration.toInt()
                    mediaSession.setPlaybackState(buildPlaybackState(if (mediaPlayer.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED))
                    mediaSession.setMetadata(currentMetadata)

                    val metadata = MediaMetadataCompat.Builder()
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            currentMetadata?.description?.mediaId.toString()
                        )
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_TITLE,
                            currentMetadata?.description?.title.toString()
                        )
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_ARTIST,
                            currentMetadata?.description?.subtitle.toString()
                        )
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_GENRE,
                            currentMetadata?.description?.subtitle.toString()
                        ).putString(
                            MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            currentMetadata?.description?.iconUri.toString()
                        ).putString(
                            MediaMetadataCompat.METADATA_KEY_ALBUM,
                            mediaPlayer.mediaMetadata.albumTitle.toString()
                        ).putString(
                            MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
                            mediaPlayer.mediaMetadata.albumArtist.toString()
                        )
                        .putLong(
                            MediaMetadataCompat.METADATA_KEY_DURATION,
                            duration.toLong()
                        )
                        .build()
                    mediaSession.setMetadata(metadata)

                    // Asserts playback again when playWhenReady is already set; nothing changes
                    // when paused.
                    if (mediaPlayer.playWhenReady) mediaPlayer.play()

                     // The player is handed to the notification manager on every READY, not only
                     // the first.
                     notificationManager.setPlayer(mediaPlayer)

                }

                if (playbackState == Player.STATE_ENDED) {

                    Log.v("MediaPlaybackService", "STATE_ENDED")
                    mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_STOPPED))
                }

                if (playbackState == Player.STATE_BUFFERING) {
                    Log.v("MediaPlaybackService", "STATE_BUFFERING")

                    mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_BUFFERING))
                }

                super.onPlaybackStateChanged(playbackState)
            }


            // Keeps a window of the current chapter plus one follower in the player: for an
            // automatic, seek or repeat transition, every queued item after the current one is
            // removed and the next metadataList entry is appended.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {

                Log.v("MediaPlaybackService", "Metadata onMediaItemTransition $reason")


                // The playlist edits below keep the current item, so they raise no transition
                // in this list and the handler does not re-enter itself.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT || reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                    if (mediaItem != null) {
                        var i = 0
                        duration = mediaPlayer.duration.toInt()
                        Log.v("MediaPlaybackService", "Metadata onMediaItemTransition - " + mediaItem.mediaId)

                        // Trace: an item at list position 10 gives i 11 at the match, so
                        // metadataList[11] is appended and currentMetadata becomes
                        // metadataList[10]; earlier items stay in the player's list ahead of it.
                        for (metadata : MediaMetadataCompat in metadataList) {
                            i++

                            if (metadata.description.mediaId == mediaItem.mediaId) {

                                val mediaId: String = metadata.description.mediaId ?: ""

                                // When the current chapter is the skip track, nothing is appended
                                // and the queued tail is left as it is.
                                if (!checkSkipTrack(mediaId)) {

                                    mediaPlayer.removeMediaItems(mediaPlayer.currentMediaItemIndex + 1, mediaPlayer.mediaItemCount)
                                    mediaPlayer.addMediaItem(createMediaItem(metadataList[i].description.mediaId.toString()))

                                }

                                currentMetadata = metadataList[i - 1]
                                // SKIPPING_TO_NEXT is reported for all three reasons, including
                                // seek and repeat.
                                mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT))

                                val metadata = MediaMetadataCompat.Builder()
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                                        currentMetadata?.description?.mediaId.toString()
                                    )
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_TITLE,
                                        currentMetadata?.description?.title.toString()
                                    )
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                                        currentMetadata?.description?.subtitle.toString()
                                    )
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_GENRE,
                                        currentMetadata?.description?.subtitle.toString()
                                    ).putString(
                                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                                        currentMetadata?.description?.iconUri.toString()
                                    ).putString(
                                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                                        mediaPlayer.mediaMetadata.albumTitle.toString()
                                    ).putString(
                                        MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
                                        mediaPlayer.mediaMetadata.albumArtist.toString()
                                    )
                                    .putLong(
                                        MediaMetadataCompat.METADATA_KEY_DURATION,
                                        duration.toLong()
                                    )
                                    .build()
                                mediaSession.setMetadata(metadata)


                                break
                            }
                        }
                    } else {
                        // A transition to no item reports NONE.
                        mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_NONE))
                    }
                }

                super.onMediaItemTransition(mediaItem, reason)
            }


            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {

                Log.v("MediaPlaybackService",
                    "onPlayWhenReadyChanged - $playWhenReady - $reason"
                )

                // Any loss of playWhenReady, by the user or by focus loss, demotes the service but
                // keeps the notification, and it clears isForeground so that a later ongoing post
                // can promote again.
                if (!playWhenReady) {
                    stopForeground(false)
                    isForeground = false
                    mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PAUSED))

                }
                super.onPlayWhenReadyChanged(playWhenReady, reason)
            }


            // Errors are only reported to the session; the player is left as it is.
            override fun onPlayerError(error: PlaybackException) {
                Log.v("MediaPlaybackService", "STATE_ERROR")
                mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_ERROR))
                super.onPlayerError(error)
            }
        })


        mediaSession = MediaSessionCompat(baseContext, "MediaPlaybackService")
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        // The initial state offers only play and play/pause until the first built state replaces
        // it.
        stateBuilder = PlaybackStateCompat.Builder().setActions(
            PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE
        )

        mediaSession.setPlaybackState(stateBuilder.build())

        mediaSession.setCallback(sessionCallback)

        // MediaBrowserServiceCompat needs this token before clients can connect.
        sessionToken = mediaSession.sessionToken

        // The listener passed here promotes the service when an ongoing notification is posted.
        notificationManager = MediaNotificationManager(this, mediaSession.sessionToken, ForegroundNotificationListener())

    }

    /**
     * Ties foreground status to the notification: an ongoing post promotes the service once, and a
     * cancel tears playback down and stops the service.
     */
    private inner class ForegroundNotificationListener : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(
            notificationId: Int,
            notification: Notification,
            ongoing: Boolean
        ) {
            // Promotion runs only when the service is not already in the foreground and the app is
            // foreground or visible; otherwise isForeground stays false and the next ongoing post
            // tries again. Exceptions from the start are swallowed.
            if (ongoing && !isForeground) {
                try {
                    if (isAppInForeground()) {
                        // Start the service if it's not already running
                        ContextCompat.startForegroundService(
                            applicationContext,
                            Intent(applicationContext, this@MediaPlaybackService::class.java)
                        )
                        startForeground(notificationId, notification)
                        isForeground = true
                    }
                }catch (ex :Exception){

                }
            }
        }

        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            Log.v("MediaPlaybackService", "Entrei em onNotificationCancelled")
            // Cancel removes the notification and stops the player, and stopSelf lets the service
            // end once no client is bound.
            stopForeground(true)
            isForeground = false
            mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_NONE))
            mediaPlayer.stop()
            stopSelf()
        }

    }

    override fun onDestroy() {

        // The player is released before the session; a failure, such as an unset lateinit field,
        // is logged and super.onDestroy still runs.
        try {
            mediaPlayer.release()
            mediaSession.release()

        }catch (ex:Exception){
            Log.v("MediaPlaybackService", ex.toString())
        }
        super.onDestroy()
    }


    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {

        return if (isClientAllowed(clientPackageName, clientUid)) {
            BrowserRoot(MEDIA_ROOT_ID, null)
        } else {
            BrowserRoot(MEDIA_ROOT_ID, null)
        }
    }

    /**
     * Serves a four-level tree: the root gives the "ot" and "nt" folders, those give browsable
     * books, a book id gives its playable chapters, and any other id gives every entry in
     * metadataList. Results are sent synchronously.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {

        val mediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()

        if (MEDIA_ROOT_ID == parentId) {


            val descriptionItemOT = MediaDescriptionCompat.Builder().apply {

                setMediaId("ot")
                setTitle(getString(R.string.option2))
                setIconBitmap(BitmapFactory.decodeResource(resources, R.drawable.degrade_news_amarelo))

            }.build()


            mediaItems.add(MediaBrowserCompat.MediaItem(descriptionItemOT, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))


            val descriptionItemNT = MediaDescriptionCompat.Builder().apply {

                setMediaId("nt")
                setTitle(getString(R.string.option3))
                setIconBitmap(BitmapFactory.decodeResource(resources, R.drawable.degrade_news_azul))

            }.build()


            mediaItems.add(MediaBrowserCompat.MediaItem(descriptionItemNT, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))




        } else if("ot".equals(parentId,true)) {

            // Books 0 to 38 go under "ot" and books 39 to 65 under "nt"; ids are "@16_" plus the
            // book code, and the book image URL is carried as the media URI.
            for (x in 0..38) {

                val idLivro = BibleUtils.getBookCode(x)
                val mediaDescription = MediaDescriptionCompat.Builder()
                    .setMediaId("@16_$idLivro")
                    .setTitle(livros[x])
                    .setMediaUri(Uri.parse(autoBaseUrl + "livros_" + languageCode + "/" + idLivro + ".jpg"))
                    .build()

                mediaItems.add(
                    MediaBrowserCompat.MediaItem(
                        mediaDescription,
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    )
                )
            }


        } else if("nt".equals(parentId,true)) {

            for (x in 39..65) {

                val idLivro = BibleUtils.getBookCode(x)
                val mediaDescription = MediaDescriptionCompat.Builder()
                    .setMediaId("@16_$idLivro")
                    .setTitle(livros[x])
                    .setMediaUri(Uri.parse(autoBaseUrl + "livros_" + languageCode + "/" + idLivro + ".jpg"))
                    .build()

                mediaItems.add(
                    MediaBrowserCompat.MediaItem(
                        mediaDescription,
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    )
                )
            }
        } else {

            // A book id matches chapters by their media URI, ignoring case, so only entries built
            // under versao "16" show; "sfundo" entries appear only in the catch-all branch below.
            if (parentId.startsWith("@16_")) {


                for (metadata in metadataList) {

                    if (metadata.description.mediaUri.toString().equals(parentId,true)) {
                        mediaItems.add(
                            MediaBrowserCompat.MediaItem(
                                metadata.description,
                                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                            )
                        )
                    }
                }
            } else {


                // Any other parent, including a chapter's own id, returns the whole list.
                for (metadata in metadataList) {

                    mediaItems.add(
                        MediaBrowserCompat.MediaItem(
                            metadata.description,
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                        )
                    )
                }
            }
        }


        result.sendResult(mediaItems)
    }

    /**
     * MEDIA_ROOT_ID is both the root that onGetRoot hands out and the id that onLoadChildren
     * checks for the top level.
     */
    companion object {
        private const val MEDIA_ROOT_ID = "media_root_id"
    }

}
