// Stand-in for the Google Mobile Ads AdSize (see BaseAdView). Sizes are in dp; adaptive sizes follow the SDK's
// documented bounds.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50, "320x50_mb");

    private final int height;
    private final String name;

    private AdSize(int width, int height) { this(height, width + "x" + height + "_as"); }

    private AdSize(int height, String name) {
        this.height = height;
        this.name = name;
    }

    /** An anchored adaptive banner for the current orientation: at least 50 dp high, at most 90 dp and 15% of the screen height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int maxHeight = Math.max(50, Math.min(90, Math.round(screenHeightDp(context) * 0.15f)));
        return new AdSize(width, Math.max(50, Math.min(maxHeight, Math.round(width * 50f / 320f))));
    }

    /** An inline adaptive banner: the given width, at most the given height (dp). */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) { return new AdSize(width, maxHeight); }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    /** The value of the layout attribute adSize (the layouts name only BANNER). */
    static AdSize fromXml(String value) {
        if (value.equals("BANNER")) return BANNER;
        throw new IllegalArgumentException("Invalid ad size: " + value);
    }

    private static int screenHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }

    @Override
    public String toString() { return name; }
}
