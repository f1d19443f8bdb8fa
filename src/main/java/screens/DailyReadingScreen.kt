package screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevio.bibleoffline_pt_ra.R

/**
 * The daily reading or guided prayer: its text in the chosen size (the paragraph being read is highlighted while the
 * audio plays) and, with an audio, play/pause, a seek bar and the speed button.
 */
@Composable
fun DailyReadingScreen(
    title: String,
    content: String,
    fontSize: Float,
    isPlaying: Boolean,
    currentTime: Long,
    totalDuration: Long,
    playbackSpeed: Float,
    audioUrl: String?,
    paragraphTimestamps: List<Long>,
    onPlayPauseClick: () -> Unit,
    onSeek: (Float) -> Unit,
    onSpeedChangeClick: (Float) -> Unit,
    onClose: () -> Unit,
    shareTitle: String,
    shareContent: String,
    modo: Int,
    compraNoAds: Boolean
) {
    val context = LocalContext.current
    val reading = paragraphTimestamps.indexOfLast { it <= currentTime }.takeIf { isPlaying }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (audioUrl != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onPlayPauseClick) {
                        Text(stringResource(if (isPlaying) R.string.devdiario_pause else R.string.devdiario_play))
                    }
                    Text("${time(currentTime)} / ${time(totalDuration)}", Modifier.weight(1f))
                    TextButton(onClick = { onSpeedChangeClick(playbackSpeed) }) { Text("${playbackSpeed}x") }
                }
                Slider(value = if (totalDuration > 0) currentTime.toFloat() / totalDuration else 0f, onValueChange = onSeek)
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                content.split("\n").filter { it.isNotBlank() }.forEachIndexed { i, paragraph ->
                    Text(paragraph, fontSize = fontSize.sp,
                        modifier = if (i == reading) Modifier.background(Color(0x33FFC107)) else Modifier)
                }
            }
            Row {
                TextButton(onClick = {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "$shareTitle\n\n$shareContent"), null))
                }) { Text(stringResource(R.string.share)) }
                TextButton(onClick = onClose) { Text(stringResource(R.string.permission_dismiss)) }
            }
        }
    }
}

private fun time(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
