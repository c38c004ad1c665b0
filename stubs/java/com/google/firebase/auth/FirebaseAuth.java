// Stand-in for Firebase Authentication: keeps the signed-in user for the process until signOut().
// The stand-in sign-in screen (com.firebase.ui.auth.SignInActivity) records the user via signIn().
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Not part of the real API: the stand-in sign-in screen records its user here.
     */
    public synchronized void signIn(FirebaseUser user) {
        currentUser = user;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
