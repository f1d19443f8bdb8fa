/*
 * Restores the no-ads purchase and reports the outcome to the caller through the activity result.
 * Once billing setup succeeds, it queries the inventory for Passport.SKU. It sets RESULT_OK only
 * on a restore success and RESULT_CANCELED on failure; a setup failure just shows a toast and
 * closes.
 */
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.pelnevio.bibleoffline_pt_ra.android.bill.items.Passport;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.RestoreActivity;

public class RestorePurchaseActivity extends RestoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preset to cancelled, so leaving before any billing callback reports that nothing was
		// restored.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void dealWithIabSetupFailure() {
		this.popBurntToast("Sorry buying the item is not available at this current time");
		this.finish();
	}

	@Override
	protected void dealWithIabSetupSuccess() {
		// Passes Passport.SKU, which matches the SKU the base class checks when it decides whether
		// the restore succeeded.
		this.restorepurchaseItem(Passport.SKU);
	}
	
	@Override
	protected void dealWithRestoreSuccess(final IabResult result, final Inventory ijnv) {
		super.dealWithRestoreSuccess(result, ijnv);
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}
	
	@Override
	protected void dealWithRestoreFailed(final IabResult result) {
		super.dealWithRestoreFailed(result);
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}
}
