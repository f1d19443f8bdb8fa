package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import app.main.MarkerAdapter
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import app.model.ColorButton
import views.ViewIds

class NewPlanoTexto : AppCompatActivity() {
    companion object {
        private lateinit var TEXT_FRAGMENT_TAG: String

        val bookCount: Int get() = maxItems
    }

    private var firstLaunch = false

    private var configFirst: Boolean? = null
    private var initialVerse = 0
    private var lastPosition = 0

    private var scrolled = false
    private var restored = false
    lateinit var fontSizes: Array<Int>

    private lateinit var appContext: Context
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null

    lateinit var bookNames2: Array<String>
    private var verseTexts: MutableList<String> = ArrayList()
    private var typefaces: Array<Typeface> = arrayOf(
            Typeface.DEFAULT,
            Typeface.MONOSPACE,
            Typeface.SANS_SERIF,
            Typeface.SERIF
    )
    private var bookTitle: String? = null
    private var bookAbbrev: String? = null

    private var chapterKey: String? = null
    lateinit var floatingButton: FloatingActionButton
    private var notesScrollView: ScrollView? = null
    private var backgroundColorId: Int? = null

    private var adLoaded = false
    private lateinit var colorButtons: ArrayList<ColorButton>
    private var highlightColor: Int? = null
    private lateinit var audioFiles: MutableList<String>

    private var livro: String? = "01O"
    private var currentChapter = 1


