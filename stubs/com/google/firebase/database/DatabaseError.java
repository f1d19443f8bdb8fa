// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database is not served). The local store has no
// permissions or network, so no read is ever cancelled with one.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
