package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference
import java.util.Calendar

/**
 * A birth-date field of the course forms, kept as the text "d-M-yyyy". The forms show it as the
 * summary; app.lesson.DatePickerDialogFragment is its dialog.
 */
class PreferencesDate(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    private var dateText = ""

    fun getDateText(): String = dateText

    fun setDateText(text: String) {
        dateText = text
        persistString(text)
        notifyChanged()
    }

    /** Day, month (1-12) and year of [text]; today's where the text holds no date. */
    fun getDay(text: String): Int = part(text, 0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH))

    fun getMonth(text: String): Int = part(text, 1, Calendar.getInstance().get(Calendar.MONTH) + 1)

    fun getYear(text: String): Int = part(text, 2, Calendar.getInstance().get(Calendar.YEAR))

    private fun part(text: String, index: Int, default: Int): Int =
        text.split("-").getOrNull(index)?.toIntOrNull() ?: default

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getString(index)

    override fun onSetInitialValue(defaultValue: Any?) {
        dateText = getPersistedString(defaultValue as String? ?: "")
    }
}
