// Stand-in for the Google Mobile Ads VideoController of a native ad's media (see nativead.NativeAd).
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() { }
    }
}
