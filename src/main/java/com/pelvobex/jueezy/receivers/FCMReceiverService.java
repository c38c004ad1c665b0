/*
 * Handles incoming Firebase Cloud Messaging data messages. Depending on a numeric type field, it
 * shows a notification, records a block status, or records an available update. A message is
 * dropped unless the local profile has been saved and its targetVersionCode is at least 40.
 * General messages carry a Base64-encoded JSON Message whose recipient bit mask and course list
 * are matched against the stored profile; personal and block messages are matched by email in the
 * "for" field. showNotification creates the channel once, logs an analytics event, posts the
 * notification with up to two link buttons, and saves the raw message through
 * PreferenceRepository.
 */
package com.pelvobex.jueezy.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.pelvobex.jueezy.NotificationsActivity;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.models.Message;
import com.pelvobex.jueezy.models.MessageRecipient;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class FCMReceiverService extends FirebaseMessagingService {

    /**
     * Values of the message's "type" field; any other value matches no case and does nothing.
     */
    public static final int TYPE_GENERAL_NOTIFICATION = 0, TYPE_PERSONAL_NOTIFICATION = 1,
            TYPE_USER_BLOCK = 2, TYPE_UPDATE_AVAILABLE = 3;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        Log.v("RECEEIVED", remoteMessage.toString());

        // Matching needs the stored profile, so nothing is handled before it has been saved.
        if (!PreferenceRepository.isOneTimeDone(getApplicationContext(), "isProfileSaved")) return;

        String targetVersionCode = remoteMessage.getData().get("targetVersionCode");
        if (targetVersionCode == null) return;
        // Integer.parseInt throws NumberFormatException on a non-numeric value, which is not
        // caught here; numbers below 40 end handling.
        if (40 > Integer.parseInt(targetVersionCode))
            return;

        String typeTxt = remoteMessage.getData().get("type");

        if (typeTxt == null) return;

        int type = Integer.parseInt(typeTxt);

        switch (type) {

            case TYPE_GENERAL_NOTIFICATION:

                if (remoteMessage.getData().get("msg") == null) return;

                // The payload is Base64 text whose decoded bytes form the JSON of a Message,
                // turned into a String with the platform default charset.
                String decodedMsg = new String(Base64.decode(remoteMessage.getData().get("msg"), Base64.DEFAULT));

                if (isMessageForMe(decodedMsg))
                    showNotification(decodedMsg);

                break;

            case TYPE_PERSONAL_NOTIFICATION:

                if (remoteMessage.getData().get("for") == null ||
                        remoteMessage.getData().get("msg") == null) return;

                String decodedPersonalMsg = new String(Base64.decode(remoteMessage.getData().get("msg"), Base64.DEFAULT));

                // Only the "for" field is checked here, not the message's recipient bit mask.
                if (isPersonalMessageForMe(remoteMessage.getData().get("for")))
                    showNotification(decodedPersonalMsg);

                break;

            case TYPE_USER_BLOCK:

                if (remoteMessage.getData().get("for") == null ||
                        remoteMessage.getData().get("status") == null) return;

                // parseBoolean yields false for anything but "true" in any letter case.
                boolean isUserBlocked = Boolean.parseBoolean(remoteMessage.getData().get("status"));

                String username = remoteMessage.getData().get("for");

                // The flag is written only when the address matches this user.
                if (isPersonalMessageForMe(username)) {
                    PreferenceRepository
                            .getPrefs(getApplicationContext())
                            .edit()
                            .putBoolean("isUserBlocked", isUserBlocked)
                            .apply();
                }
                break;
            case TYPE_UPDATE_AVAILABLE:

                if (remoteMessage.getData().get("version_code") == null) return;

                // A non-numeric version_code throws NumberFormatException; the "msg" stored with
                // it is null when that field is absent.
                int version_code = Integer.parseInt(remoteMessage.getData().get("version_code"));

                PreferenceRepository.getPrefs(this).edit()
                        .putInt("update_version_code", version_code)
                        .putString("update_msg", remoteMessage.getData().get("msg"))
                        .apply();
        }
    }

    private boolean isPersonalMessageForMe(String email) {
        Log.v("MyDebug", "email: " + email);
        if (!PreferenceRepository.isOneTimeDone(getApplicationContext(), "isProfileSaved"))
            return false;

        Profile me = PreferenceRepository.getProfile(getApplicationContext());

        Log.v("MyDebug", "email: " + me.getEmail() + "result: " + (me != null && email.contains(me.getEmail())));

        return me != null && email.contains(me.getEmail());
    }

    private boolean isMessageForMe(String message) {
        if (!PreferenceRepository.isOneTimeDone(getApplicationContext(), "isProfileSaved"))
            return false;

        // Parses the decoded JSON again only to read its recipient, which supplies the selection
        // bit mask and the course list.
        MessageRecipient messageRecipient = new Gson().fromJson(message, Message.class).getMessageRecipient();

        Profile profile = PreferenceRepository.getProfile(getApplicationContext());

        if (profile == null || profile.getRole() == null) return false;

        int profileHash = profile.toProfileHash();
        int entitiesHash = messageRecipient.getSelectionHash();

        // A bit stays set only where the profile's mask and the message's selection mask both have
        // it.
        int relationHash = profileHash & entitiesHash;

        // Left-pads to 30 binary digits, so for values below 2^30 the highest bit is the first
        // character and the groups below line up with fixed bit positions.
        String bitsAsString = Strings.padStart(Integer.toBinaryString(relationHash), 30, '0');

        // Splits the 30 bits into groups of 15, 5, 5, 3 and 2 from the high end; the message
        // applies only if every group has at least one shared bit. For example, sharing bits in
        // every group except the last gives a last substring of "00", so the result is false.
        if (bitsAsString.substring(0, 15).contains("1") &&
                bitsAsString.substring(15, 20).contains("1") &&
                bitsAsString.substring(20, 25).contains("1") &&
                bitsAsString.substring(25, 28).contains("1") &&
                bitsAsString.substring(28).contains("1")) {
            // Anyone not in the "Student" role qualifies once the bits match; a student also needs
            // the message to list "ALL" or their own course.
            if (!profile.getRole().equals("Student"))
                return true;
            else
                return messageRecipient.getCourses().contains("ALL") ||
                        messageRecipient.getCourses().contains(profile.getCourse());
        } else
            return false;
    }

    private void showNotification(String message) {
        Log.v("MyDebug", "came!");
        // The flag is written before the channel is created, so creation is attempted once per
        // stored flag; the "notifications" id must match channelId below.
        if (!PreferenceRepository.isOneTimeDone(getApplicationContext(), "isNotificationChannelCreated")) {
            PreferenceRepository.logOneTimeDone(getApplicationContext(), "isNotificationChannelCreated");
            createNotificationChannel();
        }

        Message m = new Gson().fromJson(message, Message.class);

        Bundle bundle = new Bundle();

        Profile profile = PreferenceRepository.getProfile(this);

        bundle.putString("person", profile.getEmail() + ":" + profile.getName());
        // The analytics event carries the user's email and name, the first word of the title
        // followed by "...", and today's date.
        bundle.putString("msg", m.getTitle().split(" ")[0] + "...");
        bundle.putString("date", new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime()));

        FirebaseAnalytics.getInstance(this).logEvent("notification" , bundle);

        Intent resultIntent = new Intent(this, NotificationsActivity.class);
        resultIntent.putExtra("isFromNotification", true);
        resultIntent.putExtra("message", message);
        // CLEAR_TASK takes effect only together with NEW_TASK; together they clear any existing
        // task of the activity before it opens.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code comes from the message, so each notification opens its own message.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, message.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "notifications";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_general_notifications)
                .setContentTitle(m.getNotificationTitle())
                .setContentText(m.getNotificationBody())
                .setColor(getResources().getColor(R.color.notification))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(m.getNotificationBody()));

        PendingIntent intent1, intent2;

        // Each button opens its URL with ACTION_VIEW. Both use request code 0, but they stay
        // separate PendingIntents because intent matching compares the data URI. An empty button
        // text skips that action.
        if (!m.getPositiveBtnTxt().equals("")) {
            intent1 = PendingIntent.getActivity(this, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(m.getAction1())), 0);

            notificationBuilder.addAction(R.drawable.ic_web, m.getPositiveBtnTxt(), intent1);
        }

        if (!m.getNegativeBtnTxt().equals("")) {
            intent2 = PendingIntent.getActivity(this, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(m.getAction2())), 0);

            notificationBuilder.addAction(R.drawable.ic_web, m.getNegativeBtnTxt(), intent2);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Random random = new Random();
        // A random id from 0 to 9999 lets notifications stack; a repeated id replaces the one
        // already shown.
        int notificationId = random.nextInt(10000);

        notificationManager.notify(notificationId, notificationBuilder.build());

        PreferenceRepository.saveNewNotification(getApplicationContext(), message);

    }

    /**
     * Builds the "notifications" channel with default importance, a vibration pattern and the
     * default notification sound; below API 26 nothing happens.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "notifications";
            String desc = "This is the main channel for notifications.";
            String channelName = "General Announcement Notifications";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(desc);
            // Vibration patterns alternate off and on times in milliseconds: start at once,
            // vibrate 500 ms, then pause 1000 ms.
            channel.setVibrationPattern(new long[]{0, 500, 1000});
            AudioAttributes.Builder attrs = new AudioAttributes.Builder();
            attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs.build());
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
