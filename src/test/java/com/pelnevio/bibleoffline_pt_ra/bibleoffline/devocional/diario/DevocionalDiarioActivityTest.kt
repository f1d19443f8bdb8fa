package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.firestore.FirebaseFirestore
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.CheckMedalAnimatedView
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalProgress
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalUiState
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalViewModel
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.WeekDayInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DevocionalDiarioActivityTest {
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    @Before
    fun setUp() {
        forgetEarlierApplications()
        // WorkManager starts as its start-up provider starts it on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        FirebaseFirestore.getInstance().collection("devdiario").document(today.toString()).set(mapOf(
            "ref_liv" to "43N", "ref_cap" to 3, "ref_ver" to 16, "ld_audio_pt" to "3:10", "og_audio_pt" to "2:05",
            "ld_title_pt" to "O amor de Deus", "ld_texto_pt" to "Porque Deus amou o mundo.",
            "og_title_pt" to "Gratidão", "og_texto_pt" to "Senhor, obrigado."))
        idle()
    }

    private fun open(): DevocionalDiarioActivity {
        val activity = Robolectric.buildActivity(DevocionalDiarioActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun state(activity: DevocionalDiarioActivity) =
        ViewModelProvider(activity)[DevotionalViewModel::class.java].uiState.value as DevotionalUiState.Success

    /** Opens a task of the day as the user does and comes back the way LeituraDiariaActivity finishes (result 2). */
    private fun doTask(activity: DevocionalDiarioActivity, label: String, type: String): Intent {
        click(activity, label)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LeituraDiariaActivity::class.java.name, started.intent.component!!.className)
        assertEquals(type, started.intent.getStringExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_AUDIO_TYPE"))
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity).receiveResult(started.intent, 2, Intent())
        idle()
        return started.intent
    }

    @Test
    fun readingAndPrayerDoneShowTheCheck() {
        val activity = open()
        val state = state(activity)
        assertEquals(today, state.selectedDay)
        assertTrue(state.weekDays.any { it.dayOfYear == today })
        assertTrue(texts(activity).any { it.contains("João 3:16") })

        val reading = doTask(activity, "Leitura diária", "ld")
        assertEquals("O amor de Deus", reading.getStringExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_TITLE"))
        assertTrue(state(activity).dayStatus.readingCompleted)
        assertNull(shadowOf(activity).nextStartedActivity)

        doTask(activity, "Oração guiada", "og")
        val check = shadowOf(activity).nextStartedActivity
        assertEquals(CheckMedalAnimatedView::class.java.name, check.component!!.className)
        assertEquals("check", check.getStringExtra("animation_type"))
    }

    @Test
    fun completingTheThirdDayInARowShowsTheMedalOnce() {
        val progress = DevotionalProgress(RuntimeEnvironment.getApplication())
        progress.save(WeekDayInfo(today - 1, true, true))
        progress.save(WeekDayInfo(today - 2, true, true))
        val activity = open()
        doTask(activity, "Leitura diária", "ld")
        doTask(activity, "Oração guiada", "og")
        val medal = shadowOf(activity).nextStartedActivity
        assertEquals("medal", medal.getStringExtra("animation_type"))
        assertEquals(3, medal.getIntExtra("medal_days", 0))
        assertEquals(3, activity.getSharedPreferences("Options", 0).getInt("last_medal_shown_days", 0))

        val animation = Robolectric.buildActivity(CheckMedalAnimatedView::class.java, medal).setup().get()
        idle()
        assertTrue(texts(animation).containsAll(listOf("⭐", "Três dias seguidos", "3 dias seguidos")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(animation.isFinishing)
    }

    @Test
    fun anotherDayIsBehindTheRewardedAdUnlessNoAdsIsBought() {
        val other = state(open()).weekDays.first { it.dayOfYear != today }.dayOfYear
        val dayLabel = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, other) }.get(Calendar.DAY_OF_MONTH).toString()

        val activity = open()
        RewardedAd.deliverNextLoad(1)
        click(activity, dayLabel)
        assertEquals(today, state(activity).selectedDay)
        click(activity, "Fechar")
        assertEquals(today, state(activity).selectedDay)
        click(activity, dayLabel)
        click(activity, "Assistir")
        assertEquals(other, (ViewModelProvider(activity)[DevotionalViewModel::class.java].uiState.value as DevotionalUiState.Error).day)

        activity.getSharedPreferences("Options", 0).edit().putBoolean("compra_noads", true).commit()
        val noAds = open()
        click(noAds, dayLabel)
        assertTrue(texts(noAds).none { it.contains("Assistir") })
    }
}
