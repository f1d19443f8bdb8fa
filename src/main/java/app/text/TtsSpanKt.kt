package app.text

import android.text.style.TtsSpan
import e2.TtsAnnotation
import e2.VerbatimTts

/**
 * Only VerbatimTts is mapped. Any other annotation throws.
 */
fun TtsAnnotation.toTtsSpan(): TtsSpan {
    return when (this) {
        is VerbatimTts -> toVerbatimTtsSpan()
        else -> throw NoWhenBranchMatchedException()
    }
}

fun VerbatimTts.toVerbatimTtsSpan(): TtsSpan {
    return TtsSpan.VerbatimBuilder(this.verbatim).build()
}
