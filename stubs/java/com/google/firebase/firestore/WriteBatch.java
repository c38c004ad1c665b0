// Stand-in for Cloud Firestore's WriteBatch: collects writes and applies them all at once on commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    private final List<Runnable> writes = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch set(final DocumentReference documentRef, Object data) {
        // Converted now, as the real batch does, so later changes to data are not written.
        final Map<String, Object> fields = Mapper.toDocument(data);
        writes.add(() -> FirebaseFirestore.write(documentRef.collection, documentRef.id, fields, false));
        return this;
    }

    public WriteBatch delete(final DocumentReference documentRef) {
        writes.add(() -> FirebaseFirestore.remove(documentRef.collection, documentRef.id));
        return this;
    }

    public Task<Void> commit() {
        FirebaseFirestore.runAtomically(() -> {
            for (Runnable write : writes) write.run();
        });
        return Tasks.forResult(null);
    }
}
