/*
 * Posts a meal-time notification for a broadcast whose int "type" extra indexes Breakfast, Lunch,
 * Refreshment or Dinner, unless a stored preference marks the user as blocked. It keeps the
 * context and services in fields. When online, it reads today's date-keyed Firestore menu document
 * and passes the meal's field, or "NA", to setMenu, which builds the message text. When offline,
 * it posts an offline message at once. showNotification creates the channel the first time, as
 * recorded through PreferenceRepository. It then posts a notification that opens MainActivity with
 * the openMenu flag and logs a delivery analytics event.
 */
package com.pelvobex.jueezy.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

    Context mContext;
    int type;
    List<String> types;
    String typeName;

    private ConnectivityManager connectivityManager;

    String msg;
    String menu = "NA";
    FirebaseAnalytics firebaseAnalytics;
    FirebaseAuth firebaseAuth;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Blocked users get no notification and no fetch.
        if (PreferenceRepository.getBoolean(context, "isUserBlocked"))
            return;

        // A missing extra defaults to 0, which is Breakfast. A value outside 0..3 makes types.get
        // throw IndexOutOfBoundsException.
        type = intent.getIntExtra("type", 0);

        types = new ArrayList<>();
        types.addAll(Arrays.asList(new String[]{"Breakfast", "Lunch", "Refreshment", "Dinner"}));
        typeName = types.get(type);

        mContext = context;
        // The connectivity service is kept for isConnected, which fetchMenu calls next.
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAuth = FirebaseAuth.getInstance();

        fetchMenu(context, typeName);
    }

    private void showNotification() {

        // The flag is logged before the channel is created, so creation is attempted only once.
        // This includes pre-API-26 devices, where nothing is created.
        if(!PreferenceRepository.isOneTimeDone(mContext, "menu_notifications")){
            PreferenceRepository.logOneTimeDone(mContext, "menu_notifications");
            createNotificationChannel();
        }


        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("openMenu", true);
        // Using type as the request code gives each meal its own PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, this.type, intent, 0);

        // This channel id must match the one registered in createNotificationChannel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "menu_notifications")
                .setSmallIcon(R.drawable.ic_menu_white)
                .setContentTitle("It's " + typeName + " time!")
                .setContentText(msg)
                .setColor(mContext.getResources().getColor(R.color.notification))
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 100 + type gives each meal its own notification slot, so a repeat alarm for the same
        // meal replaces the earlier one.
        notificationManager.notify(100 + type, notificationBuilder.build());

        Bundle bundle = new Bundle();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        // When no user is signed in, "unknown" is logged instead of an email.
        bundle.putString("delivered_to", (firebaseUser == null ? "unknown" : firebaseUser.getEmail()));
        firebaseAnalytics.logEvent("notification_delivered", bundle);
    }

    private void fetchMenu(final Context context, final String typeName) {

        if (isConnected()) {
            FirebaseApp.initializeApp(context);
            final FirebaseFirestore database = FirebaseFirestore.getInstance();
            Date c = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            // The document id is today's date as dd-MMM-yyyy with English month abbreviations.
            String todayDate = simpleDateFormat.format(c);

            database.collection("menus").document(todayDate)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task){
                            // A failed fetch posts the same text as a missing menu.
                            if(task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {

                                    // The field value is cast to String, so a stored value of any
                                    // other type throws ClassCastException.
                                    Map<String, Object> data = document.getData();
                                    if (data.containsKey(typeName)) {
                                        setMenu((String) data.get(typeName));
                                    } else {
                                        setMenu("NA");
                                    }

                                } else {
                                    setMenu("NA");
                                }
                            } else {
                                setMenu("NA");
                            }
                        }
                    });
        } else {
            msg = "Food Menu can't be fetched as it seems like you are offline.\nTap here to open the app and see the menu.";
            showNotification();
        }
    }

    private void setMenu(String menu) {
        // The field keeps the raw value, while the parameter below is trimmed for display.
        this.menu = menu;
        msg="Here you go! Today's menu includes ";
        // "NA", an empty value, or a value with no comma all get the not-uploaded message.
        if (menu.equals("NA") || menu.equals("") || !menu.contains(",")) {
            msg = "Sorry Menu has not been uploaded yet. Try Opening the app by tapping here after some time.";
        }else{
            // Everything from the last comma onward is dropped, and the remaining commas get a
            // space. "Poha,Tea,Banana," becomes "Poha, Tea, Banana", and "Idli,Sambar" becomes
            // "Idli".
            menu = menu.substring(0, menu.lastIndexOf(','));
            menu = menu.replace(",", ", ");
            msg += menu;
        }
        showNotification();
    }

    private boolean isConnected() {
        NetworkInfo wifi = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The device counts as online if either Wi-Fi or mobile reports connected. Other network
        // types are not checked.
        return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("menu_notifications", "Menu Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("This is the main channel for menu notifications.");
            // The pattern is no delay, then 500 ms of vibration, then a 1000 ms pause.
            long[] pattern = {0, 500, 1000};
            channel.setVibrationPattern(pattern);

            AudioAttributes.Builder b = new AudioAttributes.Builder();
            b.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            b.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            // Sonification content with notification usage makes the default notification sound
            // play as an alert.
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), b.build());

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
