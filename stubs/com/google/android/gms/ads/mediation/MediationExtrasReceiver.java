// Stand-in for the Google Mobile Ads MediationExtrasReceiver, the type of the adapter classes that
// AdRequest.Builder.addNetworkExtrasBundle takes (see BaseAdView).
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
