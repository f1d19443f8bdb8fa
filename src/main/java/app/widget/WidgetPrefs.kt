/*
 * Stores each widget's color choice in a private preferences file under the key "appwidget_" plus
 * the widget id, so one widget's choice never touches another's.
 */
package app.widget

import android.content.Context
import com.pelnevio.bibleoffline_pt_ra.R

object WidgetPrefs {
    private const val WIDGET_PREFS_NAME = "com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget.TelaWidget3"

    fun setWidgetColor(context: Context, appWidgetId: Int, color: Int) {
        with(context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE).edit()) {
            putInt("appwidget_" + appWidgetId, color)
            apply()
        }
    }

    fun getWidgetColor(context: Context, appWidgetId: Int): Int {
        // With no stored value the result is R.id.fundocinza, which the updaters treat as keeping
        // the layout's background.
        return context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE)
            .getInt("appwidget_" + appWidgetId, R.id.fundocinza)
    }

    fun removeWidgetColor(context: Context, appWidgetId: Int) {
        with(context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE).edit()) {
            remove("appwidget_" + appWidgetId)
            apply()
        }
    }
}
