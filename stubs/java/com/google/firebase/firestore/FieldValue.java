// Replacement (stubs/) for Firebase Firestore's FieldValue: values computed when the write is applied.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

public abstract class FieldValue {
    abstract Object apply(Object old);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                return Timestamp.now();
            }
        };
    }

    public static FieldValue increment(long by) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                // A double field becomes a long here; Firestore keeps it double.
                return (old instanceof Number ? ((Number) old).longValue() : 0L) + by;
            }
        };
    }
}
