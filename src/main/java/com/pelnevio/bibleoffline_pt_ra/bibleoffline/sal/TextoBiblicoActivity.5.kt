package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import app.main.MarkerAdapter
import app.model.ColorButton
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import views.ViewIds
import java.util.ArrayList
import java.util.HashSet

class TextoBiblicoActivity : AppCompatActivity() {
    private lateinit var book: String
    private lateinit var chapterNames: Array<String>
    private lateinit var highlightColors: String
    private lateinit var adView: AdView
    private lateinit var selectedText: String
    private lateinit var preferences: SharedPreferences
    private lateinit var cursor2: Cursor
    private lateinit var bookAbbrev: String
    private var audioEnabled: Boolean = false
    lateinit var bookNames: Array<String>
    private var chapterCount:Int?=0
    private var verseCount:Int=0

    private var chapter:Int?=0
    private var fontIndex = 1
    private var typefaces =
        arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)

    lateinit var fab: FloatingActionButton
    private lateinit var colorItems: ArrayList<ColorButton>
    var selectionPositions = arrayOfNulls<Int>(0)
    lateinit var viewCache: Map<Int, @JvmSuppressWildcards View>

    companion object {
        private lateinit var logTag: String
    }

    // Fills the marker color bar and handles applying a marker to the selected verses
    private fun loadMarkerColors(){
        val normalMessage = preferences.getString("MarkerAmarelo", getString(R.string.amarelo))
        val imperantMessage = preferences.getString("MarkerVermelho", getString(R.string.vermelho))
        val infoMessage = preferences.getString("MarkerVerde", getString(R.string.verde))
        val ignorarMessage = preferences.getString("MarkerAzul", getString(R.string.azul))
        val extraMessage = preferences.getString("MarkerLaranja", getString(R.string.laranja))
        val promessaMessage = preferences.getString("MarkerRosa", getString(R.string.rosa))
        val exemploMessage = preferences.getString("MarkerRoxo", getString(R.string.roxo))

        // user-defined marker colors, stored as hex codes
        val emptySet = preferences.getStringSet("coresCustom", HashSet())
        // The set holds custom marker colors as bare hex codes with no leading "#". They are added
        // before the built-in colors, so they come first in the bar, in the set's own order.
        val listameucolor: MutableList<String> = emptySet!!.toMutableList()
        for(c in 0 until listameucolor.size){
            // A custom color with no saved name shows its hex code as its label.
            val conttext=preferences.getString("namemarker_${listameucolor[c]}", listameucolor[c])
            // Color.parseColor throws IllegalArgumentException unless the stored code forms a
            // valid "#RRGGBB" or "#AARRGGBB" string. Nothing here catches it.
            colorItems.add(ColorButton("${listameucolor[c]}",Color.parseColor("#${listameucolor[c]}"), conttext,false,false))
        }
        colorItems.add(ColorButton("amarelo",this.resources.getColor(R.color.anotacoes_bible_offline_amarelo),normalMessage,false,false))
        colorItems.add(ColorButton("vermelho",this.resources.getColor(R.color.anotacoes_bible_offline_vermelho),imperantMessage,false,false))
        colorItems.add(ColorButton("verde",this.resources.getColor(R.color.anotacoes_bible_offline_verde),infoMessage,false,false))
        colorItems.add(ColorButton("azul",this.resources.getColor(R.color.anotacoes_bible_offline_azul),ignorarMessage,false,false))
        colorItems.add(ColorButton("laranja",this.resources.getColor(R.color.anotacoes_bible_offline_laranja),extraMessage,false,false))
        colorItems.add(ColorButton("rosa",this.resources.getColor(R.color.anotacoes_bible_offline_rosa),promessaMessage,false,false))
        colorItems.add(ColorButton("roxo",this.resources.getColor(R.color.anotacoes_bible_offline_roxo),exemploMessage,false,false))
        colorItems.add(ColorButton("more",this.resources.getColor(R.color.white), getString(R.string.more),true,false))
        val colorRecyclerView: RecyclerView = findViewById(ViewIds.rvColors)

        fun showEditDialog(activityd: TextoBiblicoActivity, editString: String, corCode: String) {
            val builder =
                AlertDialog.Builder(activityd)

            builder.setTitle(getString(R.string.editmarker))

            // Set up the input
            val inflater = activityd.layoutInflater
            val view: View = inflater.inflate(R.layout.coresnewdialog, null)
            val categoryEditText = view.findViewById<EditText>(R.id.categoryEditText)
            builder.setView(view)
            categoryEditText.setText(editString)
            builder.setPositiveButton(getString(R.string.save)) { dialog, which ->


                if(!categoryEditText.text.isBlank()){
                    // A key with the "namemarker_" prefix belongs to a custom color. The name is
                    // written only while that hex code is still in coresCustom. Any other key,
                    // such as "MarkerAmarelo", is written as given.
                    if(corCode.contains("namemarker_")){
                        val pref = getPrefs(activityd).getStringSet("coresCustom", HashSet())
                        val listameucolor: MutableList<String> = pref!!.toMutableList()
                        for (a in 0 until listameucolor.size){
                            if(corCode.contentEquals("namemarker_${listameucolor[a]}")){
                                getPrefsEditor(activityd).putString("namemarker_${listameucolor[a]}", "${categoryEditText.text}")
                            }
                        }
                    }else{
                        getPrefsEditor(activityd).putString("${corCode}", "${categoryEditText.text}")
                    }

                    getPrefsEditor(activityd).commit()

                    dialog.dismiss()
                } else {
                    // A blank name is never saved. The dialog still closes, and the error is also
                    // shown in a snackbar.
                    categoryEditText.error = getString(R.string.new_macador_color)
                    Snackbar.make(
                        activityd.findViewById<CoordinatorLayout>(ViewIds.snack),
                        getString(R.string.new_macador_color),
                        Snackbar.LENGTH_LONG
                    )
                        .show()
                    dialog.dismiss()
                }
            }
            builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
                dialog.cancel()
            }

            builder.show()
        }


        val colorCheckListener = { item: ColorButton?, position:Int ->

            try {

                val  dayArray = arrayListOf<String>()
                val  txtArray = arrayListOf<String>()
                var markerText=""
                var nameMarkerSaved=""
                var flaget= false

                var j=0
                // Each slot of the selection array whose value is 1 is a selected verse. The color
                // is applied to every one, while markerText and nameMarkerSaved keep the last
                // assignment, which is the same for every verse.
                for (xpos in 0 until getColorCount()) {
                    if (getSelectionArray()[xpos] == 1) {
                        if (item?.nomeCor!!.contentEquals("amarelo")) {
                            applyVerseColor(this,"amarelo",xpos)

                            val prefse=getPrefs(this)
                            markerText = prefse.getString("MarkerAmarelo", getString(R.string.amarelo)).toString()
                            nameMarkerSaved="MarkerAmarelo"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("azul")) {
                            applyVerseColor(this,"azul",xpos)
                            val prefse=getPrefs(this)
                            markerText = prefse.getString("MarkerAzul", getString(R.string.azul)).toString()
                            nameMarkerSaved="MarkerAzul"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("verde")) {

                            applyVerseColor(this,"verde",xpos)

                            val prefse=getPrefs(this)
                            markerText = prefse.getString("MarkerVerde", getString(R.string.verde)).toString()
                            nameMarkerSaved="MarkerVerde"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("vermelho")) {
                            applyVerseColor(this,"vermelho",xpos)
                            val prefse=getPrefs(this)
                            markerText = prefse.getString("MarkerVermelho", getString(R.string.vermelho)).toString()
                            nameMarkerSaved="MarkerVermelho"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("laranja")) {
                            applyVerseColor(this,"laranja",xpos)

                            val prefse=getPrefs(this)
                            markerText = prefse.getString("MarkerLaranja", getString(R.string.laranja)).toString()
                            nameMarkerSaved="MarkerLaranja"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("rosa")) {
                            applyVerseColor(this,"rosa",xpos)
                            val prefse=getPrefs(this)
                            markerText = prefse.getString("MarkerRosa", getString(R.string.rosa)).toString()
                            nameMarkerSaved="MarkerRosa"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("roxo")) {
                            applyVerseColor(this,"roxo",xpos)
                            val prefse=getPrefs(this)
                            markerText = prefse.getString("MarkerRoxo", getString(R.string.roxo)).toString()
                            nameMarkerSaved="MarkerRoxo"
                            flaget= true
                        } else if (item?.nomeCor!!.contentEquals("more")) {
                            // "more" colors nothing. It collects the number and text of each
                            // selected verse in order, at consecutive indexes counted by j.
                            dayArray.add(j,mModelVerses!![xpos].versiculo)
                            txtArray.add(j,mModelVerses!![xpos].texto)
                            j++
                            println("Tiago Entrei More 2")
                            flaget= false

                        }else{
                            // Any name not handled above is a custom hex code. Its label comes
                            // from "namemarker_<hex>", falling back to the code itself.
                            applyVerseColor(this,"${item?.nomeCor}",xpos)
                            val prefse=getPrefs(this)
                            markerText = prefse.getString("namemarker_${item?.nomeCor}", item?.nomeCor).toString()
                            nameMarkerSaved="namemarker_${item?.nomeCor}"
                            flaget= true
                        }

                        // When selButton is set, the color just applied is replaced with
                        // "transparent" and no snackbar is offered.
                        if (item.selButton) {
                            applyVerseColor(this,"transparent",xpos)
                            flaget= false
                        }

                    }

                }

                // The extras read the selection array here, so this must run before the selection
                // is reset below.
                if(item?.nomeCor!!.contentEquals("more")){
                    println("Tiago Entrei More 3")
                    val intent = Intent(this, CoresNew::class.java)
                    intent.putExtra("radif", getSelectionArray())//select true or false
                    intent.putExtra("livrod", getBookName())
                    intent.putExtra("capd", getChapterNumber()!!)
                    intent.putExtra("versiculoArray", dayArray.toTypedArray())
                    intent.putExtra("textoArray", txtArray.toTypedArray())
                    intent.putExtra("bibleoffline.sal.LIVRO", getBookName())
                    intent.putExtra("bibleoffline.sal.CAP", "${getChapterText()}")
                    intent.putExtra("bibleoffline.sal.VER", "${getVerseNumber()}")
                    intent.putExtra("bibleoffline.sal.BOL", true)
                    // This relaunches the current activity with its own intent before CoresNew
                    // starts, so CoresNew opens on top.
                    startActivity(getIntent())
                    startActivity(intent)
                    println("Tiago Entrei More 4")
                    flaget=false
                }
                getSubscription(this).notifyDataSetChanged()

                // Clearing the selection means the next color tap starts with no verses chosen.
                for (xpos in 0 until getColorCount()) {
                    getSelectionArray()[xpos] = 0
                }
                refreshVerses()
                updateBookmarkState(this)
                // This tells the Android backup service that the saved markers have changed.
                val boo =getBackupManager(this)
                boo.dataChanged()



                // The snackbar appears only when a built-in or custom color was applied, not for
                // "more" or a cleared marker. setDuration(-1) equals Snackbar.LENGTH_SHORT and
                // overrides LENGTH_LONG.
                if (flaget) {
                    Snackbar.make(
                        findViewById<CoordinatorLayout>(ViewIds.snack),
                        getString(R.string.snackmarkertext).format("${markerText}"),Snackbar.LENGTH_LONG)
                        .setDuration(-1).setAction(getString(R.string.eanotacoes_editar)) {

                            // Passing the preference key here lets the edit dialog rename the
                            // marker that was just applied.
                            showEditDialog(this,"${markerText}", "${nameMarkerSaved}")

                        }.show()
                }
            } catch (e: Exception) {println("Tiago ${e.localizedMessage}")}

        }

        // set recycler view adapter
        // pass in the color items data object as well
        colorRecyclerView.adapter = MarkerAdapter(colorItems, this, colorCheckListener)


    }
}
