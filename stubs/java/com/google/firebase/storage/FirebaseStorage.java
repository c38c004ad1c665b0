// Stand-in for Cloud Storage: an in-memory file store (bytes by path) shared by the whole process.
// Tests clear it between runs with resetForTests(); they seed it through putBytes().
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    static final Map<String, byte[]> FILES = new HashMap<>();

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
        }
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
