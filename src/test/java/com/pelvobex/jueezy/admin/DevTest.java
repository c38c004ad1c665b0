/*
 * Tests the developer drawer tab of MainActivity under Robolectric, driving it as a user would and
 * checking Firestore, Storage, toasts and dialogs afterwards. Each test first calls openDevTab,
 * which saves a profile, signs in, starts the activity through MainScreen and opens the tab,
 * storing the activity in the shared main field. pick then stands in for the system file chooser:
 * it taps a button, checks the chooser intent that button started and sends back a file Uri that
 * cacheFile wrote into the app's cache directory. The room and stored helpers read results back
 * from the Firestore "roomIndex" collection and from Storage.
 */
package com.pelvobex.jueezy.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;


import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.MainScreen;
import com.pelvobex.jueezy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Dev drawer tab uploads floor maps and contacts, and can be hidden. */
public class DevTest extends AppTestBase {

    /**
     * The one account for which openDevTab expects the tab's main panel to be shown; for any other
     * email the panel must be hidden.
     */
    private static final String DEV = "developer1@example.com";
    /**
     * Replaced by each openDevTab call, so a second call within a test drives a fresh activity;
     * pick and the tests act on whichever instance is current.
     */
    private MainActivity main;

    /**
     * The profile is saved and the user signed in before MainScreen.start builds the activity, and
     * only then is the Dev drawer item tapped.
     */
    private void openDevTab(String email) {
        saveStudentProfile(email);
        signIn(email);
        main = MainScreen.start(app);
        MainScreen.openDrawerItem(main, R.id.nav_dev);
        // Advances the main looper's clock by two seconds so that work posted with a delay while
        // the tab opens has run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Is true for DEV and false for every other email, so the same helper covers both the
        // allowed and the denied case.
        assertEquals(DEV.equals(email), main.findViewById(R.id.main).isShown());
    }

