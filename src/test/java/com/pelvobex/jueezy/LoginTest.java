/*
 * Tests sign-in started from the intro's last slide. pressLogin fixes the device id, optionally
 * adds a Google account, clicks Done and returns whatever the intro started, or null. login then
 * builds that sign-in screen, passes its result code back through receiveResult, and again returns
 * the intro's next started activity. Profile records live in the Firestore "profiles" collection
 * with the email as document id; seed writes them and doc reads them back. Each test checks the
 * screen reached together with the toast, the stored record and the saved preferences.
 */
package com.pelvobex.jueezy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.pelvobex.jueezy.intro.IntroActivity;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login from the intro's Done, on the stand-in sign-in screen and document store. */
public class LoginTest extends AppTestBase {

    /**
     * Set by pressLogin and read by login when the sign-in result is delivered, so login works
     * only after pressLogin has run, which it always calls first.
     */
    private IntroActivity intro;

    /** Presses LOGIN on the intro of a device with this Google account (none when null). */
    private Intent pressLogin(String account) {
        // The tests compare this id against each seeded record's deviceId to tell a device match
        // from an email-only match.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        if (account != null)
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class).putExtra("skipToLogin", true)).setup().get();
        intro.findViewById(R.id.done).performClick();
        idle();
        // Robolectric returns null here when the intro started nothing, which the offline and
        // refused cases assert.
        return shadowOf(intro).getNextStartedActivity();
    }

    /** Runs the stand-in sign-in screen, hands its result to the intro, and returns what the intro starts. */
    private Intent login(String account) {
        Intent signIn = pressLogin(account);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        // Only the result code is passed on; the result data is null.
        shadowOf(intro).receiveResult(signIn, shadowOf(screen).getResultCode(), null);
        idle();
        return shadowOf(intro).getNextStartedActivity();
    }

    private static void seed(String email, Map<String, Object> fields) {
        FirebaseFirestore.getInstance().collection("profiles").document(email).set(fields);
    }

    private static Map<String, Object> doc(String email) {
        DocumentSnapshot snapshot = FirebaseFirestore.getInstance().collection("profiles").document(email).get().getResult();
        // Null when the document does not exist, which the login-issue test relies on.
        return snapshot.getData();
    }

    private static Map<String, Object> fields(String email, String deviceId, String role) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("email", email);
        fields.put("name", "Asha");
        fields.put("deviceId", deviceId);
        fields.put("role", role);
        fields.put("sex", "F");
        return fields;
    }

    @Test
    public void newAccountGoesToProfileForm() {
        // A role-less record of this device and email counts as no profile and is written over.
        Map<String, Object> stale = fields("new@example.com", "device-1", null);
        // An extra key that a merge would keep, so its absence afterwards shows the record was
        // replaced.
        stale.put("stale", true);
        seed("new@example.com", stale);

        Intent next = login("new@example.com");

        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromIntroActivity", false));
        // The profile travels as a Gson JSON string extra, decoded here into the model.
        Profile profile = new Gson().fromJson(next.getStringExtra("profile"), Profile.class);
        assertEquals("new", profile.getName());
        assertEquals("device-1", profile.getDeviceId());
        assertEquals("Login successful!", ShadowToast.getTextOfLatestToast());

        Map<String, Object> stored = doc("new@example.com");
        assertEquals("new@example.com", stored.get("email"));
        assertEquals("device-1", stored.get("deviceId"));
        assertNull(stored.get("role"));
        assertFalse(stored.containsKey("stale"));
        assertEquals("new@example.com", PreferenceRepository.getProfile(app).getEmail());
        // The role-less profile is stored locally but not marked as saved, so the form is still
        // pending.
        assertFalse(PreferenceRepository.getBoolean(app, PreferenceRepository.IS_PROFILE_SAVED));

        ProfileActivity form = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        assertEquals("new", ((TextView) form.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void knownProfileOpensMainAndSchedulesRatePrompt() {
        seed("asha@example.com", fields("asha@example.com", "old-device", "Student"));

        // Taken before login so the stored timestamp can be bounded from both sides.
        long before = System.currentTimeMillis();
        Intent next = login("asha@example.com");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Student", PreferenceRepository.getProfile(app).getRole());
        assertTrue(PreferenceRepository.getBoolean(app, PreferenceRepository.IS_PROFILE_SAVED));
        long rateTs = PreferenceRepository.getPrefs(app).getLong("rateDialogShowTS", 0);
        // 172800000 ms is 48 hours (172800000 / 3600000 = 48), so the prompt is expected two days
        // after the moment of login, inside the window between before and now.
        assertTrue(rateTs >= before + 172800000L && rateTs <= System.currentTimeMillis() + 172800000L);
        // A non-guest record brings no guest timestamp into preferences.
        assertFalse(PreferenceRepository.getPrefs(app).contains("guestFirstLoginTs"));
    }

    @Test
    public void guestStateCopiedOnlyWhenFlagged() {
        // {device id of the record, flag}: a device match and an email match each copy a flagged guest.
        Object[][] cases = {{"device-1", true}, {"old-device", true}, {"old-device", false}, {"device-1", null}};
        for (Object[] c : cases) {
            // Each case signs out and clears preferences so state copied by an earlier case cannot
            // satisfy a later assertion.
            FirebaseAuth.getInstance().signOut();
            PreferenceRepository.getPrefs(app).edit().clear().commit();
            Map<String, Object> guest = fields("guest@example.com", (String) c[0], "Guest");
            if (c[1] != null)
                guest.put("isGuestAndPreviouslySignedIn", c[1]);
            guest.put("guestFirstLoginTs", 1234L);
            seed("guest@example.com", guest);

            assertEquals(MainActivity.class.getName(), login("guest@example.com").getComponent().getClassName());
            SharedPreferences prefs = PreferenceRepository.getPrefs(app);
            // Boolean.TRUE.equals treats both false and the missing flag as not copied, so only
            // the first two cases expect copies.
            boolean copied = Boolean.TRUE.equals(c[1]);
            assertEquals(copied, prefs.getBoolean("isGuestAndPreviouslySignedIn", false));
            assertEquals(copied, prefs.getBoolean("isGuestDetailSavedOnFirebase", false));
            // The seeded 1234 only when copied; otherwise the default 0 shows the key was never
            // written.
            assertEquals(copied ? 1234L : 0L, prefs.getLong("guestFirstLoginTs", 0));
        }
    }

    @Test
    public void deviceProfileOfAnotherEmailShowsLoginIssue() {
        seed("owner@example.com", fields("owner@example.com", "device-1", "Student"));

        // Null: the intro starts nothing after the sign-in result when the device already belongs
        // to another email.
        assertNull(login("new@example.com"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Login issue", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("owner@example.com"));
        // The new account is signed out again, and neither the store nor local preferences receive
        // a profile.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(doc("new@example.com"));
        assertNull(PreferenceRepository.getProfile(app));
    }

    @Test
    public void offlineAndCancelledSignInOnlyTellTheUser() {
        // No Google account on the device: the sign-in screen cancels.
        assertNull(login(null));
        assertEquals("Sign-In cancelled!", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        goOffline();
        // Offline, Done starts no sign-in screen at all, so there is no result to deliver.
        assertNull(pressLogin("asha@example.com"));
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
    }
}
