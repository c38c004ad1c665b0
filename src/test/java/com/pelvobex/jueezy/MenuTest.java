/*
 * Tests the mess food menu fragment against Firestore "menus" documents whose id is a dd-MMM-yyyy
 * date and whose fields map a meal to a comma-separated list ending in one entry that is not shown
 * as an item. The local clock is steered by moving the default time zone with at, and the zone and
 * locale are put back after each test. The menu is reached either through the home screen's card
 * (tapFeature) or by starting MainActivity with the openMenu extra (openMain); chips, cardOrder
 * and shown then read the resulting views. seedMenu, day, at, chips, content and tapFeature are
 * also used by MealAlarmsTest.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mess food menu, from the home screen's card and as a meal notification opens it ("openMenu"). */
public class MenuTest extends AppTestBase {

    private TimeZone zone;
    /**
     * Captured when JUnit creates the test instance, before any test changes the locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void signedInStudent() {
        zone = TimeZone.getDefault();
        saveStudentProfile("asha@example.com");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** Moves the default time zone so that the local clock now reads this hour. */
    static void at(int hour) {
        // Java's % keeps the sign of the left operand, so adding 24 and taking % 24 again gives 0
        // to 23. Example: UTC hour 20, wanted 13: (13 - 20) % 24 = -7, plus 24 = 17, % 24 = 17.
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Offsets above 14 are turned negative, 17 becoming -7 and "GMT-07:00"; %+03d always
        // writes the sign and two digits, as in "GMT+06:00". Minutes stay those of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
    }

