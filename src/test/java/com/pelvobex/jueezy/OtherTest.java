/*
 * Checks the OTHER home feature, which reads one stationery document from Firestore and shows its
 * open state and phone number. It shows a loader while reading and an offline view holding a retry
 * button. Each test seeds the document and sets the network state before openOther() starts
 * MainActivity, because the feature reads on opening. Later changes take effect only through the
 * retry button, and idle() lets the asynchronous read deliver before the results are checked.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home feature OTHER shows the stationery's status and number. */
public class OtherTest extends AppTestBase {

    private MainActivity main;

    /**
     * Writes stationery/data with the number and open flag the feature reads; open false shows as
     * CLOSED and true as OPEN.
     */
    private void seed(boolean open) {
        Map<String, Object> data = new HashMap<>();
        data.put("moNo", "9876543210");
        data.put("open", open);
        FirebaseFirestore.getInstance().collection("stationery").document("data").set(data);
    }

    private void openOther() {
        saveStudentProfile("asha@example.com");
        main = MainScreen.start(app);
        MainScreen.openFeature(main, "OTHER");
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void closedStationeryShowsClosedBadgeAndNumber() {
        seed(false);
        openOther();
        assertEquals(View.VISIBLE, visibility(R.id.main_view));
        assertEquals(View.GONE, visibility(R.id.loader));
        assertEquals("CLOSED", text(R.id.st_status));
        assertEquals("9876543210", text(R.id.st_no));
    }

    @Test
    public void offlineViewRetriesOnceBackOnline() {
        seed(true);
        // goOffline() comes before openOther(), so the first read attempt already finds no
        // network.
        goOffline();
        openOther();
        assertEquals(View.VISIBLE, visibility(R.id.offline));
        assertEquals(View.GONE, visibility(R.id.main_view));

        // Retry checks connectivity first; while still offline it only toasts and keeps the
        // offline view.
        main.findViewById(R.id.retry).performClick();
        assertEquals("You are still offline!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.offline));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected, available wifi network, so the next retry passes the connectivity
        // check.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        main.findViewById(R.id.retry).performClick();
        // The offline view hides at once on retry, while the main view appears only after idle()
        // lets the read complete.
        assertEquals(View.GONE, visibility(R.id.offline));
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.main_view));
        assertEquals("OPEN", text(R.id.st_status));
        assertEquals("9876543210", text(R.id.st_no));
    }

    @Test
    public void failedReadOffersRetry() {
        seed(true);
        // The stationery collection is denied before opening, so the first read fails.
        FirebaseFirestore.denyForTests("stationery");
        openOther();
        // A failed read ends the loader and falls back to the same offline view, whose retry
        // button is reused.
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.loader));
        assertEquals(View.VISIBLE, visibility(R.id.offline));

        FirebaseFirestore.resetForTests();
        // The document is seeded again after the reset, before the retry reads it.
        seed(true);
        main.findViewById(R.id.retry).performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.main_view));
    }

    @Test
    public void wifiOnlyTabletOfflineShowsRetry() {
        goOffline();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the mobile entry entirely, as on a device without a mobile network; the offline
        // view must still appear when that entry is null.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        openOther();
        assertEquals(View.VISIBLE, visibility(R.id.offline));
    }
}
