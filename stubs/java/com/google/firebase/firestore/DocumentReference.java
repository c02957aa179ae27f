// Replacement (stubs/) for Firebase Firestore's DocumentReference: reads and writes one document of the in-memory store;
// a Date is stored as a Timestamp, as Firestore does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, store.documents(collection).get(id)));
    }

    public Task<Void> set(Object data) {
        return write(new LinkedHashMap<>(), data);
    }

    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> old = store.documents(collection).get(id);
        return write(old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old), data);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            map.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(map);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> old = store.documents(collection).get(id);
        if (old == null) {
            return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + collection + "/" + id));
        }
        return write(new LinkedHashMap<>(old), data);
    }

    @SuppressWarnings("unchecked")
    private Task<Void> write(Map<String, Object> doc, Object data) {
        // Only a Map is accepted; Firestore also takes a plain object and maps its getters and
        // fields.
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
            Object value = e.getValue();
            if (value instanceof FieldValue) {
                value = ((FieldValue) value).apply(doc.get(e.getKey()));
            } else if (value instanceof Date) {
                value = new Timestamp((Date) value);
            }
            // Dotted field names given to update() are stored as literal keys; Firestore's update
            // reads them as nested paths.
            doc.put(e.getKey(), value);
        }
        store.documents(collection).put(id, doc);
        return Tasks.forResult(null);
    }
}
