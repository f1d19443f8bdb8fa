// Stand-in for Cloud Firestore's FieldValue (firebase-firestore is not served): a sentinel resolved against the
// field's stored value when the document is written.
package com.google.firebase.firestore;

public abstract class FieldValue {
    FieldValue() {
    }

    abstract Object apply(Object previous);

    /** Adds to a stored number; a field without a number becomes the operand. */
    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object apply(Object previous) {
                if (previous instanceof Long) return (Long) previous + l;
                if (previous instanceof Double) return (Double) previous + l;
                return l;
            }
        };
    }
}
