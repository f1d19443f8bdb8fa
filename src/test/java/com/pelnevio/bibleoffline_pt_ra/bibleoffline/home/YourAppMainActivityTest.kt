package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth.PerfilFragment
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.VerseDayActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.fechar.FecharActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.PlanosNewFragmentNewHOME
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasMainActivity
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
class YourAppMainActivityTest {

    /** Firebase keeps its apps in statics, which outlive the Application of earlier tests: start it as YourApplication does. */
    @Before
    fun startFirebase() {
        com.google.firebase.FirebaseApp.clearInstancesForTest()
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    private fun open(intent: Intent): YourAppMainActivity {
        val activity = Robolectric.buildActivity(YourAppMainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun home() = Intent(RuntimeEnvironment.getApplication(), YourAppMainActivity::class.java)

    /** Every activity the screen started, oldest first (Robolectric hands out the newest first). */
    private fun started(activity: YourAppMainActivity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

    @Test
    fun eachNavigationItemOpensItsDestination() {
        testing.Providers.start(RuntimeEnvironment.getApplication())
        val activity = open(home())
        started(activity)
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!

        nav.selectedItemId = R.id.plano_menu
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.childFragmentManager.primaryNavigationFragment is PlanosNewFragmentNewHOME)

        nav.selectedItemId = R.id.perfil_menu
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.childFragmentManager.primaryNavigationFragment is PerfilFragment)

        nav.selectedItemId = R.id.temas_menu
        nav.selectedItemId = R.id.more_menu
        nav.selectedItemId = R.id.biblia_menu
        assertEquals(listOf(TemasMainActivity::class.java.name, SettingsActivity::class.java.name, TextoBiblicoActivity::class.java.name),
            started(activity).map { it.component!!.className })
    }

    @Test
    fun appLinkOpensTheReaderAtThatVerse() {
        val activity = open(home().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://bible-app.example/app/acf/43N/3/16")))
        val reader = started(activity).first { it.component!!.className == TextoBiblicoActivity::class.java.name }
        assertEquals("43N", reader.getStringExtra("bibleoffline.sal.LIVRO"))
        assertEquals("3", reader.getStringExtra("bibleoffline.sal.CAP"))
        assertEquals("16", reader.getStringExtra("bibleoffline.sal.VER"))
        // the rating prompts stay away after a link
        assertTrue(activity.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("deep_link", false))
    }

    @Test
    fun backAtTheRootOpensTheExitScreen() {
        val activity = open(home())
        started(activity)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(FecharActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsVersionsAndTheNivAudioRowOpenTheScreenTheirClasswNames() {
        for ((classw, screen) in listOf("lang" to LangNewActivity::class.java, "nivlivebuy" to NivLiveBuyActivity::class.java,
                "more" to SettingsActivity::class.java))
            assertEquals(screen.name, started(open(home().putExtra("classw", classw))).last().component!!.className)
    }

    @Test
    fun resetPlanAndRemovePlanOpenThePlansTab() {
        testing.Providers.start(RuntimeEnvironment.getApplication())
        for (classw in listOf("plano", "newplano")) {
            val activity = open(home().putExtra("classw", classw))
            assertTrue(started(activity).none { it.component?.className == TextoBiblicoActivity::class.java.name })
            val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            assertTrue(host.childFragmentManager.primaryNavigationFragment is PlanosNewFragmentNewHOME)
            assertEquals(R.id.plano_menu, activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        }
    }

    @Test
    fun theWidgetShareButtonsShareTheVerseOfTheDay() {
        com.facebook.FacebookSdk.setExecutor { }
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider::class.java)
        val share = started(open(home().putExtra("classw", "versedayshare"))).last()
        assertEquals(VerseDayActivity::class.java.name, share.component!!.className)
        assertEquals("share", share.getStringExtra("intentshare"))
        Robolectric.buildActivity(VerseDayActivity::class.java, share).setup()
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)

        val image = started(open(home().putExtra("classw", "versedayimgshare"))).last()
        val verseDay = Robolectric.buildActivity(VerseDayActivity::class.java, image).setup().get()
        val shared = shadowOf(verseDay).nextStartedActivity
        assertEquals(ShareImageActivity::class.java.name, shared.component!!.className)
        assertEquals(verseDay.verse, shared.getStringExtra("verd"))
    }

    @Test
    fun splitscreenNamesNoOtherPlace_theHomeOpensTheSplitReader() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("split", true).commit()
        val activity = open(home().putExtra("classw", "splitscreen"))
        assertEquals(listOf(TextoBiblicoActivity::class.java.name), started(activity).map { it.component!!.className })
        assertEquals(R.id.biblia_split, androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment).graph.startDestinationId)
    }
}
