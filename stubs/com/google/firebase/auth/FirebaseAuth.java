// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth is not served): a plain local sign-in. getCurrentUser() is
// null until an account is signed in (signInWithEmailAndPassword, used by FirebaseUI's stand-in sign-in screen; no
// password check); the user is kept in the app's preferences; auth state listeners are called on the main looper.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.LocalData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FirebaseAuth {
    private static final Map<Context, FirebaseAuth> INSTANCES = new WeakHashMap<>();
    private final SharedPreferences prefs;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser user;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth(Context app) {
        prefs = app.getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE);
        if (prefs.contains("uid")) {
            String photo = prefs.getString("photo", null);
            user = new FirebaseUser(this, prefs.getString("uid", null), prefs.getString("email", null),
                    prefs.getString("name", null), photo == null ? null : Uri.parse(photo));
        }
    }

    public static synchronized FirebaseAuth getInstance() {
        Context app = LocalData.app(); // a new app (e.g. each test) has its own preferences
        FirebaseAuth auth = INSTANCES.get(app);
        if (auth == null) INSTANCES.put(app, auth = new FirebaseAuth(app));
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    /** Signs in the account of this e-mail (its uid derives from the address); the password is not checked. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 28);
        boolean same = user != null && user.getUid().equals(uid);
        FirebaseUser signedIn = new FirebaseUser(this, uid, email, same ? user.getDisplayName() : null, same ? user.getPhotoUrl() : null);
        setUser(signedIn);
        return Tasks.forResult(() -> signedIn);
    }

    public void signOut() {
        setUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        LocalData.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    void setUser(FirebaseUser newUser) {
        user = newUser;
        save();
        for (AuthStateListener l : new ArrayList<>(listeners)) LocalData.post(() -> l.onAuthStateChanged(this));
    }

    void save() {
        SharedPreferences.Editor e = prefs.edit().clear();
        if (user != null) {
            e.putString("uid", user.getUid()).putString("email", user.getEmail()).putString("name", user.getDisplayName())
                    .putString("photo", user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString());
        }
        e.apply();
    }
}
