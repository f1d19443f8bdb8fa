/*
 * Builds a filled outline for a speech bubble: a rounded rectangle traced clockwise from the
 * top-left corner, with a triangular tail on the edge named by side. START and END map to the left
 * or right edge according to layout direction, so the tail follows RTL mirroring. The tail tip
 * lies t beyond that edge, outside the given size.
 */
package app.ai

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/* -- Forma personalizada que cria o balão com cauda -- */
class BubbleShape(
    private val radius: Dp,           // raio dos cantos
    private val tailSize: Dp,         // tamanho da cauda
    private val side: Side            // onde sai a cauda
) : androidx.compose.ui.graphics.Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val r = with(density) { radius.toPx() }
        val t = with(density) { tailSize.toPx() }

        val path = Path().apply {
            reset()
            // Each corner arc is inscribed in a d-by-d square, and the straight edges run between
            // these squares.
            val d = 2 * r

            // canto superior esquerdo
            arcTo(Rect(0f, 0f, d, d), 180f, 90f, false)

            // -- cauda em cima --
            if (side == Side.TOP) {
                // The tail base is t wide and centred on the edge, with its tip t out; with width
                // 200 and t 10 the base runs from 95 to 105 and the tip is at (100, -10).
                lineTo(size.width * 0.5F - t * 0.5F, 0f)
                lineTo(size.width * 0.5F, -t)
                lineTo(size.width * 0.5F + t * 0.5F, 0f)
            }

            // canto superior direito
            lineTo(size.width - d, 0f)
            arcTo(Rect(size.width - d, 0f, size.width, d), 270f, 90f, false)

            // -- cauda à direita --
            if (side == Side.END && layoutDirection == LayoutDirection.Ltr ||
                side == Side.START && layoutDirection == LayoutDirection.Rtl
            ) {
                lineTo(size.width, size.height * 0.5F - t * 0.5F)
                lineTo(size.width + t, size.height * 0.5F)
                lineTo(size.width, size.height * 0.5F + t * 0.5F)
            }

            // canto inferior direito
            lineTo(size.width, size.height - d)
            // Angles are measured clockwise with y pointing down, so this arc sweeps from 0° to
            // 90° and ends at (width - r, height).
            arcTo(Rect(size.width - d, size.height - d, size.width, size.height), 0f, 90f, false)

            // -- cauda embaixo --
            if (side == Side.BOTTOM) {
                // These points run right to left because the path now moves along the bottom edge
                // toward the left.
                lineTo(size.width * 0.5F + t * 0.5F, size.height)
                lineTo(size.width * 0.5F, size.height + t)
                lineTo(size.width * 0.5F - t * 0.5F, size.height)
            }

            // canto inferior esquerdo
            lineTo(d, size.height)
            arcTo(Rect(0f, size.height - d, d, size.height), 90f, 90f, false)

            // -- cauda à esquerda --
            if (side == Side.START && layoutDirection == LayoutDirection.Ltr ||
                side == Side.END && layoutDirection == LayoutDirection.Rtl
            ) {
                lineTo(0f, size.height * 0.5F + t * 0.5F)
                lineTo(-t, size.height * 0.5F)
                lineTo(0f, size.height * 0.5F - t * 0.5F)
            }

            // Ends at (0, r), where the first arc begins, so the outline meets itself.
            lineTo(0f, r)
        }
        return Outline.Generic(path)
    }
}
