/*
 * Builds the day-verse widget's views for one widget id and pushes them to the AppWidgetManager.
 * updateDayWidget reads the stored color choice from WidgetPrefs, fills the title and verse from a
 * BibleVar, and tints the text and icons. It then wires three tap targets that each open Splash.
 * The verse tap reuses VerseWidgetHelper.createClickIntent, while the two share icons use
 * createActionIntent here, which tags the intent with a "classw" extra instead of verse
 * coordinates.
 */
package app.widget

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash.Splash
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget.TelaWidget.BibleVar

object DayVerseWidgetUpdater {
    fun updateDayWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, bibleVar: BibleVar) {
        val widgetColor = WidgetPrefs.getWidgetColor(context, appWidgetId)
        val title = bibleVar.bookName + " " + bibleVar.chapter + "." + bibleVar.verse
        val widget = RemoteViews(context.packageName, R.layout.versiculo_dia_widget)
        widget.setTextViewText(R.id.w_title_verse, title)
        widget.setTextViewText(R.id.w_verse, bibleVar.text)

        // Only fundobranco gives black text on a white background; every other stored value,
        // including the fundocinza default, gives white text and a black background.
        val textColor = if (widgetColor == R.id.fundobranco) Color.BLACK else Color.WHITE
        val bgColor = if (widgetColor == R.id.fundobranco) Color.WHITE else Color.BLACK
        widget.setTextColor(R.id.w_verse, textColor)
        widget.setTextColor(R.id.w_title_verse, textColor)
        widget.setTextColor(R.id.versedaytitle, textColor)
        widget.setInt(R.id.videoshare, "setColorFilter", textColor)
        widget.setInt(R.id.imageshare, "setColorFilter", textColor)
        widget.setInt(R.id.share, "setColorFilter", textColor)
        widget.setInt(R.id.imagebook, "setColorFilter", textColor)

        // For fundocinza the layout's own background stays, and the white text is drawn over it.
        if (widgetColor != R.id.fundocinza) {
            widget.setInt(R.id.widgetFull, "setBackgroundColor", bgColor)
        }

        widget.setOnClickPendingIntent(
            R.id.w_verse,
            VerseWidgetHelper.createClickIntent(context, "dayverse", bibleVar, appWidgetId),
        )
        widget.setOnClickPendingIntent(R.id.share, createActionIntent(context, "dayshare", "versedayshare", appWidgetId))
        widget.setOnClickPendingIntent(
            R.id.imageshare,
            createActionIntent(context, "dayimageshare", "versedayimgshare", appWidgetId),
        )
        appWidgetManager.updateAppWidget(appWidgetId, widget)
    }

    /**
     * All three PendingIntents use appWidgetId as request code, and their different actions keep
     * them apart, because intent matching compares actions but not extras. FLAG_UPDATE_CURRENT
     * refreshes the extras on a match. FLAG_IMMUTABLE is added from Android 12 on, where a
     * mutability flag is required.
     */
    fun createActionIntent(context: Context?, action: String?, tipointent: String, viewId: Int): PendingIntent {
        val intent = Intent(context!!, Splash::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("classw", tipointent)
        intent.action = action
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(context, viewId, intent, pendingFlags)
    }
}
