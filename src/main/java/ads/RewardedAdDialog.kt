package ads

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnevio.bibleoffline_pt_ra.R

/** Asks before another day is opened: watching a rewarded ad unlocks it. */
@Composable
fun RewardedAdDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rewarded_dialog_title)) },
        text = { Text(stringResource(R.string.rewarded_dialog_text)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.rewarded_dialog_watch)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.permission_dismiss)) } }
    )
}
