/*
 * Checks how FCMReceiverService handles push data. Each delivery builds a fresh service, hands it
 * a RemoteMessage made from string key-value pairs and idles the looper. The test then reads the
 * results from the notification manager and from preferences. In these tests the type field picks
 * the handling: 0 is a general message filtered by a selection hash and a course list against the
 * saved profile, 1 is a message for one email, 2 is a block status for one email, and 3 is an
 * update notice. General and personal messages become both a posted notification and an inbox
 * entry.
 */
package com.pelvobex.jueezy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.pelvobex.jueezy.models.Message;
import com.pelvobex.jueezy.models.MessageRecipient;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.receivers.FCMReceiverService;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages delivered to FCMReceiverService. */
public class PushMessageTest extends AppTestBase {

    /** The student of saveStudentProfile: section C, BH-2, 2nd year, Student, male. */
    private static final String ME = "001000000000000 00100 01000 100 10";
    /**
     * All 30 bits are set, so this parses to 2^30 - 1 = 1073741823 and covers every section,
     * hostel, year, role and sex.
     */
    private static final String EVERYONE = "111111111111111 11111 11111 111 11";

    /**
     * A selection hash as SendMessageFragment's step 1 builds it: section, hostel, year, role and
     * sex bits from the left, all inverted when the exclude switch is on.
     */
    private static int selection(String bits, boolean exclude) {
        // The spaces only group the fields; the 30 binary digits fit in an int.
        int hash = Integer.parseInt(bits.replace(" ", ""), 2);
        // ~ flips every bit including the sign bit, so an excluded hash is negative: ~1073741823
        // is -1073741824.
        return exclude ? ~hash : hash;
    }

    private static Message message(String title, int selectionHash, String... courses) {
        // Every test message carries the same date. The recipient pairs the hash with course
        // names, and in these tests ALL matches any course.
        Message message = new Message(new MessageRecipient(selectionHash, Arrays.asList(courses)), "05/03/25 10:30 AM");
        message.setNotificationTitle(title);
        message.setNotificationBody("About " + title);
        message.setTitle(title);
        message.setBody("Details of " + title);
        return message;
    }

    private static String encoded(Message message) {
        // The msg field carries Base64 of the message's Gson JSON.
        return Base64.encodeToString(new Gson().toJson(message).getBytes(), Base64.DEFAULT);
    }

