// Stand-in for FirebaseUI Auth's ErrorCodes (firebase-ui-auth is not served).
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
