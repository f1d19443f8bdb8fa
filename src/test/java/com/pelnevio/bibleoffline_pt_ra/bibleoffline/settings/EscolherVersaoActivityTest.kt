package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EscolherVersaoActivityTest {

    @Test
    fun choosingTheHomeLayoutStoresItAndOpensTheMainScreen() {
        // as SettingsActivity starts it
        val intent = Intent().setClassName(RuntimeEnvironment.getApplication(), EscolherVersaoActivity::class.java.name)
        val activity = Robolectric.buildActivity(EscolherVersaoActivity::class.java, intent).setup().get()
        activity.findViewById<ImageView>(R.id.imageHome).performClick()
        activity.findViewById<Button>(R.id.buttonContinue).performClick()
        assertEquals(2, activity.getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("escolheumenu", 0))
        assertEquals(YourAppMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