    private static void deliver(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments must come as key, value pairs; an odd count reads past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // A new service is built and created for every delivery, so no state in the service
        // carries over between calls.
        Robolectric.buildService(FCMReceiverService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // idle() runs any posted main-looper work before the test checks the results.
        idle();
    }

    private static void deliverGeneral(Message message) {
        // targetVersionCode 40 is the value these tests use for accepted messages, and type 0
        // marks a general message.
        deliver("targetVersionCode", "40", "type", "0", "msg", encoded(message));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Titles in the inbox, oldest first. */
    private List<String> inbox() {
        List<String> titles = new ArrayList<>();
        for (Message message : PreferenceRepository.getAllNotifications(app)) titles.add(message.getTitle());
        // The repository lists newest first; reversing gives delivery order, which the expected
        // lists use.
        Collections.reverse(titles);
        return titles;
    }

    @Test
    public void matchingGeneralMessageBecomesANotificationAndAnInboxEntry() {
        saveStudentProfile("asha@example.com");
        Message message = message("Fest", selection(ME, false), "B.Tech. CSE");
        message.setPositiveBtnTxt("Register");
        message.setAction1("https://fest.example/register");
        deliverGeneral(message);

        // The notification shows the notification title and body, while the plain title and body
        // are what the inbox card shows.
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Fest", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("About Fest", notification.extras.getString(Notification.EXTRA_TEXT));
        // Only the positive button is set, so there is exactly one action, and its pending intent
        // opens action1's URL.
        assertEquals(1, notification.actions.length);
        assertEquals("Register", notification.actions[0].title.toString());
        assertEquals("https://fest.example/register", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());
        // Tapping the notification opens NotificationsActivity with the message's JSON in the
        // message extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new Gson().toJson(message), open.getStringExtra("message"));
        // With one message stored, the raw notifications string is exactly its JSON.
        assertEquals(new Gson().toJson(message), PreferenceRepository.getPrefs(app).getString("notifications", ""));
        // The notifications channel plays its sound with notification usage.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("notifications").getAudioAttributes().getUsage());
    }

    @Test
    public void selectionHashAndCoursesDecideWhoGetsAGeneralMessage() {
        saveStudentProfile("asha@example.com");
        // mine matches ME bit for bit and lists the student's course; everyone uses ALL.
        deliverGeneral(message("mine", selection(ME, false), "B.Tech. CSE"));
        deliverGeneral(message("everyone", selection(EVERYONE, false), "ALL"));
        // Every bit is set, but neither listed course is B.Tech. CSE, so the course list alone
        // drops this message.
        deliverGeneral(message("other courses", selection(EVERYONE, false), "B.Tech. ME", "BCA"));
        // Each of these keeps every field full but one, and that field leaves out the student's
        // bit: sections A-B lack C, hostel 11000 lacks BH-2's 00100, year 00100 lacks 01000, role
        // 010 lacks Student's 100, and sex 01 lacks male's 10.
        deliverGeneral(message("sections A B", selection("110000000000000 11111 11111 111 11", false), "ALL"));
        deliverGeneral(message("day scholars BH-1", selection("111111111111111 11000 11111 111 11", false), "ALL"));
        deliverGeneral(message("3rd year", selection("111111111111111 11111 00100 111 11", false), "ALL"));
        deliverGeneral(message("faculty", selection("111111111111111 11111 11111 010 11", false), "ALL"));
        deliverGeneral(message("female", selection("111111111111111 11111 11111 111 01", false), "ALL"));
        // The exclude switch: everyone outside sections A-B, day scholars, 1st year, guests, female.
        deliverGeneral(message("all but others", selection("110000000000000 10000 10000 001 01", true), "ALL"));
        // Inverted, the all-but-others pattern still sets C, BH-2, 2nd year, Student and male, so
        // it arrives. This one's section field inverts to every section but C, so the student is
        // left out.
        deliverGeneral(message("all but section C", selection("001000000000000 10000 10000 001 01", true), "ALL"));
        // Three of the ten messages arrive, and each arrival posts one notification.
        assertEquals(Arrays.asList("mine", "everyone", "all but others"), inbox());
        assertEquals(3, notifications().size());

        // A faculty member has no section, hostel or year, and no course check.
        Profile faculty = new Profile("Ravi", "ravi@example.com", null, "Faculty", "M", "", "", "", 0, "device-2");
        PreferenceRepository.saveProfile(app, faculty);
        // The faculty profile matches on role 010 and male 10 alone. Staff meeting arrives despite
        // listing only BCA, and students only, with role 100, is dropped.
        deliverGeneral(message("staff meeting", selection("100000000000000 10000 10000 010 10", false), "BCA"));
        deliverGeneral(message("students only", selection("111111111111111 11111 11111 100 11", false), "ALL"));
        assertEquals(Arrays.asList("mine", "everyone", "all but others", "staff meeting"), inbox());
    }

    @Test
    public void personalBlockAndUpdateMessagesAndTheIgnoredOnes() {
        // The hash is 0 here, yet the message arrives once all fields are present; the for field
        // names the recipient.
        String personal = encoded(message("For you", 0));
        // Before a profile is saved nothing is handled.
        deliver("targetVersionCode", "40", "type", "1", "for", "asha@example.com", "msg", personal);
        // The email matches, but with no saved profile nothing is shown.
        assertEquals(0, notifications().size());

        saveStudentProfile("asha@example.com");
        // Each of these five lacks one condition: the right email, version 40 rather than 39, any
        // version, a recipient, or a msg. None of them shows anything.
        deliver("targetVersionCode", "40", "type", "1", "for", "ravi@example.com", "msg", personal);
        deliver("targetVersionCode", "39", "type", "1", "for", "asha@example.com", "msg", personal);
        deliver("type", "1", "for", "asha@example.com", "msg", personal);
        deliver("targetVersionCode", "40", "type", "1", "msg", personal);
        deliver("targetVersionCode", "40", "type", "1", "for", "asha@example.com");
        assertEquals(0, notifications().size());
        deliver("targetVersionCode", "40", "type", "1", "for", "asha@example.com", "msg", personal);
        // With every field present there is one notification and one inbox entry.
        assertEquals(1, notifications().size());
        assertEquals(Collections.singletonList("For you"), inbox());

        // Type 2 sets isUserBlocked from status, but only when for names the saved profile's
        // email.
        deliver("targetVersionCode", "41", "type", "2", "for", "asha@example.com", "status", "true");
        assertTrue(PreferenceRepository.getBoolean(app, "isUserBlocked"));
        deliver("targetVersionCode", "41", "type", "2", "for", "ravi@example.com", "status", "false");
        assertTrue(PreferenceRepository.getBoolean(app, "isUserBlocked"));
        deliver("targetVersionCode", "41", "type", "2", "for", "asha@example.com", "status", "false");
        assertFalse(PreferenceRepository.getBoolean(app, "isUserBlocked"));
        // Without a for field the status is ignored and the flag stays false.
        deliver("targetVersionCode", "41", "type", "2", "status", "true");
        assertFalse(PreferenceRepository.getBoolean(app, "isUserBlocked"));

        // Type 3 stores version_code as an int and msg unchanged, HTML tags included, under
        // update_version_code and update_msg; it needs no for field.
        deliver("targetVersionCode", "40", "type", "3", "version_code", "45", "msg", "Version <b>2.0</b> is out");
        assertEquals(45, PreferenceRepository.getPrefs(app).getInt("update_version_code", 0));
        assertEquals("Version <b>2.0</b> is out", PreferenceRepository.getPrefs(app).getString("update_msg", ""));
    }
}
