/*
 * Tests the mess admin tab of AdminActivity against a local MenuStoreServer reached over HTTP and
 * the Firestore instance used in tests. Before each test startStore starts the server and points
 * the "menuStoreUrl" system property at it; stopStore stops it, clears the property and restores
 * the default time zone, which clockAt changes to set the local clock that decides which meals can
 * still be chosen. The helpers type and add items, read the listed items and edit or delete them
 * through the context menu, while await polls until the background uploads have reached the store.
 * Each test then checks the "menus" and "itemSuggestions" documents and the body the store holds
 * at "/menu".
 */
package com.pelvobex.jueezy.admin;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.menustore.MenuStoreServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mess admin tab composes a meal and confirms it to "menus", the menu store and the suggestions. */
public class MessAdminTest extends AdminTestBase {

    /**
     * Read when the test instance is created, before any clockAt call, so stopStore can undo the
     * zone change.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MenuStoreServer store;
    private AdminActivity admin;

    @Before
    public void startStore() throws Exception {
        store = new MenuStoreServer();
        // Set before openAdmin in each test, so the upload goes to this server; the last test
        // changes it to test another server.
        System.setProperty("menuStoreUrl", store.getUrl());
    }

    @After
    public void stopStore() {
        store.stop();
        System.clearProperty("menuStoreUrl");
        // Restores the zone so a clock set by one test does not move the next test's meal times.
        TimeZone.setDefault(zone);
    }

    /** Puts the device clock at hour:minute local time by choosing its time zone. */
    private void clockAt(int hour, int minute) {
        // Current wall time in UTC, which the wanted local time is measured against.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset in minutes, wrapped into 0..1439; wanting 15:00 at 09:30 UTC gives 900 - 570 =
        // 330.
        int offset = Math.floorMod(hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE), 1440);
        // Keeps the offset within ±12 hours: wanting 15:00 at 20:00 UTC gives 1140, which becomes
        // -300.
        if (offset > 720) offset -= 1440;
        // Builds a custom zone id: 330 gives "GMT+05:30", -300 gives "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /**
     * Local date plus the given days, in the dd-MMM-yyyy form the tests use as "menus" document
     * ids.
     */
    private String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        return new SimpleDateFormat("dd-MMM-yyyy").format(c.getTime());
    }

    private <T extends View> T view(int id) {
        return admin.findViewById(id);
    }

    /**
     * Also ends an edit: after Edit is picked from the context menu, adding puts the new text in
     * place of the edited item.
     */
    private void add(String item) {
        type(view(R.id.item_edit_text), item);
        view(R.id.add_button).performClick();
    }

    /**
     * Each child of the list is expected to be a TextView; its text is read as shown, so a
     * placeholder such as "Editing..." appears as listed.
     */
    private List<String> listed() {
        List<String> items = new ArrayList<>();
        ViewGroup list = view(R.id.items_linear_layout);
        for (int i = 0; i < list.getChildCount(); i++)
            items.add(((TextView) list.getChildAt(i)).getText().toString());
        return items;
    }

    /** Long-presses a listed item and picks Edit (0) or Delete (1) from its context menu. */
    private void contextMenu(String item, int choice) {
        withText(view(R.id.items_linear_layout), item).performLongClick();
        idle();
        // Picks by position in the context menu's item list: 0 is Edit, 1 is Delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
    }

    /** Waits for the menu uploader's requests, letting their results reach the main thread. */
    private void await(BooleanSupplier done) throws Exception {
        // Polls up to 200 times every 50 ms, about ten seconds, idling the main looper each round
        // so upload callbacks can run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("menu store holds " + store.get("/menu"), done.getAsBoolean());
    }

    private String stored() {
        // Undoes escaped slashes so dd/MM/yy dates in the stored JSON compare as written.
        return store.get("/menu").replace("\\/", "/");
    }

    /**
     * The dd/MM/yy date form the store keeps in "lastUpdated".
     */
    private String today() {
        return new SimpleDateFormat("dd/MM/yy").format(Calendar.getInstance().getTime());
    }

    @Test
    public void confirmedDinnerReachesMenusStoreAndSuggestions() throws Exception {
        // At 15:00 the refreshment slot is current and the earlier meals are past.
        clockAt(15, 0);
        // The store holds an older day's menu, which confirming today's dinner must replace.
        store.put("/menu", "{\"lastUpdated\":\"01/01/20\",\"Lunch\":\"Old\"}");
        FirebaseFirestore.getInstance().collection("menus").document(day(0))
                .set(singletonMap("Lunch", "Rice,Dal,kitchen@example.com"));
        admin = openAdmin("M");

        // 15:00 is refreshment time: breakfast and lunch are past.
        Spinner spinner = view(R.id.food_type_spinner);
        ListAdapter meals = (ListAdapter) spinner.getAdapter();
        assertFalse(meals.isEnabled(0) || meals.isEnabled(1));
        assertTrue(meals.isEnabled(2) && meals.isEnabled(4));
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, view(R.id.sharbat_check_box).getVisibility());
        assertEquals(View.GONE, view(R.id.roti_check_box).getVisibility());
        // Choosing a past meal is refused with a toast and the selection falls back to refreshment
        // at position 2.
        spinner.setSelection(1);
        idle();
        assertEquals("Oops! The time for Lunch is gone.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, spinner.getSelectedItemPosition());
        // Position 3 is dinner, which shows the roti box instead of the sharbat box.
        spinner.setSelection(3);
        idle();
        assertEquals(View.VISIBLE, view(R.id.roti_check_box).getVisibility());
        assertEquals(View.GONE, view(R.id.sharbat_check_box).getVisibility());

        add("Paneer");
        add("Pulao");
        add("Paneer");
        assertEquals("Paneer already exists!", ShadowToast.getTextOfLatestToast());
        add("Kheer");
        assertEquals(asList("Paneer", "Pulao", "Kheer"), listed());
        contextMenu("Pulao", 1);
        assertEquals("Item Deleted Successfully!", ShadowToast.getTextOfLatestToast());
        // Edit copies the item into the text box and shows "Editing..." where it was listed.
        contextMenu("Paneer", 0);
        assertEquals("Paneer", ((TextView) view(R.id.item_edit_text)).getText().toString());
        assertEquals(asList("Editing...", "Kheer"), listed());
        add("Paneer Tikka");
        assertEquals("Item Edited Successfully!", ShadowToast.getTextOfLatestToast());
        ((CheckBox) view(R.id.roti_check_box)).setChecked(true);
        ((CheckBox) view(R.id.sharbat_check_box)).setChecked(true);

        // Both boxes are checked, but only Roti, whose box is visible for dinner, appears in the
        // saved menu.
        view(R.id.confirm_button).performClick();
        idle();
        assertEquals("Menu Uploaded Successfully!", ShadowToast.getTextOfLatestToast());
        DocumentSnapshot menu = doc("menus", day(0));
        // An edited item moves to the end of the confirmed list.
        assertEquals("Kheer,Paneer Tikka,Roti," + EMAIL, menu.getString("Dinner"));
        assertEquals("Rice,Dal,kitchen@example.com", menu.getString("Lunch"));
        // Suggestions are grouped in documents named by an item's first letter.
        assertEquals("Paneer Tikka", doc("itemSuggestions", "P").getString("suggestions"));
        assertEquals("Kheer", doc("itemSuggestions", "K").getString("suggestions"));

        // The store's earlier day is dropped; today's document gets the dinner without the email.
        await(() -> store.get("/menu").contains("Dinner"));
        // The stored body carries today's date and only the dinner; the old lunch and the admin's
        // email are absent.
        assertEquals("{\"lastUpdated\":\"" + today() + "\",\"Dinner\":\"Kheer,Paneer Tikka,Roti\"}", stored());
    }

    @Test
    public void tomorrowsBreakfastCachesAndOffersSuggestions() throws Exception {
        // At 22:40 dinner (position 3) is disabled and tomorrow's breakfast at position 4 is
        // selected.
        clockAt(22, 40);
        // The store already holds today's lunch, so breakfast is added next to it rather than
        // replacing it.
        store.put("/menu", "{\"lastUpdated\":\"" + today() + "\",\"Lunch\":\"Rice\"}");
        // An existing "P" suggestion, which the new P items are appended after.
        FirebaseFirestore.getInstance().collection("itemSuggestions").document("P").set(singletonMap("suggestions", "Pav"));
        admin = openAdmin("M");
        Spinner spinner = view(R.id.food_type_spinner);
        assertEquals(4, spinner.getSelectedItemPosition());
        assertFalse(((ListAdapter) spinner.getAdapter()).isEnabled(3));
        assertEquals(View.VISIBLE, view(R.id.milk_check_box).getVisibility());
        // Load is hidden before any menu has been confirmed on this device.
        assertEquals(View.GONE, view(R.id.load).getVisibility());
        add("Poha");
        add("Paratha");

        view(R.id.confirm_button).performClick();
        idle();
        assertEquals("Poha,Paratha," + EMAIL, doc("menus", day(1)).getString("Breakfast"));
        // Tomorrow's breakfast is saved under tomorrow's date, and no document is written for
        // today.
        assertFalse(doc("menus", day(0)).exists());
        assertEquals("Pav,Poha,Paratha", doc("itemSuggestions", "P").getString("suggestions"));
        await(() -> store.get("/menu").contains("Breakfast"));
        assertEquals("{\"lastUpdated\":\"" + today() + "\",\"Lunch\":\"Rice\",\"Breakfast\":\"Poha,Paratha\"}", stored());

        // The next visit offers the cached list through Load, and typing a first letter offers suggestions.
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        // Lets the new activity's posted work run before the Load button is checked.
        idle();
        assertEquals(View.VISIBLE, view(R.id.load).getVisibility());
        view(R.id.load).performClick();
        assertEquals(asList("Poha", "Paratha"), listed());
        AutoCompleteTextView field = view(R.id.item_edit_text);
        type(field, "P");
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++)
            offered.add((String) field.getAdapter().getItem(i));
        // The suggestions are offered in the order they are stored: the earlier entry first, then
        // the new items.
        assertEquals(asList("Pav", "Poha", "Paratha"), offered);
    }

    @Test
    public void offlineRefusedAndEmptyStoreNotifies() throws Exception {
        // Noon makes lunch the current meal, where the added item is saved.
        clockAt(12, 0);
        admin = openAdmin("M");
        add("Rajma");
        setOnline(false);
        view(R.id.confirm_button).performClick();
        idle();
        assertEquals("You are currently offline", ShadowToast.getTextOfLatestToast());
        // Nothing reaches Firestore while offline, neither the menu nor the suggestions.
        assertFalse(doc("menus", day(0)).exists());
        assertFalse(doc("itemSuggestions", "R").exists());

        // Online again, but the menu store holds nothing yet: the day's menu is saved, the upload
        // fails and the admin is told through a notification.
        setOnline(true);
        // The store holds no "/menu" body yet, so the upload fails and an ERROR notification is
        // posted, while the Firestore menu is still saved.
        view(R.id.confirm_button).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("ERROR", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertEquals("Rajma,meera@example.com", doc("menus", day(0)).getString("Lunch"));
        assertNull(store.get("/menu"));

        // A store answering with no body at all (204) is reported the same way.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Status 204 with length -1 sends a reply with no body.
        empty.createContext("/", e -> e.sendResponseHeaders(204, -1));
        empty.start();
        // Points the upload at the empty server; cancelAll first clears the earlier notification
        // so await waits for a new one.
        System.setProperty("menuStoreUrl", "http://127.0.0.1:" + empty.getAddress().getPort() + "/menu");
        nm.cancelAll();
        view(R.id.confirm_button).performClick();
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // Stops at once; stopStore then stops the main store and clears the property.
        empty.stop(0);
    }
}
