// Stand-in for Cloud Storage's StorageException: the failure of a file store call.
package com.google.firebase.storage;

public class StorageException extends Exception {

    StorageException(String message) {
        super(message);
    }
}
