// Stand-in for Cloud Firestore's DocumentReference (firebase-firestore is not served): the path of one document
// in the in-process store.
package com.google.firebase.firestore;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) { this.path = path; }

    public String getPath() { return path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
}
