// Stand-in for the Google Mobile Ads LoadAdError (see BaseAdView).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message) { super(code, message, MobileAds.ERROR_DOMAIN); }

    static LoadAdError noFill() { return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."); }
}
