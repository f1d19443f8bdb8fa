// Stand-in for the purchase screen of the Blundell in-app billing sample (not in the tree). There is no Play
// Store here, so nothing can be bought: the screen answers RESULT_CANCELED (unpaid) and closes.
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui;

import android.app.Activity;
import android.os.Bundle;

import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BlundellActivity;

public class PurchasePassportActivity extends BlundellActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
