/*
 * Loads a verse from the bundled Bible database and renders it into the standard verse widget.
 * loadRandomVerse picks a reference from the verseswidget array, either at random or by day of
 * year, and looks it up in the "bible" table. It falls back to the first verse reference with
 * empty text when the lookup fails. createClickIntent and updateViews then turn the resulting
 * BibleVar into a tap target and colored views for one widget.
 */
package app.widget

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash.Splash
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.core.text.HtmlCompat
import utils.BibleUtils
import app.db.BibleDatabaseHelper
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget.TelaWidget.BibleVar
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

object VerseWidgetHelper {

    fun loadRandomVerse(context: Context, syncWithDay: Boolean = false): BibleVar {
        val chooseMenuSettings = context.getSharedPreferences("Options", Context.MODE_PRIVATE)
        // Reads the Bible file choice and the menu position from the "Options" preferences;
        // menuPosition goes into every returned BibleVar, fallbacks included.
        val fileBible = chooseMenuSettings.getString("versaob", context.resources.getString(R.string.versaob))
        val menuPosition = chooseMenuSettings.getInt("escolheumenu", 1)
        val bookFileAbbreviations = BibleUtils.getBookAbbreviations(fileBible, context)

        val db = BibleDatabaseHelper(context)
        try {
            // Failures to prepare or open the database are only printed, so the lookup below still
            // runs.
            db.prepareDatabase()
        } catch (ioe: IOException) {
            print(ioe)
        }
        try {
            db.openReadOnly()
        } catch (sqle: SQLException) {
            print(sqle)
        }

        val verseData = try {
            val arrayVersesWidget = context.resources.getStringArray(R.array.verseswidget)
            val randomIndex = Random().nextInt(arrayVersesWidget.size)
            // When synced with the day, the day of the year selects the verse
            val verseIndex = if (syncWithDay) (SimpleDateFormat("D", Locale.US).format(Date()).toInt() - 1) % arrayVersesWidget.size else randomIndex
            // Each entry is split on "|", and its first three pieces become the book, chapter and
            // verse query arguments; an entry with fewer pieces throws and yields the fallback
            // verse.
            val separatedPieces = arrayVersesWidget[verseIndex].split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val cursor = db.writableDatabase?.query(
                "bible",
                arrayOf("livro", "capitulo", "versiculo", "texto"),
                "livro = ? and capitulo = ? and versiculo = ?",
                arrayOf(separatedPieces[0], separatedPieces[1], separatedPieces[2]),
                null,
                null,
                null,
            )

            val bookCode: String
            val bookAbbreviation: String
            val chapterNumber: String
            val verseNumber: String
            var verseText = ""

            cursor?.use {
                // Only the first matching row is read; on an empty result the reads throw and are
                // caught below, and each null column falls back to the first verse reference's
                // value.
                it.moveToPosition(0)
                bookCode = it.getString(0) ?: "01O"
                bookAbbreviation = bookFileAbbreviations?.get(BibleUtils.getBookIndex(it.getString(0))) ?: "Gen"
                chapterNumber = it.getString(1) ?: "1"
                verseNumber = it.getString(2) ?: "1"
                // Replacement characters become "à" and "{~}" markers are dropped. The lookarounds
                // delete only the text between <n> and </n>, leaving empty tags for fromHtml,
                // which renders or strips the remaining markup.
                it.getString(3)?.let { newVerseFormatted ->
                    val cleanedVerse = newVerseFormatted
                        .replace("\uFFFD", "à", false)
                        .replace("{~}", "", false)
                        .replace("(?<=<n>).*?(?=</n>)".toRegex(), "")
                    verseText += HtmlCompat.fromHtml(cleanedVerse, HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
                it.close()
                BibleVar(bookCode, bookAbbreviation, chapterNumber, verseNumber, verseText, menuPosition)
            } ?: BibleVar("01O", "Gen", "1", "1", verseText, menuPosition)
        } catch (e: Exception) {
            BibleVar("01O", "Gen", "1", "1", "", menuPosition)
        }

        db.close()
        return verseData
    }

    /**
     * The extras livrow, capw and verw carry the verse position to Splash; viewId as request code
     * keeps each widget's PendingIntent separate.
     */
    fun createClickIntent(context: Context?, action: String?, bibleVar: BibleVar, viewId: Int): PendingIntent {
        val intent = Intent(context!!, Splash::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("livrow", bibleVar.book)
        intent.putExtra("capw", bibleVar.chapter)
        intent.putExtra("verw", bibleVar.verse)
        intent.action = action
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(context, viewId, intent, pendingFlags)
    }

    fun updateViews(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int, bibleVar: BibleVar) {
        val widgetColor = WidgetPrefs.getWidgetColor(context, widgetId)
        val title = bibleVar.bookName + " - " + bibleVar.chapter + "." + bibleVar.verse

        val widget = RemoteViews(context.packageName, R.layout.new_app_widget)
        widget.setTextViewText(R.id.w_title_verse, title)
        widget.setTextViewText(R.id.w_verse, bibleVar.text)

        // Colors are set only for fundobranco and fundopreto; fundocinza and any other value keep
        // the layout's colors, and fundopreto changes only the verse text.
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
            createClickIntent(context, "myOnClickTag", bibleVar, widgetId),
        )
        appWidgetManager.updateAppWidget(widgetId, widget)
    }
}