    /** Taps the button, checks the picker it opens and hands back the chosen file as the picker would. */
    private void pick(int button, Uri file) {
        main.findViewById(button).performClick();
        // The button must have started an activity for result; Robolectric records that request,
        // and pick fails if there is none.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The started intent is a chooser that wraps the real request in EXTRA_INTENT, so both the
        // outer and the inner action are checked.
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        // Delivers RESULT_OK with the file Uri as data to the activity's result callback for the
        // recorded request, as a real picker would.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }

    /**
     * Writes the text as UTF-8 into the app cache directory and returns a file Uri; the tests
     * choose the file name with care, because the entry dialog prefills building and floor from
     * it.
     */
    private Uri cacheFile(String name, String text) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    /**
     * Properties are passed as raw JSON text and geometry is always null, which is enough for the
     * indexing the tests check.
     */
    private static String feature(String properties) {
        return "{\"type\":\"Feature\",\"properties\":{" + properties + "},\"geometry\":null}";
    }

    /**
     * Joins the features with commas; two features give a "features" array of two elements.
     */
    private static String geoJson(String... features) {
        return "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}";
    }

    /**
     * getResult is read at once, which throws if the task has not completed, so the read relies on
     * the Firestore instance used in tests answering synchronously.
     */
    private static Map<String, Object> room(String id) {
        return FirebaseFirestore.getInstance().collection("roomIndex").document(id).get().getResult().getData();
    }

    /**
     * Reads at most 1 << 20 = 1,048,576 bytes, far more than any map written here.
     */
    private static byte[] stored(String path) {
        return FirebaseStorage.getInstance().getReference().child(path).getBytes(1 << 20).getResult();
    }

    @Test
    public void floorMapUploadsAndIndexesItsRooms() throws IOException {
        openDevTab(DEV);
        String map = geoJson(feature("\"id\":7,\"Name\":\"LT 1\",\"Category\":\"Lecture Theatre\""),
                feature("\"id\":8,\"Name\":\"Stairs\",\"Category\":\"Stairs\""));

        // "Main Building - #2" is the name pattern the dialog splits into building "Main Building"
        // and floor "2", as the next two asserts show.
        pick(R.id.submit_floor_map, cacheFile("Main Building - #2.geojson", map));
        Dialog entry = ShadowDialog.getLatestDialog();
        assertEquals("Main Building", ((EditText) entry.findViewById(R.id.cg_building_name)).getText().toString());
        assertEquals("2", ((EditText) entry.findViewById(R.id.cg_floor_no)).getText().toString());
        entry.findViewById(R.id.cg_submit).performClick();
        idle();

        assertArrayEquals(map.getBytes(), stored("mapData/Main Building - #2.geojson"));
        assertTrue(ShadowToast.showedToast("File uploaded successfully as Main Building - #2.geojson"));
        assertTrue(ShadowToast.showedToast("Room Index Updated!"));
        // The index id joins the building's initials, the floor and the feature id: "Main
        // Building", floor 2, id 7 gives "MB2-7".
        assertEquals("LT 1", room("MB2-7").get("name"));
        assertEquals("Lecture Theatre", room("MB2-7").get("category"));
        assertEquals("Main Building", room("MB2-7").get("buildingName"));
        assertEquals("2", room("MB2-7").get("floorNo"));
        // The numeric GeoJSON id is stored and read back as a Long.
        assertEquals(7L, room("MB2-7").get("id"));
        // Only one entry is written: the Stairs feature gets no index entry.
        assertEquals(1, FirebaseFirestore.getInstance().collection("roomIndex").get().getResult().getDocuments().size());
    }

    @Test
    public void roomNamesSplitIntoNumberedIndexEntriesWithoutTitles() throws IOException {
        openDevTab(DEV);
        String map = geoJson(
                feature("\"id\":1,\"Name\":\"Lab A,Lab B\",\"Category\":\"Lab\",\"AltNames\":\"Dr. Rao Lab\""),
                feature("\"id\":2,\"Name\":\"Faculty Cabins\",\"Category\":\"Cabin\","
                        + "\"Faculties\":\"Dr. Asha Sen,Prof. Ravi Kumar\",\"AltNames\":\"Mrs. Iyer\""),
                feature("\"id\":3,\"Name\":\"Library\",\"Category\":\"Library\",\"AltNames\":\"Reading Room, Ms. Das Corner\""),
                feature("\"id\":4,\"Name\":\"Lift\",\"Category\":\"Lift\""));

        pick(R.id.submit_floor_map, cacheFile("Tech Block - #0.geojson", map));
        ShadowDialog.getLatestDialog().findViewById(R.id.cg_submit).performClick();
        idle();

        // A comma-separated Name gives one entry per part, numbered .0, .1; AltNames continue the
        // count with titles such as "Dr." removed, so feature 1 yields Lab A, Lab B and then Rao
        // Lab.
        assertEquals("Lab A", room("TB0-1.0").get("name"));
        assertEquals("Lab B", room("TB0-1.1").get("name"));
        assertEquals("Rao Lab", room("TB0-1.2").get("name"));
        // Each Faculties name loses its title and gains " (Faculty Cabin)", takes the numbers
        // before the AltNames, and the cabin's own Name gets no entry.
        assertEquals("Asha Sen (Faculty Cabin)", room("TB0-2.0").get("name"));
        assertEquals("Ravi Kumar (Faculty Cabin)", room("TB0-2.1").get("name"));
        assertEquals("Iyer", room("TB0-2.2").get("name"));
        // A single Name keeps the bare id TB0-3, while its AltNames still get numbered entries
        // starting at .0, trimmed of the space after the comma.
        assertEquals("Library", room("TB0-3").get("name"));
        assertEquals("Reading Room", room("TB0-3.0").get("name"));
        assertEquals("Das Corner", room("TB0-3.1").get("name"));
        // Three entries from each of features 1, 2 and 3 make nine; the Lift feature adds none.
        assertEquals(9, FirebaseFirestore.getInstance().collection("roomIndex").get().getResult().getDocuments().size());
    }

    @Test
    public void badOrUnfinishedMapFilesAreRefused() throws IOException {
        openDevTab(DEV);
        String map = geoJson(feature("\"id\":7,\"Name\":\"LT 1\",\"Category\":\"Lecture Theatre\""));
        // Kept so later asserts can show that a refused file opened no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        pick(R.id.submit_floor_map, cacheFile("notes.txt", "not json"));
        assertEquals("Invalid File!", ShadowToast.getTextOfLatestToast());
        // Clears earlier toasts so the next check cannot pass on the first file's toast.
        ShadowToast.reset();
        pick(R.id.submit_floor_map, Uri.fromFile(new File(app.getCacheDir(), "missing.geojson")));
        assertEquals("Invalid File!", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // A name carrying "(3 Pending)" is refused before any dialog opens.
        pick(R.id.submit_floor_map, cacheFile("Main Building - #2 (3 Pending).geojson", map));
        assertEquals("Selected file was not completely edited!", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // A name without the "Building - #floor" pattern leaves the fields empty, and submitting
        // them empty keeps the dialog open.
        pick(R.id.submit_floor_map, cacheFile("floor.geojson", map));
        Dialog entry = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) entry.findViewById(R.id.cg_building_name)).getText().toString());
        entry.findViewById(R.id.cg_submit).performClick();
        assertEquals("Please complete the entries first!", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isShowing());

        // An object already at the target path makes the upload report "File already existed!",
        // yet the asserts below show the new map's bytes stored and its room indexed.
        FirebaseStorage.getInstance().getReference().child("mapData/Annexe - #1.geojson").putBytes("old".getBytes());
        ((EditText) entry.findViewById(R.id.cg_building_name)).setText("Annexe");
        ((EditText) entry.findViewById(R.id.cg_floor_no)).setText("1");
        entry.findViewById(R.id.cg_submit).performClick();
        idle();
        assertFalse(entry.isShowing());
        assertTrue(ShadowToast.showedToast("File already existed!"));
        assertArrayEquals(map.getBytes(), stored("mapData/Annexe - #1.geojson"));
        assertEquals("LT 1", room("AB1-7").get("name"));

        // A building name containing a dot and several words is still read from the file name.
        pick(R.id.submit_floor_map, cacheFile("St. Mary Block - #3.geojson", map));
        entry = ShadowDialog.getLatestDialog();
        assertEquals("St. Mary Block", ((EditText) entry.findViewById(R.id.cg_building_name)).getText().toString());
        assertEquals("3", ((EditText) entry.findViewById(R.id.cg_floor_no)).getText().toString());
    }

