package com.pelvobex.jueezy;

import android.database.DataSetObserver;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Opens home features in MainActivity, drives their search boxes' suggestion lists, draws floors. */
public abstract class SearchScreenTestBase extends AppTestBase {

    /** MainActivity with a signed-up student. */
    protected MainActivity startMain() {
        saveStudentProfile("asha@example.com");
        return MainScreen.start(app);
    }

    /** A GeoJSON triangle with its corner at lat, lng (GeoJSON puts lng first). */
    protected static String polygon(double lat, double lng) {
        return "{\"type\":\"Polygon\",\"coordinates\":[[[" + lng + "," + lat + "],[" + (lng + 2e-4) + "," + lat + "],["
                + (lng + 2e-4) + "," + (lat + 2e-4) + "],[" + lng + "," + lat + "]]]}";
    }

    protected static List<String> suggestions(AutoCompleteTextView tv) {
        List<String> list = new ArrayList<>();
        ListAdapter adapter = tv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) list.add(String.valueOf(adapter.getItem(i)));
        return list;
    }

    /** Types into the box and waits until its suggestion filter (a worker thread) has published. */
    protected static void type(AutoCompleteTextView tv, String text) throws InterruptedException {
        boolean[] published = {false};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                published[0] = true;
            }

            @Override
            public void onInvalidated() {
                published[0] = true;
            }
        };
        tv.getAdapter().registerDataSetObserver(observer);
        tv.setText(text);
        for (int i = 0; i < 500 && !published[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        tv.getAdapter().unregisterDataSetObserver(observer);
        assertTrue("suggestions not filtered for " + text, published[0]);
    }

    /** Waits for the suggestion filter to list this item. */
    protected static void awaitSuggestion(AutoCompleteTextView tv, String item) throws InterruptedException {
        for (int i = 0; i < 500 && !suggestions(tv).contains(item); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(item + " not in " + suggestions(tv), suggestions(tv).contains(item));
    }

    /** Taps a suggestion in the drop-down list, as a user does. */
    protected void pick(AutoCompleteTextView tv, String item) throws InterruptedException {
        awaitSuggestion(tv, item);
        // Under Robolectric the activity's window does not get its focus back after a popup
        // closes, so a later filter does not reopen the list by itself.
        if (!tv.isPopupShowing()) tv.showDropDown();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        int position = suggestions(tv).indexOf(item);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
