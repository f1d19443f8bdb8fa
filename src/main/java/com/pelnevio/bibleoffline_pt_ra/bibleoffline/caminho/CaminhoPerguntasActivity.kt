/*
 * Shows one lesson as tabbed pages in a ViewPager, one QuestionsFragment per page. onCreate reads
 * the theme and the Intent extras, then derives pageCount from EXTRA_SAL_PER: plus 3 for
 * "Professor", plus 2 otherwise. It fills pageKeys and pageTypes in step while adding one tab per
 * page, so tab i, key i and type i describe the same page. QuestionsPagerAdapter builds each
 * fragment from the item key, that page's key and type, and pageCount - 2. The tabs and the pager
 * are linked in both directions, so swiping and tapping stay in sync.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho

import android.app.backup.BackupManager
import android.content.Context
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
import app.notes.QuestionsFragment
import utils.BibleUtils
import views.ViewIds

class CaminhoPerguntasActivity : AppCompatActivity() {
    /* Preferences */
    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode: Int = 0
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null

    /**
     * Stays 0 when the activity starts without extras; both loops over 1..0 then add nothing, and
     * the pager has no pages.
     */
    private var pageCount: Int = 0
    private val pageKeys = ArrayList<String>()
    private val pageTypes = ArrayList<String>()
    /**
     * Defaults used when no extras are passed; the "Professor" default also selects the teacher
     * page layout below.
     */
    private var itemKey: String = "aula01"
    private var userType: String = "Professor"
    private var salTitle: String? = null

    private var pagerAdapter: QuestionsPagerAdapter? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        editor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
// modo diurno ou noturno
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))

        var salNumber = 0
        if (mode >= 1) {
            // As in the menu screen, the theme is set before super.onCreate so the inflated views
            // use it.
            setTheme(BibleUtils.themeForMode(mode, false))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sal_perguntas)
// coletar dados do Intent :: titulo, id, perguntas e professor // aluno
        val intentStarter = intent.extras
        if (intentStarter != null) {
            salTitle = intentStarter.getString("EXTRA_SAL_TITLE", "")
            itemKey = intentStarter.getString("EXTRA_SAL_ITEM", "aula01")
            userType = intentStarter.getString("EXTRA_SAL_TIPO", "Professor")
            if (userType == "Professor") {
                // EXTRA_SAL_PER 5 as Professor gives 8 pages: objetivo, introducao, pergunta-01 to
                // pergunta-05, conclusao.
                pageCount = intentStarter.getInt("EXTRA_SAL_PER", 1) + 3
            } else {
                // EXTRA_SAL_PER 5 as any other type gives 7 pages: instrucao, item-01 to item-05,
                // conclusao.
                pageCount = intentStarter.getInt("EXTRA_SAL_PER", 1) + 2
            }
        }
// gerando páginas
        if (userType == "Professor") {
            for (i in 1..pageCount) {
                pageTypes.add(userType)
                salNumber = i - 2
// coloca titulo na pagina
                when (i) {
                    1 -> {
                        findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                            .setText(getString(R.string.sal_objetivo)))
                        pageKeys.add("objetivo")
                    }
                    2 -> {
                        findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                            .setText(getString(R.string.sal_introducao)))
                        pageKeys.add("introducao")
                    }
                    // pageCount is not a constant, but a Kotlin when accepts any expression as a
                    // branch condition.
                    pageCount -> {
                        findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                            .setText(getString(R.string.sal_conclusao)))
                        pageKeys.add("conclusao")
                    }
                    else -> {
                        findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                            .setText(getString(R.string.sal_pergunta) + " " + salNumber))
                        // Page i becomes question i - 2, so page 5 gives key "pergunta-03".
                        val index = String.format("pergunta-%02d", salNumber)
                        pageKeys.add(index)
                    }
                }
            }
        } else {
            for (i in 1..pageCount) {
                pageTypes.add(userType)
                salNumber = i - 1
// coloca titulo na pagina
                when (i) {
                    1 -> {
                        findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                            .setText(getString(R.string.sal_instrucao)))
                        pageKeys.add("instrucao")
                    }
                    pageCount -> {
                        findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                            .setText(getString(R.string.sal_conclusao)))
                        pageKeys.add("conclusao")
                    }
                    else -> {
                        findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                            .setText(getString(R.string.sal_pergunta) + " " + salNumber))
                        // Page i becomes question i - 1, so page 4 gives key "item-03".
                        val index = String.format("item-%02d", salNumber)
                        pageKeys.add(index)
                    }
                }
            }
        }
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        /* Ativa o botao home */supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = salTitle
        // With this behaviour only the visible fragment reaches RESUMED; pages kept alive beside
        // it stop at STARTED.
        pagerAdapter = QuestionsPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        findViewById<ViewPager>(ViewIds.viewPager).adapter = pagerAdapter
        // Pager-to-tabs listener keeps the selected tab following swipes; the next line makes tab
        // taps move the pager.
        findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById(ViewIds.tabLayout)))
        findViewById<TabLayout>(ViewIds.tabLayout).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(ViewIds.viewPager)))
// se for night mode alterar as cores da barra e das abas
        if (mode > 1) {
            val upArrow = toolbar.navigationIcon
            upArrow?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            toolbar.setTitleTextColor(Color.WHITE)
            // Unselected tabs use linha_color and the selected tab uses white.
            findViewById<TabLayout>(ViewIds.tabLayout).setTabTextColors(ContextCompat.getColor(this, R.color.linha_color), Color.WHITE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up acts like Back, so the user returns to the lesson menu, whose onResume reads
                // the unlock state again.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Declared inner so it can read the activity's page lists. FragmentPagerAdapter keeps created
     * fragments in the FragmentManager and calls getItem only for positions that don't yet have
     * one.
     */
    inner class QuestionsPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
        override fun getItem(position: Int): Fragment {
            // The last argument is the question count plus 1 for Professor and the question count
            // for Aluno; with 5 questions it is 6 and 5.
            return QuestionsFragment.newInstance(position, currentItemKey(), pageKeyList()[position], pageTypeList()[position], pageCountValue() - 2)
        }

        override fun getCount(): Int {
            // Same value as the sizes of pageKeys and pageTypes, so every position passed to
            // getItem indexes both lists.
            return pageCountValue()
        }
    }

    fun currentItemKey(): String {
        return this.itemKey
    }

    fun pageCountValue(): Int {
        return this.pageCount
    }

    fun pageTypeList(): ArrayList<String> {
        return this.pageTypes
    }

    fun pageKeyList(): ArrayList<String> {
        return this.pageKeys
    }
}
