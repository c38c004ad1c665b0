// Stand-in for Cloud Storage's StorageReference: a path in the in-memory file store.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Every call here finishes before it returns, so each Task comes back already complete, unlike
 * Cloud Storage, whose reads, uploads and deletes go over the network and complete later.
 */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (FirebaseStorage.FILES) {
            if (FirebaseStorage.DENIED.contains(path))
                return Tasks.forException(new StorageException("User does not have permission to access this object."));
            bytes = FirebaseStorage.FILES.get(path);
        }
        if (bytes == null)
            return Tasks.forException(new StorageException("Object does not exist at location."));
        if (bytes.length > maxDownloadSizeBytes)
            return Tasks.forException(new StorageException("The maximum allowed buffer size was exceeded."));
        return Tasks.forResult(bytes.clone());
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (FirebaseStorage.FILES) {
            FirebaseStorage.FILES.put(path, bytes.clone());
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(name))));
    }

    public Task<Void> delete() {
        byte[] removed;
        synchronized (FirebaseStorage.FILES) {
            removed = FirebaseStorage.FILES.remove(path);
        }
        if (removed == null)
            return Tasks.forException(new StorageException("Object does not exist at location."));
        return Tasks.forResult(null);
    }
}
