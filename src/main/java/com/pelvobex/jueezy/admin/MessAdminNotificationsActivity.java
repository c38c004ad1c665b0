/*
 * Lets an admin turn five daily alarms on or off, each sending a broadcast to AdminAlarmReceiver.
 * The activity inflates its layout and turns the up arrow into back navigation.
 * NotifPreferenceFragment loads the preference XML and gives each key "b", "l", "r", "d" and "t" a
 * change listener. Each listener calls setAlarm with its key, the new on/off state and a fixed
 * request code from 0 to 4. setAlarm takes a time of day for the key from the outer constants,
 * then schedules a repeating alarm or cancels the matching one.
 */
package com.pelvobex.jueezy.admin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.receivers.AdminAlarmReceiver;

import java.util.Calendar;

public class MessAdminNotificationsActivity extends AppCompatActivity {

    /**
     * Times of day in 24-hour form for each key's alarm: "b" 06:30, "l" 10:30, "r" 16:00, "d"
     * 18:30 and "t" 23:30. Only setAlarm reads them.
     */
    private static final int BF_HOUR = 6;
    private static final int BF_MIN = 30;
    private static final int L_HOUR = 10;
    private static final int L_MIN = 30;
    private static final int R_HOUR = 16;
    private static final int R_MIN = 0;
    private static final int D_HOUR = 18;
    private static final int D_MIN = 30;
    private static final int T_HOUR = 23;
    private static final int T_MIN = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_set_notifications);
        setup();
    }

    /**
     * Shows the up arrow in the action bar, which onOptionsItemSelected receives as
     * android.R.id.home and turns into a back press.
     */
    private void setup() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NotifPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML has to be loaded first, because findPreference below can only find keys that
            // this XML has added.
            addPreferencesFromResource(R.xml.admin_notifications);

            // Returning true lets the new value be saved. The cast assumes each of these keys
            // holds a boolean preference. Request codes 0 to 4 keep the five PendingIntents apart,
            // because all five share one action and target and their extras do not make the
            // intents differ.
            findPreference("b").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm("b", (boolean) newValue, 0);
                    return true;
                }
            });
            findPreference("l").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm("l", (boolean) newValue, 1);
                    return true;
                }
            });
            findPreference("r").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm("r", (boolean) newValue, 2);
                    return true;
                }
            });
            findPreference("d").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm("d", (boolean) newValue, 3);
                    return true;
                }
            });
            findPreference("t").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm("t", (boolean) newValue, 4);
                    return true;
                }
            });
        }

        /**
         * An unknown key returns before any AlarmManager work. The request code must be the one
         * used when the alarm was set, or the cancel branch will not match it.
         */
        void setAlarm(String meal, boolean set, int requestCode) {
            int hour, min;

            switch (meal) {
                case "b":
                    hour = BF_HOUR;
                    min = BF_MIN;
                    break;
                case "l":
                    hour = L_HOUR;
                    min = L_MIN;
                    break;
                case "r":
                    hour = R_HOUR;
                    min = R_MIN;
                    break;
                case "d":
                    hour = D_HOUR;
                    min = D_MIN;
                    break;
                case "t":
                    hour = T_HOUR;
                    min = T_MIN;
                    break;
                default:
                    return;
            }

            if (set) {
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                Calendar currentCalendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, min);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // A slot that has already passed today moves to tomorrow. For example, switching
                // on "l" (10:30) at 20:00 first fires at 10:30 the next day. A time exactly equal
                // to now is not moved.
                if (calendar.getTimeInMillis() < currentCalendar.getTimeInMillis())
                    calendar.add(Calendar.DATE, 1);
                Intent intent = new Intent(getActivity(), AdminAlarmReceiver.class);
                intent.setAction("com.pelvobex.ADMIN_ALARM");
                intent.putExtra("type", meal);
                // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this request code and
                // replaces its extras. Because setRepeating with the same PendingIntent replaces
                // the earlier schedule, switching on twice leaves a single alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP counts in wall-clock time and wakes the device; the alarm then
                // repeats every INTERVAL_DAY after the first trigger.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            } else {
                // Builds an intent equal to the scheduled one (same target, action and request
                // code) so that AlarmManager.cancel finds and removes that alarm.
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(getActivity(), AdminAlarmReceiver.class);
                intent.setAction("com.pelvobex.ADMIN_ALARM");
                intent.putExtra("type", meal);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
