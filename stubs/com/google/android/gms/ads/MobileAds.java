// Stand-in for the Google Mobile Ads MobileAds entry point (see BaseAdView). It keeps the request configuration
// (test device ids: the SDK's replacement for the old AdRequest.Builder.addTestDevice).
package com.google.android.gms.ads;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() { }

    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }
}
