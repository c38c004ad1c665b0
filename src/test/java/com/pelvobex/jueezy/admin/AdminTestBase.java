/*
 * Provides shared setup for the admin tests. It signs in a fixed email, seeds that email's
 * "admins" document with a string "Verified" field and tab letters, and opens the admin activity
 * after idling so its Firestore check has finished. It also offers a read that waits for the task
 * and a text setter that idles afterwards.
 */
package com.pelvobex.jueezy.admin;

import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.AppTestBase;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** An admin signed in through the stand-in, with an "admins/<email>" document. */
abstract class AdminTestBase extends AppTestBase {

    static final String EMAIL = "meera@example.com";

    /**
     * set without merge replaces the whole document, so a second call overwrites earlier fields
     * instead of adding to them.
     */
    void seedAdmin(String verified, String letters) {
        Map<String, Object> admin = new HashMap<>();
        admin.put("Verified", verified);
        admin.put("verifiedAsAdminFor", letters);
        FirebaseFirestore.getInstance().collection("admins").document(EMAIL).set(admin);
    }

    /** A saved profile as after the profile form. */
    void saveAdminProfile() {
        saveStudentProfile(EMAIL);
        signIn(EMAIL);
    }

    AdminActivity openAdmin(String letters) {
        // Sign-in must come before building the activity, because the activity checks the
        // signed-in email's document on start.
        signIn(EMAIL);
        seedAdmin("true", letters);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        return admin;
    }

    static DocumentSnapshot doc(String collection, String id) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        // getResult fails on a task that hasn't completed, so idle runs first to let the read
        // finish.
        idle();
        return read.getResult();
    }

    static void type(TextView field, String text) {
        field.setText(text);
        // Idling after setText lets text watchers, and any work they post, run before the caller
        // asserts.
        idle();
    }
}