    // Builds the marker colour buttons (custom colours first, then the fixed ones) and applies the
    // tapped colour to every selected verse.
    private fun loadColorButtons() {
        val yellowColor = preferences!!.getString("MarkerAmarelo", getString(R.string.amarelo))
        val redColor = preferences!!.getString("MarkerVermelho", getString(R.string.vermelho))
        val greenColor = preferences!!.getString("MarkerVerde", getString(R.string.verde))
        val blueColor = preferences!!.getString("MarkerAzul", getString(R.string.azul))
        val orangeColor = preferences!!.getString("MarkerLaranja", getString(R.string.laranja))
        val pinkColor = preferences!!.getString("MarkerRosa", getString(R.string.rosa))
        val purpleColor = preferences!!.getString("MarkerRoxo", getString(R.string.roxo))

        // Custom colours are stored as hex strings without a leading "#". A value that
        // Color.parseColor rejects is skipped, so no button is made for it. The label defaults to
        // the hex string itself.
        val savedColors = preferences!!.getStringSet("coresCustom", HashSet())!!
        val colorList = ArrayList(savedColors)

        for (i in colorList.indices) {
            val customColorName = preferences!!.getString("namemarker_" + colorList[i], colorList[i])
            try {
                colorButtons.add(ColorButton(colorList[i], Color.parseColor("#" + colorList[i]), customColorName, false, false))
            } catch (_: IllegalArgumentException) {
            }
        }

        // Custom buttons come before the fixed ones, and "more" is always added last, so it ends
        // up at the end of the list.
        colorButtons.add(ColorButton("amarelo", resources.getColor(R.color.anotacoes_bible_offline_amarelo), yellowColor, false, false))
        colorButtons.add(ColorButton("vermelho", resources.getColor(R.color.anotacoes_bible_offline_vermelho), redColor, false, false))
        colorButtons.add(ColorButton("verde", resources.getColor(R.color.anotacoes_bible_offline_verde), greenColor, false, false))
        colorButtons.add(ColorButton("azul", resources.getColor(R.color.anotacoes_bible_offline_azul), blueColor, false, false))
        colorButtons.add(ColorButton("laranja", resources.getColor(R.color.anotacoes_bible_offline_laranja), orangeColor, false, false))
        colorButtons.add(ColorButton("rosa", resources.getColor(R.color.anotacoes_bible_offline_rosa), pinkColor, false, false))
        colorButtons.add(ColorButton("roxo", resources.getColor(R.color.anotacoes_bible_offline_roxo), purpleColor, false, false))
        colorButtons.add(ColorButton("more", resources.getColor(R.color.white), getString(R.string.more), true, false))

        val markerRecyclerView = findViewById<RecyclerView>(ViewIds.colorRecyclerView)

        markerRecyclerView.adapter = MarkerAdapter(colorButtons, this) { colorButton, position ->
            try {
                val versiculoSm = ArrayList<String>()
                val textoSm = ArrayList<String>()
                var selectedColor = ""
                var colorName = ""
                var showSnack = 0
                // A verse is selected when its entry in indexes equals 1. Each selected verse gets
                // the tapped colour. If nothing is selected, showSnack stays 0 and no snackbar
                // appears.
                for (i in 0 until chapterCount) {
                    if (indexes[i] == 1) {
                        // nomeCor is one of the fixed colour keys, "more", or a custom colour's
                        // hex string. The custom hex case falls through to else.
                        when (colorButton?.nomeCor!!) {
                            "amarelo" -> {
                                startVerseAudio("amarelo", i)
                                // The label is read again at tap time so that the snackbar and the
                                // edit dialog show the current name, not the one captured when the
                                // buttons were built.
                                selectedColor = preferences!!.getString("MarkerAmarelo", getString(R.string.amarelo)).toString()
                                colorName = "MarkerAmarelo"
                                showSnack = 1
                            }

                            "azul" -> {
                                startVerseAudio("azul", i)
                                selectedColor = preferences!!.getString("MarkerAzul", getString(R.string.azul)).toString()
                                colorName = "MarkerAzul"
                                showSnack = 1
                            }

                            "verde" -> {
                                startVerseAudio("verde", i)
                                selectedColor = preferences!!.getString("MarkerVerde", getString(R.string.verde)).toString()
                                colorName = "MarkerVerde"
                                showSnack = 1
                            }

                            "vermelho" -> {
                                startVerseAudio("vermelho", i)
                                selectedColor = preferences!!.getString("MarkerVermelho", getString(R.string.vermelho)).toString()
                                colorName = "MarkerVermelho"
                                showSnack = 1
                            }

                            "laranja" -> {
                                startVerseAudio("laranja", i)
                                selectedColor = preferences!!.getString("MarkerLaranja", getString(R.string.laranja)).toString()
                                colorName = "MarkerLaranja"
                                showSnack = 1
                            }

                            "rosa" -> {
                                startVerseAudio("rosa", i)
                                selectedColor = preferences!!.getString("MarkerRosa", getString(R.string.rosa)).toString()
                                colorName = "MarkerRosa"
                                showSnack = 1
                            }

                            "roxo" -> {
                                startVerseAudio("roxo", i)
                                selectedColor = preferences!!.getString("MarkerRoxo", getString(R.string.roxo)).toString()
                                colorName = "MarkerRoxo"
                                showSnack = 1
                            }

                            "more" -> {
                                // "more" changes no verse here. It only collects the verse number
                                // and text of each selected verse to hand to CoresNew.
                                versiculoSm.add(sections!![i].versiculo)
                                textoSm.add(sections!![i].texto)
                                println("Elvan Entrei More 2")
                                showSnack = 0
                            }

                            else -> {
                                startVerseAudio(colorButton?.nomeCor.toString(), i)
                                selectedColor = preferences!!.getString("namemarker_" + colorButton?.nomeCor, colorButton?.nomeCor).toString()
                                colorName = "namemarker_" + colorButton?.nomeCor
                                showSnack = 1
                            }
                        }
                        // When selButton is set, "transparent" is applied after the colour branch,
                        // so it wins over that colour. The snackbar is also suppressed.
                        if (colorButton!!.selButton) {
                            startVerseAudio("transparent", i)
                            showSnack = 0
                        }
                    }
                }

                // This runs after the loop so the verse arrays are complete. It must come before
                // indexes is cleared below, because indexes itself is put in the intent.
                if (colorButton?.nomeCor!!.contentEquals("more")) {
                    println("Elvan Entrei More 3")
                    val intent = Intent(this, CoresNew::class.java)
                    intent.putExtra("radif", indexes)
                    intent.putExtra("livrod", bookId)
                    intent.putExtra("capd", chapterId)
                    intent.putExtra("versiculoArray", versiculoSm.toTypedArray())
                    intent.putExtra("textoArray", textoSm.toTypedArray())
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, planTab)
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, planTabVerse)
                    // bookCount is the request code here, and it resolves to maxItems.
                    startActivityForResult(intent, bookCount)
                    showSnack = 0
                    println("Elvan Entrei More 4")
                }

                versesAdapter!!.notifyDataSetChanged()

                // The selection is cleared after every tap, so the next colour applies only to
                // verses selected afterwards.
                for (i in 0 until chapterCount) {
                    indexes[i] = 0
                }

                refreshAds()
                togglePlayback()
                // This tells the backup service that stored data has changed after marking.
                backupManager!!.dataChanged()

                // The snackbar offers to rename the colour just applied. selectedColor holds the
                // label read for the last selected verse.
                if (showSnack == 1) {
                    val message = String.format(getString(R.string.snackmarkertext), selectedColor)
                    // -0x1 is the ARGB value 0xFFFFFFFF, which is opaque white.
                    Snackbar.make(findViewById<CoordinatorLayout>(ViewIds.snack), message, Snackbar.LENGTH_LONG).setActionTextColor(-0x1).setAction(getString(R.string.eanotacoes_editar)) {
                        val builder = AlertDialog.Builder(this@NewPlanoTexto)
                        builder.setTitle(getString(R.string.editmarker))
                        val inflater = layoutInflater
                        val dialogView = inflater.inflate(R.layout.coresnewdialog, null)
                        val categoryEditText = dialogView.findViewById<EditText>(R.id.categoryEditText)
                        builder.setView(dialogView)
                        categoryEditText.setText(selectedColor)
                        builder.setPositiveButton(getString(R.string.save)) { dialog, _ ->
                            val newName = categoryEditText.text
                            var isNameValid = true
                            // A blank name is not saved. Either way the dialog is dismissed.
                            if (newName.isBlank()) {
                                categoryEditText.error = getString(R.string.new_macador_color)
                                isNameValid = false
                            }
                            if (isNameValid) {
                                // Custom colour labels are keyed "namemarker_" plus the hex. The
                                // name is written only if that hex is still in the saved set when
                                // Save is pressed. Fixed colours use their own preference key
                                // directly.
                                if (colorName.contains("namemarker_")) {
                                    val savedColors1 = preferences!!.getStringSet("coresCustom", HashSet())!!
                                    val colorList = ArrayList(savedColors1)
                                    for (j in colorList.indices) {
                                        if (colorName.contentEquals("namemarker_" + colorList[j])) {
                                            preferencesEditor!!.putString("namemarker_" + colorList[j], newName.toString())
                                        }
                                    }
                                } else {
                                    preferencesEditor!!.putString(colorName, newName.toString())
                                }
                                // commit writes synchronously, so the new label is stored before
                                // the dialog closes.
                                preferencesEditor!!.commit()
                                dialog.dismiss()
                            } else {
                                Snackbar.make(findViewById<CoordinatorLayout>(ViewIds.snack), getString(R.string.new_macador_color), Snackbar.LENGTH_LONG).show()
                                dialog.dismiss()
                            }
                        }
                        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                            dialog.cancel()
                        }
                        builder.show()
                    }.show()
                }
            } catch (e: Exception) {
                // Any exception from the tap handling is caught here and only printed. The rest of
                // that tap's steps, such as clearing the selection, are then skipped.
                println("Elvan ${e.localizedMessage}")
            }
        }
    }
}
