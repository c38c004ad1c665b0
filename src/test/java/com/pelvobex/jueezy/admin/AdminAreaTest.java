/*
 * Drives the admin area: reaching it from the main drawer, verifying the signed-in email against
 * its "admins" Firestore document, and showing only the bottom tabs allowed by the letters in
 * "verifiedAsAdminFor". Verification saves a flag and the letters in the "general" preferences,
 * and later launches read those instead of Firestore. As the assertions show, M, C, F, S and N
 * keep the mess, campus guide, contacts editor, study material and notifications tabs. Unverified,
 * missing and offline cases stay on the login panel, whose buttons mail a request or hide the
 * drawer entry.
 */
package com.pelvobex.jueezy.admin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.campusguideeditor.CampusGuideIntroFragment;
import com.pelvobex.jueezy.contactseditor.ContactsEditorIntroFragment;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin area, its verification against "admins/<email>", the tabs by letters, Apply and Hide. */
public class AdminAreaTest extends AdminTestBase {

    /**
     * The preferences file in which the admin activity saves its verified flag, its letters and
     * the tab visibility flag.
     */
    private SharedPreferences general() { return PreferenceRepository.getPrefs(app); }

    @Test
    public void drawerAdminVerifiesAndKeepsTabsOfLetters() {
        saveAdminProfile();
        seedAdmin("true", "MC");
        // The drawer entry is shown only when this flag is set, so it must be saved before the
        // main screen is built.
        PreferenceRepository.setBoolean(app, AdminActivity.KEY_IS_ADMIN_TAB_VISIBLE, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_admin).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_admin, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());

