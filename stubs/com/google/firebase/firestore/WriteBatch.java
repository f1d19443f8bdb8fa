// Stand-in for Cloud Firestore's WriteBatch (firebase-firestore is not served): its writes apply together.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class WriteBatch {
    final Map<String, Map<String, Object>> changes = new LinkedHashMap<>();

    public interface Function {
        void apply(WriteBatch batch);
    }

    WriteBatch() {
    }

    public WriteBatch delete(DocumentReference documentRef) {
        changes.put(documentRef.getPath(), null);
        return this;
    }
}
