package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

/**
 * Constant holder; the key is fixed at build time, never computed.
 */
public class AppProperties {

	// Public licence key of the app at the store
	public static final String BASE_64_KEY = "YOUR_BASE_64_PUBLIC_KEY";

}
