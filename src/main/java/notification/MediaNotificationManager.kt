package notification

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.pelnevio.bibleoffline_pt_ra.R

/**
 * The playback notification of the media-browser service: ExoPlayer's PlayerNotificationManager
 * on the service's media session; it shows while a player is set.
 */
class MediaNotificationManager(
    context: Context,
    token: MediaSessionCompat.Token,
    listener: PlayerNotificationManager.NotificationListener
) {
    private val manager = PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID)
        .setChannelNameResourceId(R.string.audio_titulo)
        .setNotificationListener(listener)
        .build()
        .apply { setMediaSessionToken(token) }

    fun setPlayer(player: Player) {
        manager.setPlayer(player)
    }

    fun hideNotification() {
        manager.setPlayer(null)
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "audio_biblia"
    }
}
