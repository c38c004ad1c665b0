/*
 * Checks the inbox screen, which lists the notifications kept in preferences. Each test first
 * writes Message JSON through PreferenceRepository, then builds NotificationsActivity, whose list
 * view shows one card per stored message. Card buttons are driven with performClick. Their effects
 * are read back from the raw stored string, from view visibility and from the activity's next
 * started intent. Each open() builds a new activity, so messages stored after an open show only on
 * the next one.
 */
package com.pelvobex.jueezy;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvobex.jueezy.models.Message;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The notifications inbox shows the stored messages as cards. */
public class NotificationsTest extends AppTestBase {

    /**
     * Set by each open(). A test that opens twice keeps only the latest activity here, and later
     * intent and view checks read that one.
     */
    private NotificationsActivity inbox;

    /**
     * Builds a message with no recipient and a body derived from the title ("Fest" gives "Fest
     * body"), serializes it with Gson and saves it. The exact JSON is returned so a test can
     * compare it with the raw preference string after deletions.
     */
    private String store(String title, String date, String positive, String action1, String negative, String action2) {
        Message m = new Message(null, date);
        m.setTitle(title);
        m.setBody(title + " body");
        m.setPositiveBtnTxt(positive);
        m.setAction1(action1);
        m.setNegativeBtnTxt(negative);
        m.setAction2(action2);
        String json = new Gson().toJson(m);
        PreferenceRepository.saveNewNotification(app, json);
        return json;
    }

    private ViewGroup open() {
        // setup() runs the activity through create, start and resume, so the list is filled by the
        // time findViewById runs.
        inbox = Robolectric.buildActivity(NotificationsActivity.class, new Intent(app, NotificationsActivity.class))
                .setup().get();
        return inbox.findViewById(R.id.list);
    }

    private String stored() {
        // Raw value under the notifications key, or null when the key was never written.
        return PreferenceRepository.getPrefs(app).getString("notifications", null);
    }

    @Test
    public void cardsShowNewestFirstAndDeletingAllShowsTheEmptyView() {
        // Fest is stored first but carries the later date, and the first card is Fest.
        store("Fest", "05/03/24 06:30 PM", "", "", "", "");
        String older = store("Exams", "01/03/24 09:00 AM", "", "", "", "");
        ViewGroup list = open();

        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Fest", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("05/03/24 06:30 PM", ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertEquals("Fest body", ((TextView) first.findViewById(R.id.body)).getText().toString());
        // An empty button text leaves the positive button hidden.
        assertEquals(View.GONE, first.findViewById(R.id.positive_button).getVisibility());

        // Deleting a card removes its view at once and rewrites the stored string; with only Exams
        // left, the string equals Exams' JSON exactly.
        first.findViewById(R.id.delete).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(older, stored());
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // After the last delete the key holds an empty string rather than null, and the list gives
        // way to the not_found view.
        assertEquals("", stored());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.not_found).getVisibility());

        // Back starts MainActivity with exactly CLEAR_TOP and SINGLE_TOP, so an existing
        // MainActivity is brought forward instead of a new one being stacked.
        inbox.onBackPressed();
        Intent back = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void emptyInboxAndActionButtons() {
        // With nothing stored the list itself is GONE, not merely empty.
        assertEquals(View.GONE, open().getVisibility());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.not_found).getVisibility());

        store("Results", "02/03/24 10:00 AM", "Open", "https://results.example/", "", "");
        store("Survey", "01/03/24 10:00 AM", "", "", "Fill", "https://forms.example/s");
        // This second open() builds a new activity, which picks up the two messages stored after
        // the first open.
        ViewGroup list = open();
        View results = list.getChildAt(0), survey = list.getChildAt(1);
        // Each button shows only when its text is non-empty; the URL it opens comes from action1
        // or action2.
        assertEquals(View.GONE, results.findViewById(R.id.negative_button).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.positive_button).getVisibility());
        assertEquals("Fill", ((TextView) survey.findViewById(R.id.negative_button)).getText().toString());

        // A tap opens the button's action URL as an ACTION_VIEW intent.
        results.findViewById(R.id.positive_button).performClick();
        Intent tab = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://results.example/", tab.getDataString());

        // With no browser on the device the tap only tells the user.
        shadowOf(app).checkActivities(true);
        // checkActivities(true), set just above, makes Robolectric's startActivity throw
        // ActivityNotFoundException when nothing resolves the intent, so this tap takes the
        // failure path.
        survey.findViewById(R.id.negative_button).performClick();
        assertNull(shadowOf(inbox).getNextStartedActivity());
        assertEquals("Invalid url!", ShadowToast.getTextOfLatestToast());
    }
}
