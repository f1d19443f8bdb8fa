/*
 * Shows one trip on a Google map, chosen by the index stored under "mapa" in the "Options"
 * preferences. onCreate reads that index and the theme mode, then asks for the map asynchronously.
 * showTrip centers the camera from the trip's entry in R.array.viagem and draws one marker per
 * stop joined by a polyline. Switching trips with the spinner or the arrow items saves the new
 * index and restarts the activity with the same intent, so onCreate reloads everything. Tapping a
 * marker opens a dialog that can store a book, chapter and verse and open YourAppMainActivity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import utils.BibleUtils

/**
 * Registers itself as the marker click listener in showTrip, so onMarkerClick receives taps on
 * this activity's markers.
 */
class MapaActivity : AppCompatActivity(), GoogleMap.OnMarkerClickListener {

  private var backupManager: BackupManager? = null


    private var prefs: SharedPreferences? = null

   /**
    * Markers in the same order as ViagemPontos, so point[i] and ViagemPontos[i] describe the same
    * stop; onMarkerClick relies on this pairing.
    */
   lateinit var  point: Array<Marker?>

    lateinit var  ViagemPontos: Array<String>

    /**
     * One ";"-separated entry per trip, indexed by mapIndex; its size sets tripCount, which bounds
     * the arrow navigation.
     */
    lateinit var  Viagem: Array<String>

    lateinit var  drawable: Array<Drawable?>

    private var modo: Int = 0
    /**
     * Index of the shown trip into both Viagem and Caminhos, reloaded from the "mapa" preference
     * on each start.
     */
    var mapIndex = 0

    /**
     * Stays 0 until showTrip has run, because it is only set there.
     */
    private var tripCount = 0

    /**
     * Set to 1 by the arrow items before the restart; while it is 1 the spinner listener skips its
     * own save and restart.
     */
    var navigated = 0

    private var mapSpinner: Spinner? = null

    private var prefsEditor: SharedPreferences.Editor? = null

    private var noAds: Boolean? = null

    private var adView: AdView? = null

    private var bibleVersion: String? = null

    /**
     * Snippet fields of the tapped marker, read later by the dialog's positive button.
     */
    private var tokensc: Array<String>? = null

    private fun initMap() {
        loadMap()
    }

    /**
     * Marker i of a trip uses icon i, so a trip may have at most 40 stops.
     */
    private val markerIcons = intArrayOf(
        R.drawable.marker1,
        R.drawable.marker2,
        R.drawable.marker3,
        R.drawable.marker4,
        R.drawable.marker5,
        R.drawable.marker6,
        R.drawable.marker7,
        R.drawable.marker8,
        R.drawable.marker9,
        R.drawable.marker10,
        R.drawable.marker11,
        R.drawable.marker12,
        R.drawable.marker13,
        R.drawable.marker14,
        R.drawable.marker15,
        R.drawable.marker16,
        R.drawable.marker17,
        R.drawable.marker18,
        R.drawable.marker19,
        R.drawable.marker20,
        R.drawable.marker21,
        R.drawable.marker22,
        R.drawable.marker23,
        R.drawable.marker24,
        R.drawable.marker25,
        R.drawable.marker26,
        R.drawable.marker27,
        R.drawable.marker28,
        R.drawable.marker29,
        R.drawable.marker30,
        R.drawable.marker31,
        R.drawable.marker32,
        R.drawable.marker33,
        R.drawable.marker34,
        R.drawable.marker35,
        R.drawable.marker36,
        R.drawable.marker37,
        R.drawable.marker38,
        R.drawable.marker39,
        R.drawable.marker40,
    )

    /**
     * Per-trip stop arrays indexed by the same mapIndex as Viagem, so position k here must match
     * entry k of R.array.viagem.
     */
    private val Caminhos = intArrayOf(R.array.Paulo1, R.array.Paulo2, R.array.Paulo3, R.array.Paulo4)


    /**
     * getMapAsync calls showTrip only once the map is ready, which is when point, ViagemPontos and
     * Viagem are first set.
     */
    private fun loadMap() {
        val supportMapFragment = supportFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment
        supportMapFragment.getMapAsync(::showTrip)
    }

