// Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database is not served). The database URLs in
// the code are placeholders of the project's one database: every URL gets that database, one JSON tree kept in the
// app's files dir; reads, queries and listeners are answered from it, and listeners are
// called on the main looper when they register and after each write that changes the value at their path.
package com.google.firebase.database;

import com.google.firebase.standin.LocalData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private final String fileName;
    private Object root;
    private final List<Object[]> listeners = new ArrayList<>(); // {Query, ValueEventListener}

    private FirebaseDatabase(String fileName) {
        this.fileName = fileName;
        root = LocalData.load(fileName);
    }

    public static FirebaseDatabase getInstance() {
        return getInstance("default");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String name = "firebase-database.json"; // the same database for every URL
        String key = LocalData.file(name).getPath(); // the files dir changes with the app (e.g. each test)
        FirebaseDatabase db = INSTANCES.get(key);
        if (db == null) INSTANCES.put(key, db = new FirebaseDatabase(name));
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static List<String> segments(String path) {
        List<String> s = new ArrayList<>(Arrays.asList(path.split("/")));
        s.removeIf(String::isEmpty);
        return s;
    }

    @SuppressWarnings("unchecked")
    Object read(String path) {
        Object node = root;
        for (String s : segments(path)) node = node instanceof Map ? ((Map<String, Object>) node).get(s) : null;
        return node;
    }

    void listen(Query query, ValueEventListener listener, boolean once) {
        Object[] registration = {query, listener};
        if (!once) listeners.add(registration);
        dispatch(registration, once);
    }

    void unlisten(Query query, ValueEventListener listener) {
        listeners.removeIf(r -> r[1] == listener && ((Query) r[0]).path.equals(query.path));
    }

    private void dispatch(Object[] registration, boolean once) {
        DataSnapshot snapshot = ((Query) registration[0]).snapshot();
        LocalData.post(() -> {
            if (once || listeners.contains(registration)) ((ValueEventListener) registration[1]).onDataChange(snapshot);
        });
    }

    /** Writes plain values at the given paths (null removes), then calls the listeners whose value changed. */
    void write(Map<String, Object> values) {
        Map<Object[], Object> before = new LinkedHashMap<>();
        for (Object[] r : listeners) {
            String p = ((Query) r[0]).path;
            for (String w : values.keySet()) if (related(p, w)) before.put(r, LocalData.deepCopy(read(p)));
        }
        for (Map.Entry<String, Object> e : values.entrySet()) root = put(root, segments(e.getKey()), 0, prepare(e.getValue()));
        LocalData.save(fileName, root);
        for (Map.Entry<Object[], Object> e : before.entrySet())
            if (!Objects.equals(e.getValue(), read(((Query) e.getKey()[0]).path))) dispatch(e.getKey(), false);
    }

    private static boolean related(String a, String b) {
        List<String> x = segments(a), y = segments(b);
        int n = Math.min(x.size(), y.size());
        return x.subList(0, n).equals(y.subList(0, n));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> segs, int i, Object value) {
        if (i == segs.size()) return value;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        Object child = put(m.get(segs.get(i)), segs, i + 1, value);
        if (child == null) m.remove(segs.get(i));
        else m.put(segs.get(i), child);
        return m.isEmpty() ? null : m;
    }

    /** The database's own form: lists become maps keyed by index, empty maps vanish, ServerValue.TIMESTAMP is resolved. */
    private static Object prepare(Object v) {
        if (v instanceof Map && ServerValue.TIMESTAMP.equals(v)) return System.currentTimeMillis();
        Map<String, Object> out = new LinkedHashMap<>();
        if (v instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), prepare(e.getValue()));
        else if (v instanceof List) for (int i = 0; i < ((List<?>) v).size(); i++) out.put(String.valueOf(i), prepare(((List<?>) v).get(i)));
        else return v;
        out.values().removeIf(Objects::isNull);
        return out.isEmpty() ? null : out;
    }

    /** Key order: keys that are 32-bit integers first, numerically, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? (int) v : null;
    }
}
