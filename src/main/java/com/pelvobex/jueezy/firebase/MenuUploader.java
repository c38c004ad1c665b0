/*
 * Merges one meal type's item list into a shared JSON document kept at URL, and reports failures
 * as notifications. uploadMenu trims the list and stores the context, type and items in fields,
 * then fetchMenu sends a GET and reads result.lastUpdated. If that date is today's dd/MM/yy date,
 * the new list is added to the fetched object; otherwise a new object stamped with today's date is
 * started and earlier entries are dropped. upload POSTs the merged object to the same URL. An HTTP
 * failure or a JSON error in these steps calls notifyError, and a second uploadMenu call before
 * the callbacks finish overwrites the shared fields.
 */
package com.pelvobex.jueezy.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.utils.HttpHelper;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuUploader {

    // The "menuStoreUrl" system property points the store elsewhere, e.g. at a local stand-in.
    private String URL = System.getProperty("menuStoreUrl", "https://www.jsonstore.io/YOUR_JSONSTORE_TOKEN/menu");
    private String type;
    private String items;
    private Context context;

    public void uploadMenu(Context context, String type, String items) {
        // Drops everything from the last comma on, so "Idli, Dosa," becomes "Idli, Dosa". The
        // input must contain a comma, or substring(0, -1) throws StringIndexOutOfBoundsException.
        items = items.substring(0, items.lastIndexOf(','));
        this.context = context;
        this.type = type;
        this.items = items;
        fetchMenu();
    }

    private void fetchMenu() {
        new HttpHelper().sendHttpRequest(URL, "GET", new HttpHelper.Listener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The response must wrap the menu in a "result" object that contains
                    // lastUpdated, or a JSONException is thrown and reported through notifyError.
                    JSONObject res = jObj.getJSONObject("result");
                    String lastUpdated = res.getString("lastUpdated");
                    // On the same day the fetched object is reused, so lists already stored today
                    // for other types are kept. A different date starts the document over.
                    if (isTodaysDate(lastUpdated)) {
                        upload(res);
                    } else {
                        upload(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyError(e.toString());
                }
            }

            @Override
            public void onFailure(String error) {
                notifyError(error);
            }
        });
    }

    private void upload(JSONObject existing) throws JSONException {

        if (existing == null) {
            existing = new JSONObject();
            // Stamping a new document with today's date lets later uploads on the same day merge
            // into it.
            existing.put("lastUpdated", getTodaysDate());
        }

        // put replaces any list already stored today for the same type.
        existing.put(type, items);

        new HttpHelper().sendHttpRequest(URL, "POST", existing.toString(), new HttpHelper.Listener() {
            @Override
            public void onResponse(String response) {
                // The store has kept the document, so there is nothing more to send.
            }

            @Override
            public void onFailure(String error) {
                notifyError(error);
            }
        });
    }

    private boolean isTodaysDate(String s) {
        // This is an exact string match on dd/MM/yy in the device's default time zone, so a stored
        // date in any other format counts as not today.
        return s.equals(getTodaysDate());
    }

    private String getTodaysDate() {
        SimpleDateFormat s = new SimpleDateFormat("dd/MM/yy");
        Calendar calendar = Calendar.getInstance();
        return s.format(calendar.getTimeInMillis());
    }

    private void notifyError(String error) {
        // The preference flag is set before the channel is created, and on devices below API 26 it
        // is still set even though no channel is created.
        if (!PreferenceRepository.isOneTimeDone(context, "isNotificationChannelCreated")) {
            PreferenceRepository.logOneTimeDone(context, "isNotificationChannelCreated");
            createNotificationChannel();
        }

        String msg = "An error occurred while uploading menu.\nERROR : " + error;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "notifications")
                        .setSmallIcon(R.drawable.ic_general_notifications)
                        .setContentTitle("ERROR")
                        .setContentText(msg)
                        .setColor(context.getResources().getColor(R.color.notification))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));


        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Random r = new Random();
        // Picking a random id from 0 to 9999 lets separate errors usually show as separate
        // notifications, and when two ids match, the newer one replaces the older.
        int notificationId = r.nextInt(10000);

        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, and below that level NotificationCompat
        // does not use the "notifications" channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "notifications";
            String channelName = "General Announcement Notifications";
            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("This is the main channel for notifications.");
            // The pattern alternates off and on durations in milliseconds: no wait, vibrate 500,
            // pause 1000.
            channel.setVibrationPattern(new long[]{0, 500, 1000});
            AudioAttributes.Builder sound = new AudioAttributes.Builder();
            sound.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            sound.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), sound.build());
            NotificationManager notificationManager =
                    (NotificationManager) context.getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
