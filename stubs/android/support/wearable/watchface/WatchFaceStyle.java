package android.support.wearable.watchface;

import android.app.Service;

/**
 * Stand-in for the Wear support library's WatchFaceStyle (com.google.android.support:wearable, not served):
 * how the system draws its cards and indicators over a watch face.
 */
public class WatchFaceStyle {

    public final int cardPeekMode;
    public final int viewProtectionMode;
    public final int backgroundVisibility;
    public final boolean showSystemUiTime;
    public final boolean acceptsTapEvents;

    WatchFaceStyle(Builder b) {
        cardPeekMode = b.cardPeekMode;
        viewProtectionMode = b.viewProtectionMode;
        backgroundVisibility = b.backgroundVisibility;
        showSystemUiTime = b.showSystemUiTime;
        acceptsTapEvents = b.acceptsTapEvents;
    }

    public static class Builder {
        private int cardPeekMode;
        private int viewProtectionMode;
        private int backgroundVisibility;
        private boolean showSystemUiTime;
        private boolean acceptsTapEvents;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            cardPeekMode = mode;
            return this;
        }

        public Builder setViewProtectionMode(int mode) {
            viewProtectionMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            backgroundVisibility = visibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            showSystemUiTime = show;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            acceptsTapEvents = accepts;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
