/*
 * Offers removal of ads through buy and restore buttons that launch billing activities for a
 * result; a reply marks the ads as removed in the "Options" preferences, asks for a backup and
 * shows a toast. Creating the view also appends this fragment's name to a history list kept in
 * those preferences and starts the purchase activity at once. The editor and backup manager are
 * set in onCreateView and used by the result handlers, so results expect the view to have been
 * created first.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.RestorePurchaseActivity;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BlundellActivityFragment;
import com.pelnevio.bibleoffline_pt_ra.android.bill.util.Log;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class RemoveadsFragment extends BlundellActivityFragment {


	private Context mContext;
	/**
	 * The two request codes must differ, because onActivityResult tells the purchase reply from
	 * the restore reply only by this value.
	 */
	public static final int REQUEST_PASSPORT_PURCHASE = 2012;
	public static final int REQUEST_PASSPORT_RESTORE = 2013;

	private BackupManager backupManager;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;	

	private static final String TEXT_FRAGMENT = "REMOVEADS_FRAGMENT";
	/**
	 * Returns a new fragment whose arguments carry the given text under TEXT_FRAGMENT; the
	 * instance it is called on is left unchanged.
	 */
	public RemoveadsFragment newInstance(String text) {
		RemoveadsFragment mFragment = new RemoveadsFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString(TEXT_FRAGMENT, text);
		mFragment.setArguments(mBundle);
		return mFragment;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
 	Button btncompra, btnrestore;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.removeadslay, container, false);

		// The application context, not the activity, backs the preferences and the backup manager.
		mContext = getActivity().getApplicationContext();
		backupManager = new BackupManager(mContext);
		settings =  mContext.getSharedPreferences("Options", 0);
		editor = settings.edit();
		// record this fragment in the navigation history
		int tfragment_size =settings.getInt("tfragment_size", 0);        	
		editor.putString("tfragment_"+tfragment_size, this.getClass().getSimpleName().toString());
		tfragment_size++;
		editor.putInt("tfragment_size", tfragment_size);
		// commit writes the preferences synchronously before the purchase screen opens.
		editor.commit();		
	
		// The purchase flow starts without a button press, and it starts again each time this view
		// is created.
		Intent purchaseIntent =
				  new Intent(getActivity(), PurchasePassportActivity.class);
				startActivityForResult(purchaseIntent, REQUEST_PASSPORT_PURCHASE);		
		
		btncompra = (Button) view.findViewById(R.id.btncompra);
		btnrestore = (Button) view.findViewById(R.id.btnrestore);
		btncompra.setOnClickListener(btnclickListener);
		btnrestore.setOnClickListener(btnclickListener);
		
		return view;
	}
	

	private View.OnClickListener btnclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent mIntent= null;
			// Each button is matched by comparing the clicked view's id with that button's id.
			if(v.getId()==btncompra.getId()){
				/* registra compra no Facebook */
				try{
				// An analytics failure is swallowed, so the purchase activity still starts.
				AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
				logger.logEvent("fb_mobile_initiated_checkout");		        
				}catch (Exception e) {	}				
				mIntent = new Intent(getActivity(), PurchasePassportActivity.class);
				RemoveadsFragment.this.startActivityForResult(mIntent, REQUEST_PASSPORT_PURCHASE);				
				
			}
				
			if(v.getId()==btnrestore.getId()){
				try{
				mIntent = new Intent(getActivity(), RestorePurchaseActivity.class);
				RemoveadsFragment.this.startActivityForResult(mIntent, REQUEST_PASSPORT_RESTORE);
				
				}catch (Exception e) {	}
			}
			
		}
	};

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Entrei");
		
		// Each request code maps to a type number for the handlers: 1 for purchase and 2 for
		// restore.
		if (REQUEST_PASSPORT_PURCHASE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				dealWithSuccessfulRestore(1);
				
			} else {
				dealWithFailedRestore(1);	
				
			}
		}
		
		if (REQUEST_PASSPORT_RESTORE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				dealWithSuccessfulRestore(2);
				
			} else {
				dealWithFailedRestore(2);	
				
			}
		}		
		


	}
	
	/**
	 * Both a bought and a restored purchase set "compra_noads" and notify the backup manager, so
	 * only the log line, the toast and the purchase event depend on tipo.
	 */
	private void dealWithSuccessfulRestore(Integer tipo) {
		editor.putBoolean("compra_noads", true);
		editor.commit();
		backupManager.dataChanged();				
		if(tipo.intValue()==2){
			Log.d("Purchased restored");
			popToast(getString(R.string.restore_purchase_config));
		}else{
			Log.d("Passport purchased");

			try{
			AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());

	        // Sends a fixed value of 1.99 in USD with the purchase event.
	        BigDecimal conv = BigDecimal.valueOf(1.99);
	        logger.logPurchase(conv, java.util.Currency.getInstance("USD"));				
			}catch (Exception e) {	}
	        
			
			popToast(getString(R.string.purchase_successful));			
		}		
	}

	/**
	 * Only shows a message; "compra_noads" is not touched, so a flag set earlier stays true.
	 */
	private void dealWithFailedRestore(Integer tipo) {
		if(tipo.intValue()==2){
		Log.d("Failed to restore purchase");
		popToast(getString(R.string.restore_purchase_no_config));
		}else{
			Log.d("Passport purchase failed");
			popToast(getString(R.string.purchase_no_successful));			
		}
	}	
	
	
	
	

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}	
}
