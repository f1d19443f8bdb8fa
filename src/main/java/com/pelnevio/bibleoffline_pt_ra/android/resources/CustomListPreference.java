package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The colour-theme list of the settings (key NEW_modo2): the chosen value becomes the theme mode, kept in
 * Options as "modo2" (the mode the night switch returns to) and as the current "modo" when the dialog is
 * confirmed; the summary shows the chosen entry.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult || getValue() == null) return;
        setSummary(getEntry());
        int mode = Integer.parseInt(getValue());
        getContext().getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                .putInt("modo2", mode).putInt("modo", mode).commit();
    }
}
