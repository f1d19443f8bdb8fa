// Stand-in for Firebase Auth's UserInfo (firebase-auth is not served).
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();

    String getEmail();
}
