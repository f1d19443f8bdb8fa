// Stand-in for the Google Mobile Ads MobileAds entry point (see BaseAdView). No ad is requested here, so the request
// configuration (test device ids) changes nothing.
package com.google.android.gms.ads;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() { }

    public static void setRequestConfiguration(RequestConfiguration configuration) { }
}
