// Stand-in for the Google Mobile Ads RewardItem (see RewardedAd).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
}
