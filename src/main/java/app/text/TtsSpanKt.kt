/*
 * Converts a text-to-speech annotation into an Android TtsSpan. Only verbatim annotations are
 * supported; any other kind throws NoWhenBranchMatchedException.
 */
package app.text

import android.text.style.TtsSpan
import androidx.compose.ui.text.TtsAnnotation
import androidx.compose.ui.text.VerbatimTtsAnnotation

fun TtsAnnotation.toTtsSpan(): TtsSpan {
    return when (this) {
        is VerbatimTtsAnnotation -> toVerbatimTtsSpan()
        else -> throw NoWhenBranchMatchedException()
    }
}

fun VerbatimTtsAnnotation.toVerbatimTtsSpan(): TtsSpan {
    return TtsSpan.VerbatimBuilder(this.verbatim).build()
}
