/*
 * Robolectric tests for the Help screen, opened through the intent that the drawer's help item
 * starts. Each sub-topic, chosen through two spinners and go, either starts an ACTION_SENDTO mail
 * to the support address or shows a dialog. The "other" button sends a mail with only a subject.
 * With no mail app installed, these actions start nothing.
 */
package com.pelvobex.jueezy;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help answers each topic's sub-topics with a dialog or a prefilled mail. */
public class HelpTest extends AppTestBase {

    private HelpActivity help;

    private void openFromDrawer() {
        saveStudentProfile("asha@example.com");
        MainActivity main = MainScreen.start(app);
        MainScreen.openDrawerItem(main, R.id.nav_help);
        // The HelpActivity is built from the intent the drawer started, so it gets the same extras
        // as in the app.
        help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private void choose(int id, int position) {
        ((Spinner) help.findViewById(id)).setSelection(position);
        idle();
    }

    @Test
    public void everySubTopicGivesItsDialogOrPrefilledMail() {
        // A mail app is installed so that ACTION_SENDTO has an activity to resolve to.
        installMailApp();
        openFromDrawer();
        String deviceId = "8f2c41d0e6a7b593";
        // ANDROID_ID is set before any choice so that the msg1_0 body is formatted with this
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // Each row holds the topic position, the sub-topic position, the subject suffix, and the
        // expected body, or null where a dialog is shown instead.
        Object[][] answers = {
                {0, 0, "Room not found", app.getString(R.string.msg0_2)},
                {0, 1, "Incorrect Room Location", app.getString(R.string.msg0_3)},
                {1, 0, "I got Blocked", app.getString(R.string.msg1_0, deviceId)},
                {1, 1, "Contact not found", app.getString(R.string.msg1_1)},
                {1, 2, "Incorrect Contact Details", app.getString(R.string.msg1_2)},
                {2, 0, "Notification not delivered", null},
                {2, 1, "Incorrect Menu", app.getString(R.string.msg2_1)},
                {2, 2, "Irregularity in updating menu", app.getString(R.string.msg2_2)}};
        for (Object[] a : answers) {
            // The topic is chosen and idled before the sub-topic, so the sub-topic position
            // applies under that topic.
            choose(R.id.topic, (Integer) a[0]);
            choose(R.id.sub_topic, (Integer) a[1]);
            help.findViewById(R.id.go).performClick();
            idle();
            Intent mail = shadowOf(help).getNextStartedActivity();
            // A null row expects no mail, but a showing dialog with msg2_0. The dialog is
            // dismissed before the next row.
            if (a[3] == null) {
                assertNull(mail);
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertEquals(app.getString(R.string.msg2_0),
                        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                dialog.dismiss();
            } else {
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("mailto:", mail.getDataString());
                assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
                assertEquals("HELP : " + a[2], mail.getStringExtra(Intent.EXTRA_SUBJECT));
                assertEquals(a[3], mail.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }

    @Test
    public void otherMailsWithoutBodyAndNothingOpensWithoutMailApp() {
        openFromDrawer();
        help.findViewById(R.id.other).performClick();
        help.findViewById(R.id.go).performClick();
        // With no mail app, neither other nor go starts anything.
        assertNull(shadowOf(help).getNextStartedActivity());

        installMailApp();
        // Once a mail app exists, pressing other alone starts the mail, with subject "HELP :
        // Other" and no body.
        help.findViewById(R.id.other).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals("HELP : Other", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
    }
}
