/*
 * Lets the user pick a reading font size with a Compose selector and saves each change. onCreate
 * loads the preferences, editor, backup manager and display mode before setContent runs, because
 * the nested content class reads and writes the "fonte" float through those activity fields.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import utils.BibleUtils
import theme.AppTheme
import ui.FontSizeSelector

class FontComposeActivity : ComponentActivity() {
    private lateinit var settings: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var backupManager: BackupManager
    private var mode = 0

    public override fun onCreate(bundle: Bundle?) {
        settings = getSharedPreferences("Options", MODE_PRIVATE)
        editor = settings.edit()
        backupManager = BackupManager(this)

        mode = settings.getInt("modo", 0)
        if (mode >= 1) {
            // The theme is set before super.onCreate so it is in place when the window is created;
            // mode 0 keeps the default theme.
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(bundle)
        setContent {
            AppTheme(mode) {
                FontSizeContent(this).render()
            }
        }
    }

    private class FontSizeContent(private val activity: FontComposeActivity) {
        @Composable
        fun render() {
            // Read from preferences once and held as state; 18 is used until a size has been saved.
            val fontSize = remember(activity) { mutableStateOf(activity.settings.getFloat("fonte", 18.0f)) }
            // Remembered per activity so the selector gets the same callback instance across
            // recompositions.
            val onValueChange = remember(activity) {
                { it: Float ->
                    fontSize.value = it
                    saveFontSize(activity, it)
                }
            }
            FontSizeSelector(
                fontSize.value,
                onValueChange
            )
        }

        /**
         * apply writes in the background, and dataChanged asks the backup service to schedule a
         * backup that includes the new size.
         */
        private fun saveFontSize(activity: FontComposeActivity, newSize: Float) {
            activity.editor.putFloat("fonte", newSize)
            activity.editor.apply()
            activity.backupManager.dataChanged()
        }
    }
}
