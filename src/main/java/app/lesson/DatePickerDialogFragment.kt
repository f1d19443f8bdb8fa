/*
 * Shows a DatePicker in a preference dialog for a PreferencesDate and, on confirm, writes the
 * chosen date back as day-month-year text. newInstance and onCreateDialogView both load the
 * preference's date into day, month and year fields kept in the companion object, so every
 * instance shares them. The framework calls onCreateDialogView, which builds the picker, before
 * onBindDialogView, which sets the picker's date. onDialogClosed then reads the picker, saves the
 * text to the default shared preferences, and updates the preference and its summary.
 */
package app.lesson

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceManager
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.PreferencesDate

class DatePickerDialogFragment : PreferenceDialogFragmentCompat() {

    /**
     * Null until onCreateDialogView runs; the non-null assertions in onBindDialogView and
     * onDialogClosed depend on that call order.
     */
    private var datePicker: DatePicker? = null
    private var datePreference: PreferencesDate? = null

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        datePicker!!.updateDate(selectedYear, selectedMonth, selectedDay)
    }

    override fun onCreateDialogView(context: Context): View {
        // The preference is looked up by the key in the arguments, so it and its date are found
        // again when the fragment is recreated.
        val pref = this.preference as PreferencesDate
        datePreference = pref
        dateText = pref.getDateText()
        selectedDay = pref.getDay(dateText)
        // Minus one because DatePicker months run from 0 to 11, while the stored text holds 1 to
        // 12.
        selectedMonth = pref.getMonth(dateText) - 1
        selectedYear = pref.getYear(dateText)
        datePicker = DatePicker(context)
        return datePicker as View
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // A negative result leaves the shared fields and the preference untouched, so cancelling
        // discards whatever was picked.
        if (positiveResult) {
            selectedDay = datePicker!!.dayOfMonth
            selectedMonth = datePicker!!.month
            selectedYear = datePicker!!.year
            // The month is shifted back to 1-based and nothing is zero-padded, so day 7 with
            // picker month 0 becomes "7-1-" followed by the year.
            dateText = "$selectedDay-${selectedMonth + 1}-$selectedYear"


            // grava no preferences, valor informado pelo DatePicker
            val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val editor = preferences.edit()
            editor.putString("sal_formulario_P10", dateText)
            editor.apply()

            datePreference!!.setDateText(dateText)
            datePreference!!.summary = dateText
        }
    }

    companion object {
        private var preference: Preference? = null
        private var dateText: String = ""
        private var selectedDay: Int = 0
        private var selectedMonth: Int = 0
        private var selectedYear: Int = 0

        fun newInstance(preference: Preference): DatePickerDialogFragment {
            val fragment = DatePickerDialogFragment()
            this.preference = preference
            val preferenceData = preference as PreferencesDate
            dateText = preferenceData.getDateText()
            selectedDay = preferenceData.getDay(dateText)
            selectedMonth = preferenceData.getMonth(dateText) - 1
            selectedYear = preferenceData.getYear(dateText)
            // passa o key da preferência nos argumentos
            val args = Bundle()
            args.putString("key", preference.key)
            fragment.arguments = args
            return fragment
        }
    }
}