    fun showTrip(map: GoogleMap) {
            map.clear()
            drawable = arrayOfNulls(40)
           for (j in 0 until 40){
                drawable[j] = resources.getDrawable(markerIcons[j])
            }
            val Caminhoid = mapIndex

            Viagem = resources.getStringArray(R.array.viagem)

            tripCount = Viagem.size
            var centro: String

            centro = Viagem[Caminhoid]

            // Fields separated by ";": index 3 = longitude, 4 = latitude, 5 = zoom
            val tokens = centro.split(";").toTypedArray()
            // Field 4 is the latitude and field 3 the longitude. The zoom goes through toInt
            // first, so "12" gives 12f, while "12.5" throws NumberFormatException.
            val mposY = tokens[4].toFloat()
            val mposX = tokens[3].toFloat()
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        mposY.toDouble(),
                        mposX.toDouble()
                    ), tokens[5].toInt().toFloat()
                )
            )

            // Loads the stop list for the current trip from its matching Caminhos resource.
            ViagemPontos = resources.getStringArray(Caminhos.get(Caminhoid))


            point = arrayOfNulls(ViagemPontos.size)

            val rectOptions = PolylineOptions()
            rectOptions.color(Color.parseColor("#ff57ce73"))

                // Each stop uses fields 3 and 4 for position, 5 for the title, and 6, 0, 1 and 2
                // for the snippet.
                for (i in ViagemPontos.indices) {

                    val centrals = ViagemPontos[i]

                    val autotokens = centrals.split(";").toTypedArray()

                    val posy = autotokens[4].toFloat()
                    val posx = autotokens[3].toFloat()

                    // Vertices follow array order, so the line joins stops in the order they are
                    // listed.
                    rectOptions.add(LatLng(posy.toDouble(), posx.toDouble()))
                    point[i] = map.addMarker(
                        MarkerOptions().position(
                            LatLng(
                                posy.toDouble(),
                                posx.toDouble()
                            )
                        ).title(autotokens[5])
                            .snippet(autotokens[6] + ";" + autotokens[0] + ";" + autotokens[1] + ";" + autotokens[2])
                            .icon(BitmapDescriptorFactory.fromResource(markerIcons[i]))
                    )
                    map.setOnMarkerClickListener(this)


                }

            map.addPolyline(rectOptions)
        }

    /**
     * The theme is chosen before super.onCreate and setContentView so it applies to the inflated
     * layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager= BackupManager(this)

        prefs = getSharedPreferences("Options", MODE_PRIVATE)

           prefsEditor = prefs?.edit()

        noAds = prefs?.getBoolean("compra_noads", false)
        modo = prefs?.getInt("modo", 0)!!
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))

        // Reading the index here lets a restart after a trip change show the newly saved trip.
        mapIndex = prefs?.getInt("mapa", 0) ?: 0

        if (modo >= 1) {
            setTheme(BibleUtils.themeForMode(modo, true))
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_mapas)

        initMap()
        title = ""
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mapa_menu, menu)
        try {
            mapIndex = prefs?.getInt("mapa", 0) ?: 0
        } catch (e: Exception) {
        }

        // The spinner lives in the action view of the mapa_viagem menu item.
        val viagemSpinner = MenuItemCompat.getActionView(menu?.findItem(R.id.mapa_viagem))
        mapSpinner = viagemSpinner.findViewById<View>(R.id.mapa_mode_spinner) as Spinner
        if (mapSpinner != null) {
            mapSpinner!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // A pick that differs from the shown trip saves it and restarts; the pos !=
                    // mapIndex test makes the callback for the current selection do nothing.
                    if (pos != mapIndex && navigated == 0) {
                        prefsEditor!!.putInt("mapa", pos)
                        // commit writes synchronously, so the restarted onCreate reads the new
                        // value.
                        prefsEditor!!.commit()
                        finish()
                        startActivity(intent)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
        }
        if (mapSpinner != null) {
            // Runs after the listener is attached; because pos then equals mapIndex, it does not
            // trigger a restart.
            mapSpinner!!.setSelection(mapIndex)
        }
        if (BibleUtils.lightTema(modo)) {
            for (i in 0 until (menu?.size() ?: 0)) {
                val drawable = menu?.getItem(i)?.icon
                if (drawable != null) {
                    // mutate keeps the white tint from reaching other users of the same drawable.
                    drawable.mutate()
                    drawable.setColorFilter(
                        ContextCompat.getColor(
                            this,
                            R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }


    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {onBackPressed()
                true}

           // Steps back with wraparound. With tripCount 4, index 0 goes to 3 and index 2 goes to
           // 1.
           R.id.mapa_voltar ->{
                try {
                if (mapIndex == 0) {
                    prefsEditor!!.putInt("mapa", tripCount - 1)
                    try {
                        mapSpinner?.setSelection(tripCount - 1)
                        prefsEditor!!.commit()
                    } catch (e: NullPointerException) {
                    }
                } else {
                    prefsEditor!!.putInt("mapa", mapIndex - 1)

                    mapSpinner?.setSelection(mapIndex - 1)
                    prefsEditor!!.commit()
                }

                    // Asks the backup service to back up the changed preferences.
                    backupManager!!.dataChanged()

                navigated = 1
                finish()
                startActivity(intent)
                } catch (e: Exception) {

                }

                true
            }
            R.id.mapa_avancar -> {
                try {
                    // Steps forward with wraparound. With tripCount 4, index 3 goes to 0 and index
                    // 1 goes to 2.
                    if (mapIndex == tripCount - 1) {
                        prefsEditor!!.putInt("mapa", 0)
                        mapSpinner?.setSelection(0)
                        prefsEditor!!.commit()
                    } else {
                        prefsEditor!!.putInt("mapa", mapIndex + 1)
                        mapSpinner?.setSelection(mapIndex + 1)
                        prefsEditor!!.commit()
                    }

                    backupManager!!.dataChanged()

                    navigated = 1
                    finish()
                    startActivity(intent)
                } catch (e: Exception) {
                }

                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)

            }
        }
    }

    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

    /**
     * Finds the tapped marker by a linear search over point. Returning true marks the event as
     * handled, so the map skips its default marker behavior.
     */
    override fun onMarkerClick(marker: Marker): Boolean {

        for (i in point.indices) {
            if (marker == point[i]) {
                val autotokens = ViagemPontos[i].split(";").toTypedArray()
                val dialog = AlertDialog.Builder(this).setTitle(point[i]?.title)
                // Splits the snippet back into [message, book, chapter, verse], the order built in
                // showTrip.
                tokensc = point[i]?.snippet?.split(";")?.toTypedArray()
                dialog.setMessage(tokensc?.get(0))
                dialog.setCancelable(false)

                dialog.setNegativeButton(getString(R.string.cancel)) { dialogB, _ -> // Handle the cancel button click
                    dialogB.cancel()
                }
                // Saves the stop's book, chapter and verse to the "Options" preferences, then
                // opens YourAppMainActivity.
                dialog.setPositiveButton(getString(R.string.gotoverse)) { _, _ ->

                    val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    val editor = prefs.edit()
                    // The "1" fallback applies only when tokensc is null. A chapter or verse that
                    // is not a whole number throws here.
                    editor.putInt("cap", (tokensc?.get(2) ?: "1").toInt())
                    editor.putInt("ver", (tokensc?.get(3) ?: "1").toInt())
                    editor.putString("livro", tokensc?.get(1))
                    // apply writes in the background. The in-memory preferences already hold the
                    // values when the next activity starts.
                    editor.apply()
                    // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                    val irEstudos = Intent(this@MapaActivity, YourAppMainActivity::class.java)
                    startActivity(irEstudos)

                }

                dialog.show()
            }
        }
        return true
    }

    /**
     * The same "Options" file that onCreate reads.
     */
    private val PREFS_NAME = "Options"




}
