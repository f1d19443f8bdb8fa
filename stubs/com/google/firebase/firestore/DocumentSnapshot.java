// Stand-in for Cloud Firestore's DocumentSnapshot (firebase-firestore is not served): a copy of one document's
// fields; toObject maps them onto the app's classes.
package com.google.firebase.firestore;

import com.google.firebase.standin.LocalData;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data; // null: no such document

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() { return reference.getId(); }

    public DocumentReference getReference() { return reference; }

    public boolean exists() { return data != null; }

    public Map<String, Object> getData() { return data; }

    /** A field by name or dotted path ("status.state"). */
    @SuppressWarnings("unchecked")
    public Object get(String field) {
        Object v = data;
        for (String s : field.split("\\.")) v = v instanceof Map ? ((Map<String, Object>) v).get(s) : null;
        return v;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : LocalData.toObject(data, valueType);
    }
}
