package com.pelvobex.jueezy;

import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About shows the version and hides the tap sequences that show the Admin and Dev tabs. */
public class AboutTest extends AppTestBase {

    private MainActivity main;
    private Menu drawerMenu;

    private void openAbout() {
        saveStudentProfile("asha@example.com");
        main = MainScreen.start(app);
        drawerMenu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        MainScreen.openDrawerItem(main, R.id.nav_about);
    }

    private void tap(int id, int times) {
        for (int i = 0; i < times; i++)
            main.findViewById(id).performClick();
    }

    @Test
    public void versionAndAdminSequenceShowsAdminTab() {
        openAbout();
        assertEquals("Version 3.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
        assertFalse(drawerMenu.findItem(R.id.nav_admin).isVisible());
        tap(R.id.logo, 5);
        assertEquals("You are 2 step(s) away from enabling Admin Tab!", ShadowToast.getTextOfLatestToast());
        tap(R.id.logo, 1);
        tap(R.id.label, 1);
        assertEquals("Congrats, Admin tab has been enabled!", ShadowToast.getTextOfLatestToast());
        assertTrue(drawerMenu.findItem(R.id.nav_admin).isVisible());
    }

    @Test
    public void adminSequenceMustFinishWithinThreeSecondsAndASeventhLogoTapStartsOver() {
        openAbout();
        tap(R.id.logo, 6);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(R.id.label, 1);
        assertFalse(drawerMenu.findItem(R.id.nav_admin).isVisible());
        tap(R.id.logo, 7 + 6);
        tap(R.id.label, 1);
        assertTrue(drawerMenu.findItem(R.id.nav_admin).isVisible());
    }

    @Test
    public void devSequenceShowsDevTabAndIsThenAlreadyEnabled() {
        openAbout();
        tap(R.id.dev, 8);
        assertEquals("You are 2 step(s) away from enabling Dev Tab!", ShadowToast.getTextOfLatestToast());
        tap(R.id.label, 1);
        assertEquals("You are 1 step away from enabling Dev Tab!", ShadowToast.getTextOfLatestToast());
        assertFalse(drawerMenu.findItem(R.id.nav_dev).isVisible());
        tap(R.id.logo, 1);
        assertTrue(ShadowToast.showedToast("Congrats, Dev tab has been enabled!"));
        assertTrue(drawerMenu.findItem(R.id.nav_dev).isVisible());

        MainScreen.openDrawerItem(main, R.id.nav_home);
        MainScreen.openDrawerItem(main, R.id.nav_about);
        tap(R.id.dev, 1);
        assertEquals("Dev Tab is already enabled!", ShadowToast.getTextOfLatestToast());
    }
}
