/*
 * Limits the three color components to the range -2 to 2 before converting, clamping arrays or
 * packing, and uses the default white point. Every clamping path goes through clampComponent, and
 * getMinValue and getMaxValue report these same bounds for any component index.
 */
package app.colorspace

import app.math.MathUtils
import app.graphics.ColorConnector

class ClampedColorSpace(name: String, id: Int) :
    ColorSpace(name, ColorSpaceDefaults.defaultWhitePoint(), id, null) {

    /**
     * Alpha passes through unchanged and only r, g and b are limited, so for example r = 3.5 is
     * sent on as 2.0.
     */
    override fun transform(r: Float, g: Float, b: Float, alpha: Float, dest: ColorSpace?): Long {
        return ColorConnector.transform(
            clampComponent(r),
            clampComponent(g),
            clampComponent(b),
            alpha,
            dest
        )
    }

    override fun getMinValue(component: Int) = -2.0f
    override fun getMaxValue(component: Int) = 2.0f

    /**
     * Clamps the first three entries in place and returns the same array, so the input needs at
     * least three elements.
     */
    override fun clampValues(values: FloatArray): FloatArray {
        values[0] = clampComponent(values[0])
        values[1] = clampComponent(values[1])
        values[2] = clampComponent(values[2])
        return values
    }

    override fun clampArray(values: FloatArray): FloatArray {
        values[0] = clampComponent(values[0])
        values[1] = clampComponent(values[1])
        values[2] = clampComponent(values[2])
        return values
    }

    /**
     * Puts the raw float bits of clamped r in the upper 32 bits and clamped g in the lower 32. The
     * mask stops g's sign extension from overwriting r's bits.
     */
    override fun packClamped(r: Float, g: Float, b: Float): Long {
        val rClamped = clampComponent(r)
        val gClamped = clampComponent(g)
        return (rClamped.toRawBits().toLong() shl 32) or (gClamped.toRawBits().toLong() and 0xFFFFFFFFL)
    }

    override fun getClampedBlue(red: Float, green: Float, blue: Float): Float {
        return clampComponent(blue)
    }


    private fun clampComponent(value: Float): Float {
        return MathUtils.clamp(value, -2.0f, 2.0f)
    }
}
