/*
 * Appends a PointerHoverIconModifierElement built from the icon and override flag to the modifier
 * chain.
 */
package app.pointer

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerHoverIconModifierElement

fun Modifier.addPointerHoverIcon(icon: PointerHoverIcon, overrideEnabled: Boolean = false): Modifier = this.then(
    PointerHoverIconModifierElement(icon, overrideEnabled)
)
