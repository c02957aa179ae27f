// Replacement (stubs/) for Firebase Firestore: documents held in memory, first read from the JSON file that the
// property firestore.data names (default stubs/data/firestore.json): {collection: {documentId: {field: value}}}.
// A JSON object {"timestamp": millis} stands for a Timestamp.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    final Map<String, Map<String, Map<String, Object>>> collections = new TreeMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.load(System.getProperty("firestore.data", "stubs/data/firestore.json"));
        }
        return instance;
    }

    /** Forgets every write: the next getInstance() reads the data file again. */
    public static synchronized void reset() {
        instance = null;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    Map<String, Map<String, Object>> documents(String collection) {
        // A name with slashes, such as a subcollection path, is one flat key here; Firestore
        // follows it as a path.
        return collections.computeIfAbsent(collection, k -> new TreeMap<>());
    }

    private void load(String path) {
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (Iterator<String> c = root.keys(); c.hasNext(); ) {
                String name = c.next();
                JSONObject docs = root.getJSONObject(name);
                for (Iterator<String> d = docs.keys(); d.hasNext(); ) {
                    String id = d.next();
                    documents(name).put(id, toMap(docs.getJSONObject(id)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Firestore data " + path + ": " + e, e);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> k = json.keys(); k.hasNext(); ) {
            String key = k.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.length() == 1 && o.has("timestamp")) {
                return new Timestamp(new Date(o.getLong("timestamp")));
            }
            return toMap(o);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(toValue(((JSONArray) v).get(i)));
            }
            return list;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v == JSONObject.NULL ? null : v;
    }
}
