/*
 * Renders a BibleVar into the new_app_widget layout for one widget id, with the color stored in
 * WidgetPrefs and a whole-widget tap built by VerseWidgetHelper.createClickIntent; the views match
 * those of VerseWidgetHelper.updateViews.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget.TelaWidget.BibleVar

object VerseWidgetUpdater {
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, bibleVar: BibleVar) {
        val widgetColor = WidgetPrefs.getWidgetColor(context, appWidgetId)
        val title = bibleVar.bookName + " - " + bibleVar.chapter + "." + bibleVar.verse

        val widget = RemoteViews(context.packageName, R.layout.new_app_widget)
        widget.setTextViewText(R.id.w_title_verse, title)
        widget.setTextViewText(R.id.w_verse, bibleVar.text)

        // Only fundobranco and fundopreto change colors; fundocinza, the default when nothing is
        // stored, keeps the layout's colors, and fundopreto leaves the title color as it is.
        when (widgetColor) {
            R.id.fundobranco -> {
                widget.setTextColor(R.id.w_verse, Color.BLACK)
                widget.setTextColor(R.id.w_title_verse, Color.BLACK)
                widget.setInt(R.id.widgetFull, "setBackgroundColor", Color.WHITE)
            }

            R.id.fundopreto -> {
                widget.setTextColor(R.id.w_verse, Color.WHITE)
                widget.setInt(R.id.widgetFull, "setBackgroundColor", Color.BLACK)
            }
        }

        widget.setOnClickPendingIntent(
            R.id.widgetFull,
            VerseWidgetHelper.createClickIntent(context, "myOnClickTag", bibleVar, appWidgetId),
        )
        appWidgetManager.updateAppWidget(appWidgetId, widget)
    }
}
