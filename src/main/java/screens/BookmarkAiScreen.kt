package screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.messageTextWithBold
import com.pelnevio.bibleoffline_pt_ra.R
import viewmodel.BookmarkAiViewModel
import viewmodel.BookmarkAiViewModel.State

/** The user's bookmarks, a button that asks the AI about them, and the answer (or an error with retry). */
@Composable
fun BookmarkAiScreen(viewModel: BookmarkAiViewModel, fontSize: Float) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when {
                viewModel.state == State.NO_USER -> Text(stringResource(R.string.bookmarkai_login))
                viewModel.bookmarks.isEmpty() -> Text(stringResource(R.string.bookmarkai_vazio))
                else -> {
                    Text(stringResource(R.string.bookmarkai_titulo), style = MaterialTheme.typography.titleMedium)
                    viewModel.bookmarks.forEach { Text(it, fontSize = fontSize.sp) }
                    when (viewModel.state) {
                        State.WAITING -> CircularProgressIndicator()
                        State.ANSWERED -> Text(messageTextWithBold(viewModel.answer), fontSize = fontSize.sp)
                        State.ERROR -> Text(stringResource(R.string.ai_error), color = MaterialTheme.colorScheme.error)
                        else -> {}
                    }
                    if (viewModel.state != State.WAITING) {
                        Button(onClick = { viewModel.ask() }) {
                            Text(stringResource(if (viewModel.state == State.ERROR) R.string.tentar_novamente_ai else R.string.bookmarkai_perguntar))
                        }
                    }
                }
            }
        }
    }
}