    @Test
    public void contactsCsvIsWrittenUnderEachEmail() throws IOException {
        openDevTab(DEV);

        // Each line is salutation, name, email; the line with no email and the trailing blank line
        // write no document, so two contacts result, each keyed by its email.
        pick(R.id.upload_contacts, cacheFile("contacts.csv",
                "Dr.,Meera Rao,meera@uni.example\nMs.,Asha Sen\nMr.,Ravi Kumar,ravi@uni.example\n\n"));

        assertEquals("Upload complete", ShadowToast.getTextOfLatestToast());
        Map<String, Object> meera = FirebaseFirestore.getInstance().collection("contacts")
                .document("meera@uni.example").get().getResult().getData();
        assertEquals("Dr.", meera.get("salutation"));
        assertEquals("Meera Rao", meera.get("name"));
        assertEquals("meera@uni.example", meera.get("email"));
        assertEquals("Ravi Kumar", FirebaseFirestore.getInstance().collection("contacts")
                .document("ravi@uni.example").get().getResult().getString("name"));
        assertEquals(2, FirebaseFirestore.getInstance().collection("contacts").get().getResult().getDocuments().size());
    }

    @Test
    public void otherAccountsAreDeniedAndHideRemovesTheTab() {
        // A signed-in account other than DEV sees the access-denied view instead of the tab.
        openDevTab("asha@example.com");
        assertTrue(main.findViewById(R.id.access_denied).isShown());

        openDevTab(DEV);
        main.enableDevTab();
        main.findViewById(R.id.hide_dev).performClick();
        assertEquals("Done! Next time you won't see Dev tab.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.hide_dev).isShown());

        // A newly built activity shows no Dev item, so hiding outlives the activity instance that
        // did it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotSame(main, next);
        NavigationView nav = next.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_dev).isVisible());
    }
}
