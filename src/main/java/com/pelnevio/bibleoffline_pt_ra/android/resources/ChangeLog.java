package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_ra.R;

/** The "what's new" dialog of this version. */
public class ChangeLog {
    private final Context context;

    public ChangeLog(Context context) {
        this.context = context;
    }

    public AlertDialog getLogDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_text)
                .setPositiveButton(R.string.changelog_ok_button, null)
                .create();
    }
}
