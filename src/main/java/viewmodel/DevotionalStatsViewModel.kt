package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalProgress
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.UserStats
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.WeekDayInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Calendar

/** The year's devotional statistics: each day of the year up to today, and the streak, total and medals. */
class DevotionalStatsViewModel(application: Application) : AndroidViewModel(application) {
    private val progress = DevotionalProgress(application)

    private val _uiState = MutableStateFlow<List<WeekDayInfo>>(emptyList())
    val uiState: StateFlow<List<WeekDayInfo>> = _uiState.asStateFlow()

    private val _stats = MutableStateFlow<UserStats?>(null)
    val stats: StateFlow<UserStats?> = _stats.asStateFlow()

    fun loadStats(version: String) {
        _uiState.value = (1..Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).map { progress.day(it) }
        _stats.value = progress.stats()
    }
}