    /** The "menus" document id of today plus the given days. */
    static String day(int plus) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, plus);
        // Uses the default locale and zone, so the id depends on both; the French test seeds
        // before changing the locale.
        return new SimpleDateFormat("dd-MMM-yyyy").format(calendar.getTime());
    }

    static void seedMenu(int plus, String... mealsAndItems) {
        Map<String, Object> data = new HashMap<>();
        // Arguments go in meal, items pairs; an odd count runs past the array end.
        for (int i = 0; i < mealsAndItems.length; i += 2) data.put(mealsAndItems[i], mealsAndItems[i + 1]);
        // set replaces any existing document of that day, so reseeding drops meals left from
        // before.
        FirebaseFirestore.getInstance().collection("menus").document(day(plus)).set(data);
    }

    private MainActivity openMain() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("openMenu", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static View content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Opens the main screen and taps the home screen's card of this feature. */
    static MainActivity tapFeature(String title) {
        MainActivity main = MainScreen.start(RuntimeEnvironment.getApplication());
        MainScreen.openFeature(main, title);
        return main;
    }

    static List<String> chips(View menu, int viewId) {
        ViewGroup parent = menu.findViewById(viewId);
        List<String> texts = new ArrayList<>();
        // Texts are kept as shown, including a leading space left by splitting on commas, as in "
        // Dal".
        for (int i = 0; i < parent.getChildCount(); i++) texts.add(((TextView) parent.getChildAt(i)).getText().toString());
        return texts;
    }

    /** The chip list ids of the cards in the order shown, after the note card. */
    private static List<Integer> cardOrder(View menu) {
        ViewGroup root = menu.findViewById(R.id.cards_root);
        List<Integer> order = new ArrayList<>();
        for (int i = 1; i < root.getChildCount(); i++) {
            // A card that holds none of these ids adds nothing, and a card holding two would add
            // both.
            for (int id : new int[]{R.id.breakfast_view, R.id.lunch_view, R.id.refreshment_view, R.id.dinner_view, R.id.tom_breakfast_view}) {
                if (root.getChildAt(i).findViewById(id) != null) order.add(id);
            }
        }
        return order;
    }

    private static boolean shown(View menu, int id) {
        return menu.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTodaysMealsAndTomorrowsBreakfastWithThePredictedMealFirst() {
        // At 13:00 lunch is the predicted meal; the expected order runs forward from it through
        // tomorrow's breakfast, leaving today's breakfast last.
        at(13);
        seedMenu(0, "Breakfast", "Poha,Tea,mess@example.com", "Lunch", "Rice, Dal,Curd,mess@example.com");
        seedMenu(1, "Breakfast", "Idli,Sambar,mess@example.com");
        View menu = content(tapFeature("MESS FOOD MENU"));

        assertEquals(Arrays.asList(R.id.lunch_view, R.id.refreshment_view, R.id.dinner_view, R.id.tom_breakfast_view,
                R.id.breakfast_view), cardOrder(menu));
        assertEquals(Arrays.asList("Rice", " Dal", "Curd"), chips(menu, R.id.lunch_view));
        assertEquals(Arrays.asList("Poha", "Tea"), chips(menu, R.id.breakfast_view));
        assertEquals(Arrays.asList("Idli", "Sambar"), chips(menu, R.id.tom_breakfast_view));
        // Two parents up is the card around the chip list; a meal with items is shown, a meal
        // without data is gone.
        assertTrue(((View) menu.findViewById(R.id.lunch_view).getParent().getParent()).isShown());
        assertEquals(View.GONE, ((View) menu.findViewById(R.id.dinner_view).getParent().getParent()).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.loader).getVisibility());

        // The note card shows until "got it" is tapped, and stays hidden afterwards.
        assertTrue(shown(menu, R.id.info_card));
        menu.findViewById(R.id.got_it).performClick();
        assertEquals(View.GONE, menu.findViewById(R.id.info_card).getVisibility());

        // At 22:00 tomorrow's breakfast leads and the order runs back through the day.
        at(22);
        seedMenu(0, "Dinner", "Paneer,Roti,mess@example.com");
        // A new activity still hides the note card, so the dismissal was stored.
        menu = content(openMain());
        assertEquals(Arrays.asList(R.id.tom_breakfast_view, R.id.dinner_view, R.id.refreshment_view, R.id.lunch_view,
                R.id.breakfast_view), cardOrder(menu));
        assertEquals(Arrays.asList("Paneer", "Roti"), chips(menu, R.id.dinner_view));
        assertEquals(View.GONE, menu.findViewById(R.id.info_card).getVisibility());
    }

    @Test
    public void offlineAndMissingMenusShowTheirViews() {
        at(9);
        // Only tomorrow's document: its breakfast shows, no not-found view.
        seedMenu(1, "Breakfast", "Upma,mess@example.com");
        View menu = content(openMain());
        assertEquals(Collections.singletonList("Upma"), chips(menu, R.id.tom_breakfast_view));
        assertEquals(View.GONE, menu.findViewById(R.id.not_found).getVisibility());

        // Tomorrow's document without breakfast: today's lunch shows, tomorrow's card stays empty.
        seedMenu(0, "Lunch", "Dal,mess@example.com");
        seedMenu(1, "Dinner", "Roti,mess@example.com");
        menu = content(openMain());
        assertEquals(Collections.singletonList("Dal"), chips(menu, R.id.lunch_view));
        assertTrue(chips(menu, R.id.tom_breakfast_view).isEmpty());

        // Today's document without any meal: the loader gives way to not-found after 5 s.
        seedMenu(0, "date", "today");
        FirebaseFirestore.getInstance().collection("menus").document(day(1)).delete();
        menu = content(openMain());
        // Right after loading, not-found is not yet visible.
        assertEquals(View.GONE, menu.findViewById(R.id.not_found).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shown(menu, R.id.not_found));

        // Neither day has a document.
        FirebaseFirestore.getInstance().collection("menus").document(day(0)).delete();
        menu = content(openMain());
        assertTrue(shown(menu, R.id.not_found));
        assertEquals(View.GONE, menu.findViewById(R.id.loader).getVisibility());

        goOffline();
        menu = content(openMain());
        assertTrue(shown(menu, R.id.offline));
        assertEquals(View.GONE, menu.findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void frenchDeviceFindsTheMenuAndWiFiOnlyTabletShowsOffline() {
        at(9);
        seedMenu(0, "Breakfast", "Poha,Tea,mess@example.com");
        // The locale changes after seeding, so the stored id keeps the previous locale's month
        // name while the app runs under French defaults.
        Locale.setDefault(Locale.FRANCE);
        assertEquals(Arrays.asList("Poha", "Tea"), chips(content(openMain()), R.id.breakfast_view));

        // No mobile radio, and the Wi-Fi is off. The menu alone, as the home screen checks apart.
        goOffline();
        // Clearing the mobile network info models a device without a mobile radio.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The fragment is hosted alone in a bare AppCompatActivity and committed synchronously
        // with commitNow, so its view exists right after.
        MenuFragment menu = new MenuFragment();
        Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, menu).commitNow();
        assertTrue(shown(menu.getView(), R.id.offline));
    }

    @Test
    public void pullToRefreshLoadsTheMenuAgain() {
        at(9);
        MainActivity main = openMain();
        View menu = content(main);
        // No menu is seeded yet, so the first load ends on not-found.
        assertTrue(shown(menu, R.id.not_found));

        seedMenu(0, "Breakfast", "Poha,Tea,mess@example.com");
        pull(menu.findViewById(R.id.refresh));
        menu = content(main);
        assertEquals(Arrays.asList("Poha", "Tea"), chips(menu, R.id.breakfast_view));
        assertEquals(View.GONE, menu.findViewById(R.id.not_found).getVisibility());
    }

    /** A finger dragging the list down from its top and letting go. */
    private static void pull(ViewGroup refresh) {
        // Every event uses the same down and event time; only the coordinates change.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // From y = 10 to 600 in 30-pixel steps, 20 moves, a drag of 590 pixels at a fixed x.
        for (int y = 30; y <= 600; y += 30) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Robolectric plays view animations without telling the view they ended; the spinner's
        // view hears it here, as on a device after its last frame.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            // The ScrollView holding the menu is left out; only the other children, the spinner's
            // view among them, get the call.
            if (!(refresh.getChildAt(i) instanceof ScrollView)) {
                ReflectionHelpers.callInstanceMethod(refresh.getChildAt(i), "onAnimationEnd");
            }
        }
        idle();
    }
}
