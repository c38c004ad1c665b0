// Stand-in for Cloud Storage's StorageMetadata: only the file name.
package com.google.firebase.storage;

public class StorageMetadata {

    private final String name;

    StorageMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
