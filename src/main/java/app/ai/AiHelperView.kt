/*
 * Provides a pulsing three-dot loading indicator and helpers that turn a "|"-separated reference
 * of book, chapter and verse into parts or display text. AnimatedDot owns one opacity animation,
 * and LoadingAnimation lays three of them in a row with different lower opacity bounds.
 * splitReference fills a missing chapter or verse with "1" and keeps only the leading digits of
 * the verse. formatReference looks the book up in the given name array and joins the raw parts.
 */
package app.ai

import android.annotation.SuppressLint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import utils.BibleUtils

class AiHelperView {

    @Composable
    fun AnimatedDot(
        modifier: Modifier = Modifier,
        from: Float = 0f,
        to: Float = 1f,
        durationMillis: Int = 750,
        color: Color
    ) {
        // Remembered so the animation value survives recomposition; it starts at from.
        val opacity = remember { Animatable(initialValue = from) }

        // Keyed on Unit, so the effect starts once when the dot enters composition and runs until
        // it leaves; Reverse swings opacity from, to, from, taking durationMillis each way.
        LaunchedEffect(Unit) {
            opacity.animateTo(
                targetValue = to,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis),
                    repeatMode = RepeatMode.Reverse
                )
            )
        }

        // Reading the value here makes this composable recompose on every animation frame.
        val currentValue = opacity.value

        Box(
            modifier = modifier
                .size(8.dp)
                .graphicsLayer { alpha = currentValue }
                .background(color = color, shape = CircleShape)
        )
    }

    @Composable
    fun LoadingAnimation(modifier: Modifier = Modifier) {
        Row(
            modifier = modifier.width(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            // The dots differ only in their lower bound (0, 0.25 and 0.5) and all rise to 1 over
            // the same 750 ms, so they pulse together with different depth.
            AnimatedDot(modifier = Modifier.padding(end = 2.dp), color = MaterialTheme.colorScheme.tertiary)
            AnimatedDot(modifier = Modifier.padding(end = 2.dp), from = 0.25f, color = MaterialTheme.colorScheme.tertiary)
            AnimatedDot(modifier = Modifier.padding(end = 2.dp), from = 0.5f, color = MaterialTheme.colorScheme.tertiary)
        }
    }


    fun splitReference(
        titulo:String,
    ): List<String> {
        val referencia = mutableListOf<String>()
        // For example "book|3|16a" gives three parts and the verse becomes "16" through
        // parseChapter, while a non-numeric verse falls back to "1"; more than three parts match
        // no branch and return an empty list.
        val livroCapituloVerso = titulo.split("|")
        if(livroCapituloVerso.size == 1) {
            referencia.add(livroCapituloVerso[0]) // livro
            referencia.add("1") // capitulo
            referencia.add("1") // verso
        } else if(livroCapituloVerso.size == 2) {
            referencia.add(livroCapituloVerso[0]) // livro
            referencia.add(livroCapituloVerso[1]) // capitulo
            referencia.add("1") // verso
        } else if(livroCapituloVerso.size == 3) {
            referencia.add(livroCapituloVerso[0]) // livro
            referencia.add(livroCapituloVerso[1]) // capitulo
            referencia.add(parseChapter(livroCapituloVerso[2])?.toString() ?: "1") // verso
        }
        return referencia
    }

    @SuppressLint("SuspiciousIndentation")
    fun formatReference(
        titulo:String,
        livros: Array<String>
    ): String {
        val livroCapituloVerso  = titulo.split("|")
        return when(livroCapituloVerso.size) {
            // The first part becomes an index through BibleUtils; for "book|3|16" the result is
            // the name at that index followed by "3:16", with the verse used as is, unlike
            // splitReference.
            1 -> "${livros[livroCapituloVerso[0].toBookIndex()]}"
            2-> "${livros[livroCapituloVerso[0].toBookIndex()]} ${livroCapituloVerso[1]}"
            3 -> "${livros[livroCapituloVerso[0].toBookIndex()]} ${livroCapituloVerso[1]}:${livroCapituloVerso[2]}"
            else -> ""
        }
    }

    private fun String.toBookIndex(): Int = BibleUtils.getBookIndex(BibleUtils.bookFromLink(this))

    // Função para parsear o número no início do texto
    fun parseChapter(text: String): Int? {
        // Matches digits only at the very start: "12b" gives 12, while "b12" and "" give null; a
        // digit run too long for Int throws NumberFormatException.
        return "^\\d+".toRegex().find(text)?.value?.toInt()
    }
}
