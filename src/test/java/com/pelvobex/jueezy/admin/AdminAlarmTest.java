/*
 * Exercises the admin meal reminders end to end. A settings switch schedules a daily alarm, and
 * firing that alarm reaches the receiver. The receiver opens a full-screen alarm screen when the
 * day's menu lacks the meal or the device is offline, and stays silent when the meal is present.
 * The alarm screen is then driven through back, its open button and a rotation to check the
 * lifecycle of its looping sound. Scheduled alarms and started activities are read from
 * Robolectric shadows, and idle runs after each asynchronous step.
 */
package com.pelvobex.jueezy.admin;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.receivers.AdminAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin meal alarms ring the full-screen alarm when the meal's menu is missing. */
public class AdminAlarmTest extends AdminTestBase {

    @Test
    public void breakfastSwitchSetsDailyAlarmThatOpensAlarmScreen() throws Exception {
        signIn(EMAIL);
        MessAdminNotificationsActivity settings = Robolectric.buildActivity(MessAdminNotificationsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.admin_notif_prefs);
        ListView switches = prefs.getView().findViewById(android.R.id.list);
        // Clicking the first row of the preference list toggles the first switch, which is stored
        // under the key "b" in the default shared preferences.
        shadowOf(switches).performItemClick(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("b", false));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats daily and its first trigger falls within the next 24 hours, which
        // holds whether or not 06:30 has already passed today.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        long now = System.currentTimeMillis();
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        // SimpleDateFormat uses the default time zone, so this pins the trigger to 06:30 local
        // time.
        assertEquals("06:30:00", new SimpleDateFormat("HH:mm:ss").format(alarm.triggerAtTime));

        // No menu today: the alarm opens the alarm screen with its looping sound.
        alarm.operation.send();
        // Sending the pending intent delivers the broadcast asynchronously, and idle lets the
        // receiver check the menu and start the alarm screen.
        idle();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(MessAdminAlarmActivity.class.getName(), ring.getComponent().getClassName());
        // Gives every data source a 3000 ms duration with no preparation delay, so the shadow
        // player can prepare and play the alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The screen is started with the receiver's own intent, which carries the meal that the
        // message text names.
        MessAdminAlarmActivity screen = Robolectric.buildActivity(MessAdminAlarmActivity.class, ring).setup().get();
        assertEquals("Please upload the menu for Breakfast.", ((TextView) screen.findViewById(R.id.msg)).getText().toString());
        assertTrue(screen.mMediaPlayer.isPlaying() && screen.mMediaPlayer.isLooping());
        // Back only shows a toast and leaves the screen running, so the button is the way out.
        screen.onBackPressed();
        assertEquals("Please tap Open JU eezy!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // withText comes from the base class and finds the button by its label. Tapping it opens
        // the admin area, releases and nulls the player, and finishes the screen.
        withText(screen.findViewById(android.R.id.content), "Open Campus App").performClick();
        assertEquals(AdminActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(screen.mMediaPlayer);
        assertTrue(screen.isFinishing());

        // A rotation releases the sound before the new screen starts its own.
        ActivityController<MessAdminAlarmActivity> turned = Robolectric.buildActivity(MessAdminAlarmActivity.class, ring).setup();
        MediaPlayer first = turned.get().mMediaPlayer;
        // recreate destroys the first instance and builds a new one. The old player must reach
        // END, meaning it was released, while the new player is playing.
        turned.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(turned.get().mMediaPlayer.isPlaying());

        // The second click turns the switch off, which clears the key and cancels the alarm, so
        // none stays scheduled.
        shadowOf(switches).performItemClick(0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("b", true));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * Sends the alarm broadcast for one meal letter straight to the receiver and reports whether
     * it started the alarm screen. A null next activity means the receiver stayed silent. Each
     * call consumes the started activity, so consecutive calls don't see each other's results.
     */
    private boolean rings(String meal) {
        app.sendBroadcast(new Intent("com.pelvobex.ADMIN_ALARM").setClass(app, AdminAlarmReceiver.class).putExtra("type", meal));
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MessAdminAlarmActivity.class.getName());
    }

    @Test
    public void alarmRingsOnlyWhenTheMealIsMissingOrOffline() {
        Calendar day = Calendar.getInstance();
        SimpleDateFormat id = new SimpleDateFormat("dd-MMM-yyyy");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Today's document holds only Lunch, with an empty value. "l" stays silent, so an existing
        // but empty entry counts as present. "d" and "t" ring.
        db.collection("menus").document(id.format(day.getTime())).set(Collections.singletonMap("Lunch", ""));
        assertFalse(rings("l"));
        assertTrue(rings("d"));
        assertTrue(rings("t"));
        day.add(Calendar.DATE, 1);
        // Once the next day's document has Breakfast, "t" goes quiet, which shows that "t" looks
        // at tomorrow's document.
        db.collection("menus").document(id.format(day.getTime())).set(Collections.singletonMap("Breakfast", "Poha"));
        assertFalse(rings("t"));
        // Offline, "l" rings even though its entry exists, so a failed lookup leads to ringing.
        setOnline(false);
        assertTrue(rings("l"));
    }
}
