// Stand-in for Firebase Authentication's FirebaseUser: the signed-in account's e-mail, name and photo.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    /**
     * Firebase's FirebaseUser is abstract; this stub is constructed directly.
     */
    public FirebaseUser(String email, String displayName, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
