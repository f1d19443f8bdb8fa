package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import app.databinding.WidgetConfigBinding
import app.widget.DayVerseWidgetUpdater
import app.widget.VerseWidgetHelper
import app.widget.WidgetPrefs

/**
 * Configuration screen for the daily verse widget. It uses the same layout and color preferences
 * as TelaWidget3ConfigureActivity, but without the API 31 label change.
 */
class VersiculoDiaWidgetConfigureActivity : Activity() {

    private lateinit var backgroundRadio: RadioGroup
    private lateinit var binding: WidgetConfigBinding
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

        // Find the widget id from the intent.
        val extras = intent.extras
        if (extras != null) {
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result is already RESULT_CANCELED, so finishing here cancels the placement.
            finish()
            return
        }

        // Initialize the initial value of the background color radio group.
        backgroundRadio.check(WidgetPrefs.getWidgetColor(this, widgetId))
    }

    private val clickListener = View.OnClickListener {
        // View id of the checked radio button, or -1 when none is checked.
        val backgroundId = backgroundRadio.checkedRadioButtonId
        saveWidgetSettings(backgroundId)

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val bible = VerseWidgetHelper.loadRandomVerse(this, true)
        // Uses the same updater as VersiculoDiaWidget.onUpdate, so this first render looks like
        // later updates.
        DayVerseWidgetUpdater.updateDayWidget(this, appWidgetManager, widgetId, bible)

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
