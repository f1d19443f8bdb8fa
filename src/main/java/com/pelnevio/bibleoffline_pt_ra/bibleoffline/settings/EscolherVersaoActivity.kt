/*
 * Lets the user choose between a home-screen menu and a navigation drawer before entering the main
 * screen, and keeps that choice in the "Options" preferences. onCreate reads the theme mode and
 * the saved menu choice, applies the theme, links the two checkboxes so that checking one clears
 * the other, and pre-checks the saved option. Tapping Continue or the logo both lead to
 * openMainScreen. That method saves escolheumenu, forwards the incoming intent to the main
 * activity, and finishes.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import views.ViewIds
import utils.BibleUtils

public class EscolherVersaoActivity : AppCompatActivity() {

    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var temaEscolhido= 0
    private var escolheumenu= 1
    /**
     * Only a check clears the drawer box. Unchecking does nothing, so both boxes can end up
     * unchecked, and openMainScreen then stores 1.
     */
    private fun onOptionOneChecked(activity: EscolherVersaoActivity, button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
        (activity.findViewById<View>(ViewIds.checkBoxDrawer) as CheckBox).isChecked = false
        }
      }
    private fun onOptionTwoChecked(activity: EscolherVersaoActivity, button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            (activity.findViewById<View>(ViewIds.checkBoxHome) as CheckBox).isChecked = false

        }
    }
    private fun onContinueClicked(activity: EscolherVersaoActivity, view: View) {
        activity.openMainScreen()
    }
    private fun onLogoClicked(activity: EscolherVersaoActivity, view: View) {
        activity.openMainScreen()
    }
    /**
     * The result depends only on the home checkbox: checked stores 2, and any other state (drawer
     * checked or neither) stores 1. Both branches open the same main activity.
     */
    fun openMainScreen(){
        // Read intent extras
        val intentExtras = this.intent.extras
        val intentData = this.intent.data

        // Navigate to main app
        var target = Intent(this@EscolherVersaoActivity,
            YourAppMainActivity::class.java)
        // escolheumenu: 2 = home screen menu, 1 = navigation drawer
        if ((findViewById<View>(ViewIds.checkBoxHome) as CheckBox).isChecked) {
            // apply() writes asynchronously. The value is already in the in-memory preferences, so
            // the next activity reads 2 even if the disk write has not finished.
            editor?.putInt("escolheumenu", 2)
            editor?.apply()
        } else {
            target = Intent(this@EscolherVersaoActivity, YourAppMainActivity::class.java)
            editor?.putInt("escolheumenu", 1)
            editor?.apply()
        }
        // Copying the extras and data passes whatever launched this screen through to the main
        // activity unchanged.
        if (intentExtras != null) target.putExtras(intentExtras)
        if (intentData != null) target.data = intentData
        (findViewById<View>(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE
        startActivity(target)

        // Finish this activity
        finish()
    }
    /**
     * Tapping an image checks its matching checkbox, and that checkbox's listener then unchecks
     * the other one. The cast throws if the view is not an ImageView.
     */
    fun checkImages(view: View) {
        val image = view as ImageView
        if (findViewById<View>(ViewIds.imageHome) as ImageView == image) {
            (findViewById<View>(ViewIds.checkBoxHome) as CheckBox).isChecked = true
        }
        if (findViewById<View>(ViewIds.imageDrawer) as ImageView == image) {
            (findViewById<View>(ViewIds.checkBoxDrawer) as CheckBox).isChecked = true
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        // Init preferences
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        editor = preferences?.edit()
        // Mode 0, the default, leaves the manifest theme in place, because only values of 1 or
        // more call setTheme below.
        temaEscolhido = preferences?.getInt("modo", 0) ?: 0
        escolheumenu = preferences?.getInt("escolheumenu", 1) ?: 1

        // This is written every time the screen is created, before the user makes any choice.
        editor?.putBoolean("menufirst", true)
        editor?.apply()

        // Init theme
        if (temaEscolhido >= 1) setTheme(BibleUtils.themeForMode(temaEscolhido, false))
        // setTheme runs before super.onCreate and setContentView so the chosen theme applies to
        // the inflated layout.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_escolher_versao)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        (findViewById<View>(ViewIds.checkBoxHome) as CheckBox).setOnCheckedChangeListener { button, isChecked ->
            onOptionOneChecked(
                this@EscolherVersaoActivity,
                button,
                isChecked
            )
        }
        (findViewById<View>(ViewIds.checkBoxDrawer) as CheckBox).setOnCheckedChangeListener { button, isChecked ->
            onOptionTwoChecked(
                this@EscolherVersaoActivity,
                button,
                isChecked
            )
        }
        (findViewById<View>(ViewIds.buttonContinue) as Button).setOnClickListener { view -> onContinueClicked(this@EscolherVersaoActivity, view) }
        (findViewById<View>(ViewIds.imageLogo) as ImageView).setOnClickListener { view ->
            onLogoClicked(
                this@EscolherVersaoActivity,
                view
            )
        }

        // The listeners are already registered, so this check also clears the opposite box. With
        // no saved value the default of 1 selects the drawer.
        if(escolheumenu==2){
            (findViewById<View>(ViewIds.checkBoxHome) as CheckBox).isChecked = true
        }else{
            (findViewById<View>(ViewIds.checkBoxDrawer) as CheckBox).isChecked = true
        }
    }
}
