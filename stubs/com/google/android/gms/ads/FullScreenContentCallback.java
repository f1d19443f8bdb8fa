// Stand-in for the Google Mobile Ads FullScreenContentCallback of interstitial and rewarded ads (see BaseAdView).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() { }

    public void onAdDismissedFullScreenContent() { }

    public void onAdFailedToShowFullScreenContent(AdError adError) { }
}
