package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import com.pelnevio.bibleoffline_pt_ra.R
import app.databinding.WidgetConfigBinding
import app.widget.VerseWidgetHelper
import app.widget.WidgetPrefs

/**
 * The configuration screen for the [TelaWidget3] AppWidget.
 */
class TelaWidget3ConfigureActivity : Activity() {

    private lateinit var backgroundRadio: RadioGroup
    private lateinit var binding: WidgetConfigBinding
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        binding = WidgetConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        backgroundRadio = binding.fundoradio

        binding.confirmButton.setOnClickListener(clickListener)

        // Set cinza ou material ?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only the label changes on API 31 and later. The radio button and the id saved for it
            // stay the same.
            binding.fundocinza.text = getString(R.string.fundo_material)
        }

        // Find the widget id from the intent.
        val extras = intent.extras
        if (extras != null) {
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result is already RESULT_CANCELED, so finishing here makes the host drop the
            // placement.
            finish()
            return
        }

        // Initialize the initial value of the background color radio group.
        backgroundRadio.check(WidgetPrefs.getWidgetColor(this, widgetId))
    }

    private val clickListener = View.OnClickListener {
        // This is the view id of the checked radio button, not a color value. It is -1 when
        // nothing is checked, and that -1 is stored as is.
        val backgroundId = backgroundRadio.checkedRadioButtonId
        saveWidgetSettings(backgroundId)

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val bible = VerseWidgetHelper.loadRandomVerse(this)
        // The color is saved before this first render.
        VerseWidgetHelper.updateViews(this, appWidgetManager, widgetId, bible)

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        // The host keeps the widget only if RESULT_OK comes back with this same id.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    private fun saveWidgetSettings(selectedColor: Int) {
        WidgetPrefs.setWidgetColor(this, widgetId, selectedColor)
    }
}
