package com.pelnevio.hinario

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.hinario.HinarioTabFragment

import helpers.BaseContextHelper
import utils.BibleUtils

/**
 * The hymn picker that the reader's title opens: the hymnal's numbers and titles in two tabs
 * (HinarioTabFragment, in the frame that the hymnal fragments replace one another in).
 */
class HinarioTabMainActivity : AppCompatActivity() {

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        BaseContextHelper.install(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("modo", 0)
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        setContentView(R.layout.activity_hinario_tab)
        title = getString(R.string.hinarios_menu)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, HinarioTabFragment()).commit()
        }
    }
}
