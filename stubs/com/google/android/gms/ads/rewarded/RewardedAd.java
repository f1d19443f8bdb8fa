// Stand-in for the Google Mobile Ads RewardedAd (see com.google.android.gms.ads.BaseAdView): load ends in "no fill"
// on the callback, so the app takes its no-ad path - unless a test has called deliverNextLoad, the one hook for tests.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    private static RewardItem nextReward;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        final RewardItem reward = nextReward;
        nextReward = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reward != null) callback.onAdLoaded(new Delivered(reward));
            else callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
        });
    }

    /**
     * For tests only (not in the SDK): the next load succeeds with an ad whose show() reports "shown", earns a reward
     * of this amount, then reports "dismissed".
     */
    public static void deliverNextLoad(int amount) {
        nextReward = () -> amount;
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);

    private static final class Delivered extends RewardedAd {
        private final RewardItem reward;
        private FullScreenContentCallback callback;
        private boolean shown;

        Delivered(RewardItem reward) { this.reward = reward; }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

        @Override
        public void show(Activity activity, OnUserEarnedRewardListener listener) {
            if (shown) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", MobileAds.ERROR_DOMAIN));
                return;
            }
            shown = true;
            if (callback != null) callback.onAdShowedFullScreenContent();
            listener.onUserEarnedReward(reward);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        }
    }
}
