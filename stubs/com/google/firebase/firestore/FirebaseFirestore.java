// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore is not served). The documents live in one JSON
// file in the app's files dir ({document path: fields}); gets, queries and snapshot listeners are answered from it,
// and listeners are called on the main looper when they register and after each write that changes their result.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.LocalData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static final String FILE = "firebase-firestore.json";
    private static final Map<String, FirebaseFirestore> INSTANCES = new HashMap<>();
    final Map<String, Map<String, Object>> documents;
    private final List<Watch> watches = new ArrayList<>();

    private static final class Watch {
        Object seen = this; // the result last heard (none yet)
        Runnable fire;
    }

    @SuppressWarnings("unchecked")
    private FirebaseFirestore() {
        Object stored = LocalData.load(FILE);
        documents = stored == null ? new LinkedHashMap<>() : (Map<String, Map<String, Object>>) stored;
    }

    public static synchronized FirebaseFirestore getInstance() {
        String key = LocalData.file(FILE).getPath(); // the files dir changes with the app (e.g. each test)
        FirebaseFirestore f = INSTANCES.get(key);
        if (f == null) INSTANCES.put(key, f = new FirebaseFirestore());
        return f;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath.replaceAll("^/+|/+$", ""));
    }

    public Task<Void> runBatch(WriteBatch.Function function) {
        WriteBatch batch = new WriteBatch();
        function.apply(batch);
        write(batch.changes);
        return Tasks.forResult(null);
    }

    /** Stops the listeners; the next getInstance() makes a new instance. */
    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            INSTANCES.values().remove(this);
        }
        watches.clear();
        return Tasks.forResult(null);
    }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    @SuppressWarnings("unchecked")
    void set(String path, Object data, boolean merge) {
        Map<String, Object> fields = resolve(merge ? documents.get(path) : null, (Map<String, Object>) LocalData.toPlain(data));
        Map<String, Map<String, Object>> change = new HashMap<>();
        change.put(path, fields);
        write(change);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> resolve(Map<String, Object> old, Map<String, Object> fields) {
        Map<String, Object> out = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object prev = out.get(e.getKey()), v = e.getValue();
            if (v instanceof FieldValue) v = ((FieldValue) v).apply(prev);
            else if (v instanceof Map) v = resolve(prev instanceof Map ? (Map<String, Object>) prev : null, (Map<String, Object>) v);
            out.put(e.getKey(), v);
        }
        return out;
    }

    /** Applies document writes (null deletes), keeps them in the file, then calls the listeners they touch. */
    void write(Map<String, Map<String, Object>> changes) {
        for (Map.Entry<String, Map<String, Object>> e : changes.entrySet()) {
            if (e.getValue() == null) documents.remove(e.getKey());
            else documents.put(e.getKey(), e.getValue());
        }
        LocalData.save(FILE, documents);
        for (Watch w : new ArrayList<>(watches)) w.fire.run();
    }

    /** What a listener hears: the document's fields, or the ids and fields of a query's documents in order. */
    private static Object result(Object snapshot) {
        if (snapshot instanceof DocumentSnapshot) return ((DocumentSnapshot) snapshot).getData();
        List<Object> docs = new ArrayList<>();
        for (DocumentSnapshot d : (QuerySnapshot) snapshot) docs.add(Arrays.asList(d.getId(), d.getData()));
        return docs;
    }

    <T> ListenerRegistration listen(Supplier<T> snapshot, EventListener<T> listener) {
        Watch w = new Watch();
        w.fire = () -> {
            T s = snapshot.get();
            Object seen = result(s);
            if (Objects.equals(seen, w.seen)) return;
            w.seen = seen;
            LocalData.post(() -> {
                if (watches.contains(w)) listener.onEvent(s, null);
            });
        };
        watches.add(w);
        w.fire.run();
        return () -> watches.remove(w);
    }
}
