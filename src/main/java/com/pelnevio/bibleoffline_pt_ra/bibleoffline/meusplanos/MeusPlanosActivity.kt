package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.PlanosNewFragmentNewHOME

/** "My plans", opened when the My Plans news pager is closed: the plans home (plans and my plans tabs). */
class MeusPlanosActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.meus_planos)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, PlanosNewFragmentNewHOME()).commit()
        }
    }
}
