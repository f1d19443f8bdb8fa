package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import utils.BibleUtils

/** Material theme of the Compose screens for the "modo" setting: dark for the dark modes (1 and 15), else light. */
@Composable
fun AppTheme(mode: Int, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (BibleUtils.isDarkTheme(mode)) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
