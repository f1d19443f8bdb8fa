// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served): a location in the
// local FirebaseDatabase tree; writes go to that tree (and its file) at once and their Tasks complete successfully.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.LocalData;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, String.join("/", FirebaseDatabase.segments(path + "/" + pathString)));
    }

    /** A child with a new chronological key (8 characters of time, 12 random), as Firebase makes them. */
    public DatabaseReference push() {
        char[] id = new char[20];
        long now = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 8; i < 20; i++) id[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        return child(new String(id));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, LocalData.toPlain(value)));
        return Tasks.forResult(null);
    }

    /** Each key is a path relative to this location; only those paths change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) values.put(path + "/" + e.getKey(), LocalData.toPlain(e.getValue()));
        db.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
