/*
 * Base activity for restoring an in-app purchase. onCreate builds an IabHelper with the build's
 * key and starts setup, whose callback routes to the subclass's setup hooks. A subclass then calls
 * restorepurchaseItem, which starts an asynchronous inventory query. onQueryInventoryFinished
 * treats the user as premium when a purchase for Passport.SKU exists and calls the success or
 * failure hook. The helper exists only between onCreate and onDestroy, so restore calls belong in
 * that window.
 */
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_ra.BuildConfig;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.items.Passport;
import com.pelnevio.bibleoffline_pt_ra.android.bill.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class RestoreActivity extends BlundellActivity implements  
IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
	/**
	 * Set only after a successful query: true when the inventory holds a Passport.SKU purchase.
	 */
	boolean mIsPremium = false;
    private IabHelper billingHelper;

    protected abstract void dealWithIabSetupSuccess();
    protected abstract void dealWithIabSetupFailure();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_purchase);
	// Defaults the result to cancelled until a subclass reports success.
	setResult(Activity.RESULT_CANCELED);
	billingHelper = new IabHelper(this,BuildConfig.APP64);
        billingHelper.startSetup(this);
    }

    @Override
    public void onIabSetupFinished(final IabResult result) {
        if (result.isSuccess()) {
	    Log.d("In-app Billing set up" + result);
	    dealWithIabSetupSuccess();
        } else {
	    Log.d("Problem setting up In-app Billing: " + result);
	    dealWithIabSetupFailure();
        }
    }

    protected void restorepurchaseItem(final String p) {      	
        Log.d("Entrei para o restorepurchade: " + p);
    	List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(p);
        // Passing true also requests item details, and the list adds the given SKU to the query.
        // This activity receives the result as the listener.
        billingHelper.queryInventoryAsync(true, additionalSkuList, this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
	    final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Forwards results so the helper can complete any purchase flow it launched from this
	// activity.
	billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onQueryInventoryFinished(final IabResult result,
	    final Inventory inv) {
	Log.d("Query inventory finished.");
        if (result.isFailure()) {
		Log.d("Failed to query inventory: " + result);	
            	dealWithRestoreFailed(result);
        } else {
        	    Log.d("Query inventory was successful:" + result);
        	    Log.d("Query inventory was successful inv:" + inv);
	        // Looks up Passport.SKU, not the SKU given to restorepurchaseItem, so a restore counts
	        // only for that product.
	        Purchase premiumPurchase = inv.getPurchase(Passport.SKU);
	        mIsPremium = (premiumPurchase != null);
		        if (!mIsPremium){
		        	// The failure hook also runs when the query itself worked but no purchase was
		        	// found.
		        	dealWithRestoreFailed(result);
		        	Log.d("Usuário não é premium: " + result);	
		        	
		        }else{
		        dealWithRestoreSuccess(result, inv);	
		        }
	        Log.d("User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
	    	finish();
        }
    }

    protected void dealWithRestoreFailed(final IabResult result) {
        Log.d("Error Restoring: " + result);
    }
    
    protected void dealWithRestoreSuccess(final IabResult result, final Inventory inv) {
	    Log.d("Item Restored: " + result);
    }

    @Override
    protected void onDestroy() {
	disposeBillingHelper();
	super.onDestroy();
    }

    /**
     * Nulling the field after dispose makes a repeated call do nothing.
     */
    private void disposeBillingHelper() {
	if (billingHelper != null) {
		billingHelper.dispose();
	}
	billingHelper = null;
    }
}
