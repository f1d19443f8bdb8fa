// Part of the FirebaseUI Auth stand-in (not a FirebaseUI class): the screen AuthUI's sign-in intent opens. It signs in
// the account given in the extras (EXTRA_EMAIL, EXTRA_NAME), else a default local account, with no password check,
// and returns RESULT_OK with the IdpResponse data.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

public class StandInSignInActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        if (email == null) email = "leitor@local.example";
        String name = getIntent().getStringExtra(EXTRA_NAME);
        FirebaseUser user = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "").getResult().getUser();
        if (name != null || user.getDisplayName() == null) {
            user.updateProfile(new UserProfileChangeRequest.Builder()
                    .setDisplayName(name != null ? name : email.split("@")[0])
                    .build());
        }
        setResult(RESULT_OK, IdpResponse.toResultIntent(null));
        finish();
    }
}
