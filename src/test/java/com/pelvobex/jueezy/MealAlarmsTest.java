/*
 * Tests the meal notification settings screen, the notification AlarmReceiver posts, and alarms
 * re-armed after boot, through Robolectric's shadow AlarmManager and NotificationManager. Before
 * each test the default time zone is saved, a student profile is stored and the zone is shifted so
 * the local clock reads noon; the After method restores the zone. alarms reduces every scheduled
 * alarm to a sortable string and checks it repeats daily, tapSwitch clicks a preference by key,
 * and enterLeadTime types into the lead-time dialog and presses set. Switch states and the lead
 * time are read from the app's default preferences file.
 */
package com.pelvobex.jueezy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvobex.jueezy.receivers.AlarmReceiver;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.pelvobex.jueezy.MenuTest.at;
import static com.pelvobex.jueezy.MenuTest.day;
import static com.pelvobex.jueezy.MenuTest.seedMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Meal notification settings, the meal alarm's notification and re-arming after boot. */
public class MealAlarmsTest extends AppTestBase {

    /**
     * Saved because at changes the JVM-wide default zone, which would otherwise leak into later
     * tests.
     */
    private TimeZone zone;

    @Before
    public void signedInStudentAtNoon() {
        zone = TimeZone.getDefault();
        saveStudentProfile("asha@example.com");
        // At noon breakfast and lunch have passed while the later meals are still ahead today.
        at(12);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Each scheduled alarm as "receiver type day time", sorted; all must repeat daily on RTC_WAKEUP. */
    private List<String> alarms() {
        List<String> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // These assertions run on every call, so every alarm a test inspects is checked for
            // daily repetition and wake-up type.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            String receiver = intent.getComponent().getClassName();
            // Keeps the receiver's simple class name, the type extra and the trigger time
            // formatted in the default zone, so the time reads as the local clock set by at, e.g.
            // AlarmReceiver 2 followed by today's date and 16:55.
            found.add(receiver.substring(receiver.lastIndexOf('.') + 1) + " " + intent.getExtras().get("type") + " "
                    + new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date(alarm.triggerAtTime)));
        }
        // Sorting removes any dependence on scheduling order; AdminAlarmReceiver sorts before
        // AlarmReceiver, and within a receiver the type comes before the date.
        Collections.sort(found);
        return found;
    }

    private MenuNotificationsActivity openSettings() {
        MenuNotificationsActivity activity = Robolectric.buildActivity(MenuNotificationsActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps the meal's switch in the preference list. */
    private static void tapSwitch(MenuNotificationsActivity activity, String key) {
        PreferenceFragment prefs = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.notif_prefs);
        ListView list = prefs.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // A list item click reaches the preference as a tap would, toggling the switch.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
    }

    private static void enterLeadTime(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.et_name)).setText(text);
        dialog.findViewById(R.id.dialog_set).performClick();
    }

    @Test
    public void mealSwitchesSetAndCancelDailyAlarmsBeforeMealTime() {
        MenuNotificationsActivity activity = openSettings();
        // Keys and types as these tests show them: b2 is type 0 at 07:30, l2 type 1 at 11:30, r2
        // type 2 at 17:00 and d2 type 3 at 19:30.
        tapSwitch(activity, "b2");
        tapSwitch(activity, "r2");
        tapSwitch(activity, "l2");
        // Breakfast 07:30 and lunch 11:30 have passed at noon, so they start tomorrow; 17:00 less 5 is 16:55.
        assertEquals(Arrays.asList("AlarmReceiver 0 " + day(1) + " 07:25", "AlarmReceiver 1 " + day(1) + " 11:25",
                "AlarmReceiver 2 " + day(0) + " 16:55"), alarms());

        // A second tap on the lunch switch turns it off and cancels only its alarm.
        tapSwitch(activity, "l2");
        assertEquals(Arrays.asList("AlarmReceiver 0 " + day(1) + " 07:25", "AlarmReceiver 2 " + day(0) + " 16:55"), alarms());
        assertTrue(app.getSharedPreferences("com.pelvobex.jueezy_preferences", Context.MODE_PRIVATE).getBoolean("r2", false));
        assertFalse(app.getSharedPreferences("com.pelvobex.jueezy_preferences", Context.MODE_PRIVATE).getBoolean("l2", true));
    }

    @Test
    public void leadTimeIsCheckedShownAndReRegistersTheSwitchedOnAlarms() {
        Intent fromHome = shadowOf(MenuTest.tapFeature("MENU NOTIFICATIONS")).getNextStartedActivity();
        MenuNotificationsActivity activity = Robolectric.buildActivity(MenuNotificationsActivity.class, fromHome).setup().get();
        idle();
        TextView summary = activity.findViewById(R.id.interval_summary);
        assertEquals("Send me notifications 5 minutes prior to scheduled meal time, TAP TO CHANGE.", summary.getText().toString());
        tapSwitch(activity, "b2");
        tapSwitch(activity, "d2");

        activity.findViewById(R.id.interval_selector).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A blank entry counts as no number.
        enterLeadTime(dialog, " ");
        assertEquals("Please enter a number first!", ShadowToast.getTextOfLatestToast());
        // 4 and 31 fall just outside the range that 5, the default, and 30 lie in; 99999999999 is
        // beyond the int maximum 2147483647 and must still give the limits message.
        for (String outOfRange : new String[]{"4", "31", "99999999999"}) {
            enterLeadTime(dialog, outOfRange);
            assertEquals("Please mind the given limits!", ShadowToast.getTextOfLatestToast());
            // Each rejected entry clears the field.
            assertEquals("", ((EditText) dialog.findViewById(R.id.et_name)).getText().toString());
        }
        assertTrue(dialog.isShowing());
        // The rejected entries leave the dialog open and both alarms at the 5-minute lead.
        assertEquals(Arrays.asList("AlarmReceiver 0 " + day(1) + " 07:25", "AlarmReceiver 3 " + day(0) + " 19:25"), alarms());

        enterLeadTime(dialog, "30");
        assertEquals("You chose 30 minutes.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("Send me notifications 30 minutes prior to scheduled meal time, TAP TO CHANGE.", summary.getText().toString());
        // With a 30-minute lead, 07:30 minus 30 is 07:00 and 19:30 minus 30 is 19:00, so setting
        // the lead time re-registers each switched-on alarm.
        assertEquals(Arrays.asList("AlarmReceiver 0 " + day(1) + " 07:00", "AlarmReceiver 3 " + day(0) + " 19:00"), alarms());

        // A switch turned on later, and the screen opened again, use the stored lead time.
        tapSwitch(activity, "r2");
        // 17:00 minus the stored 30 minutes gives 16:30.
        assertTrue(alarms().contains("AlarmReceiver 2 " + day(0) + " 16:30"));
        assertEquals("Send me notifications 30 minutes prior to scheduled meal time, TAP TO CHANGE.",
                ((TextView) openSettings().findViewById(R.id.interval_summary)).getText().toString());
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void mealAlarmPostsTodaysMenuAndTheNotificationOpensIt() {
        // The last comma-separated entry is not shown as an item: the notification lists three
        // items and the chips below hold the same three.
        seedMenu(0, "Lunch", "Rice,Dal,Curd,mess@example.com");
        tapSwitch(openSettings(), "l2");
        // Only the lunch switch is on, so the one scheduled alarm is lunch.
        ShadowAlarmManager.ScheduledAlarm lunch = alarmManager().getScheduledAlarms().get(0);
        alarmManager().fireAlarm(lunch);
        idle();

        // Notification ids in these tests are 100 plus the meal type, so lunch, type 1, posts id
        // 101.
        Notification notification = shadowOf(notifications(app)).getNotification(101);
        assertEquals("It's Lunch time!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Here you go! Today's menu includes Rice, Dal, Curd", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("menu_notifications", notification.getChannelId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Starting MainActivity with the notification's saved intent opens the menu, and back then
        // returns to the home fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle();
        assertEquals(Arrays.asList("Rice", "Dal", "Curd"), MenuTest.chips(MenuTest.content(main), R.id.lunch_view));
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    private void deliverMealAlarm(int type) {
        // Sends the broadcast straight to AlarmReceiver with the meal type, without going through
        // AlarmManager.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("type", type));
        idle();
    }

    @Test
    public void mealAlarmFallsBackWhenTheMenuIsMissingOrOfflineAndStaysQuietForABlockedUser() {
        String notUploaded = "Sorry Menu has not been uploaded yet. Try Opening the app by tapping here after some time.";
        deliverMealAlarm(0);
        assertEquals(notUploaded, shadowOf(notifications(app)).getNotification(100).extras.getString(Notification.EXTRA_TEXT));

        // Today's document has no Dinner field and a Refreshment field holding only the last
        // entry, so types 3 and 2 both get the not-uploaded text.
        seedMenu(0, "Lunch", "Rice,Dal,mess@example.com", "Refreshment", "mess@example.com");
        deliverMealAlarm(3);
        assertEquals("It's Dinner time!", shadowOf(notifications(app)).getNotification(103).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(notUploaded, shadowOf(notifications(app)).getNotification(103).extras.getString(Notification.EXTRA_TEXT));
        deliverMealAlarm(2);
        assertEquals(notUploaded, shadowOf(notifications(app)).getNotification(102).extras.getString(Notification.EXTRA_TEXT));

        goOffline();
        deliverMealAlarm(1);
        assertEquals("Food Menu can't be fetched as it seems like you are offline.\nTap here to open the app and see the menu.",
                shadowOf(notifications(app)).getNotification(101).extras.getString(Notification.EXTRA_TEXT));

        // Clearing first means the null check below can pass only if the blocked user gets no new
        // notification.
        notifications(app).cancelAll();
        PreferenceRepository.setBoolean(app, "isUserBlocked", true);
        deliverMealAlarm(1);
        assertNull(shadowOf(notifications(app)).getNotification(101));
    }

    @Test
    public void bootRearmsTheSwitchedOnUserAndAdminAlarms() {
        // User switches b2 and r2 on and l2 off with a 10-minute lead; admin keys b and t on, d
        // off.
        app.getSharedPreferences("com.pelvobex.jueezy_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("b2", true).putBoolean("r2", true).putBoolean("l2", false).putInt("interval", 10)
                .putBoolean("b", true).putBoolean("t", true).putBoolean("d", false).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // 07:30 minus 10 is 07:20 and 17:00 minus 10 is 16:50; the admin b alarm at 06:30 has
        // passed at noon so it starts tomorrow, t at 23:30 is still today, and the switched-off
        // keys get none.
        assertEquals(Arrays.asList("AdminAlarmReceiver b " + day(1) + " 06:30", "AdminAlarmReceiver t " + day(0) + " 23:30",
                "AlarmReceiver 0 " + day(1) + " 07:20", "AlarmReceiver 2 " + day(0) + " 16:50"), alarms());

        // The settings screen reaches the same alarms: switching breakfast off cancels the re-armed one.
        MenuNotificationsActivity activity = openSettings();
        tapSwitch(activity, "b2");
        assertFalse(alarms().contains("AlarmReceiver 0 " + day(1) + " 07:20"));
        assertEquals(3, alarms().size());
    }
}
