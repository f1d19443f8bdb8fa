package helpers;

import android.app.Activity;

/**
 * Installs the hymnal module into an activity's context, the role Play's SplitCompat plays for a
 * module delivered as a split. Here the hymnal is built into the app itself: its classes load from
 * the app's class loader and its resources (hinario.R) are the app's own, so the activity's
 * context already reaches them and there is nothing to add.
 */
public final class BaseContextHelper {

    private BaseContextHelper() {
    }

    public static void install(Activity activity) {
    }
}
