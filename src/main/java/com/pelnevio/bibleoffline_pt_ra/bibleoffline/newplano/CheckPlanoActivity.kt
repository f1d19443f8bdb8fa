/*
 * Shows how far the user is in a reading plan and lets them catch up: onCreate reads the plan's
 * stored start date, counts the days since then, and fills in the missed days, a progress
 * percentage and the start and end dates. Read state is kept in the "Options" preferences as
 * booleans keyed "<planKey>_<day>_<reading>", and the start as a "<planKey>_date" millisecond
 * value. All writes go through one editor that CheckPlanoSnapshotHandler also reaches through
 * getPrefsEditor. Tapping a missed day returns RESULT_OK. The restart button and the advance
 * dialog instead move the start date, mark days as read and return code 365 with a restart extra.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.firestore.FirebaseFirestore
import app.model.PlanDay
import app.model.RowItem
import utils.BibleUtils
import app.plans.NoteAdapter
import views.ViewIds
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class CheckPlanoActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    /**
     * Created once in onCreate and shared with CheckPlanoSnapshotHandler. Every put below is
     * followed by apply.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode: Int = 0
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    /**
     * Used when the intent carries no plan extra. It prefixes every preference key this screen
     * reads or writes.
     */
    private var planKey: String = "all365day"
    private var title: String? = null
    private var subtitle: String? = null
    private lateinit var startDate: Date
    /**
     * Whole days from the stored start to today. It is 0 when no start date is stored, because the
     * start then defaults to now.
     */
    private var daysSinceStart: Int = 0
    private var planIndex: Int = 0
    /**
     * daysSinceStart capped at lastDayIndex. For a 14-day plan started 20 days ago, lastDayIndex
     * is 13, so maxDay is 13.
     */
    private var maxDay: Int = 0
    private var currentDay: Int = 0
    private var position: Int = 0
    /**
     * totalDays - 1, so it is -1 for a plan with no days.
     */
    private var lastDayIndex: Int = 0
    private var totalDays: Int = 0
    private var items: ArrayList<RowItem>? = null
    /**
     * One entry per plan day, with that day's readings separated by ';'. It is only obtained for
     * resource plans and is recycled in onDestroy.
     */
    private var dayStrings: TypedArray? = null
    /**
     * One label per plan day in order, so a position picked in the advance dialog equals the day
     * index.
     */
    private val dayLabels = mutableListOf<String>()

    fun getPlanKey(): String = planKey

    companion object {
        /**
         * Returns null until onCreate has created the editor.
         */
        fun getPrefsEditor(activity: CheckPlanoActivity) = activity.prefsEditor

        /**
         * Finds the first day before currentDay whose first reading (suffix _0) is unread, and
         * moves the start back by that many days so the day lands on today. Example: with
         * currentDay 5, days 0 and 1 read and day 2 unread, the start becomes date minus 2 days.
         * If no earlier day is unread, the stored start is left as it was, but the restart result
         * is still returned.
         */
        private fun setStartDateAndRestart(activity: CheckPlanoActivity, date: Date, view: View) {
            for (i in 0 until activity.totalDays) {
                if (i < activity.currentDay) {
                    val isRead = activity.prefs.getBoolean(
                        "${activity.planKey}_${i}_0", false
                    )
                    if (!isRead) {
                        val newDate = BibleUtils.addDays(date, i * -1)
                        activity.prefsEditor?.putLong("${activity.planKey}_date", newDate.time)
                        activity.prefsEditor?.apply()
                        break
                    }
                }
            }
            val intent = Intent()
            intent.putExtra("restart", true)
            // Result code 365 with the restart extra. This is distinct from the RESULT_OK returned
            // when a missed day is picked.
            activity.setResult(365, intent)
            activity.finish()
        }

        /**
         * Lists every plan day from dayLabels. Choosing one goes to applyDaySelection with the
         * tapped position as the day index.
         */
        private fun showDayPicker(activity: CheckPlanoActivity, date: Date, view: View) {
            val builder = AlertDialog.Builder(activity)
            val adapter = ArrayAdapter(
                activity,
                android.R.layout.select_dialog_item,
                activity.dayLabels.toList()
            )
            builder.setNegativeButton(activity.getString(android.R.string.cancel)) { di, i -> dismissDialog(di, i) }
            builder.setTitle(activity.getString(R.string.diasemdiaplanoAdianTitle))
            builder.setAdapter(adapter) { di, i -> applyDaySelection(activity, date, di, i) }
            builder.show()
        }

        private fun dismissDialog(dialog: DialogInterface, which: Int) = dialog.dismiss()

        /**
         * Walks days 0 through selectedDay, marks every reading of each of them as read, then sets
         * the start to date minus selectedDay days so the chosen day becomes today. Example:
         * selectedDay 9 gives a start nine days before date.
         */
        private fun applyDaySelection(activity: CheckPlanoActivity, date: Date, dialog: DialogInterface, selectedDay: Int) {
            for (day in 0 until activity.totalDays) {
                // Internet plans read each day's document from Firestore. The handler writes one
                // read key per field when the fetch succeeds, which can be after this activity has
                // finished.
                if (activity.planKey.startsWith("internet_")) {
                    val db = FirebaseFirestore.getInstance()
                    // The day index is zero-padded to three digits for the document id, so day 7
                    // reads document "007".
                    db.collection("planos")
                        .document(activity.planKey)
                        .collection("dias")
                        .document(day.toString().padStart(3, '0'))
                        .get()
                        .addOnSuccessListener(CheckPlanoSnapshotHandler(activity, day)::handleSnapshot)
                        .addOnFailureListener(::onLoadFailure)
                } else {
                    // The number of ';'-separated parts is the number of readings. An entry
                    // "a;b;c" marks keys _day_0, _day_1 and _day_2.
                    val string = activity.dayStrings?.getString(day)
                    val ss = string?.split(";")?.toTypedArray()
                    for (reading in ss!!.indices) {
                        activity.prefsEditor?.putBoolean(
                            "${activity.planKey}_${day}_$reading", true
                        )
                        activity.prefsEditor?.apply()
                    }
                }
                // The break stops the marking at the chosen day, so later days keep their read
                // state.
                if (day == selectedDay) {
                    val newDate = BibleUtils.addDays(date, day * -1)
                    Log.v("Dev", date.time.toString())
                    Log.v("Dev", newDate.time.toString())
                    activity.prefsEditor?.putLong("${activity.planKey}_date", newDate.time)
                    activity.prefsEditor?.apply()
                    break
                }
            }
            val intent = Intent()
            intent.putExtra("restart", true)
            activity.setResult(365, intent)
            activity.finish()
        }

        // Load failures are ignored.
        private fun onLoadFailure(exception: Exception) { }
    }

    override fun onCreate(bundle: Bundle?) {
        // Preferences are read before super.onCreate so that setTheme takes effect before the
        // layout is inflated.
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs.edit()
        noAds = prefs.getBoolean("compra_noads", false)
        mode = prefs.getInt("modo", 0)
        bibleVersion = prefs.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        super.onCreate(bundle)
        setContentView(R.layout.activity_check_plano)
        val intent = intent
        // All plan data arrives as extras; only the plan key has a fallback.
        planKey = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO) ?: "all365day"
        title = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO)
        subtitle = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE)
        position = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        items = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        findViewById<TextView>(ViewIds.textTitle).text = title

        val date = Date(System.currentTimeMillis())
        // With no stored start, the start is now and the plan begins today.
        startDate = Date(prefs.getLong("${planKey}_date", date.time))
        daysSinceStart =
            BibleUtils.daysBetween(BibleUtils.stripTime(startDate), BibleUtils.stripTime(date))

        val locale = Locale.getDefault()
        val format: DateFormat = SimpleDateFormat("dd MMM yyyy", locale)
        SimpleDateFormat("dd MMM", locale)
        // When a model list was passed, the day count comes from an extra. Otherwise it comes from
        // the string-array resource whose name equals planKey.
        if (items != null) {
            totalDays = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0)
            lastDayIndex = totalDays - 1
        } else {
            val resources = resources
            dayStrings =
                resources.obtainTypedArray(resources.getIdentifier(planKey, "array", packageName))
            val array = resources.obtainTypedArray(R.array.string_cod)
            planIndex = 0
            // If planKey appears more than once, the last match wins; if it is absent, planIndex
            // stays 0.
            for (i in 0 until array.length()) {
                if (array.getString(i)!!.contentEquals(planKey)) {
                    planIndex = i
                }
            }
            array.recycle()
            totalDays = dayStrings?.length() ?: 0
            lastDayIndex = (dayStrings?.length() ?: 0) - 1
        }
        // A plan whose stored start lies in the future gives a negative daysSinceStart, so no day
        // counts as reached.
        maxDay = if (daysSinceStart > lastDayIndex) lastDayIndex else daysSinceStart
        currentDay = maxDay
        val list = ArrayList<PlanDay>()
        var i = 0
        var readDays = 0
        // A label is built for every day, but read state is checked only up to currentDay.
        for (day in 0 until totalDays) {
            val date1 = BibleUtils.addDays(startDate, day)
            dayLabels.add(
                String.format(
                    "%s %s - %s",
                    getString(R.string.day),
                    day + 1,
                    format.format(date1)
                )
            )
            // i and readDays count read days up to and including the current day. Only unread days
            // strictly before the current day count as missed, so an unread today is not listed.
            if (day <= currentDay) {
                val isRead = prefs.getBoolean("${planKey}_${day}_0", false)
                if (isRead) {
                    readDays++
                    i++
                } else if (day < currentDay) {
                    list.add(
                        PlanDay(
                            format.format(date1),
                            String.format("%s %s", getString(R.string.day), day + 1),
                            "${planKey}_${day}_0",
                            planKey,
                            dayStrings, day
                        )
                    )
                }
            }
        }
        // Shows a no-missed-days message, or the number of unread days before today.
        if (list.isEmpty()) {
            findViewById<TextView>(ViewIds.textMissedDays).text = getString(R.string.diasemdiaplano)
        } else {
            findViewById<TextView>(ViewIds.textMissedDays).text =
                String.format(getString(R.string.check_misseddays), list.size)
        }
        // Integer percentage of all plan days read so far. For example, 3 read out of 7 gives 42.
        val percent = readDays * 100 / totalDays
        // Day numbers are shown 1-based, so maxDay 13 of lastDayIndex 13 reads as day 14 of 14.
        findViewById<TextView>(ViewIds.textSubtitle).text = String.format(
            getString(R.string.check_subtitle),
            maxDay + 1,
            lastDayIndex + 1,
            percent
        )
        findViewById<ProgressBar>(ViewIds.progressBar).progress = percent
        findViewById<TextView>(ViewIds.textDateStart).text =
            String.format(getString(R.string.check_datestart), format.format(startDate))
        // The end date is the start plus lastDayIndex days, which is the date of the last plan
        // day.
        findViewById<TextView>(ViewIds.textDateEnd).text =
            String.format(getString(R.string.check_dateend), format.format(BibleUtils.addDays(startDate, lastDayIndex)))
        val recycler = findViewById<RecyclerView>(ViewIds.recyclerMissedDays)
        recycler.setHasFixedSize(true)
        // A one-column grid behaves as a vertical list; dividers follow its orientation.
        val manager: LinearLayoutManager = GridLayoutManager(this, 1)
        manager.setOrientation(LinearLayoutManager.VERTICAL)
        recycler.layoutManager = manager
        recycler.addItemDecoration(DividerItemDecoration(this, manager.orientation))

        val activity = this
        findViewById<RecyclerView>(ViewIds.recyclerMissedDays).adapter =
            NoteAdapter(list, this) { planDay, index ->
                Log.v("Dev", "${planDay?.checkBoxId} $index")
                val result = Intent()
                result.putExtra("tabPosition", planDay?.dia_plano)
                // RESULT_OK carries the picked day in tabPosition.
                setResult(RESULT_OK, result)
                finish()
            }
        // Both buttons use the date taken at the start of onCreate, not the time of the click.
        findViewById<Button>(ViewIds.buttonRestart)
            .setOnClickListener { setStartDateAndRestart(activity, date, it) }

        findViewById<Button>(ViewIds.buttonAdvance)
            .setOnClickListener { showDayPicker(activity, date, it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Null for model-list plans, where no TypedArray was obtained.
        dayStrings?.recycle()
        super.onDestroy()
    }

}
