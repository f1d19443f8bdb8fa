/*
 * Shows a reading history kept as a JSON string array under the "history" key of the "Options"
 * preferences, and lets the user reopen an entry or erase the list. onCreate sets the theme,
 * appends this screen to the tfragment_N preference counter and calls loadHistory. loadHistory
 * parses each entry into the parallel books, chapters, versions and values arrays, which the
 * adapter and the click handler read by row position. The erase action overwrites the stored
 * history, keeps the previous string for a Snackbar undo, and rebuilds the adapter after every
 * reload.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.R.id as Id
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.android.material.snackbar.Snackbar

import views.ViewIds

import java.util.Calendar
import java.util.Locale

import utils.BibleUtils

import org.json.JSONArray

class HistoryActivity : AppCompatActivity() {
    /**
     * Display text for each row, index-aligned with books, chapters and versions; loadHistory
     * replaces all four arrays on every call.
     */
    lateinit var values: Array<String?>
    lateinit var bookAbbrevs: Array<String>
    lateinit var books: Array<String?>
    lateinit var chapters: Array<Int?>
    /**
     * Raw history entries from the last loadHistory, still wrapped in quote characters.
     */
    lateinit var verses: Array<String>
    lateinit var versions: Array<Int?>
    private var adFree = false
    /**
     * Raw JSON text last read from preferences; the erase action copies it into historyBackup.
     */
    private var history: String? = null
    private var historyBackup: String? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    private lateinit var context: Context
    private var version: String? = null
    private var verseCount = 0
    lateinit var listView: ListView
    lateinit var adapter: ArrayAdapter<String?>
    /**
     * Theme mode read from "modo": values of 1 or more pick a theme in onCreate, and it also
     * decides whether menu icons get tinted.
     */
    private var mode = 0
    private val prefsName = "Options"
    private val activityTag = "MyActivity"
    private val historyFragmentTag = "HISTORY_FRAGMENT"
    private lateinit var backupManager: BackupManager
    /**
     * The stored timestamp is in seconds, so it is multiplied by 1000 for Calendar, which takes
     * milliseconds; for example, 86400 becomes 86,400,000 ms, one day after the epoch. The result
     * is formatted as day-month-year in the calendar's default time zone.
     */
    private fun formatDate(sec: Long): String {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.setTimeInMillis(sec * 1000)
        return DateFormat.format("dd-MM-yyyy", cal).toString()
    }

    /**
     * Rebuilds the row arrays from the stored "history" string and falls back to the built-in
     * default list when the key is missing.
     */
    private fun loadHistory() {
        try {
            history =
                prefs.getString("history",
                    "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                            + "\"01O@1@1@1434724751\"]")
            val history_array = JSONArray(history)
            // JSONArray.join(",") quotes each string element, so `a@b` becomes `"a@b"`; the quotes
            // are stripped per entry below. dropLastWhile removes trailing empty pieces that split
            // leaves behind.
            verses = history_array.join(",").split(
                ",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            verseCount = verses.size
            values = arrayOfNulls(verseCount)
            books = arrayOfNulls(verseCount)
            chapters = arrayOfNulls(verseCount)
            versions = arrayOfNulls(verseCount)
            for (i in 0 until verseCount) {
                val entry = verses[i].replace("\"", "")
                // entry format: book@chapter@verse@timestamp
                val fields = entry.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // Entries with four fields fill a row; for example, `X@5@3@86400` gives book "X",
                // chapter 5, version 3 and the text "<date> - <abbrev> 5.3". Entries with five or
                // more fields, like those written by the erase action, become blank rows with null
                // fields. An entry with fewer than four fields throws, the catch below logs it,
                // and every row after it stays null.
                if (fields.size < 5) {
                    books[i] = fields[0]
                    chapters[i] = fields[1].toInt()
                    versions[i] = fields[2].toInt()
                    values[i] = formatDate(fields[3].toLong()) + " - " + bookAbbrevs[BibleUtils.getBookIndex(
                        books[i])] + " " + chapters[i] + "." + versions[i]
                } else {
                    values[i] = ""
                }
            }
        } catch (e: Exception) {
            Log.v("History: C", e.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        editor = prefs.edit()
        context = this

        //set tfragment
        var tfragment_size = prefs.getInt("tfragment_size", 0)
        // Records this screen's class name under the next free tfragment_N key, then raises the
        // count so the next screen writes to a new slot.
        editor.putString("tfragment_$tfragment_size",
            HistoryActivity::class.java.simpleName)
        editor.putInt("tfragment_size", ++tfragment_size)
        editor.commit()
        adFree = prefs.getBoolean("compra_noads", false)
        history =
            prefs.getString("history",
                "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]")
        // The chosen version decides which abbreviation table loadHistory uses to label rows, so
        // it must be loaded before loadHistory runs.
        version = prefs.getString("versaob", getString(R.string.versaob))
        bookAbbrevs = BibleUtils.getBookNames(version, context)
        mode = prefs?.getInt("modo", 0)!!
        if (mode >= 1) {
            // The theme is set before super.onCreate and setContentView so that the inflated views
            // use it.
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history_new)
        setTitle(getString(R.string.history))
        loadHistory()
        // The adapter keeps a reference to the values array itself, so any reload that replaces
        // values also needs a new adapter.
        adapter = ArrayAdapter(this,
            R.layout.list_history, values)
        findViewById<ListView>(ViewIds.listView).adapter = adapter
        listView =
            findViewById<View>(ViewIds.listView) as ListView
        listView.isTextFilterEnabled = true
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                try {
                    // Null fields (a blank erased row has only nulls) are skipped, so the previous
                    // "livro", "cap" or "ver" value stays in place.
                    if (books[position] != null) editor.putString("livro", books[position])
                    if (chapters[position] != null) editor.putInt("cap",
                        chapters[position]!!)
                    if (versions[position] != null) editor.putInt("ver",
                        versions[position]!!)
                    // Commits synchronously so the main screen reads the new position when it
                    // starts, and dataChanged asks the backup service to include the updated
                    // preferences.
                    editor.commit()
                    backupManager.dataChanged()
                    val n = prefs?.getInt("escolheumenu", 1) ?: 1
                    val i = Intent(this, YourAppMainActivity::class.java)
                    startActivity((if (n == 1) Intent(this, YourAppMainActivity::class.java) else i))
                } catch (e: Exception) {
                }
            }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.history, menu)
        // In light theme modes, each menu icon is tinted white. mutate() lets the tint apply to
        // this drawable alone instead of to a copy shared with other users of the same resource.
        if (BibleUtils.lightTema(mode)) {
            val count = menu?.size() ?: 0
            for (i in 0 until count) {
                val menuItem = menu?.getItem(i)
                val drawable = menuItem?.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white),
                        PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Overwrites the stored history with entries that have a fifth field, so the reload
            // below shows only blank rows. Because history is refreshed on every reload, a second
            // erase before undo saves the already-erased list as the backup.
            Id.erasehistory -> {
                // history
                historyBackup = history
                editor.putString("history",
                    "[\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\"," +
                            "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\","
                            + "\"01O@1@1@1434724751@1\"]")
                editor.commit()
                Snackbar
                    .make(findViewById<View>(ViewIds.rootLayout) as LinearLayout,
                        getString(R.string.erasehistorysnack),
                        Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.undo),
                        View.OnClickListener { v ->
                            try {
                                // Undo restores the saved string, reloads it and attaches a fresh
                                // adapter, since loadHistory has replaced the values array.
                                editor.putString("history", historyBackup)
                                editor.commit()
                                loadHistory()
                                adapter = ArrayAdapter(this,
                                    R.layout.list_history, values)
                                findViewById<ListView>(ViewIds.listView).adapter = adapter
                                adapter.notifyDataSetChanged()
                            } catch (ignored: Exception) {
                            }
                        }).show()
                // Rebuilds the list right away, so the Snackbar appears over the blanked rows.
                loadHistory()
                adapter = ArrayAdapter(this,
                    R.layout.list_history, values)
                findViewById<ListView>(ViewIds.listView).adapter = adapter
                adapter.notifyDataSetChanged()
                true
            }
            android.R.id.home -> {
                // The toolbar's up arrow behaves the same as the system back action.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
