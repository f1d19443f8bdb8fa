package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Wear support library's WearableActivity (com.google.android.support:wearable, not served).
 * The system's ambient callbacks (onEnterAmbient, onUpdateAmbient each minute, onExitAmbient) keep isAmbient().
 */
public class WearableActivity extends Activity {

    private boolean ambientEnabled;
    private boolean ambient;

    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = ambientEnabled;
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        ambient = false;
    }

    public final boolean isAmbient() {
        return ambient;
    }
}
