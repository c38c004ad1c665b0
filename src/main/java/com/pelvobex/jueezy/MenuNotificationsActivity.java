/*
 * Lets the user pick a lead time of 5 to 30 minutes before each fixed meal time for notifications,
 * stored as interval in the com.pelvobex.jueezy_preferences file. The nested
 * NotifPreferenceFragment turns each of the switches b2, l2, r2 and d2 into a daily repeating
 * alarm for AlarmReceiver, or cancels that alarm. A new interval makes refreshAlarms cancel all
 * four alarms and register the enabled ones again. Both places build the broadcast with a request
 * code and type extra equal to the meal index 0 to 3, so a later cancel matches the alarm set
 * earlier.
 */
package com.pelvobex.jueezy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.pelvobex.jueezy.receivers.AlarmReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MenuNotificationsActivity extends AppCompatActivity {

    /**
     * The summary reads, for example, Send me notifications 10 minutes prior to scheduled meal
     * time, TAP TO CHANGE.
     */
    private static final String SUMMARY_PREFIX = "Send me notifications ";
    private static final String SUMMARY_SUFFIX = " minutes prior to scheduled meal time, TAP TO CHANGE.";

    private LinearLayout intervalSelector;
    private TextView intervalSummary;

    /**
     * Base times per meal index: 0 at 7:30, 1 at 11:30, 2 at 17:00 and 3 at 19:30. Each alarm is
     * set interval minutes earlier, so index 1 with interval 10 fires at 11:20, and index 0 with
     * the maximum of 30 fires at 7:00.
     */
    private static final int BF_HOUR = 7, BF_MIN = 30;
    private static final int L_HOUR = 11, L_MIN = 30;
    private static final int R_HOUR = 17, R_MIN = 0;
    private static final int D_HOUR = 19, D_MIN = 30;
    /**
     * Must be the file the preference screen saves its switches to, since refreshAlarms reads b2,
     * l2, r2 and d2 from it.
     */
    SharedPreferences sharedPreferences;
    /**
     * Lead time in minutes; 5 until retrieveSavedPrefs loads the saved value.
     */
    int interval = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout is inflated with night resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        setContentView(R.layout.activity_notifs_user);

        // assignVariables must run first, because retrieveSavedPrefs and the click handler use the
        // preference file and the views it looks up.
        assignVariables();
        retrieveSavedPrefs();
        configureClickEvent();
        loadAds();
    }

    private void loadAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // On a load failure the banner is set to GONE, so it leaves no empty space.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the value in the field as well as showing it, keeping the field and the summary text
     * in step.
     */
    private void updateIntervalSummary(int interval) {
        this.interval = interval;
        intervalSummary.setText(SUMMARY_PREFIX + this.interval + SUMMARY_SUFFIX);
    }

    private void retrieveSavedPrefs() {
        // Falls back to 5 minutes, the lower limit the dialog accepts, when nothing has been saved
        // yet.
        interval = sharedPreferences.getInt("interval", 5);
        updateIntervalSummary(interval);
    }

    private void assignVariables() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        intervalSelector = findViewById(R.id.interval_selector);
        intervalSummary = findViewById(R.id.interval_summary);

        sharedPreferences = getSharedPreferences("com.pelvobex.jueezy_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each tap builds and shows a new dialog. Its set button validates the typed number; if the
     * number is accepted, it closes the dialog, saves the value and rebuilds the alarms.
     */
    private void configureClickEvent() {
        /*
        Update interval
        Cancel Existing Alarms
        Re register Alarms

         */
        intervalSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MenuNotificationsActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_custom_view, null);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setView(dialogView);

                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();

                final EditText editText = dialogView.findViewById(R.id.et_name);

                dialogView.findViewById(R.id.dialog_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String val = editText.getText().toString();

                        // Blank or whitespace-only input is rejected before parsing, and the
                        // dialog stays open.
                        if (val.trim().length() == 0) {
                            Toast.makeText(MenuNotificationsActivity.this, "Please enter a number first!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int interval;
                        try {
                            interval = Integer.parseInt(val.trim());
                        } catch (NumberFormatException e) {
                            // Too large for an int: it gets the limits message below.
                            interval = 0;
                        }
                        // Both limits are inclusive. Any other number, including the 0 set on a
                        // parse failure, keeps the dialog open and clears the field for another
                        // try.
                        if (interval >= 5 && interval <= 30) {
                            dialog.dismiss();
                            Toast.makeText(MenuNotificationsActivity.this, "You chose " + interval + " minutes.", Toast.LENGTH_SHORT).show();
                            updateIntervalSummary(interval);
                            // Saved for setAlarm and the next launch; refreshAlarms receives the
                            // value as a parameter and reads only the switch states from the file.
                            sharedPreferences.edit().putInt("interval", interval).apply();
                            refreshAlarms(interval);
                        } else {
                            Toast.makeText(MenuNotificationsActivity.this, "Please mind the given limits!", Toast.LENGTH_SHORT).show();
                            editText.setText("");
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds every meal alarm with lead time interval. Alarms are cancelled first so that a
     * switched-off meal or an old lead time leaves nothing behind.
     */
    private void refreshAlarms(int interval) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        //Cancel ALL alarms first
        for (int i = 0; i < 4; i++) {
            // Each cancel rebuilds the same receiver, request code and extra that the
            // registrations use. AlarmManager matches the pending intent by intent filter and
            // request code, so the matching alarm is removed.
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("type", i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }

        // Switch states in meal index order; a switch that was never stored counts as off.
        List<Boolean> states = new ArrayList<>(Arrays.asList(
                sharedPreferences.getBoolean("b2", false),
                sharedPreferences.getBoolean("l2", false),
                sharedPreferences.getBoolean("r2", false),
                sharedPreferences.getBoolean("d2", false)
        ));

        //Register recurring alarms for time in registry
        for (int i = 0; i < states.size(); i++) {
            //Register only those for which it was turned on!
            if (states.get(i)) {
                //Register now!
                int hour = 0;
                int min = 0;
                if (i == 0) {
                    hour = BF_HOUR;
                    // A negative minute is normalised by the lenient Calendar. For example,
                    // refreshment at 17:00 with interval = 5 gives minute -5, which becomes 16:55.
                    min = BF_MIN - interval;
                } else if (i == 1) {
                    hour = L_HOUR;
                    min = L_MIN - interval;
                } else if (i == 2) {
                    hour = R_HOUR;
                    min = R_MIN - interval;
                } else if (i == 3) {
                    hour = D_HOUR;
                    min = D_MIN - interval;
                } else {
                    return;
                }

                Calendar startCal = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                startCal.set(Calendar.HOUR_OF_DAY, hour);
                startCal.set(Calendar.MINUTE, min);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);

                // A start time already past today moves to the same time tomorrow, so the first
                // alarm does not fire at once.
                if (startCal.getTimeInMillis() < calendar.getTimeInMillis()) {
                    startCal.add(Calendar.DATE, 1); //Tomorrow
                }

                Intent intent = new Intent(this, AlarmReceiver.class);
                intent.putExtra("type", i);
                // With an equal pending intent, setting an alarm replaces the earlier one for that
                // index instead of adding a second. FLAG_UPDATE_CURRENT refreshes its extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Set with a repeat interval of one day
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        startCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        pendingIntent);
            }
        }
    }

    /**
     * Preference screen built from R.xml.menu_notifications. Each of the four switches calls
     * setAlarm with its new value and meal index, and returning true lets the preference store the
     * new state.
     */
    public static class NotifPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.menu_notifications);

            findPreference("b2").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm((boolean) newValue, 0);
                    return true;
                }
            });

            findPreference("l2").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm((boolean) newValue, 1);
                    return true;
                }
            });

            findPreference("r2").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm((boolean) newValue, 2);
                    return true;
                }
            });

            findPreference("d2").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlarm((boolean) newValue, 3);
                    return true;
                }
            });
        }

        /**
         * Reads the saved lead time, defaulting to 5 as the activity does, and derives the start
         * time from the same constants. An index outside 0 to 3 returns without touching any
         * alarm. Turning a switch off only cancels that index's alarm.
         */
        void setAlarm(boolean isOn, int type) {
            SharedPreferences prefs = getActivity().getSharedPreferences("com.pelvobex.jueezy_preferences", Context.MODE_PRIVATE);
            int interval = prefs.getInt("interval", 5);

            int hour = 0;
            int min = 0;
            if (type == 0) {
                hour = BF_HOUR;
                min = BF_MIN - interval;
            } else if (type == 1) {
                hour = L_HOUR;
                min = L_MIN - interval;
            } else if (type == 2) {
                hour = R_HOUR;
                min = R_MIN - interval;
            } else if (type == 3) {
                hour = D_HOUR;
                min = D_MIN - interval;
            } else {
                return;
            }

            if (isOn) {
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                Calendar startCal = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                startCal.set(Calendar.HOUR_OF_DAY, hour);
                startCal.set(Calendar.MINUTE, min);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);

                // Example: with interval 5, index 3 targets 19:25; if this runs at 20:00, that
                // time has passed and the first alarm is set for 19:25 tomorrow.
                if (startCal.getTimeInMillis() < calendar.getTimeInMillis()) {
                    startCal.add(Calendar.DATE, 1); //Tomorrow
                }

                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.putExtra("type", type);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), type, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Set with a repeat interval of one day
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        startCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        pendingIntent);

            } else {
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.putExtra("type", type);
                // Cancelling needs only an equal pending intent, rebuilt here with the receiver,
                // request code and extra used when setting.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
