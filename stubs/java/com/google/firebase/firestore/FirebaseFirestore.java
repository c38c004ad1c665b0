// Stand-in for Cloud Firestore: an in-memory document store shared by the whole process.
// Tests clear it between runs with resetForTests(); they seed it through the normal API. A collection
// named in denyForTests() answers reads as the server's security rules would deny them.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // collection path -> (document id -> fields); sub-collections are collections whose path
    // runs through their parent document, e.g. "fooId/42/names".
    private static final Map<String, TreeMap<String, Map<String, Object>>> COLLECTIONS = new HashMap<>();

    private static final Set<String> DENIED = new HashSet<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Empties the store. Not part of the real API; tests call it between test methods.
     */
    public static void resetForTests() {
        synchronized (COLLECTIONS) {
            COLLECTIONS.clear();
            DENIED.clear();
        }
    }

    /**
     * Makes reads of this collection fail with the permission error. Not part of the real API.
     */
    public static void denyForTests(String collection) {
        synchronized (COLLECTIONS) {
            DENIED.add(collection);
        }
    }

    static Exception denial(String collection) {
        synchronized (COLLECTIONS) {
            return DENIED.contains(collection)
                    ? new Exception("PERMISSION_DENIED: Missing or insufficient permissions.") : null;
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    // Store access. Every value goes in and comes out as a deep copy.

    static Map<String, Object> read(String collection, String id) {
        synchronized (COLLECTIONS) {
            TreeMap<String, Map<String, Object>> docs = COLLECTIONS.get(collection);
            Map<String, Object> data = docs == null ? null : docs.get(id);
            return data == null ? null : Mapper.copyMap(data);
        }
    }

    static List<DocumentSnapshot> readAll(String collection) {
        List<DocumentSnapshot> result = new ArrayList<>();
        synchronized (COLLECTIONS) {
            TreeMap<String, Map<String, Object>> docs = COLLECTIONS.get(collection);
            if (docs != null) {
                for (Map.Entry<String, Map<String, Object>> e : docs.entrySet())
                    result.add(new DocumentSnapshot(e.getKey(), Mapper.copyMap(e.getValue())));
            }
        }
        return result;
    }

    static void write(String collection, String id, Map<String, Object> data, boolean merge) {
        synchronized (COLLECTIONS) {
            TreeMap<String, Map<String, Object>> docs = COLLECTIONS.get(collection);
            if (docs == null) {
                docs = new TreeMap<>();
                COLLECTIONS.put(collection, docs);
            }
            Map<String, Object> old = docs.get(id);
            if (merge && old != null)
                Mapper.merge(old, Mapper.copyMap(data));
            else
                docs.put(id, Mapper.copyMap(data));
        }
    }

    static void remove(String collection, String id) {
        synchronized (COLLECTIONS) {
            TreeMap<String, Map<String, Object>> docs = COLLECTIONS.get(collection);
            if (docs != null) docs.remove(id);
        }
    }

    static void runAtomically(Runnable runnable) {
        synchronized (COLLECTIONS) {
            runnable.run();
        }
    }
}
