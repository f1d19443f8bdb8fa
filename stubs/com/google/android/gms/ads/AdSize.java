// Stand-in for the Google Mobile Ads AdSize (see BaseAdView). Sizes are in dp; adaptive sizes follow the SDK's
// documented bounds.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    private static final int FULL_WIDTH = -1, AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");
    public static final AdSize FULL_BANNER = new AdSize(468, 60, "468x60_as");
    public static final AdSize LARGE_BANNER = new AdSize(320, 100, "320x100_as");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "728x90_as");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "300x250_as");
    /** @deprecated as in the SDK; use an adaptive size. */
    @Deprecated
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT, "smart_banner");

    private final int width, height;
    private final String name;

    public AdSize(int width, int height) {
        this(width, height, (width == FULL_WIDTH ? "FULL" : String.valueOf(width)) + "x" + (height == AUTO_HEIGHT ? "AUTO" : String.valueOf(height)) + "_as");
    }

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** An anchored adaptive banner for the current orientation: at least 50 dp high, at most 90 dp and 15% of the screen height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int maxHeight = Math.max(50, Math.min(90, Math.round(screenHeightDp(context) * 0.15f)));
        return new AdSize(width, Math.max(50, Math.min(maxHeight, Math.round(width * 50f / 320f))));
    }

    /** An inline adaptive banner for the current orientation: the given width, at most the screen height (dp). */
    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        return getInlineAdaptiveBannerAdSize(width, screenHeightDp(context));
    }

    /** An inline adaptive banner: the given width, at most the given height (dp). */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) { return new AdSize(width, maxHeight); }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getHeightInPixels(Context context) {
        int dp = height;
        if (height == AUTO_HEIGHT) {
            int screen = screenHeightDp(context);
            dp = screen <= 400 ? 32 : screen <= 720 ? 50 : 90;
        }
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The value of the layout attribute adSize: a constant's name or "width,height" in dp. */
    static AdSize fromXml(String value) {
        switch (value) {
            case "BANNER": return BANNER;
            case "FULL_BANNER": return FULL_BANNER;
            case "LARGE_BANNER": return LARGE_BANNER;
            case "LEADERBOARD": return LEADERBOARD;
            case "MEDIUM_RECTANGLE": return MEDIUM_RECTANGLE;
            case "SMART_BANNER": return SMART_BANNER;
            default:
                String[] parts = value.split(",");
                if (parts.length != 2) throw new IllegalArgumentException("Invalid ad size: " + value);
                return new AdSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        }
    }

    private static int screenHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }

    @Override
    public String toString() { return name; }
}
