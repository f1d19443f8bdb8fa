// Stand-in for Cloud Firestore's EventListener (firebase-firestore is not served). The local store never fails, so
// the error is always null.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
