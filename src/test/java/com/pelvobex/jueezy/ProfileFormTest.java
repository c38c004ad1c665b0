/*
 * Checks the profile form in ProfileActivity: how it fills itself from the intro's intent or from
 * the profile saved in preferences, how the role, residence and sex choices reshape it, and what
 * Save writes. A successful save stores the profile locally, merges it into the Firestore profiles
 * document keyed by email and starts MainActivity. A refused save starts nothing and writes
 * nothing. Tests reach both stores through PreferenceRepository and doc(), and save() idles the
 * looper so Firestore callbacks have finished before the next started intent is read.
 */
package com.pelvobex.jueezy;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile form, filled from the intro's intent or the saved profile, and its Save. */
public class ProfileFormTest extends AppTestBase {

    /**
     * Read once when the class loads. The graduation year is this year plus the year picker's
     * value, so picker 2 gives YEAR + 2.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Set by fromIntro and fromSaved; every helper acts on the latest form.
     */
    private ProfileActivity form;

    /** The form as the intro opens it for a new account. */
    private ProfileActivity fromIntro() {
        // The profile as sign-up creates it, with only name, email and device id. It is also
        // written to the profiles collection, so the form's later save lands on an existing
        // document.
        Profile profile = new Profile("new", "new@example.com", null, "device-1");
        FirebaseFirestore.getInstance().collection("profiles").document("new@example.com").set(profile);
        // fromIntroActivity marks the intro path, and the profile extra carries the JSON the form
        // fills from.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("fromIntroActivity", true)
                .putExtra("profile", new Gson().toJson(profile));
        return form = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** The form as the start screen or the drawer opens it, from the saved profile. */
    private ProfileActivity fromSaved() {
        // With no extras, the form fills from the profile kept in preferences.
        return form = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /**
     * Checks the button through its parent RadioGroup, so the group's checked id and its change
     * listener update as on a tap.
     */
    private void check(int radio) {
        ((RadioGroup) form.findViewById(radio).getParent()).check(radio);
    }

    private boolean shown(int id) {
        return form.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Object hostel() {
        return ((Spinner) form.findViewById(R.id.hostel_spinner)).getSelectedItem();
    }

    /**
     * Returns the started intent, or null when the form refused to save and started nothing.
     */
    private Intent save() {
        form.findViewById(R.id.save).performClick();
        idle();
        return shadowOf(form).getNextStartedActivity();
    }

    private static Map<String, Object> doc(String email) {
        // Reads the current fields of the profiles document whose id is the email; a field never
        // written reads as null.
        return FirebaseFirestore.getInstance().collection("profiles").document(email).get().getResult().getData();
    }

    @Test
    public void newStudentSavedLocallyAndMergedIntoProfiles() {
        fromIntro();
        // A field the form knows nothing about is written before the save, to show whether the
        // save merges into the document or replaces it.
        FirebaseFirestore.getInstance().collection("profiles").document("new@example.com")
                .set(Collections.singletonMap("note", "kept"), SetOptions.merge());
        assertEquals("new", ((EditText) form.findViewById(R.id.name)).getText().toString());

        ((EditText) form.findViewById(R.id.name)).setText(" Asha Rao ");
        Spinner course = form.findViewById(R.id.course_spinner);
        course.setSelection(((ArrayAdapter<String>) course.getAdapter()).getPosition("BCA"));
        ((NumberPicker) form.findViewById(R.id.year_number_picker)).setValue(2);
        ((NumberPicker) form.findViewById(R.id.section_number_picker)).setValue(3);
        check(R.id.she);
        check(R.id.hosteller);
        // Taken before the save so it bounds the timestamps the save writes.
        long before = System.currentTimeMillis();
        Intent next = save();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP is tested as a single bit, so other flags may be set too.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        Profile saved = PreferenceRepository.getProfile(app);
        // Worked values: " Asha Rao " is trimmed, she gives F, section picker 3 gives C, hosteller
        // with she gives GH, and year picker 2 gives YEAR + 2. The role stays at the default
        // Student, and device-1 comes from the intro's profile.
        assertEquals("Asha Rao|new@example.com|Student|F|BCA|C|GH|device-1|" + (YEAR + 2),
                saved.getName() + "|" + saved.getEmail() + "|" + saved.getRole() + "|" + saved.getSex() + "|"
                        + saved.getCourse() + "|" + saved.getSection() + "|" + saved.getHostel() + "|"
                        + saved.getDeviceId() + "|" + saved.getYearOfGraduation());
        Map<String, Object> stored = doc("new@example.com");
        assertEquals("GH", stored.get("hostel"));
        // Firestore returns whole numbers as Long, hence the cast on the expected value.
        assertEquals((long) (YEAR + 2), stored.get("yearOfGraduation"));
        // The surviving note shows that the save merged into the document.
        assertEquals("kept", stored.get("note"));
        // Guest-only fields are not written for a student.
        assertFalse(stored.containsKey("isGuestAndPreviouslySignedIn"));
        assertTrue(PreferenceRepository.getBoolean(app, PreferenceRepository.IS_PROFILE_SAVED));
        // 172_800_000 ms is 48 hours, so the rating prompt is scheduled at least two days after
        // the save.
        assertTrue(PreferenceRepository.getPrefs(app).getLong("rateDialogShowTS", 0) >= before + 172_800_000L);
    }

    @Test
    public void choicesReshapeTheForm() {
        fromIntro();
        // Student is the default role. Each role shows exactly one of the student rows, the
        // faculty ID entry and the guest warning.
        assertTrue(shown(R.id.student_r) && !shown(R.id.faculty_entry) && !shown(R.id.guest_warning));
        check(R.id.role_faculty);
        assertTrue(!shown(R.id.student_r) && shown(R.id.faculty_entry) && !shown(R.id.guest_warning));
        check(R.id.role_guest);
        assertTrue(!shown(R.id.student_r) && !shown(R.id.faculty_entry) && shown(R.id.guest_warning));
        check(R.id.role_student);
        assertTrue(shown(R.id.student_r) && !shown(R.id.faculty_entry) && !shown(R.id.guest_warning));

        // The hostel picker stays hidden until hosteller is chosen, and hides again for day
        // scholar.
        assertFalse(shown(R.id.hostel));
        check(R.id.hosteller);
        assertTrue(shown(R.id.hostel));
        check(R.id.day_scholar);
        assertFalse(shown(R.id.hostel));

        // Women may choose only GH, men only the boys' hostels.
        Spinner hostels = form.findViewById(R.id.hostel_spinner);
        check(R.id.she);
        // Choosing she selects GH at once, and the adapter then enables position 3 and disables
        // position 0.
        assertEquals("GH", hostel());
        ArrayAdapter<?> choices = (ArrayAdapter<?>) hostels.getAdapter();
        assertTrue(choices.isEnabled(3) && !choices.isEnabled(0));
        check(R.id.he);
        assertEquals("BH-1", hostel());
        // The adapter is read again after the switch, so the check sees what the spinner holds
        // now.
        choices = (ArrayAdapter<?>) hostels.getAdapter();
        // With he the selection moves to BH-1 and the enabled positions change: 3 is now off and 2
        // is on.
        assertTrue(!choices.isEnabled(3) && choices.isEnabled(2));
    }

    @Test
    public void savedProfileFillsTheForm() {
        // The stored student this test expects is Asha in B.Tech. CSE, with year picker 2, section
        // picker 3 and hostel BH-2.
        saveStudentProfile("asha@example.com");
        fromSaved();
        assertEquals("Asha", ((EditText) form.findViewById(R.id.name)).getText().toString());
        assertEquals("B.Tech. CSE", ((Spinner) form.findViewById(R.id.course_spinner)).getSelectedItem());
        assertEquals(2, ((NumberPicker) form.findViewById(R.id.year_number_picker)).getValue());
        assertEquals(3, ((NumberPicker) form.findViewById(R.id.section_number_picker)).getValue());
        assertEquals(R.id.hosteller, ((RadioGroup) form.findViewById(R.id.hostel_group)).getCheckedRadioButtonId());
        assertEquals("BH-2", hostel());
        assertTrue(shown(R.id.hostel) && shown(R.id.student_r));

        // A graduated day scholar: the year picker stays at this year and no hostel is shown.
        PreferenceRepository.saveProfile(app, new Profile("Asha", "asha@example.com", null, "Student", "F",
                "BCA", "A", "NO", YEAR - 1, "device-1"));
        // A graduation year already past (YEAR - 1) shows as year picker 0. Hostel NO checks day
        // scholar and keeps the hostel picker hidden.
        fromSaved();
        assertEquals(0, ((NumberPicker) form.findViewById(R.id.year_number_picker)).getValue());
        assertEquals(R.id.day_scholar, ((RadioGroup) form.findViewById(R.id.hostel_group)).getCheckedRadioButtonId());
        assertEquals(R.id.she, ((RadioGroup) form.findViewById(R.id.sex_group)).getCheckedRadioButtonId());
        assertFalse(shown(R.id.hostel));

        // A faculty ID is kept in preferences under "ID No.", apart from the profile, and the form
        // fills its field from there.
        PreferenceRepository.getPrefs(app).edit().putString("ID No.", "ABCDE12345").apply();
        PreferenceRepository.saveProfile(app, new Profile("Dr. Rao", "rao@example.com", null, "Faculty", "M",
                "", "", "", 0, "device-1"));
        fromSaved();
        assertTrue(!shown(R.id.student_r) && shown(R.id.faculty_entry) && !shown(R.id.guest_warning));
        assertEquals("ABCDE12345", ((EditText) form.findViewById(R.id.faculty_id)).getText().toString());

        PreferenceRepository.saveProfile(app, new Profile("Guest", "g@example.com", null, "Guest", "M",
                "", "", "", 0, "device-1"));
        // A guest profile shows only the guest warning.
        fromSaved();
        assertTrue(!shown(R.id.student_r) && !shown(R.id.faculty_entry) && shown(R.id.guest_warning));
    }

    @Test
    public void blankNameAndWrongFacultyIdAreRefused() {
        fromIntro();
        ((EditText) form.findViewById(R.id.name)).setText("   ");
        // A whitespace-only name is refused like an empty one: nothing starts and a toast
        // explains.
        assertNull(save());
        assertEquals("Name can't be left blank!", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.name)).setText("Dr. Rao");
        check(R.id.role_faculty);
        // An empty faculty ID gets a toast, while each malformed ID below gets an Invalid ID No.
        // dialog instead.
        assertNull(save());
        assertEquals("ID No. can't be left blank!", ShadowToast.getTextOfLatestToast());

        // Each wrong ID differs from the accepted ABCDE12345 in one way: lowercase letters, one
        // digit short, or one digit too many.
        for (String wrong : new String[]{"abcde12345", "ABCDE1234", "ABCDE123456"}) {
            ((EditText) form.findViewById(R.id.faculty_id)).setText(wrong);
            assertNull(save());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Invalid ID No.",
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Dismissing leaves no dialog open over the form before the next save.
            dialog.dismiss();
        }
        // The refusals wrote nothing: there is no local profile and no role in the Firestore
        // document.
        assertNull(PreferenceRepository.getProfile(app));
        assertNull(doc("new@example.com").get("role"));

        ((EditText) form.findViewById(R.id.faculty_id)).setText(" ABCDE12345 ");
        // The padded ID is trimmed before the check and stored trimmed under ID No.
        assertEquals(MainActivity.class.getName(), save().getComponent().getClassName());
        assertEquals("ABCDE12345", PreferenceRepository.getPrefs(app).getString("ID No.", null));
        Map<String, Object> stored = doc("new@example.com");
        assertEquals("Faculty", stored.get("role"));
        // A faculty profile is saved with an empty course and graduation year 0.
        assertEquals("", stored.get("course"));
        assertEquals(0L, stored.get("yearOfGraduation"));
    }

    @Test
    public void guestFieldsAreStoredOnce() {
        fromIntro();
        check(R.id.role_guest);
        long before = System.currentTimeMillis();
        // Saving as a guest sets two local flags and a first-login timestamp, and writes the flag
        // and the timestamp to Firestore too.
        save();
        SharedPreferences prefs = PreferenceRepository.getPrefs(app);
        assertTrue(prefs.getBoolean("isGuestDetailSavedOnFirebase", false));
        assertTrue(prefs.getBoolean("isGuestAndPreviouslySignedIn", false));
        long first = prefs.getLong("guestFirstLoginTs", 0);
        assertTrue(first >= before);
        Map<String, Object> stored = doc("new@example.com");
        assertEquals("Guest", stored.get("role"));
        assertEquals(true, stored.get("isGuestAndPreviouslySignedIn"));
        assertTrue((Long) stored.get("guestFirstLoginTs") >= before);

        // Overwrites the remote timestamp with 5 to see whether a second save touches it.
        FirebaseFirestore.getInstance().collection("profiles").document("new@example.com")
                .set(Collections.singletonMap("guestFirstLoginTs", 5L), SetOptions.merge());
        fromSaved();
        assertTrue(shown(R.id.guest_warning));
        // The second save leaves both timestamps alone: Firestore keeps 5 and preferences keep the
        // first value.
        save();
        assertEquals(5L, doc("new@example.com").get("guestFirstLoginTs"));
        assertEquals(first, prefs.getLong("guestFirstLoginTs", 0));
    }

    @Test
    public void whyMenuExplains() {
        saveStudentProfile("asha@example.com");
        fromSaved();
        // clickMenuItem runs the activity's options-item handling as a menu tap would.
        shadowOf(form).clickMenuItem(R.id.why);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Why are we asking all this?",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog's message is the profile_why string resource.
        assertEquals(app.getString(R.string.profile_why),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
