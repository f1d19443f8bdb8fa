// Stand-in for FirebaseUI Auth's AuthUI (firebase-ui-auth is not served). The sign-in intent opens
// StandInSignInActivity, which signs in a local account with no provider screens, so the provider and screen
// settings are accepted and have no effect.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.standin.LocalData;

import java.util.List;

public final class AuthUI {
    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class GoogleBuilder {
            public GoogleBuilder setScopes(List<String> scopes) { return this; }

            public IdpConfig build() { return new IdpConfig(); }
        }

        public static final class FacebookBuilder {
            public FacebookBuilder setPermissions(List<String> permissions) { return this; }

            public IdpConfig build() { return new IdpConfig(); }
        }

        public static final class EmailBuilder {
            public EmailBuilder setRequireName(boolean requireName) { return this; }

            public EmailBuilder setAllowNewAccounts(boolean allow) { return this; }

            public IdpConfig build() { return new IdpConfig(); }
        }
    }

    public final class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setTheme(int theme) { return this; }

        public SignInIntentBuilder setLogo(int logo) { return this; }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) { return this; }

        public SignInIntentBuilder setTosUrl(String tosUrl) { return this; }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) { return this; }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) { return this; }

        public Intent build() {
            return new Intent(LocalData.app(), StandInSignInActivity.class);
        }
    }
}
