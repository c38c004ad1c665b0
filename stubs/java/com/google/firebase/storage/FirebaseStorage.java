// Stand-in for Cloud Storage: an in-memory file store (bytes by path) shared by the whole process.
// Tests clear it between runs with resetForTests(); they seed it through putBytes(). A path named in
// denyForTests() answers reads as the server's security rules would deny them.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    static final Map<String, byte[]> FILES = new HashMap<>();

    static final Set<String> DENIED = new HashSet<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /**
     * Empties the store. Not part of the real API; tests call it between test methods.
     */
    public static void resetForTests() {
        synchronized (FILES) {
            FILES.clear();
            DENIED.clear();
        }
    }

    /**
     * Makes getBytes on this path fail with the permission error. Not part of the real API.
     */
    public static void denyForTests(String path) {
        synchronized (FILES) {
            DENIED.add(path);
        }
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
