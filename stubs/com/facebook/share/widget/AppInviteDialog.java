// Stand-in for Facebook App Invites' AppInviteDialog (removed from the Facebook SDK when the service closed in 2018):
// the service is gone, so no invite dialog can be shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() { return false; }

    public static void show(Activity activity, AppInviteContent content) {
        if (!canShow()) return;
    }
}
