/*
 * Tests adding a contact by hand from the contacts editor tab. A verified "F" admin opens the tab,
 * fills in the add dialog and submits it. The contact is written to "contacts" under its email, or
 * under its "+91 "-prefixed number when the email is empty. Incomplete or offline entries show a
 * toast and keep the dialog open. Existing keys and a signed-out user are refused and the dialog
 * closes.
 */
package com.pelvobex.jueezy.admin;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.models.Contact;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts editor tab of a verified "F" admin adds one contact to "contacts". */
public class ContactsEditorTest extends AppTestBase {

    /**
     * Set by openEditorTab and used by submit to open the dialog.
     */
    private AdminActivity admin;

    private void openEditorTab() {
        // Saves the verified flag and "F" directly, so the activity builds its tabs from
        // preferences without a Firestore document. Tests that need a user sign in before calling
        // this.
        PreferenceRepository.setBoolean(app, AdminActivity.KEY_IS_ADMIN_VERIFIED, true);
        PreferenceRepository.getPrefs(app).edit().putString(AdminActivity.KEY_ADMIN_VERIFIED_FOR, "F").apply();
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        admin.findViewById(R.id.bottom_nav_contacts_editor).performClick();
        idle();
    }

    /** Opens the dialog, fills it in (salutation is the spinner position) and taps Submit. */
    private Dialog submit(int salutation, String name, String dept, String no, String email) {
        // Each call opens a new dialog, and getLatestDialog picks that one. This is why tests
        // dismiss a dialog that stayed open before submitting again.
        admin.findViewById(R.id.contacts_editor_add_manually).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.salutation)).setSelection(salutation);
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        // A null department leaves that field as the dialog starts, to test a missing department.
        if (dept != null)
            ((EditText) dialog.findViewById(R.id.dep)).setText(dept);
        ((EditText) dialog.findViewById(R.id.no)).setText(no);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        dialog.findViewById(R.id.submit).performClick();
        idle();
        return dialog;
    }

    private static Map<String, Object> contact(String id) {
        return FirebaseFirestore.getInstance().collection("contacts").document(id).get().getResult().getData();
    }

    @Test
    public void contactIsStoredUnderItsEmail() {
        signIn("editor@example.com");
        openEditorTab();

        // Spinner position 2 is stored as "Dr.", and the number is stored with a "+91 " prefix.
        Dialog form = submit(2, "Meera Rao", "Department of Physics", "9876543210", "meera@uni.example");

        assertFalse(form.isShowing());
        assertEquals("Contact uploaded successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Contact stored = FirebaseFirestore.getInstance().collection("contacts").document("meera@uni.example")
                .get().getResult().toObject(Contact.class);
        assertEquals("Dr.", stored.getSalutation());
        assertEquals("Meera Rao", stored.getName());
        assertEquals("Department of Physics", stored.getDepartment());
        assertEquals("+91 9876543210", stored.getNo());
    }

    @Test
    public void incompleteOrOfflineEntriesAreRefusedAndTheFormStays() {
        signIn("editor@example.com");
        openEditorTab();

        // Each case leaves out something required: first both number and email, then the name,
        // then the department. Later cases succeed with an empty email, so a number alone is
        // enough.
        Dialog form = submit(0, "Meera Rao", "Department of Physics", "", "");
        assertEquals("Please complete all entries", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        form.dismiss();
        ShadowToast.reset();
        form = submit(0, "", "Department of Physics", "9876543210", "");
        assertEquals("Please complete all entries", ShadowToast.getTextOfLatestToast());
        form.dismiss();
        ShadowToast.reset();
        form = submit(0, "Meera Rao", null, "9876543210", "");
        assertEquals("Please complete all entries", ShadowToast.getTextOfLatestToast());
        form.dismiss();

        // Offline, the dialog stays open with its text kept, so nothing typed is lost.
        goOffline();
        form = submit(0, "Meera Rao", "Department of Physics", "9876543210", "");
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertEquals("Meera Rao", ((EditText) form.findViewById(R.id.name)).getText().toString());
        form.dismiss();
        ShadowToast.reset();
        // A Wi-Fi-only device has no mobile network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        form = submit(0, "Meera Rao", "Department of Physics", "9876543210", "");
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());

        // None of the refused attempts wrote a document.
        assertTrue(FirebaseFirestore.getInstance().collection("contacts").get().getResult().getDocuments().isEmpty());
    }

    @Test
    public void phoneKeyedContactAndDuplicatesAreRefused() {
        signIn("editor@example.com");
        Map<String, Object> existing = new HashMap<>();
        existing.put("name", "Old Entry");
        FirebaseFirestore.getInstance().collection("contacts").document("office@uni.example").set(existing);
        openEditorTab();

        // Position 3 with no email stores an empty salutation and an empty email, and the document
        // is keyed by "+91 " plus the number.
        submit(3, "Front Office", "Department of Admissions", "9000000001", "");
        assertEquals("Contact uploaded successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("", contact("+91 9000000001").get("salutation"));
        assertEquals("", contact("+91 9000000001").get("email"));

        ShadowToast.reset();
        // The same number hits the existing key, so the stored name is unchanged and the dialog
        // closes.
        submit(0, "Someone Else", "Department of Law", "9000000001", "");
        assertEquals("Contact already existed!", ShadowToast.getTextOfLatestToast());
        assertEquals("Front Office", contact("+91 9000000001").get("name"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // An email key that already exists is refused the same way even though its document lacks
        // these fields, and the old document is not overwritten.
        submit(0, "New Office", "Department of Law", "", "office@uni.example");
        assertEquals("Contact already existed!", ShadowToast.getTextOfLatestToast());
        assertEquals("Old Entry", contact("office@uni.example").get("name"));
        assertNull(contact("office@uni.example").get("no"));
        // Idling for seven seconds checks that no later toast replaces the refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("Contact already existed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutEditorIsDenied() {
        // With no one signed in, the submit is denied, the dialog closes and nothing is written.
        // No slow-response toast follows within seven seconds.
        openEditorTab();

        submit(0, "Meera Rao", "Department of Physics", "", "meera@uni.example");

        assertEquals("Access Denied because you are not logged in!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(contact("meera@uni.example"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(ShadowToast.showedToast("It took longer than usual!"));
    }
}
