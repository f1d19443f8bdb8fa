// Stand-in for the Google Mobile Ads AdSize (see AdView).
package com.google.android.gms.ads;

public class AdSize {
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An inline adaptive banner: the given width, at most the given height (dp). */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) { return new AdSize(width, maxHeight); }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
