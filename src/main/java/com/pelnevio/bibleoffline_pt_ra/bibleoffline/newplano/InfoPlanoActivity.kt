package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.R
import com.squareup.picasso.Picasso
import utils.BibleUtils

/** About a built-in plan (menu "infoplan" of the plan screen): its cover, title and description. */
class InfoPlanoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_plano)
        val plan = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        title = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO)
        findViewById<TextView>(R.id.string_titulo).text = title
        val index = resources.getStringArray(R.array.string_cod).indexOf(plan)
        if (index >= 0) {
            findViewById<TextView>(R.id.string_descricao).text = resources.getStringArray(R.array.string_descricao)[index]
        }
        Picasso.get().load(BibleUtils.getBaseUrl() + "/drawable/" + intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE) + ".jpg")
            .placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey)
            .into(findViewById<ImageView>(R.id.imagemPrincipal))
    }
}
