package com.pelnevio.bibleoffline_pt_ra.android.media

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.service.media.MediaBrowserService
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPlaybackServiceTest {

    @Test
    fun listsBooksAndChaptersToAMediaBrowser() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MediaPlaybackService::class.java)
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component,
            service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), app.packageName)

        val children = mutableMapOf<String, List<MediaBrowserCompat.MediaItem>>()
        lateinit var browser: MediaBrowserCompat
        browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                for (id in listOf(browser.root, "nt", "@16_43N")) {
                    browser.subscribe(id, object : MediaBrowserCompat.SubscriptionCallback() {
                        override fun onChildrenLoaded(parentId: String, items: MutableList<MediaBrowserCompat.MediaItem>) {
                            children[parentId] = items
                        }
                    })
                }
            }
        }, null)
        browser.connect()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("ot", "nt"), children[browser.root]!!.map { it.mediaId })
        val newTestament = children["nt"]!!
        assertEquals(27, newTestament.size)
        assertEquals("Mateus", newTestament[0].description.title.toString())
        assertEquals("@16_43N", newTestament[3].mediaId)
        val john = children["@16_43N"]!!
        assertEquals(21, john.size)
        assertEquals("Capítulo 3", john[2].description.title.toString())
        assertEquals("https://cdn.example/audio/acf/16/43N_3.mp3", john[2].mediaId)
    }

    private fun <T> field(service: MediaPlaybackService, name: String): T =
        MediaPlaybackService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service) as T

    @Test
    fun playWithNothingChosenLoadsTheFirstChapter_skipGoesToTheQueuedChapter() {
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        val session: MediaSessionCompat.Callback = field(service, "sessionCallback")
        val player: ExoPlayer = field(service, "mediaPlayer")
        val base = "https://cdn.example/audio/acf/16/"

        session.onPlay()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(base + "01O_1.mp3", player.currentMediaItem?.mediaId)

        session.onPlayFromMediaId(base + "43N_3.mp3", Bundle())
        session.onSkipToNext()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(base + "43N_4.mp3", player.currentMediaItem?.mediaId)
        service.onDestroy()
    }
}
