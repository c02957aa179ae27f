// Replacement (stubs/) for the Firebase Realtime Database's DatabaseReference: writes at a path of the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String name) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(name.split("/")));
        return new DatabaseReference(db, childPath);
    }

    /** A child with a new key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    /** Maps, lists, strings, numbers and booleans are stored as they are; another object by its getters. */
    public Task<Void> setValue(Object value) {
        db.write(path, DataSnapshot.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
