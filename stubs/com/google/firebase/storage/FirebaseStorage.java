// Stand-in for Cloud Storage for Firebase's FirebaseStorage (firebase-storage is not served): the bucket is the
// directory firebase-storage/ in the app's files dir.
package com.google.firebase.storage;

public class FirebaseStorage {
    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
