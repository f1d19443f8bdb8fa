// Stand-in for the Google Mobile Ads AdMob mediation adapter, named in AdRequest.Builder.addNetworkExtrasBundle
// (see com.google.android.gms.ads.BaseAdView).
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
