package android.support.wearable.watchface;

import android.app.Service;

/**
 * Stand-in for the Wear support library's WatchFaceStyle (com.google.android.support:wearable, not served):
 * how the system draws its cards and indicators over a watch face. No system draws them here.
 */
public class WatchFaceStyle {

    WatchFaceStyle() {
    }

    public static class Builder {

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            return this;
        }

        public Builder setViewProtectionMode(int mode) {
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
