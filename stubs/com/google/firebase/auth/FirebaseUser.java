// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served): the locally signed-in account; profile
// changes are kept at once and their Tasks complete successfully.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName, Uri photoUrl) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getUid() { return uid; }

    @Override
    public String getEmail() { return email; }

    @Override
    public String getDisplayName() { return displayName; }

    @Override
    public Uri getPhotoUrl() { return photoUrl; }

    @Override
    public String getProviderId() { return "firebase"; }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) displayName = request.getDisplayName();
        if (request.photoUriSet) photoUrl = request.getPhotoUri();
        if (auth.getCurrentUser() == this) auth.save();
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String email) {
        this.email = email;
        if (auth.getCurrentUser() == this) auth.save();
        return Tasks.forResult(null);
    }

    /** Deletes the account, which signs it out. */
    public Task<Void> delete() {
        if (auth.getCurrentUser() == this) auth.signOut();
        return Tasks.forResult(null);
    }
}
