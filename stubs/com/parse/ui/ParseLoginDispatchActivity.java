// Stand-in for ParseUI's ParseLoginDispatchActivity (not served by the registry): opens the target screen when a
// Parse user is signed in. ParseUI's sign-in screens are not part of this stand-in, so without a user it just closes.
package com.parse.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseUser;

public abstract class ParseLoginDispatchActivity extends Activity {
    protected abstract Class<?> getTargetClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ParseUser.getCurrentUser() != null) {
            startActivity(new Intent(this, getTargetClass()));
        }
        finish();
    }
}
