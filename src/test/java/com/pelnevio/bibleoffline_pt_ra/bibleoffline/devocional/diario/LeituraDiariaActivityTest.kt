package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.FontComposeActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LeituraDiariaActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        forgetEarlierApplications()
    }

    /** ~7.8 s of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) where the server would have the audio. */
    private fun audioServer(): File {
        val dir = File(app.filesDir, "server")
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC0.toByte() }
        File(dir, "devdiario/audio/045_devdiario_ld_pt.mp3").apply { parentFile!!.mkdirs() }
            .writeBytes(ByteArray(0).let { var all = it; repeat(300) { all += frame }; all })
        app.getSharedPreferences("Options", 0).edit().putString("server_url", dir.toURI().toString()).commit()
        return dir
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    private fun fontSizeOf(activity: Activity, text: String): Float {
        val node = nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val layout = mutableListOf<TextLayoutResult>()
        node.config.getOrNull(SemanticsActions.GetTextLayoutResult)!!.action!!.invoke(layout)
        return layout[0].layoutInput.style.fontSize.value
    }

    @Test
    fun textAndAudioThroughTheBoundServiceAndFontSize() {
        audioServer()
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(Intent()))
        val intent = Intent(app, LeituraDiariaActivity::class.java)
            .putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_TITLE", "O amor de Deus")
            .putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_CONTENT", "Porque Deus amou o mundo.\nSenhor, obrigado.")
            .putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_DAY_OF_YEAR", 45)
            .putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_LANG_CODE", "pt")
            .putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_AUDIO_TYPE", "ld")
        val controller = Robolectric.buildActivity(LeituraDiariaActivity::class.java, intent).setup()
        val activity = controller.get()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        idle()
        assertTrue(texts(activity).contains("Porque Deus amou o mundo."))
        val player = service.get()
        waitFor("duration known") { player.totalDuration.value > 0 }

        click(activity, "Ouvir")
        waitFor("playing") { player.isPlaying.value }
        click(activity, "Pausar")
        waitFor("paused") { !player.isPlaying.value }

        nodes(activity).first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config.getOrNull(SemanticsActions.SetProgress)!!.action!!.invoke(0.5f)
        idle()
        assertEquals(player.totalDuration.value / 2.0, player.currentPosition.value.toDouble(), 50.0)

        click(activity, "1.0x")
        waitFor("speed") { player.playbackSpeed.value == 1.25f }
        assertEquals(1.25f, app.getSharedPreferences("playback_prefs", 0).getFloat("playback_speed", 0f))

        shadowOf(activity).clickMenuItem(R.id.action_Font)
        val fontIntent = shadowOf(activity).nextStartedActivity
        assertEquals(FontComposeActivity::class.java.name, fontIntent.component!!.className)
        val font = Robolectric.buildActivity(FontComposeActivity::class.java, fontIntent).setup().get()
        idle()
        nodes(font).first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config.getOrNull(SemanticsActions.SetProgress)!!.action!!.invoke(24f)
        assertEquals(24f, app.getSharedPreferences("Options", 0).getFloat("fonte", 0f))
        val reopened = Robolectric.buildActivity(LeituraDiariaActivity::class.java, intent).setup().get()
        idle()
        assertEquals(24f, fontSizeOf(reopened, "Senhor, obrigado."), 0.01f)
    }

    @Test
    fun backReturnsTheDoneResult() {
        val activity = Robolectric.buildActivity(LeituraDiariaActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(2, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
