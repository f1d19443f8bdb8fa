package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

data class WeekDayInfo(val dayOfYear: Int, val readingCompleted: Boolean, val prayerCompleted: Boolean)

/** One day's devotional: its Bible reference, audio durations, and the texts by field and language ("ld_title_pt" ...). */
data class Devotional(
    val ref_liv: String,
    val ref_cap: Int,
    val ref_ver: Int,
    val ld_audio_pt: String?,
    val og_audio_pt: String?,
    val texts: Map<String, Any?>
)

sealed class DevotionalUiState {
    object Loading : DevotionalUiState()
    data class Error(val day: Int) : DevotionalUiState()
    data class Success(
        val weekDays: List<WeekDayInfo>,
        val selectedDay: Int,
        val dayStatus: WeekDayInfo,
        val devotional: Devotional
    ) : DevotionalUiState()
}
