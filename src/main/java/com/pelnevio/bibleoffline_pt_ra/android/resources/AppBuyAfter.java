/*
 * Starts the no-ads purchase flow as soon as it is created and stores a success in the "Options"
 * preferences, then tells the backup manager about the change. Success and failure both end by
 * opening the main activity, with a toast that differs.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BlundellActivity;
import com.pelnevio.bibleoffline_pt_ra.android.bill.util.Log;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;

public class AppBuyAfter extends BlundellActivity{
	private BackupManager backupManager;
	 private SharedPreferences settings;
	 private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_purchase);
		backupManager=new BackupManager(this);
		// Mode 0 is private; the same "Options" file holds the compra_noads flag.
		settings = this.getSharedPreferences("Options",0);
		editor = settings.edit();
		editor.commit();
		// Launches the purchase screen; its result comes back to onActivityResult below.
		navigate().toPurchasePassportActivityForResult();
	}
	@Override
	protected void onActivityResult(final int requestCode,
	final int res, final Intent data) {
	super.onActivityResult(requestCode, res, data);
	
	// 2012 is the request code used for the purchase activity
	if (2012==requestCode) {
	    if (Activity.RESULT_OK == res) {
	        dealWithSuccessfulPurchase();
	    } else {
	    	dealWithFailedPurchase();
	    }
	}
}

private void dealWithSuccessfulPurchase() {
	// The flag is committed before dataChanged, so the next backup includes the new value.
	editor.putBoolean("compra_noads", true);
    editor.commit();
	backupManager.dataChanged();
	Log.d("Passport purchased");
	popToast(this.getString(R.string.purchase_successful));
    this.startActivity(new Intent(this.getApplicationContext(), YourAppMainActivity.class));
}

/**
 * Leaves the stored flag untouched; apart from the toast text it follows the success path.
 */
private void dealWithFailedPurchase() {
	Log.d("Passport purchase failed");
	popToast(this.getString(R.string.purchase_no_successful));
	this.startActivity(new Intent(this.getApplicationContext(), YourAppMainActivity.class));
}

}
