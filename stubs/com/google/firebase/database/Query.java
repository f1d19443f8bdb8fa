// Stand-in for Firebase Realtime Database's Query (firebase-database is not served): a path of the local
// FirebaseDatabase tree with the ordering and limit the app asks for.
package com.google.firebase.database;

import com.google.firebase.standin.LocalData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderChild; // null: key order
    private final int limitLast;     // 0: no limit

    Query(FirebaseDatabase db, String path, String orderChild, int limitLast) {
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, path, limitLast);
    }

    public Query orderByKey() {
        return new Query(db, path, null, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderChild, limit);
    }

    /** The whole tree is local, so it is always synced. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    /** The listener, added at this path, is called no more. */
    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = LocalData.deepCopy(db.read(path));
        if (!(value instanceof Map)) return new DataSnapshot(path, value, false);
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> FirebaseDatabase.compareKeys(a.getKey(), b.getKey());
        children.sort(orderChild == null ? byKey : ((Comparator<Map.Entry<String, Object>>) (a, b) ->
                LocalData.compare(childValue(a.getValue()), childValue(b.getValue()))).thenComparing(byKey));
        if (limitLast > 0 && children.size() > limitLast) children = children.subList(children.size() - limitLast, children.size());
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) ordered.put(e.getKey(), e.getValue());
        return new DataSnapshot(path, ordered, true);
    }

    @SuppressWarnings("unchecked")
    private Object childValue(Object node) {
        for (String s : FirebaseDatabase.segments(orderChild)) node = node instanceof Map ? ((Map<String, Object>) node).get(s) : null;
        return node;
    }
}
