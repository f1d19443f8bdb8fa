package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.widget.DayVerseWidgetUpdater
import app.widget.VerseWidgetHelper
import app.widget.WidgetPrefs

/**
* Widget showing the daily Bible verse.
*/
class VersiculoDiaWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        val bible = VerseWidgetHelper.loadRandomVerse(context, syncWithDay = true)
        for (appWidgetId in appWidgetIds) {
            // Drawn with DayVerseWidgetUpdater, which VersiculoDiaWidgetConfigureActivity also
            // uses for its first render.
            DayVerseWidgetUpdater.updateDayWidget(context, appWidgetManager, appWidgetId, bible)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            // Deleted ids are not reused, so their stored color is removed to keep it from piling
            // up.
            WidgetPrefs.removeWidgetColor(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
