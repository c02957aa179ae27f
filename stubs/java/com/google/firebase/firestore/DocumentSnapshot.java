// Replacement (stubs/) for Firebase Firestore's DocumentSnapshot: a copy of one document as it was read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new LinkedHashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        // A dotted name is one literal key; Firestore reads it as a nested path.
        return data == null ? null : data.get(field);
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }
}
