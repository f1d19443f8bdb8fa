package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import utils.BibleUtils

/**
 * The note editor of a verse: shows the verse (extras "shareText1" label, "shareText" text), edits
 * the note stored under Options "anotacoes_<bookIndex>_<capd>_<verd>" (its text comes in
 * "shareText3"), saves or deletes it. Opened from the reader (extra "bibleoffline.sal.BOL"), it
 * reopens the reader at the passage; otherwise it returns RESULT_OK with the verse ("veredit").
 */
class AnotacoesNew : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anotacoes_new)
        val book = intent.getStringExtra("livrod")
        val chapter = intent.getIntExtra("capd", 1)
        val verse = intent.getStringExtra("verd") ?: ""
        val key = "anotacoes_" + BibleUtils.getBookIndex(book) + "_" + chapter + "_" + verse
        val prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)

        title = BibleUtils.getBookNames(prefs.getString("versaob", getString(R.string.versaob)), this)[BibleUtils.getBookIndex(book)] +
                " " + chapter + ":" + (intent.getStringExtra("shareText1") ?: verse)
        findViewById<TextView>(R.id.anotacoesVerso).text = intent.getStringExtra("shareText")
        val note = findViewById<EditText>(R.id.anotacoesTexto)
        note.setText(intent.getStringExtra("shareText3") ?: prefs.getString(key, ""))

        findViewById<Button>(R.id.anotacoesSalvar).setOnClickListener {
            val text = note.text.toString().trim()
            if (text.isEmpty()) prefs.edit().remove(key).commit() else prefs.edit().putString(key, text).commit()
            close(verse)
        }
        findViewById<Button>(R.id.anotacoesApagar).setOnClickListener {
            prefs.edit().remove(key).commit()
            close(verse)
        }
    }

    private fun close(verse: String) {
        BackupManager(this).dataChanged()
        if (intent.getBooleanExtra("bibleoffline.sal.BOL", false)) {
            val reader = Intent(this, TextoBiblicoActivity::class.java)
            reader.putExtra("bibleoffline.sal.LIVRO", intent.getStringExtra("bibleoffline.sal.LIVRO"))
            reader.putExtra("bibleoffline.sal.CAP", intent.getStringExtra("bibleoffline.sal.CAP"))
            reader.putExtra("bibleoffline.sal.VER", intent.getStringExtra("bibleoffline.sal.VER"))
            reader.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(reader)
        } else {
            setResult(RESULT_OK, Intent().putExtra("veredit", verse.toIntOrNull() ?: 1))
        }
        finish()
    }
}
