package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.widget.VerseWidgetHelper
import app.widget.VerseWidgetUpdater
import app.widget.WidgetPrefs

/**
 * Widget showing a random Bible verse.
 */
class TelaWidget2 : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        val bible = VerseWidgetHelper.loadRandomVerse(context)
        // All instances get the same verse. This widget draws through VerseWidgetUpdater, not
        // VerseWidgetHelper.updateViews.
        for (appWidgetId in appWidgetIds) {
            VerseWidgetUpdater.updateWidget(context, appWidgetManager, appWidgetId, bible)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            // The stored color of a deleted id is never read again, so it is dropped here.
            WidgetPrefs.removeWidgetColor(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
