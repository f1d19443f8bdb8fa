package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.R

/**
 * Shown when a chapter is marked read: the chapter (extras "livro" book name, "cap") and how many
 * chapters of the book are read ("readtotal").
 */
class CheckViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_view)
        findViewById<TextView>(R.id.checkCapitulo).text =
            getString(R.string.check_capitulo_lido, intent.getStringExtra("livro"), intent.getIntExtra("cap", 1))
        findViewById<TextView>(R.id.checkTotal).text =
            getString(R.string.check_total_lidos, intent.getIntExtra("readtotal", 0))
        findViewById<Button>(R.id.checkFechar).setOnClickListener { finish() }
    }
}
