// Stand-in for the Google Mobile Ads MediaContent of a native ad (see nativead.NativeAd).
package com.google.android.gms.ads;

public interface MediaContent {
    VideoController getVideoController();

    boolean hasVideoContent();
}
