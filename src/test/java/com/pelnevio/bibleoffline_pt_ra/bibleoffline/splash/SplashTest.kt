package com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash

import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    /** Firebase keeps its apps in statics, which outlive the Application of earlier tests: start it as YourApplication does. */
    @Before
    fun startFirebase() {
        com.google.firebase.FirebaseApp.clearInstancesForTest()
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    @Test
    fun launcherOpensTheHomeScreenWithItsBottomNavigation() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(Splash::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(Splash::class.java, launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(YourAppMainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val home = Robolectric.buildActivity(YourAppMainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = home.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertEquals(listOf("Bíblia", "Planos de leitura", "Temas bíblicos", "Perfil", "Mais"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun widgetVerseOpensTheReaderThroughSplash() {
        val ctx = RuntimeEnvironment.getApplication()
        // what VerseWidgetHelper.createClickIntent sends
        val widget = android.content.Intent(ctx, Splash::class.java)
            .putExtra("livrow", "19O").putExtra("capw", "23").putExtra("verw", "4")
        val splash = Robolectric.buildActivity(Splash::class.java, widget).setup().get()
        val home = Robolectric.buildActivity(YourAppMainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val reader = shadowOf(home).nextStartedActivity
        assertEquals(TextoBiblicoActivity::class.java.name, reader.component!!.className)
        assertEquals(listOf("19O", "23", "4"), listOf("LIVRO", "CAP", "VER").map { reader.getStringExtra("bibleoffline.sal.$it") })
    }
}
