/*
 * Stores the user profile, flags and a list of received notifications in the "general"
 * SharedPreferences file, through static helpers that each take a Context. The profile is kept as
 * one Gson JSON string. Flags are booleans under caller-supplied tags. Notifications are one
 * string of JSON messages joined by "###". Writes use apply, so they reach disk asynchronously,
 * but reads in the same process see the new value at once.
 */
package com.pelvobex.jueezy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvobex.jueezy.models.Message;
import com.pelvobex.jueezy.models.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;

public class PreferenceRepository {

    public static final String IS_PROFILE_SAVED = "isProfileSaved";
    public static final String IS_LOGGED_IN = "isLoggedIn";
    public static final String IS_INTRO_SHOWN = "isIntro-3.0-Shown";

    public static final String IS_DARK_MODE_ENABLED = "isDarkModeEnabled";
    /**
     * getBoolean does not read this constant; it separately gives IS_DARK_MODE_ENABLED a default
     * of true, so the two must be kept in step.
     */
    public static final boolean DEFAULT_DARK_MODE = true;
    public static final String IS_NOTIFICATION_CHANNEL_CREATED = "isNotificationChannelCreated";

    /**
     * Saving a profile also sets IS_LOGGED_IN to true in the same edit.
     */
    public static void saveProfile(Context context, Profile profile) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String profileString = new Gson().toJson(profile);
        editor.putString("profile", profileString);
        editor.putBoolean(IS_LOGGED_IN, true);
        editor.apply();
    }

    public static Profile getProfile(Context context) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        // Returns null when no profile has been saved; otherwise parses the stored JSON back into
        // a Profile.
        if (pref.contains("profile"))
            return new Gson().fromJson(pref.getString("profile", null), Profile.class);
        return null;
    }

    public static void logOneTimeDone(Context context, String tag) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        pref.edit().putBoolean(tag, true).apply();
    }

    /**
     * Pairs with logOneTimeDone: a tag that was never logged reads as false.
     */
    public static boolean isOneTimeDone(Context context, String tag) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        return pref.getBoolean(tag, false);
    }

    public static void saveNewNotification(Context context, String notificationMessageString) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        String joinedNotifications = pref.getString("notifications", "");
        if(joinedNotifications == null)
            joinedNotifications = "";

        // Appends with "###" between entries, so saving A then B stores "A###B". A message string
        // must not itself contain "###", or it will be split into pieces on read.
        joinedNotifications = joinedNotifications.equals("") ? notificationMessageString : (joinedNotifications + "###" + notificationMessageString);
        pref.edit().putString("notifications", joinedNotifications).apply();
    }

    public static List<Message> getAllNotifications(Context context) {
        List<Message> notifications = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        String joinedNotifications = pref.getString("notifications", "");
        if(joinedNotifications == null || joinedNotifications.equals(""))
            return new ArrayList<>();
        List<String> notificationStringsList = new ArrayList<>(Arrays.asList(joinedNotifications.split("###")));
        // Walks the list backwards so the newest notification comes first: for "A###B" the result
        // is B, then A.
        for(int i=notificationStringsList.size()-1;i>=0;i--)
            notifications.add(new Gson().fromJson(notificationStringsList.get(i), Message.class));
        return notifications;
    }

    public static void deleteNotification(Context context, String notification) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        String joinedNotifications = pref.getString("notifications", "");
        if(joinedNotifications == null || joinedNotifications.equals(""))
            return;
        List<String> notificationStringsList = new ArrayList<>(Arrays.asList(joinedNotifications.split("###")));
        // Removes only the first exact match of the string, so the caller must pass the same JSON
        // text that was saved. A duplicate copy stays behind.
        notificationStringsList.remove(notification);
        joinedNotifications = TextUtils.join("###", notificationStringsList);
        pref.edit().putString("notifications", joinedNotifications).apply();
    }

    public static boolean getBoolean(Context context, String tag) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        // Unset tags default to false, except the dark-mode flag, which defaults to true.
        boolean defaultValue = tag.equals(IS_DARK_MODE_ENABLED);
        return pref.getBoolean(tag, defaultValue);
    }

    public static void setBoolean(Context context, String tag, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("general", MODE_PRIVATE);
        pref.edit().putBoolean(tag, value).apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("general", MODE_PRIVATE);
    }

}
