// Stand-in for Cloud Firestore's Query (firebase-firestore is not served): the documents of one collection of the
// local store, in the order asked for; as in Firestore, orderBy leaves out documents without that field.
package com.google.firebase.firestore;

import com.google.firebase.standin.LocalData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore firestore, String path, String orderField, Direction direction) {
        this.firestore = firestore;
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, path, field, direction);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this::snapshot, listener);
    }

    @SuppressWarnings("unchecked")
    private QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        CollectionReference collection = new CollectionReference(firestore, path);
        for (Map.Entry<String, Map<String, Object>> e : firestore.documents.entrySet()) {
            if (!FirebaseFirestore.parent(e.getKey()).equals(path)) continue;
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(collection.document(e.getKey().substring(path.length() + 1)),
                    (Map<String, Object>) LocalData.deepCopy(e.getValue()));
            if (orderField == null || d.get(orderField) != null) docs.add(d);
        }
        Comparator<DocumentSnapshot> byId = Comparator.comparing(DocumentSnapshot::getId);
        Comparator<DocumentSnapshot> order = orderField == null ? byId
                : ((Comparator<DocumentSnapshot>) (a, b) -> LocalData.compare(a.get(orderField), b.get(orderField))).thenComparing(byId);
        docs.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        return new QuerySnapshot(docs);
    }
}
