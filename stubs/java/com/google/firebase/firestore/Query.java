// Replacement (stubs/) for Firebase Firestore's Query: every document of a collection, optionally ordered by a field.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore store;
    final String collection;
    private final String orderField;

    Query(FirebaseFirestore store, String collection, String orderField) {
        this.store = store;
        this.collection = collection;
        this.orderField = orderField;
    }

    /** As in Firestore, documents without the field are left out. */
    public Query orderBy(String field) {
        return new Query(store, collection, field);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : store.documents(collection).entrySet()) {
            // A field set to null is left out too; Firestore keeps it.
            if (orderField == null || e.getValue().get(orderField) != null) {
                docs.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
            }
        }
        if (orderField != null) {
            docs.sort((a, b) -> {
                Object x = a.get(orderField);
                Object y = b.get(orderField);
                // Long and Double values compare as text here, not by value as in Firestore.
                return x instanceof Comparable && x.getClass() == y.getClass()
                        ? ((Comparable) x).compareTo(y) : String.valueOf(x).compareTo(String.valueOf(y));
            });
        }
        return Tasks.forResult(new QuerySnapshot(docs));
    }
}
