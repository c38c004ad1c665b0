// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the
// in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    final String collection;
    final String id;

    DocumentReference(String fullPath) {
        int slash = fullPath.lastIndexOf('/');
        collection = fullPath.substring(0, slash);
        id = fullPath.substring(slash + 1);
        if (id.isEmpty())
            throw new IllegalArgumentException("Invalid document path: " + fullPath);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collection + "/" + id + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        Exception denial = FirebaseFirestore.denial(collection);
        if (denial != null)
            return Tasks.forException(denial);
        // Already complete when returned, unlike Firestore's asynchronous read.
        return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.read(collection, id)));
    }

    public Task<Void> set(Object data) {
        FirebaseFirestore.write(collection, id, Mapper.toDocument(data), false);
        return Tasks.forResult(null);
    }

    /**
     * Ignores options and merges every field, unlike Firestore, where SetOptions.mergeFields
     * writes only the named fields.
     */
    public Task<Void> set(Object data, SetOptions options) {
        FirebaseFirestore.write(collection, id, Mapper.toDocument(data), true);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseFirestore.remove(collection, id);
        return Tasks.forResult(null);
    }
}
