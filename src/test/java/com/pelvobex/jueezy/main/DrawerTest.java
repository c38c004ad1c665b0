/*
 * Checks the main screen's navigation drawer, its action-bar menu and its Back handling, through
 * the MainScreenBase helpers. Drawer items either swap the shown fragment, which closes the drawer
 * and moves the checked item, or fire an intent to another screen or app. An intent leaves the
 * fragment, the checked item and the open drawer as they were. Back runs a sequence: close the
 * drawer, return home from a feature opened from home or from an outside entry point, then a
 * two-tap exit with a time window. Tabs unlocked from the About screen persist in preferences
 * across activity restarts.
 */
package com.pelvobex.jueezy.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.pelvobex.jueezy.AboutFragment;
import com.pelvobex.jueezy.CampusGuideFragment;
import com.pelvobex.jueezy.HelpActivity;
import com.pelvobex.jueezy.HomeFragment;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.MenuFragment;
import com.pelvobex.jueezy.NotificationsActivity;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.admin.AdminActivity;
import com.pelvobex.jueezy.admin.dev.DevFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, the action bar and Back on the main screen. */
public class DrawerTest extends MainScreenBase {

    private static NavigationView nav(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    private static DrawerLayout drawer(MainActivity main) {
        return main.findViewById(R.id.drawer);
    }

    /** Opens the drawer and taps an item, as a user does. */
    private static void tap(MainActivity main, int item) {
        // Opening and settling before the pick mirrors a real tap, so the test can see whether the
        // pick closed the drawer; the idle runs posted work and the second settle finishes any
        // closing animation.
        main.openDrawer();
        settle(main);
        nav(main).getMenu().performIdentifierAction(item, 0);
        idle();
        settle(main);
    }

    private static String target(Intent chooser) {
        // Unwraps a chooser into "action data", using EXTRA_TEXT when the inner intent has no data
        // URI, as with a text share.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner.getAction() + " " + (inner.getData() != null ? inner.getDataString() : inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutOpensFromTheDrawer() {
        saveProfile();
        MainActivity main = start();
        tap(main, R.id.nav_about);
        assertTrue(shown(main) instanceof AboutFragment);
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        assertEquals(R.id.nav_about, nav(main).getCheckedItem().getItemId());
    }

    @Test
    public void itemsThatOpenOtherScreensKeepHome() {
        installMailApp();
        saveProfile();
        // Makes the admin item available to tap in the drawer.
        prefs().edit().putBoolean("isAdminTabVisible", true).apply();
        MainActivity main = start();
        Fragment home = shown(main);
        // Picking Home while home is shown keeps the same fragment instance.
        tap(main, R.id.nav_home);
        assertSame(home, shown(main));

        // Items that start another activity leave the drawer open and Home still checked.
        tap(main, R.id.nav_admin);
        assertEquals(AdminActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(drawer(main).isDrawerOpen(GravityCompat.START));
        assertEquals(R.id.nav_home, nav(main).getCheckedItem().getItemId());
        tap(main, R.id.nav_help);
        assertEquals(HelpActivity.class.getName(), next(main).getComponent().getClassName());
        tap(main, R.id.nav_notifications);
        assertEquals(NotificationsActivity.class.getName(), next(main).getComponent().getClassName());

        tap(main, R.id.nav_share);
        assertEquals(Intent.ACTION_SEND + " Hey! Download JU eezy app now from " + STORE + " .", target(next(main)));
        tap(main, R.id.nav_feedback);
        assertEquals("Feedback/Suggestion/Bug reporting JU eezy", next(main).getStringExtra(Intent.EXTRA_SUBJECT));
        tap(main, R.id.nav_donate);
        assertEquals("Donate Us", title(dialog()));
        // The donate dialog's positive button opens a payment link through a chooser.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW + " upi://pay?pa=donate@upi&pn=Campus%20App&cu=INR", target(next(main)));
        assertSame(home, shown(main));
        assertEquals(R.id.nav_home, nav(main).getCheckedItem().getItemId());

        // After a swap to About, Home builds a new HomeFragment instead of reusing the old one.
        tap(main, R.id.nav_about);
        tap(main, R.id.nav_home);
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(home != shown(main));
    }

    @Test
    public void actionBarItems() {
        saveProfile();
        MainActivity main = start();
        // Drives the action-bar options menu, whose website and notifications entries are separate
        // from the drawer's; notifications uses the same id in both.
        shadowOf(main).clickMenuItem(R.id.nav_website);
        Intent site = next(main);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://www.site.example"), site.getData());
        shadowOf(main).clickMenuItem(R.id.nav_notifications);
        assertEquals(NotificationsActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void backClosesDrawerThenAsksForSecondTap() {
        saveProfile();
        MainActivity main = start();
        main.openDrawer();
        settle(main);
        // The first Back closes the drawer and shows no toast.
        main.onBackPressed();
        settle(main);
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Then a toast warns; waiting 2.1 seconds lets that first tap lapse, so the next Back
        // toasts again instead of exiting, and an immediate Back after that finishes.
        main.onBackPressed();
        assertEquals("Tap BACK again to exit!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backReturnsHomeAfterAFeature() {
        saveProfile();
        // From the menu notification and from a campus link, before any home screen was shown.
        MainActivity main = start(new Intent(app, MainActivity.class).putExtra("openMenu", true));
        assertTrue(shown(main) instanceof MenuFragment);
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals(R.id.nav_home, nav(main).getCheckedItem().getItemId());

        // A campus link opens the campus guide with the action bar hidden; Back restores home and
        // the bar.
        main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://campus.example/?id=12&b=A&f=1"), app, MainActivity.class));
        assertTrue(shown(main) instanceof CampusGuideFragment);
        assertFalse(main.getSupportActionBar().isShowing());
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(main.getSupportActionBar().isShowing());

        // From a card on the home screen: back shows that same home screen again.
        Fragment home = shown(main);
        main.handleFeatureClick("CAMPUS GUIDE", 2);
        idle();
        assertTrue(shown(main) instanceof CampusGuideFragment);
        main.onBackPressed();
        idle();
        assertSame(home, shown(main));
        assertTrue(main.getSupportActionBar().isShowing());

        // A drawer pick in between ends the way back to home.
        main.handleFeatureClick("OTHER", 2);
        idle();
        // Back from About after the detour shows the exit toast instead of returning home.
        tap(main, R.id.nav_about);
        main.onBackPressed();
        assertTrue(shown(main) instanceof AboutFragment);
        assertEquals("Tap BACK again to exit!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockedTabsStayAfterRestart() {
        signIn("developer1@example.com");
        saveProfile();
        MainActivity main = start();
        tap(main, R.id.nav_about);
        View about = shown(main).getView();
        // Unlock taps on the About view: eight on dev, one on label, one on logo enable Dev; then
        // five on logo and one on label enable Admin.
        for (int i = 0; i < 8; i++) about.findViewById(R.id.dev).performClick();
        about.findViewById(R.id.label).performClick();
        about.findViewById(R.id.logo).performClick();
        assertEquals("Congrats, Dev tab has been enabled!", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) about.findViewById(R.id.logo).performClick();
        about.findViewById(R.id.label).performClick();
        assertEquals("Congrats, Admin tab has been enabled!", ShadowToast.getTextOfLatestToast());

        // A fresh start reads the stored flags, so both items stay visible.
        main = start();
        assertTrue(nav(main).getMenu().findItem(R.id.nav_dev).isVisible());
        assertTrue(nav(main).getMenu().findItem(R.id.nav_admin).isVisible());
        tap(main, R.id.nav_about);
        shown(main).getView().findViewById(R.id.logo).performClick();
        assertEquals("Admin Tab is already enabled!", ShadowToast.getTextOfLatestToast());
        shown(main).getView().findViewById(R.id.dev).performClick();
        assertEquals("Dev Tab is already enabled!", ShadowToast.getTextOfLatestToast());

        tap(main, R.id.nav_dev);
        assertTrue(shown(main) instanceof DevFragment);
        // hide_dev clears the Dev flag but not Admin, as the restart below shows.
        shown(main).getView().findViewById(R.id.hide_dev).performClick();
        main = start();
        assertFalse(nav(main).getMenu().findItem(R.id.nav_dev).isVisible());
        assertTrue(nav(main).getMenu().findItem(R.id.nav_admin).isVisible());
    }
}
