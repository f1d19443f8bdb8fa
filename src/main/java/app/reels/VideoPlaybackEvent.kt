package app.reels

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.gms.ads.nativead.NativeAd

/** A page of the reels pager that is ready: a video page's player, or an ad page's native ad, with its position. */
class VideoPlaybackEvent(val exoPlayer: ExoPlayer?, val position: Int, val nativeAd: NativeAd?)
