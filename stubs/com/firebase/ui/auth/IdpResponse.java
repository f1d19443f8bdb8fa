// Stand-in for FirebaseUI Auth's IdpResponse (firebase-ui-auth is not served): the result of the sign-in screen.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_ERROR_CODE = "extra_idp_response_error";
    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** null when the screen returned no response (the user backed out). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_ERROR_CODE)) return null;
        int code = resultIntent.getIntExtra(EXTRA_ERROR_CODE, -1);
        return new IdpResponse(code < 0 ? null : new FirebaseUiException(code));
    }

    static Intent toResultIntent(FirebaseUiException error) {
        return new Intent().putExtra(EXTRA_ERROR_CODE, error == null ? -1 : error.getErrorCode());
    }

    public FirebaseUiException getError() {
        return error;
    }
}
