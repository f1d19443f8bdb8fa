/*
 * Starts the Audience Network ads SDK unless it already reports itself initialized. It registers a
 * new instance as the init listener, and that instance logs the SDK's result message.
 */
package app.bible.ui;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

public class AdsInitializer implements AudienceNetworkAds.InitListener {

    private final Context context;

    private AdsInitializer(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        // Repeated calls, such as one from each activity start, skip the SDK setup after the first
        // success.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(new AdsInitializer(context))
                    .initialize();
        }
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Log.d("FBAudienceNetwork", result.getMessage());
    }

}
