// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served): a copy of the value at a
// location of the local tree; getValue(Class) maps it onto the app's classes.
package com.google.firebase.database;

import com.google.firebase.standin.LocalData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String path;
    private final Object value;
    private final boolean ordered; // children already in query order

    DataSnapshot(String path, Object value, boolean ordered) {
        this.path = path;
        this.value = value;
        this.ordered = ordered;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    public boolean hasChild(String path) {
        Object node = value;
        for (String s : FirebaseDatabase.segments(path)) node = node instanceof Map ? ((Map<String, Object>) node).get(s) : null;
        return node != null;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (!(value instanceof Map)) return children;
        List<String> keys = new ArrayList<>(((Map<String, Object>) value).keySet());
        if (!ordered) keys.sort(FirebaseDatabase::compareKeys);
        for (String k : keys) children.add(new DataSnapshot(path + "/" + k, ((Map<String, Object>) value).get(k), false));
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return LocalData.toObject(value, valueType);
    }
}
