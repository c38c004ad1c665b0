/*
 * Handles an admin alarm broadcast whose "type" extra names a meal by one letter. It opens the
 * admin alarm activity with a reminder when that meal's menu has not been entered. Offline, it
 * launches straight away. Otherwise it reads the date-keyed Firestore menu document for today, or
 * for tomorrow in the "t" case. It launches only when the document is missing, lacks the meal
 * field, or cannot be read. The Firestore callbacks run after onReceive has returned and use the
 * context captured from it.
 */
package com.pelvobex.jueezy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AdminAlarmReceiver extends BroadcastReceiver {

    String type;

    public AdminAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String val = intent.getStringExtra("type");
        // The extra must be present, because switching on a null String throws
        // NullPointerException. An unrecognised letter leaves type unchanged.
        switch (val) {
            case "b":
                type = "Breakfast";
                break;
            case "l":
                type = "Lunch";
                break;
            case "r":
                type = "Refreshment";
                break;
            case "d":
                type = "Dinner";
                break;
            case "t":
                type = "Tomorrow's Breakfast";
                break;
        }
        // The notif_text string resource is formatted with the meal's display name.
        final String msg=context.getString(R.string.notif_text,type);

        MyApplication myApplication=((MyApplication) context.getApplicationContext());
        if(!myApplication.isConnected()){
            // Show prompt if there's no internet.
            launchAlarm(msg,context);
        }else if(!type.equals("Tomorrow's Breakfast")) {
            // Document ids are the date as dd-MMM-yyyy with English month names, so they must match
            // the format used when menus are written.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            String date = simpleDateFormat.format(Calendar.getInstance().getTime());

            // The document id is today's date, and the meal's display name is the field key looked
            // up in it.
            myApplication.database.collection("menus").document(date).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // Show prompt if there's no menu for particular food type or if menu document does not exist.
                            if(!documentSnapshot.exists())
                                launchAlarm(msg,context);
                            else if(!documentSnapshot.contains(type)){
                                launchAlarm(msg,context);
                            }
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Show prompt if there's some error fetching details from firestore.
                    launchAlarm(msg,context);
                }
            });
        }else if(type.equals("Tomorrow's Breakfast")){
            // Adding one day through Calendar rolls the month and year over when needed.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            cal.setTime(Calendar.getInstance().getTime());
            cal.add(Calendar.DATE,1);
            String date = simpleDateFormat.format(cal.getTime());

            myApplication.database.collection("menus").document(date).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // Show prompt if there's no menu for particular food type or if menu document does not exist.
                            if(!documentSnapshot.exists())
                                launchAlarm(msg,context);
                            else if(!documentSnapshot.contains("Breakfast")){
                                launchAlarm(msg,context);
                            }
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Show prompt if there's some error fetching details from firestore.
                    launchAlarm(msg,context);
                }
            });
        }
    }

    private void launchAlarm(String msg, Context context) {
        final Intent startIntent = new Intent();
        // The target activity is named by package and class string rather than by class reference.
        startIntent.setClassName("com.pelvobex.jueezy", "com.pelvobex.jueezy.admin.MessAdminAlarmActivity");
        // NEW_TASK is needed to start an activity from a receiver's context. With CLEAR_TASK, any
        // existing task is cleared, so the alarm activity becomes its root.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.putExtra("msg",msg);
        context.startActivity(startIntent);
    }
}
