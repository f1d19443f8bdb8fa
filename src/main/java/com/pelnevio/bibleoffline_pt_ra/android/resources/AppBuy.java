/*
 * Counts calls to maybeShowRatePrompt in the "apprater_buy" preferences. Once there have been
 * enough launches and enough days have passed, it shows a three-button dialog, and the first
 * button opens RemoveAdsActivity. The launch count, the first-launch time and the opt-out flag are
 * kept across runs. Only the "no thanks" button sets the opt-out, which ends all later prompts.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveAdsActivity;

public class AppBuy extends AppCompatActivity {

    public AppBuy() {
    }

    /**
     * Meant to run once per launch. It returns at once if the user opted out. Otherwise it bumps
     * the counter, records the first-launch time and may show the dialog, all through one editor.
     */
    public static void maybeShowRatePrompt(final Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(
                "apprater_buy", 0);
        if (prefs.getBoolean("dontshowagain_buy", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count_buy", 0) + 1;
        editor.putLong("launch_count_buy", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch_buy", 0);
        // Zero means no time was stored yet, so the first call starts the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch_buy", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= 7
                && System.currentTimeMillis() >= date_firstLaunch + 3 * 24 * 60 * 60 * 1000) {
            // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms (three days) and fits in an int. Example:
            // a seventh call two days after the first shows nothing, while an eighth call on day
            // four shows the dialog.
            showRateDialog(context, editor);
        }

        // show() does not block, so this commit runs while the dialog is still up and saves the
        // new count. The same editor is committed again if "no thanks" is tapped.
        editor.commit();
    }

    public static void showRateDialog(final Context context,
                                      final SharedPreferences.Editor editor) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.rate_buy));
        builder.setMessage(context.getString(R.string.enjoy_buy)
                + context.getString(R.string.moment_buy));

        builder.setPositiveButton(context.getString(R.string.rate_buy),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.startActivity(new Intent(context, RemoveAdsActivity.class));
                    }
                });

        builder.setNegativeButton(context.getString(R.string.nothanks_buy),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain_buy", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });

        builder.setNeutralButton(context.getString(R.string.remind_buy),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only dismisses the dialog. The counter already meets both thresholds, so
                        // the dialog appears again on the next call.
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
