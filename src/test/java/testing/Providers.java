package testing;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/** What the libraries' init providers (Picasso, Firebase) do on a device; Robolectric starts no providers. */
public final class Providers {
    private Providers() {
    }

    public static void start(Context context) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                    .setProjectId("local").setApiKey("AIzaSyA0000000000000000000000000000000").setGcmSenderId("1").build());
        }
    }
}