        // Launching with the drawer's intent runs the Firestore check, and idle lets the read
        // finish so the toast and the saved keys exist.
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, next).setup().get();
        idle();
        assertEquals("You are now an Admin!", ShadowToast.getTextOfLatestToast());
        assertTrue(general().getBoolean(AdminActivity.KEY_IS_ADMIN_VERIFIED, false));
        assertEquals("MC", general().getString(AdminActivity.KEY_ADMIN_VERIFIED_FOR, null));
        assertTabs(admin);

        // The next visit is served from the saved verification, even with the document gone.
        FirebaseFirestore.resetForTests();
        ShadowToast.reset();
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTabs(admin);
    }

    /**
     * Checks the tab set for "MC": the bar is shown and the login panel hidden, the mess, campus
     * guide and notifications tabs are kept, contacts and study material are removed, and the mess
     * tab is selected with its fragment in the content frame.
     */
    private void assertTabs(AdminActivity admin) {
        BottomNavigationView nav = admin.findViewById(R.id.bottom_navigation);
        Menu tabs = nav.getMenu();
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(View.GONE, admin.findViewById(R.id.admin_login).getVisibility());
        // The notifications tab is never removed.
        for (int id : new int[]{R.id.bottom_nav_mess_admin, R.id.bottom_nav_campus_guide, R.id.bottom_nav_notifications})
            assertNotNull(tabs.findItem(id));
        assertNull(tabs.findItem(R.id.bottom_nav_contacts_editor));
        assertNull(tabs.findItem(R.id.bottom_nav_study_mat));
        assertEquals(R.id.bottom_nav_mess_admin, nav.getSelectedItemId());
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessAdminFragment);
    }

    @Test
    public void firstTabIsSelectedAndNotifyOpensOnTap() {
        AdminActivity admin = openAdmin("CS");
        BottomNavigationView nav = admin.findViewById(R.id.bottom_navigation);
        Menu tabs = nav.getMenu();
        StringBuilder titles = new StringBuilder();
        // Titles are joined in menu order with a trailing space after each, so the expected string
        // also checks the order for "CS".
        for (int i = 0; i < tabs.size(); i++) titles.append(tabs.getItem(i).getTitle()).append(' ');
        assertEquals("Campus Study Notify ", titles.toString());
        // Without M, the first remaining tab, here campus guide, is selected and its intro
        // fragment is shown.
        assertEquals(R.id.bottom_nav_campus_guide, nav.getSelectedItemId());
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CampusGuideIntroFragment);

        // Tapping the notifications tab swaps the content frame to the send-message fragment once
        // idle has run.
        admin.findViewById(R.id.bottom_nav_notifications).performClick();
        idle();
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SendMessageFragment);
    }

    @Test
    public void lettersWithoutMOrCOpenTheFirstTabsEditor() {
        String[] letters = {"FN", "S", "N"};
        // Parallel arrays give the expected selected tab and fragment for each letter set. "FN"
        // selects the contacts editor, "S" selects study material, and "N" leaves only
        // notifications.
        int[] tabs = {R.id.bottom_nav_contacts_editor, R.id.bottom_nav_study_mat, R.id.bottom_nav_notifications};
        Class<?>[] editors = {ContactsEditorIntroFragment.class, StudyMaterialAdminFragment.class, SendMessageFragment.class};
        for (int i = 0; i < letters.length; i++) {
            // Clearing preferences removes the previous iteration's saved verification, so each
            // launch checks Firestore again.
            general().edit().clear().apply();
            AdminActivity admin = openAdmin(letters[i]);
            assertEquals(tabs[i], ((BottomNavigationView) admin.findViewById(R.id.bottom_navigation)).getSelectedItemId());
            assertTrue(editors[i].isInstance(admin.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        }
    }

    @Test
    public void unverifiedMissingOrOfflineStayOnLoginPanel() {
        signIn(EMAIL);
        // "Verified" is seeded as the string "false", matching the string form used for verified
        // admins.
        seedAdmin("false", "M");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        assertEquals("You are not yet verified as an Admin.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_login).getVisibility());
        assertEquals(View.GONE, admin.findViewById(R.id.bottom_navigation).getVisibility());
        assertFalse(general().getBoolean(AdminActivity.KEY_IS_ADMIN_VERIFIED, false));

        // Verified later: "Check verification" switches to the tabs of the letters.
        seedAdmin("true", "F");
        // Check verification reads the document again. Now that it is verified, this saves "F" and
        // rebuilds the tabs with the contacts editor and without mess.
        withText(admin.findViewById(R.id.admin_login), "Check verification").performClick();
        idle();
        assertEquals("F", general().getString(AdminActivity.KEY_ADMIN_VERIFIED_FOR, null));
        Menu tabs = ((BottomNavigationView) admin.findViewById(R.id.bottom_navigation)).getMenu();
        assertNotNull(tabs.findItem(R.id.bottom_nav_contacts_editor));
        assertNull(tabs.findItem(R.id.bottom_nav_mess_admin));

        // With no saved verification and no document at all, the launch shows the login panel with
        // no toast, unlike the unverified case.
        general().edit().clear().apply();
        FirebaseFirestore.resetForTests();
        ShadowToast.reset();
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_login).getVisibility());

        // Offline, the activity shows a toast instead of reading, and saves nothing.
        setOnline(false);
        Robolectric.buildActivity(AdminActivity.class).setup();
        idle();
        assertEquals("You are Offline!", ShadowToast.getTextOfLatestToast());
        assertFalse(general().getBoolean(AdminActivity.KEY_IS_ADMIN_VERIFIED, false));
    }

    @Test
    public void applyMailsCheckedTypesAndHideClosesTab() {
        signIn(EMAIL);
        PreferenceRepository.setBoolean(app, AdminActivity.KEY_IS_ADMIN_TAB_VISIBLE, true);
        installMailApp();
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        View login = admin.findViewById(R.id.admin_login);

        // With no box checked, Apply only shows a toast and starts no activity.
        withText(login, "Apply").performClick();
        assertEquals("Please choose at least one admin type!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(admin).getNextStartedActivity());

        ((CheckBox) admin.findViewById(R.id.mess_admin_cb)).setChecked(true);
        ((CheckBox) admin.findViewById(R.id.contacts_editor_cb)).setChecked(true);
        // The checked types are listed in the body, comma separated, as mess admin then contacts
        // editor. The body's link carries the signed-in email URL-encoded, with "@" written as
        // "%40", and the subject ends with the part of the email before "@".
        withText(login, "Apply").performClick();
        Intent mail = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("admin-requests@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Request for Admin Privileges by meera", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Mess admin, Contacts editor"));
        assertTrue(body, body.contains("https://admin.app.example/?id=meera%40example.com"));

        // Hide admin tab clears the visibility flag and finishes the activity.
        withText(login, "Hide admin tab").performClick();
        assertFalse(general().getBoolean(AdminActivity.KEY_IS_ADMIN_TAB_VISIBLE, true));
        assertTrue(admin.isFinishing());
    }
}
