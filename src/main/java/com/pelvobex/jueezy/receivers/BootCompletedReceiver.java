/*
 * Reschedules the app's daily alarms after the device boots, since alarms registered with
 * AlarmManager do not survive a reboot. onReceive reacts only to the boot broadcast and runs
 * setUserAlarms and then setAdminAlarms, which both read on/off flags from the same private
 * preferences file. User alarms go to AlarmReceiver with an integer type and fire a user-chosen
 * number of minutes before fixed base times. Admin alarms go to AdminAlarmReceiver with a letter
 * type, each at its own fixed time. Each alarm's first trigger moves to tomorrow when today's time
 * has already passed, and the alarm then repeats once per day.
 */
package com.pelvobex.jueezy.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Base times for the four user alarms on a 24-hour clock; setUserAlarms subtracts the
     * preference interval from each minute value.
     */
    private static final int B_MIN = 30, B_HOUR = 7;
    private static final int L_MIN = 30, L_HOUR = 11;
    private static final int R_MIN = 00, R_HOUR = 17;
    private static final int D_MIN = 30, D_HOUR = 19;

    /**
     * Times for the five admin alarms used by setAlarm. Each is one hour before the matching user
     * base time, except T, which has no user counterpart.
     */
    private static final int B_MIN2 = 30, B_HOUR2 = 6;
    private static final int L_MIN2 = 30, L_HOUR2 = 10;
    private static final int R_MIN2 = 00, R_HOUR2 = 16;
    private static final int D_MIN2 = 30, D_HOUR2 = 18;
    private static final int T_MIN2 = 30, T_HOUR2 = 23;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast reaching this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            setUserAlarms(context);
            setAdminAlarms(context);
        }
    }

    private void setAdminAlarms(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.pelvobex.jueezy_preferences", Context.MODE_PRIVATE);

        // Request codes 0 to 4 keep each admin alarm's PendingIntent distinct from the others.
        if (preferences.getBoolean("b", false)) setAlarm("b", 0, context);
        if (preferences.getBoolean("l", false)) setAlarm("l", 1, context);
        if (preferences.getBoolean("r", false)) setAlarm("r", 2, context);
        if (preferences.getBoolean("d", false)) setAlarm("d", 3, context);
        if (preferences.getBoolean("t", false)) setAlarm("t", 4, context);

    }

    void setAlarm(String type, int requestCode, Context context) {

        int hour = 0, minute = 0;

        switch (type) {
            case "b":
                hour = B_HOUR2;
                minute = B_MIN2;
                break;
            case "l":
                hour = L_HOUR2;
                minute = L_MIN2;
                break;
            case "r":
                hour = R_HOUR2;
                minute = R_MIN2;
                break;
            case "d":
                hour = D_HOUR2;
                minute = D_MIN2;
                break;
            case "t":
                hour = T_HOUR2;
                minute = T_MIN2;
                break;
            // An unknown type schedules nothing.
            default:
                return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();

        Calendar current = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // AlarmManager fires a past trigger time at once, so a time already gone today moves to
        // the same time tomorrow. For example, booting at 08:00 puts the 06:30 "b" alarm at 06:30
        // the next day.
        if (calendar.getTimeInMillis() < current.getTimeInMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent = new Intent(context, AdminAlarmReceiver.class);
        intent.setAction("com.pelvobex.ADMIN_ALARM");
        intent.putExtra("type", type);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent instead of creating
        // a second one. These intents have their own action and target receiver, so sharing
        // request codes 0 to 3 with the user alarms does not make the two sets match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    private void setUserAlarms(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("com.pelvobex.jueezy_preferences", Context.MODE_PRIVATE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancels user alarms with request codes 0 to 3 first. The cancel intent must match the
        // scheduling intent (same receiver, no action, same code) for the system to find it;
        // extras are not part of the match.
        for (int i = 0; i < 4; i++) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("type", i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }

        List<Boolean> alarmsEnabled = new ArrayList<>(Arrays.asList(
                preferences.getBoolean("b2", false),
                preferences.getBoolean("l2", false),
                preferences.getBoolean("r2", false),
                preferences.getBoolean("d2", false)
        ));

        // Minutes subtracted from each base time; the default is 5 when the preference has never
        // been set.
        int interval = preferences.getInt("interval", 5);

        for (int i = 0; i < alarmsEnabled.size(); i++) {
            if (alarmsEnabled.get(i)) {

                int hour = 0, minute = 0;

                switch (i) {
                    case 0:
                        hour = B_HOUR;
                        minute = B_MIN - interval;
                        break;
                    case 1:
                        hour = L_HOUR;
                        minute = L_MIN - interval;
                        break;
                    case 2:
                        hour = R_HOUR;
                        // A minute below zero is normalized by the lenient Calendar into the
                        // previous hour. With interval 5, R gives minute -5 at hour 17, which
                        // becomes 16:55.
                        minute = R_MIN - interval;
                        break;
                    case 3:
                        hour = D_HOUR;
                        minute = D_MIN - interval;
                        break;
                }

                Calendar calendar = Calendar.getInstance();

                Calendar current = Calendar.getInstance();

                // With setInexactRepeating(), you have to use one of the AlarmManager interval
                // constants--in this case, AlarmManager.INTERVAL_DAY.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if (calendar.getTimeInMillis() < current.getTimeInMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("type", i);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                        i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntent);
            }
        }
    }
}
