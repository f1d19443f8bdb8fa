// Stand-in for the base activity of the Blundell in-app billing sample (not in the tree): toasts, and the
// navigator that opens the purchase screen for result (request 2012).
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.PurchasePassportActivity;

public class BlundellActivity extends Activity {
    private static final int REQUEST_PASSPORT_PURCHASE = 2012;

    protected Navigator navigate() {
        return new Navigator(this);
    }

    protected void popBurntToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void popToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public static class Navigator {
        private final Activity activity;

        Navigator(Activity activity) {
            this.activity = activity;
        }

        public void toPurchasePassportActivityForResult() {
            activity.startActivityForResult(new Intent(activity, PurchasePassportActivity.class), REQUEST_PASSPORT_PURCHASE);
        }
    }
}
