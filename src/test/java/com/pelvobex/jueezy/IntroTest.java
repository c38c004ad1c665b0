/*
 * Builds IntroActivity under Robolectric with the isLoggedIn and skipToLogin extras, then checks
 * the starting slide, the Done button's label and the screen Done starts. Each intro call creates
 * a fresh activity run through setup, while shared preferences carry over within a test. The first
 * test relies on the intro-shown flag written by Done and on the profile-saved flag it logs
 * itself, which moves Done's target from ProfileActivity to MainActivity.
 */
package com.pelvobex.jueezy;

import android.content.Intent;
import android.widget.Button;

import com.pelvobex.jueezy.intro.IntroActivity;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro's two slides, Skip, and Done for a signed-in user. */
public class IntroTest extends AppTestBase {

    private IntroActivity intro(boolean loggedIn, boolean skipToLogin) {
        Intent intent = new Intent(app, IntroActivity.class)
                .putExtra("isLoggedIn", loggedIn).putExtra("skipToLogin", skipToLogin);
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    @Test
    public void skipThenDoneEntersSignedInUser() {
        IntroActivity intro = intro(true, false);
        assertEquals(2, intro.getSlides().size());
        assertEquals(0, intro.getPager().getCurrentItem());

        intro.findViewById(R.id.skip).performClick();
        // With two slides, Skip lands on index 1, the last slide.
        assertEquals(1, intro.getPager().getCurrentItem());
        Button done = intro.findViewById(R.id.done);
        assertEquals("ENTER", done.getText().toString());

        // No saved profile yet: the profile form.
        done.performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceRepository.isOneTimeDone(app, PreferenceRepository.IS_INTRO_SHOWN));

        PreferenceRepository.logOneTimeDone(app, PreferenceRepository.IS_PROFILE_SAVED);
        intro = intro(true, false);
        intro.findViewById(R.id.done).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipToLoginOpensLastSlideWithLogin() {
        IntroActivity intro = intro(false, true);
        assertEquals(1, intro.getPager().getCurrentItem());
        assertEquals("LOGIN", ((Button) intro.findViewById(R.id.done)).getText().toString());
        // Opening straight at the login slide does not record the intro as shown, unlike Done for
        // a signed-in user.
        assertFalse(PreferenceRepository.isOneTimeDone(app, PreferenceRepository.IS_INTRO_SHOWN));
    }
}
