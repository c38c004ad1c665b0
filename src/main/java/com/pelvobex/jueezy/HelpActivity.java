/*
 * Shows a help screen where the user picks a topic and then a sub-topic from two spinners, then
 * presses a button to get the matching help text. Choosing a topic refills the sub-topic spinner
 * from topicsToSubTopicsMap. The go button looks the chosen sub-topic up in subTopicToMsgMap for a
 * string resource and in subTopicToTypeMap for how to deliver it, either as a dialog or as a
 * prefilled email. onCreate runs assignVariables before setup, so the listeners and maps exist
 * before the topic adapter is attached. A separate button opens an email with a generic subject,
 * and a banner ad is loaded and hidden if it fails.
 */
package com.pelvobex.jueezy;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends AppCompatActivity {

    /**
     * Delivery kinds stored as values in subTopicToTypeMap; go compares against DIALOG and sends
     * every other value down the email branch.
     */
    static final int MAIL = 0;
    static final int DIALOG = 1;
    MaterialButton goBtn;
    MaterialButton otherBtn;
    /**
     * Keyed by the strings in topics; each list feeds the sub-topic spinner and is also the list
     * go indexes by selected position, so the two always agree.
     */
    Map<String, List<String>> topicsToSubTopicsMap;
    /**
     * Maps sub-topic text to a string resource id; a key must equal the sub-topic string exactly,
     * including case and trailing spaces.
     */
    Map<String, Integer> subTopicToMsgMap;
    Map<String, Integer> subTopicToTypeMap;
    Spinner topicSpinner, subTopicSpinner;
    /**
     * Order sets the topic spinner's positions, and onItemSelected maps a position back to a key
     * through this list, so every entry must also be a key of topicsToSubTopicsMap.
     */
    List<String> topics = new ArrayList<>(Arrays.asList("Campus Guide",
            "Contacts Directory", "Mess Food Menu"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Finds the spinners and fills the lookup maps; setup relies on topicSpinner being
        // assigned here.
        assignVariables();
        setup();
        loadAds();
    }

    private void loadAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // If the ad request fails, the banner is set to GONE so it leaves no blank space in the
        // layout.
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    private void assignVariables() {

        topicSpinner = findViewById(R.id.topic);
        subTopicSpinner = findViewById(R.id.sub_topic);

        otherBtn = findViewById(R.id.other);
        otherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOtherMsg();
            }
        });

        goBtn = findViewById(R.id.go);
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The topic comes from the spinner's item text, but the sub-topic is read by
                // position from the same list that fed the sub-topic adapter, e.g. topic 'Contacts
                // Directory' at sub-topic position 0 yields 'I got Blocked'.
                String topic = topicSpinner.getSelectedItem().toString(),
                        subTopic, msg;

                subTopic = topicsToSubTopicsMap.get(topic).get(subTopicSpinner.getSelectedItemPosition());
                // Only this sub-topic's string is formatted with an argument, the device's
                // ANDROID_ID from Settings.Secure; the other messages are fetched without
                // arguments.
                if(subTopic.equals("I got Blocked"))
                {
                    msg = getString(subTopicToMsgMap.get(subTopic),
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                else {
                    msg = getString(subTopicToMsgMap.get(subTopic));
                }

                // The Integer from the map is unboxed and compared with DIALOG; for example
                // 'Notification not delivered' maps to DIALOG and shows a dialog, while 'Room not
                // found' maps to MAIL and falls to the email branch.
                if(subTopicToTypeMap.get(subTopic) == DIALOG)
                {
                    // Not cancelable, so the user leaves only through OK, which dismisses it.
                    new AlertDialog.Builder(HelpActivity.this)
                            .setCancelable(false)
                            .setTitle(subTopic)
                            .setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
                else
                { // MAIL
                    String[] email = {"support@helpdesk.example"};
                    // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps; the
                    // recipient, a subject of 'HELP : ' plus the sub-topic, and the message body
                    // go in as extras.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, email);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "HELP : " + subTopic);
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    // When no app can handle the intent, nothing is started and the tap has no
                    // effect, instead of startActivity throwing.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        topicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Builds a fresh sub-topic adapter each time a topic is chosen, so the sub-topic
                // choice resets to the start of the new list.
                ArrayAdapter<String> subTopicAdapter = new ArrayAdapter<>(HelpActivity.this,
                        android.R.layout.simple_spinner_dropdown_item,
                        topicsToSubTopicsMap.get(topics.get(position)));

                subTopicSpinner.setAdapter(subTopicAdapter);

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // These maps are filled within the same call that registered the listeners, and before
        // setup attaches the topic adapter, so the listeners find them populated.
        topicsToSubTopicsMap = new HashMap<>();
        subTopicToTypeMap = new HashMap<>();
        subTopicToMsgMap = new HashMap<>();

        topicsToSubTopicsMap.put("Campus Guide", new ArrayList<>(Arrays
                .asList("Room not found", "Incorrect Room Location")));
        topicsToSubTopicsMap.put("Contacts Directory", new ArrayList<>(Arrays
                .asList("I got Blocked", "Contact not found", "Incorrect Contact Details")));
        topicsToSubTopicsMap.put("Mess Food Menu", new ArrayList<>(Arrays
                .asList("Notification not delivered", "Incorrect Menu",
                        "Irregularity in updating menu")));

        subTopicToTypeMap.put("My Roll No isn't accepted", MAIL);
        subTopicToTypeMap.put("Room not found", MAIL);
        subTopicToTypeMap.put("Incorrect Room Location", MAIL);
        subTopicToTypeMap.put("I got Blocked", MAIL);
        subTopicToTypeMap.put("Contact not found", MAIL);
        subTopicToTypeMap.put("Incorrect Contact Details", MAIL);
        subTopicToTypeMap.put("Notification not delivered", DIALOG);
        subTopicToTypeMap.put("Incorrect Menu", MAIL);
        subTopicToTypeMap.put("Irregularity in updating menu", MAIL);
        subTopicToTypeMap.put("Difference between Online & Open", DIALOG);
        subTopicToTypeMap.put("I got blocked  ", MAIL);
        subTopicToTypeMap.put("Error sending order", MAIL);
        subTopicToTypeMap.put("Can't get notification", DIALOG);
        subTopicToTypeMap.put("Persistent Notification", DIALOG);
        subTopicToTypeMap.put("Vendor not accepting order", MAIL);
        subTopicToTypeMap.put("Incorrect Price", MAIL);
        subTopicToTypeMap.put("Item not found", MAIL);
        subTopicToTypeMap.put("I want to login with new e-mail id", MAIL);

        subTopicToMsgMap.put("My Roll No isn't accepted", R.string.msg0_1);
        subTopicToMsgMap.put("Room not found", R.string.msg0_2);
        subTopicToMsgMap.put("Incorrect Room Location", R.string.msg0_3);
        subTopicToMsgMap.put("I got Blocked", R.string.msg1_0);
        subTopicToMsgMap.put("Contact not found", R.string.msg1_1);
        subTopicToMsgMap.put("Incorrect Contact Details", R.string.msg1_2);
        subTopicToMsgMap.put("Notification not delivered", R.string.msg2_0);
        subTopicToMsgMap.put("Incorrect Menu", R.string.msg2_1);
        subTopicToMsgMap.put("Irregularity in updating menu", R.string.msg2_2);
        subTopicToMsgMap.put("Difference between Online & Open", R.string.msg4_0);
        subTopicToMsgMap.put("I got blocked  ", R.string.msg3_1);
        subTopicToMsgMap.put("Error sending order", R.string.msg3_2);
        subTopicToMsgMap.put("Can't get notification", R.string.msg3_3);
        subTopicToMsgMap.put("Persistent Notification", R.string.msg3_7);
        subTopicToMsgMap.put("Vendor not accepting order", R.string.msg3_4);
        subTopicToMsgMap.put("Incorrect Price", R.string.msg3_5);
        subTopicToMsgMap.put("Item not found", R.string.msg3_6);
        subTopicToMsgMap.put("I want to login with new e-mail id", R.string.msg4_0);

    }

    /**
     * Same email intent as the MAIL branch of go, but with a fixed 'Other' subject and no body
     * text.
     */
    private void sendOtherMsg(){
        String[] email = {"support@helpdesk.example"};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, "HELP : Other");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void setup(){
        // Shows the up arrow, which onOptionsItemSelected handles through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Once this adapter is attached, each topic selection fills the sub-topic spinner through
        // the listener set in assignVariables.
        ArrayAdapter<String> topicAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, topics);
        topicSpinner.setAdapter(topicAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button; other items get the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
