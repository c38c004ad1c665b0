/*
 * Tests the activity that opens from an admin request link and lets the developer account mark the
 * requester as verified. Each test signs in, seeds documents, builds the activity from a VIEW
 * intent whose "id" query names the requester, and then reads the status text, buttons, toasts and
 * stored documents. A successful verification writes the chosen type letters and increments the
 * admin count in "analytics/stats". A missing type, no connection, a requester who is already
 * verified or unknown, a missing id, and any other signed-in account are all refused.
 */
package com.pelvobex.jueezy.admin;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.admin.dev.AdminVerificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The dev account opens an admin request link and verifies the requester. */
public class AdminVerificationTest extends AppTestBase {

    private static final String DEV = "developer@example.com";
    private static final String ASHA = "asha@example.com";

    private static Intent link(String query) {
        // The query is appended as given, so an empty string produces a link with no id.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.app.example/" + query));
    }

    private AdminVerificationActivity open(Intent link) {
        // Targets the activity explicitly. idle lets its Firestore read finish before the caller
        // inspects the screen.
        link.setClass(app, AdminVerificationActivity.class);
        AdminVerificationActivity activity = Robolectric.buildActivity(AdminVerificationActivity.class, link).setup().get();
        idle();
        return activity;
    }

    /**
     * fields alternates names and values. The whole document is replaced by set.
     */
    private static void seed(String collection, String id, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2)
            data.put((String) fields[i], fields[i + 1]);
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
    }

    private static Map<String, Object> doc(String collection, String id) {
        // Returns null when the document does not exist, and the unknown-requester case relies on
        // that.
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
    }

    private static void check(AdminVerificationActivity activity, int... boxes) {
        for (int box : boxes)
            ((CheckBox) activity.findViewById(box)).setChecked(true);
    }

    private static String status(AdminVerificationActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void requestIsShownAndVerifiedWithTheChosenTypes() {
        signIn(DEV);
        seed("admins", ASHA, "Name", "Asha", "Verified", "false");
        seed("analytics", "stats", "noOfAdmins", 4L);
        Intent link = link("?id=" + ASHA);
        // Resolving within the app's own package checks that the manifest routes the request link
        // to this activity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link.setPackage(app.getPackageName()), 0);
        assertEquals(AdminVerificationActivity.class.getName(), handler.activityInfo.name);

        AdminVerificationActivity activity = open(link);
        // Once the read returns, the status shows the name and the id on two lines, the form is
        // visible and the loader is hidden.
        assertEquals("Name: Asha\nID: " + ASHA, status(activity));
        assertTrue(activity.findViewById(R.id.verify_admin_view).isShown());
        assertFalse(activity.findViewById(R.id.verify_admin_loader).isShown());

        // Mess admin, contacts editor and cafe vendor are stored as the letters "MFV".
        check(activity, R.id.mess_admin_cb, R.id.contacts_editor_cb, R.id.cafe_vendor_cb);
        activity.findViewById(R.id.verify_button).performClick();
        idle();

        assertEquals("User verified as Admin!", ShadowToast.getTextOfLatestToast());
        // Success disables the button, leaves the existing Name field in place, and raises the
        // admin count from 4 to 5.
        assertFalse(activity.findViewById(R.id.verify_button).isEnabled());
        Map<String, Object> admin = doc("admins", ASHA);
        assertEquals("true", admin.get("Verified"));
        assertEquals("MFV", admin.get("verifiedAsAdminFor"));
        assertEquals("Asha", admin.get("Name"));
        assertEquals(5L, doc("analytics", "stats").get("noOfAdmins"));
    }

    @Test
    public void verifyNeedsATypeAndAConnection() {
        signIn(DEV);
        seed("admins", ASHA, "Name", "Asha", "Verified", "false");
        AdminVerificationActivity activity = open(link("?id=" + ASHA));

        // With no box checked, Verify only shows a toast.
        activity.findViewById(R.id.verify_button).performClick();
        idle();
        assertEquals("Please select at least one type of admin!", ShadowToast.getTextOfLatestToast());

        check(activity, R.id.campus_guide_cb);
        // Offline, no update is written and the button stays enabled so the tap can be repeated.
        goOffline();
        activity.findViewById(R.id.verify_button).performClick();
        idle();
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
        assertEquals("false", doc("admins", ASHA).get("Verified"));
        assertTrue(activity.findViewById(R.id.verify_button).isEnabled());
    }

    @Test
    public void verifiedMissingOrUnnamedRequestsCannotBeVerified() {
        signIn(DEV);
        // A requester who is already verified and an unknown id both disable Verify, and reading
        // an unknown id creates no document.
        seed("admins", ASHA, "Name", "Asha", "Verified", "true", "verifiedAsAdminFor", "C");
        AdminVerificationActivity activity = open(link("?id=" + ASHA));
        assertEquals("User is already an admin", status(activity));
        assertFalse(activity.findViewById(R.id.verify_button).isEnabled());

        activity = open(link("?id=ravi@example.com"));
        assertEquals("User doesn't exists", status(activity));
        assertFalse(activity.findViewById(R.id.verify_button).isEnabled());
        assertNull(doc("admins", "ravi@example.com"));

        // A link with no id shows a toast and finishes. This toast text has no exclamation mark,
        // unlike the wrong-account one.
        activity = open(link(""));
        assertEquals("Access Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyoneButTheDevAccountIsRefused() {
        // First no account is signed in, then a non-developer account is. Both cases finish at
        // once with the same toast.
        seed("admins", ASHA, "Name", "Asha", "Verified", "false");
        assertTrue(open(link("?id=" + ASHA)).isFinishing());
        assertEquals("Access Denied!", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        signIn(ASHA);
        assertTrue(open(link("?id=" + ASHA)).isFinishing());
        assertEquals("Access Denied!", ShadowToast.getTextOfLatestToast());
    }
}
