// Stand-in for Cloud Firestore's CollectionReference: a query over every document of one
// collection of the in-memory store, and the factory of its document references.
package com.google.firebase.firestore;

import java.security.SecureRandom;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null)
            throw new NullPointerException("Provided document path must not be null.");
        return new DocumentReference(path + "/" + documentPath);
    }

    /**
     * A reference to a new document with a random 20-character id.
     */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++)
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }
}
