package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_ra.R;

/**
 * The "rate the app" prompt: the same rule as AppBuy (from the 7th launch, 3 days after the first, never again after
 * "no thanks" or after rating), kept in the prefs "apprater".
 */
public class AppRater {

    public static void app_launched(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        editor.commit();
        if (launchCount >= 7 && System.currentTimeMillis() >= firstLaunch + 3L * 24 * 60 * 60 * 1000) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.rate_app)
                    .setMessage(R.string.enjoy_app)
                    .setPositiveButton(R.string.rate_app, (dialog, which) -> {
                        editor.putBoolean("dontshowagain", true).commit();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No app on the device can open the store page.
                        }
                    })
                    .setNegativeButton(R.string.nothanks_app, (dialog, which) -> editor.putBoolean("dontshowagain", true).commit())
                    .setNeutralButton(R.string.remind_app, null)
                    .show();
        }
    }
}
