package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.service.media.MediaBrowserService
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.FacebookSdk
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.media.MediaPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import app.model.RowItem
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity

@RunWith(RobolectricTestRunner::class)
class NewPlanoTextoTest {

    /** What the manifest's Facebook and Firebase init providers do on a device (Robolectric starts no providers). */
    @Before
    fun initProviders() {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
        testing.Providers.start(RuntimeEnvironment.getApplication())
        // The step connects to the audio service, as Android would bind it.
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlaybackService::class.java),
            service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), app.packageName)
    }

    /** Opens the reading step as DayAdapter does and waits until the chapter task has filled the list. */
    private fun open(intent: Intent): NewPlanoTexto {
        val activity = Robolectric.buildActivity(NewPlanoTexto::class.java, intent).setup().get()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE &&
                activity.findViewById<RecyclerView>(R.id.verses).adapter!!.itemCount > 0) break
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 20000)
        return activity
    }

    private fun step(position: Int) = Intent(RuntimeEnvironment.getApplication(), NewPlanoTexto::class.java)
        .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "inicio")
        .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 2)
        .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, position)
        .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 3)

    @Test
    fun readingStepShowsItsChapterAndTheNextButtonMarksItRead() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0)
        // Day 3 of "inicio" reads João 3:1-17, then Salmos 23:1-3.
        val john = open(step(0))
        val list = john.findViewById<RecyclerView>(R.id.verses)
        val verses = (0 until list.childCount).map { list.getChildAt(it) }
            .mapNotNull { it.findViewById<TextView>(list.getChildAdapterPosition(it)) }.map { it.text.toString().trim() }
        assertTrue(verses[0], verses[0].startsWith("1 E havia entre os fariseus um homem chamado Nicodemos"))
        assertTrue(verses.any { it.startsWith("16 Porque Deus amou o mundo") })

        john.findViewById<View>(R.id.fabava).performClick()
        assertTrue(prefs.getBoolean("inicio_2_0", false))
        val next = shadowOf(john).nextStartedActivity
        assertEquals(NewPlanoTexto::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, -1))
        assertEquals(3, next.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, -1))
        assertTrue(john.isFinishing)

        // The last reading of the day is marked and the day ends there.
        val psalm = open(next)
        val first = psalm.findViewById<RecyclerView>(R.id.verses).getChildAt(0)
        assertTrue(first.findViewById<TextView>(0).text.toString().trim().startsWith("1 "))
        psalm.findViewById<View>(R.id.fabava).performClick()
        assertTrue(prefs.getBoolean("inicio_2_1", false))
        assertEquals(null, shadowOf(psalm).nextStartedActivity)
        assertTrue(psalm.isFinishing)
    }

    @Test
    fun onlinePlanStepComesBackFromTheFontScreenAndGoesOn() {
        val app = RuntimeEnvironment.getApplication()
        val steps = arrayListOf(RowItem().apply { namecod = "versiculo"; nota = "43N_3_16" },
            RowItem().apply { namecod = "texto"; name = "Fim"; nota = "<p>Fim</p>" })
        val verse = open(Intent(app, NewPlanoTexto::class.java)
            .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "internet_caminho")
            .putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 2)
            .putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, steps))
        verse.onOptionsItemSelected(RoboMenuItem(R.id.changeFont))
        val font = Robolectric.buildActivity(FontMainActivity::class.java, shadowOf(verse).nextStartedActivity).setup().get()
        font.findViewById<View>(R.id.buttonOk).performClick()

        val back = open(shadowOf(font).nextStartedActivity)
        val first = back.findViewById<RecyclerView>(R.id.verses).getChildAt(0)
        assertTrue(first.findViewById<TextView>(0).text.toString().trim().startsWith("1 E havia entre os fariseus")) // João 3
        back.findViewById<View>(R.id.fabava).performClick()
        val next = shadowOf(back).nextStartedActivity
        assertEquals(DevPlanoTextoActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, -1))
    }
}
