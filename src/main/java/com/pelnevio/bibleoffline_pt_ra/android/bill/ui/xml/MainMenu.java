/*
 * Declares the click handler a layout can bind to start the purchase.
 */
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui.xml;

import android.view.View;

public interface MainMenu {
	public void onPurchaseItemClick(final View view);
}
