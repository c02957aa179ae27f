// Replacement (stubs/) for the Firebase Realtime Database's Query: value and child listeners at a path.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    /** A listener registered at a path; it is told what changed between two copies of the path's value. */
    class Registration {
        final List<String> path = Query.this.path;
        final Object listener;

        Registration(Object listener) {
            this.listener = listener;
        }

        void changed(Object before, Object after) {
            if (Objects.equals(before, after)) {
                return;
            }
            if (listener instanceof ValueEventListener) {
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot(after)));
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> old = children(before);
            Map<String, Object> now = children(after);
            // Children are reported in stored order, not by key as in Firebase.
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot child = new DataSnapshot(e.getKey(), e.getValue());
                if (!old.containsKey(e.getKey())) {
                    // previousChildName is always null here, and onChildMoved and onCancelled are
                    // never called; Firebase passes the preceding sibling's key.
                    post(() -> l.onChildAdded(child, null));
                } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                    post(() -> l.onChildChanged(child, null));
                }
            }
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    post(() -> l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue())));
                }
            }
        }

        private void post(Runnable r) {
            db.handler.post(() -> {
                if (db.registrations.contains(this)) {
                    r.run();
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    private DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration(listener);
        db.registrations.add(r);
        r.post(() -> listener.onDataChange(snapshot(DataSnapshot.copy(db.valueAt(path)))));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot now = snapshot(DataSnapshot.copy(db.valueAt(path)));
        db.handler.post(() -> listener.onDataChange(now));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Registration r = new Registration(listener);
        db.registrations.add(r);
        r.changed(null, DataSnapshot.copy(db.valueAt(path)));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    private void remove(Object listener) {
        for (Registration r : new ArrayList<>(db.registrations)) {
            // The listener is matched at any path, unlike Firebase, which removes it only from
            // this location.
            if (r.listener == listener) {
                db.registrations.remove(r);
            }
        }
    }
}
