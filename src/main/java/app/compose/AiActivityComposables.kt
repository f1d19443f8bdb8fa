/*
 * Supplies ready-made composable lambdas: button labels for a RowScope slot, title, message and
 * field-label texts read from string resources, and a send icon.
 */
package app.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each property is built once, on first access to this object, and then shared.
 */
object AiActivityComposables {
    /**
     * The RowScope receiver lets this lambda fill a button's content slot; the text is the
     * platform's built-in OK string.
     */
    val okButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.ok)) }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.cancel)) }

    val questionTitle: @Composable () -> Unit = { Text(stringResource(com.pelnevio.bibleoffline_pt_ra.R.string.ai_question_title)) }

    val questionMessage: @Composable () -> Unit = { Text(stringResource(com.pelnevio.bibleoffline_pt_ra.R.string.ai_question_msg)) }

    val messageLabel: @Composable () -> Unit = { Text(stringResource(com.pelnevio.bibleoffline_pt_ra.R.string.ai_mensagem)) }

    /**
     * The tint is read from MaterialTheme at composition time, so it follows the current theme.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Send, "Send", tint = MaterialTheme.colorScheme.primary)
    }
}
