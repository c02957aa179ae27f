// Replacement (stubs/) for Firebase Firestore's SetOptions: merge() keeps the fields that a set does not name.
package com.google.firebase.firestore;

public class SetOptions {
    public static SetOptions merge() {
        return new SetOptions();
    }
}
