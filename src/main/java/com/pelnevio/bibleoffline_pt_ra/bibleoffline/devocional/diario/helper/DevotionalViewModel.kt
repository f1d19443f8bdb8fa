package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import utils.BibleUtils
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.resume

/**
 * The daily devotional: the devotional of the selected day (Firestore "devdiario/<day of year>"), the week strip
 * around it with each day's reading/prayer state, and the user's streak and medals.
 */
class DevotionalViewModel(application: Application) : AndroidViewModel(application) {
    private val progress = DevotionalProgress(application)

    private val _uiState = MutableStateFlow<DevotionalUiState>(DevotionalUiState.Loading)
    val uiState: StateFlow<DevotionalUiState> = _uiState.asStateFlow()

    private val _userStats = MutableStateFlow<UserStats?>(null)
    val userStats: StateFlow<UserStats?> = _userStats.asStateFlow()

    /** True once the selected day has just been completed, until the screen consumes it. */
    private val _completionAnimationSignal = MutableStateFlow(false)
    val completionAnimationSignal: StateFlow<Boolean> = _completionAnimationSignal.asStateFlow()

    private var loadJob: Job? = null

    init {
        changeSelectedDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
    }

    fun consumeCompletionAnimationSignal() {
        _completionAnimationSignal.value = false
    }

    fun changeSelectedDay(day: Int) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val devotional = loadDevotional(day)
            _uiState.value = if (devotional == null) DevotionalUiState.Error(day)
            else DevotionalUiState.Success(week(day), day, progress.day(day), devotional)
        }
    }

    fun selectDayAndRecalculateWeek(day: Int) = changeSelectedDay(day)

    /** Re-reads the progress of the loaded day (after a failed load: loads it again). */
    fun refreshDay(day: Int) {
        val state = _uiState.value
        if (state is DevotionalUiState.Success && state.selectedDay == day) {
            _uiState.value = state.copy(weekDays = week(day), dayStatus = progress.day(day))
        } else {
            changeSelectedDay(day)
        }
    }

    fun updateDayStatus(day: Int, status: WeekDayInfo) {
        val wasDone = progress.day(day).let { it.readingCompleted && it.prayerCompleted }
        progress.save(status.copy(dayOfYear = day))
        if (!wasDone && status.readingCompleted && status.prayerCompleted) _completionAnimationSignal.value = true
        refreshDay(day)
    }

    fun onDailyReadingOpened(day: Int) = updateDayStatus(day, progress.day(day).copy(readingCompleted = true))

    fun onGuidedPrayerOpened(day: Int) = updateDayStatus(day, progress.day(day).copy(prayerCompleted = true))

    fun fetchUserStats(version: String) {
        _userStats.value = progress.stats()
    }

    suspend fun fetchDayInfo(date: Date): Devotional? =
        loadDevotional(Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_YEAR))

    /** The text in the version's language, else in Portuguese, else empty. */
    fun getLocalizedText(devotional: Devotional, field: TextFieldType, version: String): String {
        val key = field.name.lowercase()
        return (devotional.texts["${key}_${BibleUtils.getLanguageCode(version)}"] ?: devotional.texts["${key}_pt"])?.toString() ?: ""
    }

    /** Sunday to Saturday of the day's week, within this year. */
    private fun week(day: Int): List<WeekDayInfo> {
        val calendar = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, day) }
        val first = day - (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)
        return (first until first + 7).filter { it in 1..calendar.getActualMaximum(Calendar.DAY_OF_YEAR) }.map { progress.day(it) }
    }

    private suspend fun loadDevotional(day: Int): Devotional? = suspendCancellableCoroutine { continuation ->
        FirebaseFirestore.getInstance().collection("devdiario").document(day.toString()).get().addOnCompleteListener { task ->
            val doc = if (task.isSuccessful) task.result else null
            continuation.resume(doc?.takeIf { it.exists() }?.let {
                Devotional(
                    it.getString("ref_liv") ?: "01O",
                    (it.get("ref_cap") as? Number)?.toInt() ?: 1,
                    (it.get("ref_ver") as? Number)?.toInt() ?: 1,
                    it.get("ld_audio_pt")?.toString(),
                    it.get("og_audio_pt")?.toString(),
                    it.data ?: emptyMap()
                )
            })
        }
    }
}
