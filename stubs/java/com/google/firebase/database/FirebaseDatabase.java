// Replacement (stubs/) for the Firebase Realtime Database: an in-memory tree, first read from the JSON file that the
// property database.data names (default stubs/data/database.json). Listeners are told of every change on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final Map<String, Object> root = new LinkedHashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            try {
                String path = System.getProperty("database.data", "stubs/data/database.json");
                instance.root.putAll(toMap(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))));
            } catch (Exception e) {
                throw new IllegalStateException("Realtime Database data: " + e, e);
            }
        }
        return instance;
    }

    /** Forgets every write: the next getInstance() reads the data file again. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    String pushKey() {
        // Keys are -K and a zero-padded decimal number, unlike Firebase's 20-character push IDs.
        return String.format("-K%012d", System.currentTimeMillis() % 1_000_000_000_000L * 100 + pushCount++ % 100);
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> k = json.keys(); k.hasNext(); ) {
            String key = k.next();
            Object v = json.get(key);
            map.put(key, v instanceof JSONObject ? toMap((JSONObject) v) : v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    Object valueAt(List<String> path) {
        Object node = root;
        for (String part : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        Map<Query.Registration, Object> before = new LinkedHashMap<>();
        for (Query.Registration r : registrations) {
            before.put(r, DataSnapshot.copy(valueAt(r.path)));
        }
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        // An empty path, which is the root reference, fails here, while Firebase lets such a write
        // replace the whole tree.
        String last = path.get(path.size() - 1);
        if (value == null) {
            // Parent maps that become empty stay, so exists() on them is true; Firebase drops
            // empty nodes.
            node.remove(last);
        } else {
            node.put(last, value);
        }
        for (Map.Entry<Query.Registration, Object> e : before.entrySet()) {
            e.getKey().changed(e.getValue(), DataSnapshot.copy(valueAt(e.getKey().path)));
        }
    }
}
