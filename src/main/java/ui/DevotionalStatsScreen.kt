package ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.UserStats
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.WeekDayInfo

/** The year's devotional statistics (streak, days done, medals) and the daily notification switch. */
@Composable
fun DevotionalStatsScreen(
    dailyUiState: List<WeekDayInfo>,
    statsUiState: UserStats?,
    context: Context,
    mode: Int,
    noAds: Boolean,
    onDaySelected: (Int) -> Unit,
    onBibleVersionChange: () -> Unit,
    isNotificationEnabled: Boolean,
    onNotificationToggle: (Boolean) -> Unit
) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (statsUiState != null) {
                Text(stringResource(R.string.devstats_streak, statsUiState.currentStreak))
                Text(stringResource(R.string.devstats_days_done, statsUiState.completedDays, dailyUiState.size))
                statsUiState.medals.forEach { Text("${it.emoji} ${stringResource(it.nameRes)}") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.devstats_notification), Modifier.weight(1f))
                Switch(checked = isNotificationEnabled, onCheckedChange = onNotificationToggle)
            }
        }
    }
}
