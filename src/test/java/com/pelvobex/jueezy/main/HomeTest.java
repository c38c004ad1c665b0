/*
 * Checks the home dashboard: the feature grid, its NEW tags, and the use-count ordering kept in
 * the "features" preferences. It also covers card taps that launch features, the fixed portal
 * links, and the announcement card fed from Firestore. Grid state is read by building each adapter
 * view, so the tests see titles and tags as the adapter renders them. Firestore documents are
 * written with store before start, so the activity reads them as it loads; dashboard/meta carries
 * a targetVC compared against 40.
 */
package com.pelvobex.jueezy.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.MenuFragment;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.autoerp.AutoERPActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home dashboard. */
public class HomeTest extends MainScreenBase {

    private SharedPreferences features() {
        return app.getSharedPreferences("features", Context.MODE_PRIVATE);
    }

    private static List<View> cards(MainActivity main) {
        GridView grid = main.findViewById(R.id.gridview);
        List<View> cards = new ArrayList<>();
        // Asks the adapter for a fresh view of every position with no convertView, so each card
        // reflects the adapter's data without the grid being laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) cards.add(grid.getAdapter().getView(i, null, grid));
        return cards;
    }

    /** Titles in grid order, a "*" after those tagged NEW. */
    private static List<String> grid(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(main)) {
            boolean isNew = card.findViewById(R.id.new_tag).getVisibility() == View.VISIBLE;
            titles.add(((TextView) card.findViewById(R.id.title)).getText() + (isNew ? "*" : ""));
        }
        return titles;
    }

    private static void tapCard(MainActivity main, String title) {
        for (View card : cards(main)) {
            // Clicks every card whose title matches exactly; with no match nothing is clicked.
            if (((TextView) card.findViewById(R.id.title)).getText().toString().equals(title)) card.performClick();
        }
        idle();
    }

    private static String announcementText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.announcement_text)).getText().toString();
    }

    private static void store(String collection, String document, Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        // Takes alternating key and value arguments; an odd count throws on the last key, and a
        // non-String key throws a ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        FirebaseFirestore.getInstance().collection(collection).document(document).set(data);
    }

    @Test
    public void firstRunShowsAllFeaturesWithNewTags() {
        saveProfile();
        long now = System.currentTimeMillis();
        assertEquals(Arrays.asList("AUTO ERP ACCESS*", "PASS FAIL DETECTOR*", "BLOGS*", "STUDY MATERIAL (β)",
                "CAMPUS GUIDE", "CONTACT'S DIRECTORY", "MESS FOOD MENU", "MENU NOTIFICATIONS", "OTHER",
                "GOOGLE ACTION"), grid(start()));
        // On first run the tags get an expiry seven days ahead; the one-minute slack covers time
        // spent in start.
        long expiry = features().getLong("newFeatureExpiry", 0);
        assertTrue(expiry >= now + 7 * DAY && expiry < now + 7 * DAY + 60000);
    }

    @Test
    public void gridSortedByUseAndNewTagsEndAfterSevenDays() {
        saveProfile();
        // Not first run and tags unexpired: counts order the grid highest first, ties keep default
        // order (BLOGS before CAMPUS GUIDE at 3 each), and unused features follow in default order
        // with their tags.
        features().edit().putBoolean("isFirstTime", false).putLong("newFeatureExpiry", System.currentTimeMillis() + DAY)
                .putInt("OTHER", 5).putInt("CAMPUS GUIDE", 3).putInt("BLOGS", 3).apply();
        assertEquals(Arrays.asList("OTHER", "BLOGS*", "CAMPUS GUIDE", "AUTO ERP ACCESS*", "PASS FAIL DETECTOR*"),
                grid(start()).subList(0, 5));

        // Once the expiry is past, no card shows the tag.
        features().edit().putLong("newFeatureExpiry", System.currentTimeMillis() - 1000).apply();
        assertEquals(Arrays.asList("OTHER", "BLOGS", "CAMPUS GUIDE", "AUTO ERP ACCESS", "PASS FAIL DETECTOR"),
                grid(start()).subList(0, 5));
    }

    @Test
    public void tapOpensEachKindOfFeatureAndCountsIt() {
        saveProfile();
        MainActivity main = start();
        // AUTO ERP ACCESS starts an activity, BLOGS a view intent and MESS FOOD MENU a fragment;
        // each tap adds one to that title's count.
        tapCard(main, "AUTO ERP ACCESS");
        assertEquals(AutoERPActivity.class.getName(), next(main).getComponent().getClassName());
        tapCard(main, "BLOGS");
        Intent blog = next(main);
        assertEquals(Intent.ACTION_VIEW + " https://blog.site.example/", blog.getAction() + " " + blog.getDataString());
        tapCard(main, "BLOGS");
        tapCard(main, "MESS FOOD MENU");
        assertTrue(shown(main) instanceof MenuFragment);
        assertEquals(1, features().getInt("AUTO ERP ACCESS", 0));
        assertEquals(2, features().getInt("BLOGS", 0));
        assertEquals(1, features().getInt("MESS FOOD MENU", 0));

        // Back to home rebuilds the grid by the new counts: BLOGS at 2, then the two at 1 in
        // default order, then the unused ones.
        main.onBackPressed();
        idle();
        assertEquals(Arrays.asList("BLOGS*", "AUTO ERP ACCESS*", "MESS FOOD MENU", "PASS FAIL DETECTOR*"),
                grid(main).subList(0, 4));
    }

    @Test
    public void erpAndParentPortalLinks() {
        saveProfile();
        MainActivity main = start();
        main.findViewById(R.id.erp).performClick();
        assertEquals("http://jecrc.academiaerp.com", next(main).getDataString());
        main.findViewById(R.id.parent_portal).performClick();
        assertEquals("http://sws.jecrcuniversity.edu.in/parentlogin/", next(main).getDataString());
    }

    @Test
    public void unexpiredAnnouncementsNewestFirst() {
        saveProfile();
        long now = System.currentTimeMillis();
        store("dashboard", "meta", "announcement", "Fees due;Pay by Friday", "targetVC", 40L);
        // a and b are unexpired and listed newest announcedTs first; c expired a second ago and is
        // left out.
        store("announcements", "a", "message", "Mess closed", "announcedTs", now - 2 * DAY, "expiryTs", now + DAY);
        store("announcements", "b", "message", "Exam on Monday", "announcedTs", now - 3600000, "expiryTs", now + DAY);
        store("announcements", "c", "message", "Old news", "announcedTs", now - 3 * DAY, "expiryTs", now - 1000);
        MainActivity main = start();
        // Each entry is a bullet, the announced time as hour, AM/PM, day and month, a colon and
        // the message, with a blank line between entries.
        SimpleDateFormat format = new SimpleDateFormat("hh a, dd MMM", Locale.ENGLISH);
        assertEquals("• " + format.format(new Date(now - 3600000)) + ": Exam on Monday\n\n• "
                + format.format(new Date(now - 2 * DAY)) + ": Mess closed", announcementText(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.announcement_text).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.announcement_loader).getVisibility());
        // targetVC 40 raises no version dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // With no unexpired announcement the card goes away.
        FirebaseFirestore.getInstance().collection("announcements").document("a").delete();
        FirebaseFirestore.getInstance().collection("announcements").document("b").delete();
        main = start();
        assertEquals(View.GONE, main.findViewById(R.id.announcement_card).getVisibility());
    }

    @Test
    public void versionNotSupportedAbove40() {
        saveProfile();
        // 41 is above 40, so the version dialog appears; its store button opens the store and
        // leaves the dialog showing.
        store("dashboard", "meta", "targetVC", 41L);
        MainActivity main = start();
        AlertDialog dialog = dialog();
        assertEquals("Version not supported", title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, next(main).getDataString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void offlineCardThenRetry() {
        saveProfile();
        long now = System.currentTimeMillis();
        store("announcements", "a", "message", "Mess closed", "announcedTs", now, "expiryTs", now + DAY);
        // Offline, the card shows its offline panel instead of the text or loader; retry once
        // online loads the announcements.
        setOnline(false);
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.announcement_offline).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.announcement_text).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.announcement_loader).getVisibility());

        setOnline(true);
        main.findViewById(R.id.announcement_retry).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.announcement_offline).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.announcement_text).getVisibility());
        assertTrue(announcementText(main).endsWith(": Mess closed"));
    }
}
