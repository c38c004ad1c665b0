/*
 * Robolectric tests for the contacts directory screen. open starts MainActivity, opens the
 * directory and focuses its search box. type and pick then drive the autocomplete, and the checks
 * read the detail views and the intents the buttons start. Contacts come from a bundled list and,
 * for other names, from the Firestore "contacts" collection after typing pauses for 1.3 s.
 */
package com.pelvobex.jueezy;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.models.Contact;
import com.pelvobex.jueezy.widgets.InstantAutoCompleteTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts directory opened from its home feature. */
public class ContactsTest extends SearchScreenTestBase {

    private MainActivity main;
    private InstantAutoCompleteTextView search;

    private void open() {
        main = startMain();
        MainScreen.openFeature(main, "CONTACT'S DIRECTORY");
        search = main.findViewById(R.id.search_faculty);
        search.requestFocus();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Checks only the view's own visibility. Unlike isShown, it ignores whether its parents are
     * visible.
     */
    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void typeAndPick(String typed, String item) throws InterruptedException {
        type(search, typed);
        pick(search, item);
    }

    @Test
    public void pickedContactShowsDetailsAndItsIntents() throws Exception {
        open();
        assertTrue(shown(R.id.info_card));
        assertTrue(shown(R.id.intro));
        // The info card stays hidden after going back and reopening, so dismissing it is
        // remembered.
        main.findViewById(R.id.got_it).performClick();
        assertFalse(shown(R.id.info_card));
        main.onBackPressed();
        idle();
        MainScreen.openFeature(main, "CONTACT'S DIRECTORY");
        assertFalse(shown(R.id.info_card));
        search = main.findViewById(R.id.search_faculty);
        search.requestFocus();

        typeAndPick("Anil", "Anil Sharma");
        assertEquals("Dr. Anil Sharma", text(R.id.faculty_name));
        // Phone and email are joined with ", ".
        assertEquals("9000000102, anil.sharma@univ.example", text(R.id.faculty_no));
        assertEquals("Computer Science", text(R.id.faculty_department));
        assertTrue(shown(R.id.contact_details));
        assertFalse(shown(R.id.intro));
        // The search box is cleared once a contact is picked.
        assertEquals("", search.getText().toString());

        main.findViewById(R.id.add).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());
        assertEquals("Anil Sharma", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("9000000102", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                add.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, -1));

        main.findViewById(R.id.wa).performClick();
        assertEquals("whatsapp://send/?text=Hi&phone=9000000102",
                shadowOf(main).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an activity that no app can handle fails, and the
        // screen shows its not-installed toast.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.wa).performClick();
        assertEquals("WhatsApp not installed!", ShadowToast.getTextOfLatestToast());


        goOffline();
        main.findViewById(R.id.wa).performClick();
        assertEquals("You must be online in order to search the number on WhatsApp!", ShadowToast.getTextOfLatestToast());
        // When offline, the chat button starts nothing and only shows a toast.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void detailsShowOnlyTheFieldsAContactHas() throws Exception {
        open();
        typeAndPick("Priya", "Priya Verma");
        // A contact with only an email shows just the email, and the add view stays hidden.
        assertEquals("priya.verma@univ.example", text(R.id.faculty_no));
        assertFalse(shown(R.id.no_add_view));

        typeAndPick("Rak", "Rakesh Gupta");
        assertEquals("Mr. Rakesh Gupta", text(R.id.faculty_name));
        assertEquals("9000000104", text(R.id.faculty_no));
        // A contact with only a phone number shows no_add_view.
        assertTrue(shown(R.id.no_add_view));
        assertTrue(shown(R.id.faculty_department));

        typeAndPick("Boys", "Boys Hostel Warden");
        assertEquals("Boys Hostel Warden", text(R.id.faculty_name));
        // The department view is hidden for an entry without a department.
        assertFalse(shown(R.id.faculty_department));
    }

    @Test
    public void namesTheBundledListLacksAreLookedUpInContacts() throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The stored phone number starts with "+91". The chat link later uses it without the plus
        // sign.
        db.collection("contacts").document("meena@univ.example")
                .set(new Contact("Dr.", "Meena Joshi", "Physics", "+919000000201", "meena@univ.example"));
        db.collection("contacts").document("anil.kumar@univ.example")
                .set(new Contact("Mr.", "Anil Kumar", "Library", "9000000202", ""));
        idle();
        open();

        // A prefix of a bundled name never reaches the store.
        type(search, "Anil");
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // The loader never showed, so no store lookup began for this prefix.
        assertFalse(shown(R.id.suggestion_loader));
        type(search, "Anil");
        assertFalse(suggestions(search).contains("Anil Kumar"));

        // The lookup waits until typing pauses for 1.3 s, and drops the salutation.
        search.setText("Dr. Mee");
        assertTrue(shown(R.id.suggestion_loader));
        // Setting new text at 1200 ms restarts the wait, so the loader is still on 1200 ms later.
        // After 100 ms more, 1.3 s have passed since the last edit and it goes off.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1200));
        search.setText("Dr. Meena");
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(shown(R.id.suggestion_loader));
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shown(R.id.suggestion_loader));
        // Fetched once, the name is now known locally, so its prefix no longer reads the store.
        db.collection("contacts").document("meena@univ.example").delete();
        idle();
        typeAndPick("Meena", "Meena Joshi");
        assertEquals("Dr. Meena Joshi", text(R.id.faculty_name));
        main.findViewById(R.id.wa).performClick();
        assertEquals("whatsapp://send/?text=Hi&phone=919000000201",
                shadowOf(main).getNextStartedActivity().getDataString());

        goOffline();
        search.setText("Zed");
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
        // Offline, the pending lookup is dropped: the box is cleared and the loader is hidden.
        assertEquals("", search.getText().toString());
        assertFalse(shown(R.id.suggestion_loader));
    }
}
