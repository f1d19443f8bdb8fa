// Stand-in for the Google Mobile Ads banner (the registry serves play-services-ads without its API module, so the
// real SDK cannot be built here). No ad ever loads: every request ends in "no fill", so the app takes its no-ad path.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) { super(context); }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adSize == null) throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        final AdListener listener = adListener;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(LoadAdError.noFill()));
    }

    public void pause() { }

    public void resume() { }

    public void destroy() { }
}
