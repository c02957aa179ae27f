// Replacement (stubs/) for Firebase Firestore's CollectionReference.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore store, String collection) {
        super(store, collection, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, collection, id);
    }
}
