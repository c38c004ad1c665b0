/*
 * Checks the gates MainActivity runs on start, each driven by preference values written before
 * start. The gates cover a blocked flag, a stored update version above 40, a guest login's age,
 * the rate prompt's next show time and a missing stored profile. Each gate either shows a dialog
 * whose buttons launch an intent or finish the activity, or clears the saved profile and sends the
 * user back to log in. The block check comes before the update check, so a blocked user sees the
 * block dialog alone.
 */
package com.pelvobex.jueezy.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.pelvobex.jueezy.HomeFragment;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.ProfileActivity;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.intro.IntroActivity;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The checks MainActivity runs when it starts. */
public class MainChecksTest extends MainScreenBase {

    @Test
    public void savedProfileOpensHome() {
        saveProfile();
        MainActivity main = start();
        assertTrue(shown(main) instanceof HomeFragment);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Hello Asha", ((TextView) nav.getHeaderView(0).findViewById(R.id.header)).getText().toString());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(main.isFinishing());
        // Start creates the "notifications" channel with notification audio usage.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(AudioAttributes.USAGE_NOTIFICATION,
                notifications.getNotificationChannel("notifications").getAudioAttributes().getUsage());
    }

    @Test
    public void blockedUserIsStoppedBeforeTheUpdateCheck() {
        saveProfile();
        // Both a block and an update are pending, yet exactly one dialog appears, the block one.
        prefs().edit().putBoolean("isUserBlocked", true).putInt("update_version_code", 45).apply();
        MainActivity main = start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("You are blocked", title(dialog()));
        // Either button finishes; the negative one first opens a mail carrying the logged-in
        // email.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        installMailApp();
        main = start();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent mail = next(main);
        assertEquals("I'm blocked", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("loggedInEmailId : asha@example.com", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedUpdateNoticeAbove40() {
        saveProfile();
        // 40 shows nothing; 41 shows an update dialog with its HTML message rendered as plain
        // text.
        prefs().edit().putInt("update_version_code", 40).apply();
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        prefs().edit().putInt("update_version_code", 41).putString("update_msg", "<b>New</b> mess menu").apply();
        MainActivity main = start();
        AlertDialog update = dialog();
        assertEquals("Update available", title(update));
        assertEquals("New mess menu", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // The store button keeps the dialog and activity; the negative button finishes.
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, next(main).getDataString());
        assertTrue(update.isShowing());
        assertFalse(main.isFinishing());
        click(update, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    private void saveGuest(long firstLoginTs) {
        // Overwrites the profile from saveProfile with a guest one, then sets when the guest first
        // logged in.
        saveProfile();
        PreferenceRepository.saveProfile(app, new Profile("Ravi", "ravi@example.com", null, "Guest", "M",
                null, null, null, 0, "device-1"));
        prefs().edit().putLong("guestFirstLoginTs", firstLoginTs).apply();
    }

    @Test
    public void guestTimeUpAfterTwoDays() {
        long now = System.currentTimeMillis();
        // One day old shows no dialog; just over two days shows the time-up dialog, whose button
        // opens the profile screen and finishes.
        saveGuest(now - DAY);
        MainActivity main = start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(main.isFinishing());

        saveGuest(now - 2 * DAY - 1000);
        main = start();
        assertEquals("Guest time-up!", title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ProfileActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        // No first login stored, or one in the future: the guest logs in again.
        for (long ts : new long[]{0, now + DAY}) {
            saveGuest(ts);
            main = start();
            // Both cases start a screen with skipToLogin and clear the stored profile.
            assertTrue(next(main).getBooleanExtra("skipToLogin", false));
            assertNull(PreferenceRepository.getProfile(app));
        }
    }

    @Test
    public void ratePromptButtons() {
        installMailApp();
        long now = System.currentTimeMillis();
        saveProfile();
        // A show time in the past makes the rate prompt appear.
        prefs().edit().putLong("rateDialogShowTS", now - 1000).apply();
        MainActivity main = start();
        assertEquals("Got a minute?", title(dialog()));
        // The negative button moves the next show time 10 to 20 days ahead and launches nothing.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        long later = prefs().getLong("rateDialogShowTS", 0);
        assertTrue(later >= now + 10 * DAY && later < now + 20 * DAY);
        assertNull(next(main));

        prefs().edit().putLong("rateDialogShowTS", now - 1000).apply();
        main = start();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, next(main).getDataString());
        // The rate and complaint buttons both store -1, which the final start shows keeps the
        // prompt from showing.
        assertEquals(-1, prefs().getLong("rateDialogShowTS", 0));

        prefs().edit().putLong("rateDialogShowTS", now - 1000).apply();
        main = start();
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Complaint", next(main).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(-1, prefs().getLong("rateDialogShowTS", 0));

        ShadowDialog.reset();
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void missingProfileSendsBackToLogin() {
        signIn("asha@example.com");
        saveProfile();
        // The saved flags stay set but the profile entry is gone: start signs out, clears both
        // flags, toasts once and opens the intro at the login step.
        prefs().edit().remove("profile").apply();
        MainActivity main = start();
        Intent intro = next(main);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("skipToLogin", false));
        assertNull(next(main));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Something went wrong! Please login again!", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs().getBoolean(PreferenceRepository.IS_PROFILE_SAVED, true));
        assertFalse(prefs().getBoolean(PreferenceRepository.IS_LOGGED_IN, true));
        assertTrue(main.isFinishing());

        // A profile saved before the rate prompt's time was stored also logs in again.
        saveStudentProfile("asha@example.com");
        // Removing the rate time leaves the profile saved, yet start still clears it.
        prefs().edit().remove("rateDialogShowTS").apply();
        start();
        assertNull(PreferenceRepository.getProfile(app));
    }
}
