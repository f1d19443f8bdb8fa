package app.util

import kotlin.math.roundToInt

/**
 * Linear interpolation between [a] and [b] by the fraction [t].
 */
fun lerp(a: Float, b: Float, t: Float): Float = (1f - t) * a + t * b

/**
 * Rounds half up: lerpInt(10, 0, 0.25f) = 10 + round(-2.5) = 8.
 */
fun lerpInt(a: Int, b: Int, t: Float): Int = a + ((b - a).toDouble() * t).roundToInt()
