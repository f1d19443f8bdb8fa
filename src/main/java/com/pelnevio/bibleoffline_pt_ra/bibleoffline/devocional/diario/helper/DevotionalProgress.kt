package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

import android.content.Context
import com.pelnevio.bibleoffline_pt_ra.R
import java.util.Calendar

/** The user's devotional progress of the current year, kept on the device (prefs "devotional_progress"). */
class DevotionalProgress(context: Context) {
    private val prefs = context.getSharedPreferences("devotional_progress", Context.MODE_PRIVATE)

    private fun key(day: Int, task: String) = "${Calendar.getInstance().get(Calendar.YEAR)}_${day}_$task"

    fun day(day: Int) = WeekDayInfo(day, prefs.getBoolean(key(day, "ld"), false), prefs.getBoolean(key(day, "og"), false))

    fun save(status: WeekDayInfo) {
        prefs.edit().putBoolean(key(status.dayOfYear, "ld"), status.readingCompleted)
            .putBoolean(key(status.dayOfYear, "og"), status.prayerCompleted).apply()
    }

    private fun done(day: Int) = day(day).let { it.readingCompleted && it.prayerCompleted }

    /** The streak counts back from today, or from yesterday while today is still open. */
    fun stats(): UserStats {
        val calendar = Calendar.getInstance()
        val today = calendar.get(Calendar.DAY_OF_YEAR)
        var day = if (done(today)) today else today - 1
        var streak = 0
        while (day >= 1 && done(day)) {
            streak++
            day--
        }
        val completed = (1..calendar.getActualMaximum(Calendar.DAY_OF_YEAR)).count { done(it) }
        return UserStats(streak, completed, MEDALS.filter { it.days <= streak })
    }

    companion object {
        val MEDALS = listOf(
            Medal(3, "⭐", R.string.medal_3),
            Medal(7, "🥉", R.string.medal_7),
            Medal(30, "🥈", R.string.medal_30),
            Medal(100, "🥇", R.string.medal_100),
            Medal(365, "🏆", R.string.medal_365)
        )
    }
}
