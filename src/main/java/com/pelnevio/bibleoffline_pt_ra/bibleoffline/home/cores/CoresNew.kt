/*
 * Lets the user mark one or more Bible verses with a colour, pick or create a named custom colour,
 * remove marks, or share the text, then return to the screen that opened it. onCreate reads the
 * "Options" preferences and the intent extras, shows the verses, fills the colour spinner and may
 * preload a rewarded ad. Colours are kept in preferences under "cores_<book
 * index>_<chapter>_<verse>" keys, and custom colours are kept as a hex set plus a name per colour.
 * Every change is committed at once, and onBackPressed then picks one of three return routes,
 * chosen by the extras read in onCreate.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import com.flask.colorpicker.ColorPickerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import utils.BibleUtils
import app.bible.ui.ColorItem
import app.main.ColorSpinnerAdapter
import app.main.ItemSelectListener

import java.util.HashSet

class CoresNew : AppCompatActivity(), ItemSelectListener {

    /**
     * Opened on the "Options" file in onCreate; every handler below expects it and its editor to
     * be set, so nothing here may run before onCreate.
     */
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var themeMode: Int = 0
    /**
     * Read from "compra_noads"; decides whether an ad is preloaded and whether the reward dialog
     * is skipped.
     */
    private var adsRemoved: Boolean? = null
    private var bibleVersion: String? = null
    private var analytics: FirebaseAnalytics? = null
    lateinit var verseIndexes: IntArray
    /**
     * Hex strings of custom colours saved as "coresCustom"; its size also decides whether the next
     * save needs a rewarded ad.
     */
    private var customColors: MutableSet<String>? = null
    /**
     * List copy of customColors, rebuilt after each read so the spinner can index it by position.
     */
    lateinit var coresCustomArray: MutableList<String>
    private var startIndex: Int = 0
    private var endIndex: Int = 0
    private var verseIndex: Int = 0
    /**
     * Set from the "bibleoffline.sal.BOL" extra; true sends back goes to TextoBiblicoActivity with
     * the marker extras below.
     */
    private var fromBibleText: Boolean = false
    private var rewardedAd: RewardedAd? = null
    private var bookCode: String = ""
    private var extraText: String = ""
    private var chapter: Int = 1
    /**
     * Spinner rows: index 0 is the prompt, 1 to 7 the built-in colours, and custom colours from 8
     * on; onItemSelected depends on this order.
     */
    private val markerItems = ArrayList<ColorItem>()
    /**
     * Verse numbers as strings, in the order they were passed; they form the last part of each
     * colour key.
     */
    private var verseNumbers = arrayOf<String>()
    private var verseTexts = arrayOf<String>()
    private var selectedColorHex: String = "ffffff"
    /**
     * Stays "empty" unless the caller passes a plan name, and "empty" makes back open the main
     * activity.
     */
    private var planoName: String = ""
    private var bookMarker: String = "01O"
    private var chapterMarker: String = "1"
    private var verseMarker: String = "1"
    private val adTag = "Admob"

    // -------------------- DIALOG HANDLERS --------------------

    private fun removeMarkers(di: DialogInterface, i: Int) {
        try {
            // Removes the key of each shown verse, committing and notifying backup for each one,
            // then leaves the screen.
            verseNumbers.indices.forEach { idx ->
                preferencesEditor!!.remove("cores_${BibleUtils.getBookIndex(bookCode)}_${chapter}_${verseNumbers[idx]}")
                preferencesEditor!!.commit()
                backupManager!!.dataChanged()
            }
            onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun cancelDialog(di: DialogInterface, i: Int) {
        di.cancel()
    }

    /**
     * Previews the picked colour on the verse text and uses BibleUtils to choose a text colour
     * that can be read on it.
     */
    private fun onColorPicked(cores: CoresNew, color: Int) {
        println("Renato - cor trocada - " + Integer.toHexString(color))
        findViewById<TextView>(R.id.verseText).setBackgroundColor(color)
        findViewById<TextView>(R.id.verseText)
            .setTextColor(BibleUtils.textColor(Integer.toHexString(color), this, themeMode))
        selectedColorHex = Integer.toHexString(color)
    }

    private fun onRemoveButtonClick(cores: CoresNew, it: View?) {
        showRemoveDialog()
    }

    private fun onShareButtonClick(cores: CoresNew, it: View?) {
        shareText()
    }

    /**
     * Shares the reference line and the verse text as two plain-text lines through the system
     * chooser; if no chooser can start, the error is ignored.
     */
    fun shareText() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        val shareString = String.format(
            "%s\n%s",
            findViewById<TextView>(R.id.verseReference).text,
            findViewById<TextView>(R.id.verseText).text
        )
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString)
        sendIntent.type = "text/plain"
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
        } catch (_: Exception) {
        }
    }


    /**
     * Runs when Save is pressed in the edit dialog; a blank name saves nothing and only shows the
     * error and a snackbar.
     */
    private fun saveNewMarker(editText: EditText, cores: CoresNew, dialog: DialogInterface, which: Int) {
        val name = editText.text
        // Reads the picker again instead of using selectedColorHex, so the saved colour is the one
        // shown at the moment Save is pressed.
        val colorCustom = Integer.toHexString(findViewById<ColorPickerView>(R.id.colorPicker).selectedColor)
        if (!name.isBlank()) {
            for (i in verseNumbers.indices) applyColor(colorCustom, verseNumbers[i])
            preferencesEditor!!.putString("namemarker_$colorCustom", name.toString())
            preferencesEditor!!.commit()
            // Copies the stored set into a new HashSet before adding, since SharedPreferences asks
            // that a set returned by getStringSet is not changed in place.
            customColors = HashSet(customColors!!).apply { add(colorCustom) }
            coresCustomArray.add(colorCustom)
            preferencesEditor!!.putStringSet("coresCustom", customColors)
            preferencesEditor!!.commit()
            // Reads the set back after commit so customColors and coresCustomArray match what was
            // stored.
            customColors = preferences!!.getStringSet("coresCustom", HashSet())
            coresCustomArray =
                ArrayList(customColors!!)
            dialog.dismiss()
            onBackPressed()
        } else {
            editText.error = getString(R.string.new_macador_color)
            Snackbar.make(
                findViewById<ConstraintLayout>(R.id.rootViewCores),
                getString(R.string.new_macador_color),
                Snackbar.LENGTH_LONG
            ).show()
            dialog.dismiss()
        }
    }

    private fun onEditDeclined(cores: CoresNew, dialog: DialogInterface, which: Int) {
        // Declining the edit dialog preloads a fresh ad for the next try.
        requestAdReload()
        dialog.cancel()
    }

    private fun onRewardAccepted(cores: CoresNew, dialog: DialogInterface, which: Int) {
        // If no ad has loaded yet, the marker dialog opens anyway, so the user is never blocked by
        // a missing ad.
        rewardedAd?.let { ad ->
            ad.setFullScreenContentCallback(FullScreenAdCallback(cores))
            ad.show(cores) { onRewardEarned(cores, it) }
        } ?: run {
            Log.d(adTag, "The rewarded ad wasn't ready yet.")
            showEditMarkerDialog()
        }
    }

    /**
     * Shows the colour on the verse text, saves it under that verse's key and logs a
     * "highlightverse" event; failures in the analytics step are ignored. For example, if
     * getBookIndex gives 42, chapter 3 and verse "16" use the key "cores_42_3_16".
     */
    private fun applyColor(colorHex: String, verse: String) {
        findViewById<TextView>(R.id.verseText).setBackgroundColor(BibleUtils.bookmarkBackground(colorHex, applicationContext))
        preferencesEditor!!.putString("cores_${BibleUtils.getBookIndex(bookCode)}_${chapter}_${verse}", colorHex)
        preferencesEditor!!.commit()
        try {
            val params = Bundle()
            params.putString("color", colorHex)
            params.putString("item_id", "${bookCode}_${chapter}_${verse}")
            params.putString("versionsid", bibleVersion)
            analytics!!.logEvent("highlightverse", params)
        } catch (_: Exception) {
        }
    }

    /**
     * Called by the ads SDK once the user has earned the reward; the reward's type and amount are
     * not checked.
     */
    private fun onRewardEarned(cores: CoresNew, rewardItem: RewardItem) {
        showEditMarkerDialog()
    }
    // -------------------- UI EVENTS --------------------

    private fun ignoreDialog(di: DialogInterface, i: Int) {}

    fun showRemoveDialog() {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(getString(R.string.eanotacoes_apagar))
        alert.setMessage(getString(R.string.removecolors))
        alert.setPositiveButton(android.R.string.yes) { di, i -> removeMarkers(di, i) }
        alert.setNegativeButton(android.R.string.no) { di, i -> cancelDialog(di, i) }
        alert.show()
    }

    // Every other custom marker asks for a rewarded ad, unless the no-ads purchase was made
    fun onSaveMarkerRequested() {
        // With 0 or 2 custom colours saved the dialog opens directly; with 1 or 3 it needs a
        // rewarded ad unless adsRemoved is true.
        if ((customColors?.size ?: 0) % 2 == 0) {
            showEditMarkerDialog()
        } else if (adsRemoved == true) {
            showEditMarkerDialog()
        } else {
            showRewardDialog()
        }
    }

    fun setupColorPicker() {
        var picked: Int
        // The listener fires on every colour change, so the preview follows the picker as it
        // moves.
        findViewById<ColorPickerView>(R.id.colorPicker).addOnColorChangedListener { color ->
            picked = color
            onColorPicked(this, picked)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        println("Renato - Entrei aqui ${markerItems[position].name} $position")
        // Position 0 is the prompt row added first in loadMarkers, so choosing it changes nothing.
        if (position == 0) return

        if (position > 0) {
            for (i in verseNumbers.indices) {
                when (position) {
                    // Built-in colours are stored by these Portuguese names, not by hex, and
                    // BibleUtils turns them into colours when reading.
                    1 -> applyColor("amarelo", verseNumbers[i])
                    2 -> applyColor("vermelho", verseNumbers[i])
                    3 -> applyColor("verde", verseNumbers[i])
                    4 -> applyColor("azul", verseNumbers[i])
                    5 -> applyColor("laranja", verseNumbers[i])
                    6 -> applyColor("rosa", verseNumbers[i])
                    7 -> applyColor("roxo", verseNumbers[i])
                    else -> applyColor(markerItems[position].colorCode, verseNumbers[i])
                }
            }

            // Sends a back key press and release to the root view, then calls onBackPressed so the
            // caller gets the route chosen there.
            parent.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            parent.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            onBackPressed()
        }
    }

    // -------------------- UTILITIES --------------------

    fun loadMarkers() {
        // Each built-in name can be renamed in preferences and falls back to the string resource
        // when not set.
        val yellow = preferences?.getString("MarkerAmarelo", getString(R.string.amarelo))
        val red = preferences?.getString("MarkerVermelho", getString(R.string.vermelho))
        val green = preferences?.getString("MarkerVerde", getString(R.string.verde))
        val blue = preferences?.getString("MarkerAzul", getString(R.string.azul))
        val orange = preferences?.getString("MarkerLaranja", getString(R.string.laranja))
        val pink = preferences?.getString("MarkerRosa", getString(R.string.rosa))
        val purple = preferences?.getString("MarkerRoxo", getString(R.string.roxo))

        // The ColorItem third argument is the code saved by onItemSelected for positions 8 and up;
        // it is empty for the fixed rows.
        markerItems.add(ColorItem(getString(R.string.new_aplicar_marcador), resources.getColor(R.color.fui_transparent), ""))
        markerItems.add(ColorItem(yellow, resources.getColor(R.color.anotacoes_bible_offline_amarelo), ""))
        markerItems.add(ColorItem(red, resources.getColor(R.color.anotacoes_bible_offline_vermelho), ""))
        markerItems.add(ColorItem(green, resources.getColor(R.color.anotacoes_bible_offline_verde), ""))
        markerItems.add(ColorItem(blue, resources.getColor(R.color.anotacoes_bible_offline_azul), ""))
        markerItems.add(ColorItem(orange, resources.getColor(R.color.anotacoes_bible_offline_laranja), ""))
        markerItems.add(ColorItem(pink, resources.getColor(R.color.anotacoes_bible_offline_rosa), ""))
        markerItems.add(ColorItem(purple, resources.getColor(R.color.anotacoes_bible_offline_roxo), ""))


        customColors = preferences?.getStringSet("coresCustom", HashSet())
        coresCustomArray =
            ArrayList(customColors!!)

        // A hex that parseColor cannot read after the "#" prefix is skipped, and later positions
        // still match because onItemSelected reads colorCode from markerItems.
        for (i in 0 until coresCustomArray.size) {
            try {
                val customColorName = preferences!!.getString(
                    "namemarker_${coresCustomArray[i]}",
                    "Marcador Teste"
                )
                markerItems.add(ColorItem(customColorName, android.graphics.Color.parseColor("#${coresCustomArray[i]}"), coresCustomArray[i]))
            } catch (_: Exception) {
            }
        }

        // The activity is both the context and the ItemSelectListener, so spinner choices come
        // back to onItemSelected.
        val adapterSpinner = ColorSpinnerAdapter(this, R.layout.anotacoes_new_spinner, R.id.txt, markerItems, this, themeMode, false)
        findViewById<Spinner>(R.id.markerSpinner).setAdapter(adapterSpinner)
    }

    fun requestAdReload() {
        loadRewardedAd()
    }

    /**
     * Loads a rewarded ad with the id from R.string.banner_game; on success the ad is kept for
     * onRewardAccepted, on failure the field is cleared.
     */
    fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this,
            getString(R.string.banner_game),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(adTag, adError.message)
                    rewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(adTag, "Ad was loaded.")
                    // Qualified with this@CoresNew because the callback parameter has the same
                    // name as the field.
                    this@CoresNew.rewardedAd = rewardedAd
                }
            }
        )
    }

    // -------------------- DIALOGS --------------------
    fun showEditMarkerDialog() {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(getString(R.string.editmarker))
        // The dialog layout gives the name field; the colour itself comes from the picker on the
        // main screen.
        val promptsView: View = this.layoutInflater.inflate(R.layout.coresnewdialog, null)
        val categoryEditText = promptsView.findViewById<View>(R.id.categoryEditText) as EditText
        alert.setView(promptsView)
        alert.setPositiveButton(getString(R.string.save)) { di, i -> saveNewMarker(categoryEditText, this, di, i) }
        // Cancel goes through onEditDeclined, which also reloads the ad.
        alert.setNegativeButton(android.R.string.cancel) { di, i -> onEditDeclined(this, di, i) }
        alert.show()
    }

    fun showRewardDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.reward_cores_dialog_subtitle))
            .setMessage(getString(R.string.reward_cores_dialog_title))
            .setPositiveButton(R.string.yes) { di, i -> onRewardAccepted(this, di, i) }
            .setNegativeButton(R.string.no) { di, i -> ignoreDialog(di, i) }
            .show()
    }

    // -------------------- LIFECYCLE --------------------

    override fun onBackPressed() {
        // Routes: TextoBiblicoActivity with the saved book, chapter and verse; the main activity
        // when there is no plan; or a result for the plan screen.
        if (fromBibleText) {
            val intentBiblia = Intent(this, TextoBiblicoActivity::class.java)
            intentBiblia.putExtra("bibleoffline.sal.LIVRO", bookMarker)
            intentBiblia.putExtra("bibleoffline.sal.CAP", chapterMarker)
            intentBiblia.putExtra("bibleoffline.sal.VER", verseMarker)
            intentBiblia.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intentBiblia)
        } else if (planoName.contentEquals("empty")) {
            // "escolheumenu" defaults to 1 when missing.
            val escolheu = preferences?.getInt("escolheumenu", 1) ?: 1
            val mainIntent = Intent(this, YourAppMainActivity::class.java)
            val drawerIntent = mainIntent
            startActivity(if (escolheu == 1) drawerIntent else mainIntent)
        } else {
            val resultIntent = Intent()
            resultIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planoName)
            resultIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_START_INDEX, startIndex)
            resultIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_END_INDEX, endIndex)
            try {
                // Sends the first verse number as an Int; an empty array or a non-numeric verse
                // throws, is caught, and the extra is left out.
                resultIntent.putExtra("veredit", verseNumbers[0].toInt())
            } catch (_: Exception) {
            }
            setResult(Activity.RESULT_OK, resultIntent)
        }
        // Always called last, so the activity finishes after any of the three routes.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        // Preferences are read before super.onCreate because setTheme only applies if it is called
        // before the view is created.
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        adsRemoved = preferences?.getBoolean("compra_noads", false)
        themeMode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))

        // Mode 0 keeps the manifest theme; any higher mode picks a theme through BibleUtils.
        if (themeMode >= 1) setTheme(BibleUtils.themeForMode(themeMode, true))
        super.onCreate(savedInstanceState)

        setContentView(R.layout.coresnew)
        analytics = FirebaseAnalytics.getInstance(this)
        val bookNames = BibleUtils.getBookNames(bibleVersion, applicationContext)
        val extras = intent.extras
        // Without extras no verses are shown, verseNumbers stays empty and every handler that
        // loops over verses does nothing.
        if (extras != null) {
            bookCode = extras.getString("livrod", "01O")
            chapter = extras.getInt("capd", 1)
            verseIndexes = extras.getIntArray("radif")!!
            verseNumbers = extras.getStringArray("versiculoArray")!!
            verseTexts = extras.getStringArray("textoArray")!!

            for (i in verseTexts.indices) {
                // The first verse sets the reference and the colours; the colour comes from that
                // verse's key, or "transparent" when unset.
                if (i == 0) {
                    findViewById<TextView>(R.id.verseReference).setText(String.format("%s %d:%s", bookNames[BibleUtils.getBookIndex(bookCode)], chapter, verseNumbers[i]))
                    findViewById<TextView>(R.id.verseText).setText(String.format("%s. %s", verseNumbers[i], verseTexts[i]))
                    findViewById<TextView>(R.id.verseText).setBackgroundColor(BibleUtils.bookmarkBackground(preferences!!.getString("cores_${BibleUtils.getBookIndex(bookCode)}_${chapter}_${verseNumbers[i]}", "transparent"), applicationContext))
                    findViewById<TextView>(R.id.verseText).setTextColor(BibleUtils.textColor(preferences!!.getString("cores_${BibleUtils.getBookIndex(bookCode)}_${chapter}_${verseNumbers[i]}", "transparent"), applicationContext, themeMode))
                } else {
                    // Each later verse extends the range and adds its text. For verses "3" and "4"
                    // of chapter 1 the result is "<book> 1:3-4" and "3. <text> 4. <text>".
                    val textoAtualVersiculo = findViewById<TextView>(R.id.verseText).text
                    findViewById<TextView>(R.id.verseReference).setText(String.format("%s %d:%s-%s", bookNames[BibleUtils.getBookIndex(bookCode)], chapter, verseNumbers[0], verseNumbers[i]))
                    findViewById<TextView>(R.id.verseText).setText(String.format("%s %s. %s", textoAtualVersiculo, verseNumbers[i], verseTexts[i]))
                }
            }

            fromBibleText = extras.getBoolean("bibleoffline.sal.BOL", false)
            if (fromBibleText) {
                bookMarker = extras.getString("bibleoffline.sal.LIVRO", "01O")
                chapterMarker = extras.getString("bibleoffline.sal.CAP", "1")
                verseMarker = extras.getString("bibleoffline.sal.VER", "1")
            } else {
                // When not from the Bible text, the plan extras are kept so onBackPressed can
                // return them as a result.
                startIndex = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_START_INDEX, 0)
                planoName = extras.getString(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "empty")
                endIndex = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_END_INDEX, 0)
                verseIndex = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_VERSE_INDEX, 0)
            }
        }

        findViewById<ImageButton>(R.id.removeButton).setOnClickListener { onRemoveButtonClick(this, it) }
        findViewById<ImageButton>(R.id.shareButton).setOnClickListener { onShareButtonClick(this, it) }

        // Markers load after the extras so the spinner is ready, and the ad is requested only when
        // ads have not been removed.
        loadMarkers()
        setupColorPicker()
        if (adsRemoved == false) requestAdReload()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_save, menu)
        // On light themes every menu icon is tinted white; mutate keeps the tint from reaching
        // other users of the same drawable.
        if (BibleUtils.lightTema(themeMode)) {
            for (i in 0 until menu.size()) {
                val item: MenuItem = menu.getItem(i)
                val drawable: Drawable? = item.icon
                drawable?.mutate()?.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> { onBackPressed(); return true }
            R.id.save -> {
                // Integer.toHexString drops leading zeros, so a colour of 0 becomes "0"; a picker
                // value of "ffffffff", "ffffff" or "0" is refused with a snackbar.
                val colorCustom = Integer.toHexString(findViewById<ColorPickerView>(R.id.colorPicker).selectedColor)
                if (!(colorCustom.contentEquals("ffffffff") || colorCustom.contentEquals("ffffff") || colorCustom.contentEquals("0")))
                    onSaveMarkerRequested()
                else
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.rootViewCores), getString(R.string.new_macador_branco), Snackbar.LENGTH_LONG).show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Keeps a reference to the activity so its ad events can update its state and open its
     * dialogs.
     */
    internal class FullScreenAdCallback(private val cores: CoresNew) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() { Log.d(cores.adTag, "Ad was dismissed.") }
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d(cores.adTag, "Ad failed to show.")
            // If the ad cannot show, the marker dialog still opens so the save can go on.
            cores.showEditMarkerDialog()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(cores.adTag, "Ad showed fullscreen content.")
            // A rewarded ad can only be shown once, so it is cleared here and the next paid save
            // needs a fresh load.
            cores.rewardedAd = null
        }
    }
}
