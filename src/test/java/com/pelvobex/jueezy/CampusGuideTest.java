/*
 * Robolectric tests for the campus guide map screen. Each test uploads one floor's GeoJSON to
 * Firebase Storage under mapData/, opens the guide in a MainActivity, and captures the GoogleMap
 * through getMapAsync. The helpers then read that map's markers, drawn features and overlays, or
 * the screen's text views. The fields main and map are overwritten by every mapOf call, so all
 * helpers act on the screen opened most recently. Timing is driven by advancing the main looper:
 * idle runs work that is due now, settle moves the clock 400 ms, and 1.3 s steps pass the search
 * pause.
 */
package com.pelvobex.jueezy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.pelvobex.jueezy.models.Room;
import com.pelvobex.jueezy.widgets.InstantAutoCompleteTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The campus guide map, opened from its home feature or a shared link. */
public class CampusGuideTest extends SearchScreenTestBase {

    /**
     * Builds one GeoJSON Feature as text, with the id quoted as a string property and the center
     * numbers written through Double.toString, so 26.7756 stays "26.7756". extra is pasted raw
     * after CenterLng, so it must be empty or begin with a comma, as each call below does. The
     * geometry is polygon(lat, lng) around that center.
     */
    private static String room(int id, String name, String category, String extra, double lat, double lng) {
        return "{\"type\":\"Feature\",\"properties\":{\"id\":\"" + id + "\",\"Name\":\"" + name + "\",\"Category\":\""
                + category + "\",\"CenterLat\":\"" + lat + "\",\"CenterLng\":\"" + lng + "\"" + extra + "},"
                + "\"geometry\":" + polygon(lat, lng) + "}";
    }

    /** Engineering Block, ground floor: its outline, LT-1 (id 1), a lab, faculty cabins, a rest room. */
    private static final String FLOOR = "{\"type\":\"FeatureCollection\",\"features\":["
            + room(0, "Engineering Block", "Other", ",\"Building\":\"Engineering Block\"", 26.7755, 75.8758) + ","
            + room(1, "LT-1", "Lecture Theatre (LT)", ",\"AltNames\":\"Big Hall\"", 26.7756, 75.8756) + ","
            + room(2, "CS Lab", "Lab", "", 26.7754, 75.8757) + ","
            + room(3, "Faculty Cabins", "Faculty Cabins", ",\"Faculties\":\"Dr. A. Rao\"", 26.7753, 75.8759) + ","
            + room(4, "RestRoom", "RestRoom", "", 26.7757, 75.8760) + "]}";

    private MainActivity main;
    private GoogleMap map;

    /**
     * The file name carries the building and a floor index after "#". For example, "Engineering
     * Block - #0.geojson" is floor 0, which the assertions show as "GF (Ground Floor)". idle lets
     * the upload complete before any screen reads it.
     */
    private void putFloor(String file, String json) {
        FirebaseStorage.getInstance().getReference().child("mapData/" + file).putBytes(json.getBytes(StandardCharsets.UTF_8));
        idle();
    }

