// Stand-in for the logger of the Blundell in-app billing sample (not in the tree).
package com.pelnevio.bibleoffline_pt_ra.android.bill.util;

public class Log {
    private static final String TAG = "InAppBilling";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
