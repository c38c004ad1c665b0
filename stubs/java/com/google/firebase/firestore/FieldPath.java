// Stand-in for Cloud Firestore's FieldPath: only documentId(), used to order queries by document id.
package com.google.firebase.firestore;

public final class FieldPath {

    static final String DOCUMENT_ID = "__name__";

    private static final FieldPath DOCUMENT_ID_PATH = new FieldPath(DOCUMENT_ID);

    final String path;

    private FieldPath(String path) {
        this.path = path;
    }

    public static FieldPath documentId() {
        return DOCUMENT_ID_PATH;
    }
}
