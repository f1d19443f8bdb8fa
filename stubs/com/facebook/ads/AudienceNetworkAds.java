// Stand-in for the Facebook Audience Network SDK's AudienceNetworkAds (com.facebook.android:audience-network-sdk is
// served, but its code is a DEX file in the AAR's assets that it loads at run time, which a JVM cannot do). Set-up
// finishes at once and reports to the listener on the main thread; no ad is ever served from it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkAds {
    private static boolean initialized;

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    public interface InitSettingsBuilder {
        InitSettingsBuilder withInitListener(InitListener listener);

        void initialize();
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder() {
            private InitListener listener;

            @Override
            public InitSettingsBuilder withInitListener(InitListener l) {
                listener = l;
                return this;
            }

            @Override
            public void initialize() {
                initialized = true;
                if (listener != null) {
                    InitListener l = listener;
                    new Handler(Looper.getMainLooper()).post(() -> l.onInitialized(() -> "Audience Network initialized"));
                }
            }
        };
    }
}
