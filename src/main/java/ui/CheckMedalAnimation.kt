package ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.pelnevio.bibleoffline_pt_ra.R

/** A check ("check") or the medal earned ("medal") growing into view, with a close button. */
@Composable
fun CheckMedalAnimation(animationType: String, emoji: String?, name: String?, days: Int, onClose: () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val scale by animateFloatAsState(if (shown) 1f else 0.2f, tween(800), label = "scale")
    Surface(Modifier.fillMaxSize()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            if (animationType == "medal") {
                Text(emoji ?: "🏅", Modifier.scale(scale), fontSize = 96.sp)
                Text(name ?: "")
                Text(stringResource(R.string.medal_days, days))
            } else {
                Text("✓", Modifier.scale(scale), fontSize = 96.sp)
                Text(stringResource(R.string.devdiario_day_done))
            }
            TextButton(onClick = onClose) { Text(stringResource(R.string.permission_dismiss)) }
        }
    }
}
