/*
 * Checks where the launcher screen sends a user by building it under Robolectric and reading the
 * next activity it started. Each test first sets up preferences, through the base class or the
 * "general" file directly, because the route depends on whether a profile is saved and whether the
 * intro was already shown.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.content.Intent;

import com.pelvobex.jueezy.intro.IntroActivity;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The launcher activity routes to the intro, the main screen or the profile form. */
public class StartTest extends AppTestBase {

    /**
     * Builds the launcher and runs it through setup, then returns the intent it started. The tests
     * assume one was started, so a null here fails them at getComponent.
     */
    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallShowsIntro() {
        Intent next = launch();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        // The default of true means this passes only when the extra is present and set to false.
        assertFalse(next.getBooleanExtra("isLoggedIn", true));
    }

    @Test
    public void savedProfileOpensMain() {
        saveStudentProfile("asha@example.com");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void introShownWithoutProfileOpensProfileForm() {
        // Only the intro flag is set and no profile is saved, so the route falls through to the
        // profile form.
        app.getSharedPreferences("general", Context.MODE_PRIVATE).edit()
                .putBoolean(PreferenceRepository.IS_INTRO_SHOWN, true).apply();
        assertEquals(ProfileActivity.class.getName(), launch().getComponent().getClassName());
    }
}
