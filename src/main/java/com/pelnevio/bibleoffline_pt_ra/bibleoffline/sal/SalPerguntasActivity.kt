/*
 * Shows one lesson as swipeable tabs, with one LessonFragment per tab. onCreate reads the title,
 * lesson key, user type and question count from intent extras and derives tabCount. It then fills
 * tipoList and tipo2List with one entry per tab, in tab order. TabPagerAdapter builds each page
 * from those lists and currentItem, so the lists must be filled before the adapter is attached.
 * The ViewPager and TabLayout are joined by listeners in both directions.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.material.tabs.TabLayout
import app.lesson.LessonFragment
import utils.BibleUtils
import views.ViewIds

class SalPerguntasActivity : AppCompatActivity() {
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode = 0
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    /**
     * Stays 0 when there are no extras, which leaves the pager and the tab strip empty.
     */
    var tabCount = 0
        private set
    private var title: String? = null
    var currentItem = "aula01"
        private set
    private var tipoType = "Professor"
    /**
     * Section key for each tab, such as "objetivo" or "pergunta-01", indexed by page position.
     */
    val tipoList: ArrayList<String> = ArrayList()
    /**
     * The user type repeated once per tab, indexed like tipoList.
     */
    val tipo2List: ArrayList<String> = ArrayList()

    private var pagerAdapter: TabPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        // The theme is applied before super.onCreate so the inflated layout uses it.
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, false))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sal_perguntas)

        // handle the Intent
        val extras = intent.extras
        if (extras != null) {
            title = extras.getString("EXTRA_SAL_TITLE", "")
            currentItem = extras.getString("EXTRA_SAL_ITEM", "aula01")
            tipoType = extras.getString("EXTRA_SAL_TIPO", "Professor")
            if (tipoType == "Professor") {
                // Professors get the questions plus objective, introduction and conclusion tabs;
                // other types get the questions plus instruction and conclusion, e.g.
                // EXTRA_SAL_PER 4 gives 7 tabs or 6.
                tabCount =
                    extras.getInt("EXTRA_SAL_PER", 1) + 3
            } else {
                tabCount =
                    extras.getInt("EXTRA_SAL_PER", 1) + 2
            }
        }

        var tabTitle: String? = null
        val tabN = findViewById<TabLayout>(ViewIds.tabLayout)
        var label = ""
        if (tipoType == "Professor") {
            // Position checks run in order 1, 2, last; with tabCount 7, tabs 3 to 6 become
            // questions 1 to 4 keyed "pergunta-01" to "pergunta-04", and EXTRA_SAL_PER 0 gives
            // only objective, introduction and conclusion.
            for (i in 1..tabCount) {
                tipo2List.add(tipoType)

                if (i == 1) {
                    tabTitle = getString(R.string.sal_objetivo)
                    tabN.addTab(tabN.newTab().setText(tabTitle))
                    tipoList.add("objetivo")
                } else if (i == 2) {
                    tabTitle = getString(R.string.sal_introducao)
                    tabN.addTab(tabN.newTab().setText(tabTitle))
                    tipoList.add("introducao")
                } else if (i == tabCount) {
                    tabTitle = getString(R.string.sal_conclusao)
                    tabN.addTab(tabN.newTab().setText(tabTitle))
                    tipoList.add("conclusao")
                } else {
                    label = getString(R.string.sal_pergunta)
                    tabTitle = "$label ${i - 2}"
                    tabN.addTab(tabN.newTab().setText(tabTitle))
                    // %02d pads single-digit numbers to two digits; 10 and above keep their
                    // natural width.
                    label = String.format("pergunta-%02d", i - 2)
                    tipoList.add(label)
                }
            }
        } else {
            // The first tab is the instruction and the last the conclusion; with tabCount 5, the
            // middle tabs become "item-01" to "item-03".
            for (i in 1..tabCount) {
                tipo2List.add(tipoType)
                if (i == 1) {
                    tabTitle = getString(R.string.sal_instrucao)
                    tabN.addTab(tabN.newTab().setText(tabTitle))
                    tipoList.add("instrucao")
                } else if (i == tabCount) {
                    tabTitle = getString(R.string.sal_conclusao)
                    tabN.addTab(tabN.newTab().setText(tabTitle))
                    tipoList.add("conclusao")
                } else {
                    label = getString(R.string.sal_pergunta)
                    tabTitle = "$label ${i - 1}"
                    tabN.addTab(tabN.newTab().setText(tabTitle))
                    label = String.format("item-%02d", i - 1)
                    tipoList.add(label)
                }
            }
        }
        // Set the toolbar
        val sToolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(sToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(title)

        // Link the ViewPager with the tabs
        pagerAdapter = TabPagerAdapter(supportFragmentManager, 1)
        findViewById<ViewPager>(ViewIds.viewPager).setAdapter(pagerAdapter)
        // Swiping the pager selects the matching tab, and the listener added below moves the pager
        // when a tab is tapped.
        findViewById<ViewPager>(ViewIds.viewPager)
            .addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(ViewIds.tabLayout)))
        val tabSelectedListener =
            TabLayout.ViewPagerOnTabSelectedListener(
                findViewById<ViewPager>(ViewIds.viewPager)
            )
        findViewById<TabLayout>(ViewIds.tabLayout).addOnTabSelectedListener(tabSelectedListener)
        // recolour toolbar and tabs
        if (mode > 1) {
            findViewById<Toolbar>(ViewIds.toolbar).navigationIcon
                ?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            findViewById<Toolbar>(ViewIds.toolbar).setTitleTextColor(Color.WHITE)
            findViewById<TabLayout>(ViewIds.tabLayout)
                .setTabTextColors(ContextCompat.getColor(this, R.color.linha_color), Color.WHITE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * As an inner class, the adapter reads the activity's currentItem and lists directly; its
     * count equals the sizes of both lists, so every page position indexes them safely.
     */
    inner class TabPagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {
        override fun getItem(pagePosition: Int): Fragment {
            return LessonFragment.newInstance(
                pagePosition,
                currentItem,
                tipoList[pagePosition],
                tipo2List[pagePosition]
            )
        }

        override fun getCount(): Int {
            return tabCount
        }
    }

    companion object
}
