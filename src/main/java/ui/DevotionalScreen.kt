package ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.Devotional
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalUiState
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.TextFieldType
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.WeekDayInfo
import utils.BibleUtils
import java.util.Calendar
import java.util.Date

/**
 * The daily devotional: the week strip (a tap asks for another day through onDayClick), the day's Bible reference,
 * and the daily reading and guided prayer with their done marks.
 */
@Composable
fun DevotionalScreen(
    uiState: DevotionalUiState,
    completionSignal: Boolean,
    onConsumeCompletionSignal: () -> Unit,
    context: Context,
    bibleVersion: String,
    mode: Int,
    bookNames: Array<String>,
    noAds: Boolean,
    onChangeDay: (Int) -> Unit,
    onSelectDayAndRecalculateWeek: (Int) -> Unit,
    onDayClick: (Int) -> Unit,
    onSaveStatus: () -> Unit,
    onRetry: () -> Unit,
    onOpenReference: () -> Unit,
    onShare: () -> Unit,
    onOpenReading: () -> Unit,
    onOpenPrayer: () -> Unit,
    fetchDayInfo: (Date, (Devotional?) -> Unit) -> Unit,
    getLocalizedText: (Devotional, TextFieldType, String) -> String
) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (uiState) {
                is DevotionalUiState.Loading -> Text(stringResource(R.string.devdiario_loading))
                is DevotionalUiState.Error -> {
                    Text(stringResource(R.string.devdiario_unavailable))
                    Button(onClick = onRetry) { Text(stringResource(R.string.devdiario_retry)) }
                }
                is DevotionalUiState.Success -> {
                    WeekStrip(uiState.weekDays, uiState.selectedDay, onDayClick)
                    TextButton(onClick = { onChangeDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) }) {
                        Text(stringResource(R.string.devdiario_today))
                    }
                    val dev = uiState.devotional
                    val book = bookNames.getOrNull(BibleUtils.getBookIndex(dev.ref_liv)) ?: dev.ref_liv
                    TextButton(onClick = onOpenReference) { Text("$book ${dev.ref_cap}:${dev.ref_ver}") }
                    Task(getLocalizedText(dev, TextFieldType.LD_TITLE, bibleVersion), stringResource(R.string.title_daily_reading),
                        uiState.dayStatus.readingCompleted, onOpenReading)
                    Task(getLocalizedText(dev, TextFieldType.OG_TITLE, bibleVersion), stringResource(R.string.title_daily_meditation),
                        uiState.dayStatus.prayerCompleted, onOpenPrayer)
                    if (completionSignal) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.devdiario_day_done), Modifier.weight(1f))
                            TextButton(onClick = onConsumeCompletionSignal) { Text("OK") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun WeekStrip(days: List<WeekDayInfo>, selectedDay: Int, onDayClick: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        days.forEach { day ->
            val label = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, day.dayOfYear) }.get(Calendar.DAY_OF_MONTH)
            val mark = if (day.readingCompleted && day.prayerCompleted) "✓" else " "
            Text("$label\n$mark",
                Modifier.clickable { if (day.dayOfYear != selectedDay) onDayClick(day.dayOfYear) }
                    .background(if (day.dayOfYear == selectedDay) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
                    .padding(8.dp))
        }
    }
}

@Composable
private fun Task(title: String, label: String, done: Boolean, onOpen: () -> Unit) {
    Button(onClick = onOpen, Modifier.fillMaxWidth()) {
        Text((if (done) "✓ " else "") + "$label: $title")
    }
}
