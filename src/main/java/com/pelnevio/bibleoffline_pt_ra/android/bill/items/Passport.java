/*
 * Exposes the build's no-ads product ID as the SKU the billing screens check.
 */
package com.pelnevio.bibleoffline_pt_ra.android.bill.items;

import com.pelnevio.bibleoffline_pt_ra.BuildConfig;

public class Passport {
	
	public final static String SKU = BuildConfig.SKU;

}
