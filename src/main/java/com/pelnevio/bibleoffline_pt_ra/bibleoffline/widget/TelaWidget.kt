package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.widget.VerseWidgetHelper
import app.widget.WidgetPrefs

/**
 * Random-verse widget. It draws through VerseWidgetHelper.updateViews, the same call
 * TelaWidget3ConfigureActivity uses for its first render.
 */
class TelaWidget : AppWidgetProvider() {

    data class BibleVar (
        val book: String,
        val bookName: String,
        val chapter: String,
        val verse: String,
        val text: String,
        val escolheumenu: Int
    )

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
        // One verse is loaded per update and shared by every id, so all instances show the same
        // verse.
        for (appWidgetId in appWidgetIds) {
            VerseWidgetHelper.updateViews(
                context,
                appWidgetManager,
                appWidgetId,
                bible
            )
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            // Deleted ids are not reused, so their stored color would otherwise stay in the
            // preferences.
            WidgetPrefs.removeWidgetColor(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

}
