// Stand-in for the Google Mobile Ads BaseAdView, the base of AdView (the registry serves play-services-ads without its
// API module, so the real SDK cannot be built here). No ad ever loads: every request ends in "no fill", so the app
// takes its no-ad path.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;

    protected BaseAdView(Context context) { super(context); }

    /** Reads the layout attributes adUnitId and adSize (declared in res/values/attrs_stubs-ads.xml, as in the SDK). */
    protected BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int unitAttr = context.getResources().getIdentifier("adUnitId", "attr", context.getPackageName());
        int sizeAttr = context.getResources().getIdentifier("adSize", "attr", context.getPackageName());
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int name = attrs.getAttributeNameResource(i);
            if (name == 0 || (name != unitAttr && name != sizeAttr)) continue;
            int ref = attrs.getAttributeResourceValue(i, 0);
            String value = ref != 0 ? context.getString(ref) : attrs.getAttributeValue(i);
            if (name == unitAttr) adUnitId = value; else adSize = AdSize.fromXml(value);
        }
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adSize == null) throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        final AdListener listener = adListener;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(LoadAdError.noFill()));
    }

    public void pause() { }

    public void resume() { }

    public void destroy() { }
}