    /**
     * fromHome is false when the activity already landed on the guide, as with a shared link. The
     * map fragment sits in the guide fragment's child manager, not the activity's. The async
     * callback only fires during idle, so map stays unset until this returns.
     */
    private void mapOf(MainActivity activity, boolean fromHome) {
        main = activity;
        if (fromHome) MainScreen.openFeature(main, "CAMPUS GUIDE");
        CampusGuideFragment guide = (CampusGuideFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SupportMapFragment mapFragment = (SupportMapFragment) guide.getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(m -> map = m);
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Titles come in the map's marker order, and icon-only markers give null. Tests compare this
     * whole list, so both the order and the nulls count.
     */
    private List<String> labels() {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    /**
     * Returns the first drawn feature whose Name property matches. It throws AssertionError so
     * that a missing shape fails the test with its name.
     */
    private GeoJsonFeature feature(String name) {
        for (Feature f : map.getDrawnFeatures()) if (name.equals(f.getProperty("Name"))) return (GeoJsonFeature) f;
        throw new AssertionError("No feature " + name);
    }

    private InstantAutoCompleteTextView openGuide() {
        mapOf(startMain(), true);
        InstantAutoCompleteTextView search = main.findViewById(R.id.search);
        search.requestFocus();
        return search;
    }

    /**
     * Moves the looper clock 400 ms so that work posted with a delay up to that long also runs,
     * which plain idle would leave queued.
     */
    private void settle() {
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Each spinner is set by the position of its label in its adapter. The first settle lets the
     * floor spinner refill for the chosen building before the floor label is looked up.
     */
    private void chooseFloor(String building, String floor) {
        Spinner buildings = main.findViewById(R.id.building_spinner);
        buildings.setSelection(((ArrayAdapter<String>) buildings.getAdapter()).getPosition(building));
        settle();
        Spinner floors = main.findViewById(R.id.floor_spinner);
        floors.setSelection(((ArrayAdapter<String>) floors.getAdapter()).getPosition(floor));
        settle();
    }

    @Test
    public void pickedRoomIsShownOnItsFloorAndItsSharedLinkOpensItAgain() throws Exception {
        putFloor("Engineering Block - #0.geojson", FLOOR);
        InstantAutoCompleteTextView search = openGuide();
        assertTrue(map.getMapStyle().getJson().contains("stylers"));
        assertFalse(map.isIndoorEnabled());
        assertArrayEquals(new int[]{0, 160, 0, 170}, map.getPadding());
        settle();
        // Eight ground overlays appear only after settle, on top of the map style, indoor and
        // padding setup checked above.
        assertEquals(8, map.getGroundOverlays().size());
        assertEquals(16.5f, map.getMinZoomPreference(), 0f);

        type(search, "LT-1");
        pick(search, "LT-1");
        assertEquals("LT-1", text(R.id.room_name));
        assertEquals("Lecture Theatre (LT) in Engineering Block (GF (Ground Floor))", text(R.id.location));
        assertEquals("Big Hall", text(R.id.alt_names));
        assertTrue(main.findViewById(R.id.alt_names).isShown());
        // While a room is sought only it is labelled; icons stay.
        assertEquals(Arrays.asList("LT-1", null), labels());

        // Sharing asks for confirmation first. The positive button confirms, and idle lets the
        // chooser activity start.
        main.findViewById(R.id.share_loc).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith("Hey! See the exact location of LT-1 in Engineering Block (GF (Ground Floor))"));
        // "Link - " is 7 characters long, so the link is everything after it.
        String link = message.substring(message.indexOf("Link - ") + 7);
        // The link carries the room id, the building with its space encoded as %20, and the floor
        // index 0.
        assertEquals("https://campus.example/?id=1&b=Engineering%20Block&f=0", link);

        // A fresh activity is opened with ACTION_VIEW on that link, without the home step, and
        // shows LT-1 again, so the link round-trips.
        mapOf(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get(), false);
        assertEquals("LT-1", text(R.id.room_name));
        assertEquals("Big Hall", text(R.id.alt_names));
    }

    @Test
    public void settingsCardLoadsAWholeFloorWithTheCheckedLabelsAndTapsShowDetails() throws Exception {
        putFloor("Engineering Block - #0.geojson", FLOOR);
        openGuide();
        // custom_map opens the settings card, where a whole floor can be chosen.
        main.findViewById(R.id.custom_map).performClick();
        assertTrue(main.findViewById(R.id.settings_card).isShown());
        chooseFloor("Engineering Block", "GF (Ground Floor)");
        assertEquals(4, main.<Spinner>findViewById(R.id.floor_spinner).getAdapter().getCount());
        // Unchecking labs leaves CS Lab without a label. The labels then read outline, LT-1,
        // Faculty Cabins and the rest room's null icon.
        main.<CheckBox>findViewById(R.id.labs_cb).setChecked(false);
        main.findViewById(R.id.settings_ok).performClick();
        settle();
        assertFalse(main.findViewById(R.id.settings_card).isShown());
        assertEquals("Engineering Block", text(R.id.room_name));
        assertEquals("This is the map of GF (Ground Floor)", text(R.id.location));
        assertEquals(Arrays.asList("Engineering Block", "LT-1", "Faculty Cabins", null), labels());

        // A room with faculties lists them before a blank line and its category line.
        map.clickFeature(feature("Faculty Cabins"));
        assertEquals("Dr. A. Rao\n\nFaculty Cabins in Engineering Block (GF (Ground Floor))", text(R.id.location));
        // Tapping the building outline gives a prompt instead of room details.
        map.clickFeature(feature("Engineering Block"));
        assertEquals("Add rooms map from settings above!", text(R.id.location));
        map.clickFeature(feature("CS Lab"));
        assertEquals("CS Lab", text(R.id.room_name));
        assertEquals("Lab in Engineering Block (GF (Ground Floor))", text(R.id.location));
        assertFalse(main.findViewById(R.id.alt_names).isShown());
        assertEquals(color(R.color.building_base_fill), feature("Engineering Block").getPolygonStyle().getFillColor());
        assertEquals(color(R.color.selected_room_fill), feature("CS Lab").getPolygonStyle().getFillColor());
        // Marker 1 is LT-1 in the label order above. Tapping it selects LT-1, and CS Lab returns
        // to the plain room fill.
        map.clickMarker(map.getMarkers().get(1));
        assertEquals("LT-1", text(R.id.room_name));
        assertEquals(color(R.color.room_fill), feature("CS Lab").getPolygonStyle().getFillColor());

        // The floor is loaded again: only its own five shapes are drawn after a tap.
        main.findViewById(R.id.settings_ok).performClick();
        settle();
        map.clickFeature(feature("CS Lab"));
        // FLOOR has exactly five features, so a count of five means the reload replaced the
        // earlier shapes instead of adding a second set.
        assertEquals(5, map.getDrawnFeatures().size());
    }

    @Test
    public void turningTheScreenWhileAFloorLoadsKeepsTheAppRunning() throws Exception {
        putFloor("Engineering Block - #0.geojson", FLOOR);
        saveStudentProfile("asha@example.com");
        // The activity is built directly so that its controller is kept for recreate.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        mapOf(screen.get(), true);
        chooseFloor("Engineering Block", "GF (Ground Floor)");
        main.findViewById(R.id.settings_ok).performClick();
        // The screen is recreated right after OK, while the floor is still loading. The assertion
        // then checks that the latest dialog is no longer showing.
        screen.recreate();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchTextIsCorrectedLookedUpInRoomIndexAndRefusedWhenInvalidOrOffline() throws Exception {
        // Chem Lab is indexed at Science Block floor "2". That floor's file reuses FLOOR, which
        // has no Chem Lab shape, so picking it ends in "not found" and the whole floor is shown.
        FirebaseFirestore.getInstance().collection("roomIndex").document("11")
                .set(new Room(11, "Chem Lab", "Lab", "Science Block", "2"));
        putFloor("Science Block - #2.geojson", FLOOR);
        InstantAutoCompleteTextView search = openGuide();

        // A space between letters and digits is changed to a hyphen at once. Without a space, as
        // in "T5", the hyphen is only added after 1.3 s with no typing.
        search.setText("LT 5");
        assertEquals("LT-5", search.getText().toString());
        search.setText("T5");
        assertEquals("T5", search.getText().toString());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("T-5", search.getText().toString());

        type(search, "Chem");
        // The loader stays visible while the 1.3 s wait before the index lookup runs.
        assertTrue(main.findViewById(R.id.loader).isShown());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(main.findViewById(R.id.loader).isShown());
        pick(search, "CHEM LAB");
        assertEquals("Requested room not found", ShadowToast.getTextOfLatestToast());
        assertEquals("Science Block", text(R.id.room_name));
        assertEquals("This is the map of 2nd Floor", text(R.id.location));

        search.setText("a/b");
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("Invalid search text!", ShadowToast.getTextOfLatestToast());

        goOffline();
        search.setText("Zoo");
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
        // The toast is reset so that the next assertion proves settings OK raises its own offline
        // toast.
        ShadowToast.reset();
        main.findViewById(R.id.settings_ok).performClick();
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
    }

    /** The system's answer to the last permission request; no results means it was interrupted. */
    private void answerPermissionRequest(int... results) {
        // The data Intent holds the permission names and results under the extras keys that the
        // framework reads for a permission answer. With no results, the data is null and the code
        // is RESULT_CANCELED.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        Intent data = results.length == 0 ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" who prefix sends this result to the activity's
        // permission callback with the original request code.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                results.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void myLocationBoxAsksForThePermission() throws Exception {
        putFloor("Engineering Block - #0.geojson", FLOOR);
        openGuide();
        main.findViewById(R.id.custom_map).performClick();
        chooseFloor("Engineering Block", "GF (Ground Floor)");
        CheckBox myLocation = main.findViewById(R.id.my_location);
        myLocation.setChecked(true);
        main.findViewById(R.id.settings_ok).performClick();
        // Checking the box and pressing OK requests only fine location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // An interrupted request unchecks the box and explains why.
        answerPermissionRequest();
        assertFalse(myLocation.isChecked());
        assertEquals("Can't show your location as permission not granted!", ShadowToast.getTextOfLatestToast());

        myLocation.setChecked(true);
        main.findViewById(R.id.settings_ok).performClick();
        // Granting on the shadow app first makes later permission checks agree with the granted
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("Location permission granted!", ShadowToast.getTextOfLatestToast());
        assertTrue(map.isMyLocationEnabled());
        SharedPreferences prefs = app.getSharedPreferences("MyLocationPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("enabled", false));

        // Unchecking and pressing OK turns the location layer off and stores false.
        myLocation.setChecked(false);
        main.findViewById(R.id.settings_ok).performClick();
        assertFalse(map.isMyLocationEnabled());
        assertFalse(prefs.getBoolean("enabled", true));
    }

    /**
     * Resolves a color resource to its ARGB int so it can be compared with a polygon's fill color.
     */
    private int color(int id) {
        return main.getResources().getColor(id);
    }
}
