/*
 * Gives main-screen tests their shared steps. start builds MainActivity through Robolectric's full
 * setup and drains posted work with idle. The static readers then look at what that activity
 * shows: the fragment in the content frame, the next started intent, and the latest dialog with
 * its title and buttons. settle is needed after the drawer opens or closes, since its slide only
 * finishes when the looper clock moves and computeScroll runs. click idles after pressing, so a
 * button's effects are in place before anything is asserted.
 */
package com.pelvobex.jueezy.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts the main screen as the app does after login, and reads what it shows. */
abstract class MainScreenBase extends AppTestBase {

    static final String STORE = "https://play.google.com/store/apps/details?id=com.pelvobex.jueezy";
    /**
     * One day in milliseconds, 86,400,000; the long 1000L makes the last product long.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    void saveProfile() {
        saveStudentProfile("asha@example.com");
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("general", Context.MODE_PRIVATE);
    }

    MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views exist before idle() flushes what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Lets the drawer's slide run to its end, as its frames would while the clock moves on. */
    static void settle(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        // Five rounds of 300 ms move the clock 1.5 s in all, and each computeScroll lets the
        // drawer apply the scroller position for the new time.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            drawer.computeScroll();
        }
        idle();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        // The cast holds only when the latest dialog is an AppCompat AlertDialog; with no dialog
        // shown the result is null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        // Pressing goes through the button's own click path, and idle then runs whatever the
        // handler posted.
        dialog.getButton(button).performClick();
        idle();
    }
}
