// Stand-in for the Google Mobile Ads NativeAdOptions (see com.google.android.gms.ads.AdLoader: no ad loads, so the
// options are not kept).
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    private NativeAdOptions() { }

    public static final class Builder {
        public Builder setAdChoicesPlacement(int placement) { return this; }

        public Builder setVideoOptions(VideoOptions videoOptions) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
