/*
 * Copies a TextStyle onto an AndroidTextPaint: font size, typeface, locale, font features, scale
 * and skew, color, brush, shadow, decoration, draw style and letter spacing. Some attributes
 * cannot live on the paint, and applyTextStyle returns these as a reduced TextStyle to be applied
 * as spans. applyPaintFlags separately sets the paint's subpixel and hinting flags from
 * TextPaintFlags.
 */
package app.text

import android.graphics.Paint as AndroidPaint
import android.graphics.Typeface
import android.os.Build
import e2.TextStyle
import j1.Size
import j2.FontFamily
import j2.FontStyle
import j2.FontSynthesis
import j2.FontWeight
import k1.Color
import app.language.Language
import app.language.LanguageList
import m2.AndroidTextPaint
import p2.BaselineShift
import p2.TextGeometricTransform
import p2.TextPaintFlags
import p2.TextPaintFlags.Hinting
import q2.Density
import q2.TextUnit
import q2.TextUnitType

fun AndroidTextPaint.applyTextStyle(
    style: TextStyle,
    resolveTypeface: (fontFamily: FontFamily?, fontWeight: FontWeight, fontStyle: FontStyle,
                      fontSynthesis: FontSynthesis) -> Typeface,
    density: Density,
    applySpanStyle: Boolean
): TextStyle? {
    // fontSize
    when (style.fontSize.type) {
        // Sp sizes are converted to pixels through density.
        TextUnitType.Sp -> {
            textSize = with(density) { style.fontSize.toPx() }
        }

        // Em scales the paint's current size, so 20px text with 1.5em becomes 30px. Any other unit
        // type leaves the size unchanged.
        TextUnitType.Em -> textSize *= style.fontSize.value
    }

    // fontWeight, fontStyle & font-synthesis
    if (style.hasFontAttributes()) {
        // A typeface is resolved only when family, style or weight is set. Missing values default
        // to Normal, and synthesis defaults to All.
        typeface = resolveTypeface(
            style.fontFamily,
            style.fontWeight ?: FontWeight.Normal,
            style.fontStyle ?: FontStyle.Normal,
            style.fontSynthesis ?: FontSynthesis.All
        )
    }

    style.localeList?.let { localeList ->
        if (localeList != LanguageList.Default) {
            // On API 24 and later the whole locale list goes to the paint. Older versions accept
            // one locale, so the first entry is used, or Language.Default when the list is empty.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                LocaleListHelper.setLocaleList(this, localeList)
            } else {
                textLocale = (if (localeList.isEmpty()) {
                    Language.Default
                } else {
                    localeList[0]
                }).toLocale()
            }
        }
    }

    // An empty feature string leaves the paint's settings untouched.
    style.fontFeatureSettings?.let { features -> if (features != "") fontFeatureSettings = features }
    style.textGeometricTransform?.let { transform ->
        if (transform != TextGeometricTransform.None) {
            // Scale is multiplied and skew is added onto the paint's current values instead of
            // replacing them.
            textScaleX *= transform.scaleX
            textSkewX += transform.skewX
        }
    }

    setColor(style.color)
    setBrush(style.brush, Size.Unspecified, style.alpha)
    setShadow(style.shadow)
    setTextDecoration(style.textDecoration)
    setDrawStyle(style.drawStyle)

    // LetterSpacing
    when (style.letterSpacing.type) {
        TextUnitType.Sp -> {
            if (style.letterSpacing.value != 0f) {
                // Sp spacing is turned into em by dividing by the scaled text size, so 2px on 20px
                // text at scale 1 gives 0.1. This reads textSize and textScaleX, so it must run
                // after both are set. A zero size is skipped so that the division never happens.
                val sizeInPx = textSize * textScaleX
                val letterSpacingInPx = with(density) { style.letterSpacing.toPx() }
                if (sizeInPx != 0.0f) {
                    letterSpacing = letterSpacingInPx / sizeInPx
                }
            }
        }

        // An Em value is already relative to the text size and is used as it is.
        TextUnitType.Em -> letterSpacing = style.letterSpacing.value
    }

    return createSpanStyle(
        letterSpacing = style.letterSpacing,
        applySpanStyle = applySpanStyle,
        background = style.background,
        baselineShift = style.baselineShift
    )
}

/**
 * Returns [Float.MIN_VALUE] in place of zero, otherwise the value itself.
 */
fun Float.replaceZeroWithMinFloat(): Float {
    return if (this == 0f) Float.MIN_VALUE else this
}

// Builds the style that still has to be applied as spans, or null when nothing is needed.
private fun createSpanStyle(
    letterSpacing: TextUnit,
    applySpanStyle: Boolean,
    background: Color,
    baselineShift: BaselineShift?
): TextStyle? {
    // A letter-spacing span is needed only for non-zero Sp values, and only when the caller asks
    // for spans. A background span is needed when the color is neither unspecified nor
    // transparent, and a baseline shift span when the shift is neither null nor None.
    val needLetterSpacingSpan =
        applySpanStyle && letterSpacing.type == TextUnitType.Sp && letterSpacing.value != 0f
    val needBackgroundSpan = background != Color.Unspecified && background != Color.Transparent
    val needBaselineShiftSpan = baselineShift != null && baselineShift != BaselineShift.None

    return if (needLetterSpacingSpan || needBackgroundSpan || needBaselineShiftSpan) {
        TextStyle(
            letterSpacing = if (needLetterSpacingSpan) letterSpacing else TextUnit.Unspecified,
            baselineShift = if (needBaselineShiftSpan) baselineShift else null,
            background = if (needBackgroundSpan) background else Color.Unspecified
        )
    } else {
        null
    }
}

/**
 * fontSynthesis alone does not count as a font attribute.
 */
fun TextStyle.hasFontAttributes() =
    fontFamily != null || fontStyle != null || fontWeight != null

/**
 * Applies [TextPaintFlags] to this Android Paint. `null` applies the default flags.
 */
fun AndroidTextPaint.applyPaintFlags(paintFlags: TextPaintFlags?) {
    // A null argument applies TextPaintFlags.Default.
    val paintFlags = paintFlags ?: TextPaintFlags.Default
    flags =
        if (paintFlags.subpixel) {
            flags or AndroidPaint.SUBPIXEL_TEXT_FLAG
        } else {
            flags and AndroidPaint.SUBPIXEL_TEXT_FLAG.inv()
        }

    when (paintFlags.hinting) {
        // Full turns on the linear-text flag with hinting off. Slight clears that flag and turns
        // hinting on. None clears both.
        Hinting.Full -> {
            flags = flags or AndroidPaint.LINEAR_TEXT_FLAG

            hinting = AndroidPaint.HINTING_OFF
        }

        Hinting.Slight -> {
            flags = flags and AndroidPaint.LINEAR_TEXT_FLAG.inv()

            hinting = AndroidPaint.HINTING_ON
        }
        Hinting.None -> {
            flags = flags and AndroidPaint.LINEAR_TEXT_FLAG.inv()

            hinting = AndroidPaint.HINTING_OFF
        }
        else -> {
            // no change
            flags and AndroidPaint.LINEAR_TEXT_FLAG.inv()
        }
    }
}
