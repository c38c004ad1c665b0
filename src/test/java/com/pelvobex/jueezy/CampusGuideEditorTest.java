package com.pelvobex.jueezy;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.maps.android.data.Feature;
import com.pelvobex.jueezy.admin.AdminActivity;
import com.pelvobex.jueezy.campusguideeditor.CampusGuideEditorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The campus guide editor, from the admin tab's file picker or a shared file. */
public class CampusGuideEditorTest extends SearchScreenTestBase {

    private static final String ROOMS = "{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + polygon(26.7750, 75.8756) + "},"
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + polygon(26.7753, 75.8756) + "}";
    /** Two unlabelled rooms and stairs labelled in an earlier save. */
    private static final String FLOOR = "{\"type\":\"FeatureCollection\",\"features\":[" + ROOMS
            + ",{\"type\":\"Feature\",\"properties\":{\"Name\":\"Stairs\",\"Category\":\"Stairs\",\"CenterLat\":\"26.7757\","
            + "\"CenterLng\":\"75.8757\"},\"geometry\":" + polygon(26.7756, 75.8756) + "}]}";

    private CampusGuideEditorActivity editor;
    private GoogleMap map;

    private Uri floorFile(String name, String json) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** A campus guide editor signs in and opens the admin area, which verifies them in "admins". */
    private AdminActivity verifiedEditor() {
        signIn("editor@example.com");
        FirebaseFirestore.getInstance().collection("admins").document("editor@example.com")
                .set(new HashMap<>(ImmutableMap.of("Verified", "true", "verifiedAsAdminFor", "C")));
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        return admin;
    }

    private void open(Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor = Robolectric.buildActivity(CampusGuideEditorActivity.class, intent).setup().get();
        ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        shadowOf(editor.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void enter(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private String field(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private Feature room(String id) {
        for (Feature f : map.getDrawnFeatures()) if (id.equals(f.getProperty("id"))) return f;
        throw new AssertionError("No feature " + id);
    }

    private void category(int position) {
        ((Spinner) dialog().findViewById(R.id.cg_category)).setSelection(position);
        shadowOf(editor.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void submit(String name) {
        if (name != null) enter(R.id.cg_name, name);
        dialog().findViewById(R.id.cg_submit).performClick();
    }

    private String status() {
        return ((TextView) editor.findViewById(R.id.edit_status)).getText().toString();
    }

    private JSONObject saved(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "JU Campus Guide/" + name);
        assertTrue(ShadowToast.getTextOfLatestToast(), file.exists());
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject properties(JSONObject geoJson, int index) throws Exception {
        return geoJson.getJSONArray("features").getJSONObject(index).getJSONObject("properties");
    }

    @Test
    public void fileFromTheAdminPickerIsLabelledAndSaved() throws Exception {
        AdminActivity admin = verifiedEditor();
        admin.findViewById(R.id.pick_file).performClick();
        Intent chooser = shadowOf(admin).getNextStartedActivity();
        Uri file = floorFile("Engineering Block - #2 (2 Pending).geojson", FLOOR);
        shadowOf(admin).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        Intent start = shadowOf(admin).getNextStartedActivity();
        assertEquals(file.toString(), start.getStringExtra("uri"));
        open(start);

        assertEquals("Engineering Block", field(R.id.cg_building_name));
        dialog().findViewById(R.id.cg_submit).performClick();
        assertEquals("Labelled 1 of 3 rooms (Engineering Block, 2)", status());
        assertFalse(dialog().isShowing());

        map.clickFeature(room("0"));
        category(0);
        enter(R.id.cg_alt_name, "Hall 7");
        submit("LT-7");
        assertEquals("Labelled 2/3 : selected room as LT-7", ShadowToast.getTextOfLatestToast());
        assertEquals("Labelled 2 of 3 rooms (Engineering Block, 2)", status());
        assertEquals("LT-7", map.getMarkers().get(1).getTitle());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        JSONObject geoJson = saved("Engineering Block - #2 (1 Pending).geojson");
        JSONObject lt = properties(geoJson, 0);
        assertEquals("LT-7", lt.getString("Name"));
        assertEquals("Lecture Theatre (LT)", lt.getString("Category"));
        assertEquals("Hall 7", lt.getString("AltNames"));
        assertEquals(26.7751, Double.parseDouble(lt.getString("CenterLat")), 1e-9);
        assertEquals(1, properties(geoJson, 1).getInt("id"));
    }

    @Test
    public void labelDialogOffersPresetsAndReopensLabelledRoomsForEditing() throws Exception {
        Intent intent = new Intent(app, CampusGuideEditorActivity.class);
        open(intent.putExtra("uri", floorFile("Science Block.geojson", FLOOR).toString()));
        assertEquals("", field(R.id.cg_building_name));
        dialog().findViewById(R.id.cg_submit).performClick();
        assertEquals("Please complete the entries first!", ShadowToast.getTextOfLatestToast());
        enter(R.id.cg_building_name, "Science Block");
        enter(R.id.cg_floor_no, "1");
        dialog().findViewById(R.id.cg_submit).performClick();

        map.clickFeature(room("0"));
        category(0);
        submit(null);
        assertEquals("Labelled 2 of 3 rooms (Science Block, 1)", status());
        map.clickFeature(room("1"));
        assertEquals("Science Block, 1", field(R.id.cg_building));
        assertEquals("LT-", field(R.id.cg_name));
        category(1);
        assertEquals("Tutorial Room - ", field(R.id.cg_name));
        category(5);
        assertEquals("Computer Lab", ((EditText) dialog().findViewById(R.id.cg_name)).getHint().toString());
        submit(null);
        assertEquals("Name can't be left blank", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        category(7);
        submit("Dr. X, Mr. Y");

        map.clickFeature(room("1"));
        assertEquals("Dr. X, Mr. Y", field(R.id.cg_name));
        assertEquals("Faculty Cabins", ((Spinner) dialog().findViewById(R.id.cg_category)).getSelectedItem());
        submit("Dr. Z");
        assertEquals("Labelled 3 of 3 rooms (Science Block, 1)", status());

        shadowOf(editor).clickMenuItem(R.id.action_save);
        JSONObject geoJson = saved("Science Block - #1.geojson");
        assertEquals("LT-", properties(geoJson, 0).getString("Name"));
        assertEquals("Faculty Cabins", properties(geoJson, 1).getString("Name"));
        assertEquals("Dr. Z", properties(geoJson, 1).getString("Faculties"));

        map.clickFeature(room("1"));
        category(5);
        submit("Physics Lab");
        map.clickFeature(room("1"));
        assertEquals("Physics Lab", field(R.id.cg_name));
    }

    @Test
    public void sharedFileOpensOnlyForCampusGuideEditors() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                floorFile("St. Law Block - #1.geojson", "{\"type\":\"FeatureCollection\",\"features\":[" + ROOMS + "]}"));
        open(share);
        assertEquals("ACCESS DENIED : You are not a Campus Guide Editor!", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        open(new Intent());
        assertEquals("Access Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        verifiedEditor();
        open(share);
        assertFalse(editor.isFinishing());
        assertEquals("St. Law Block", field(R.id.cg_building_name));
        assertEquals("1", field(R.id.cg_floor_no));
        dialog().findViewById(R.id.cg_submit).performClick();
        assertEquals("Labelled 0 of 2 rooms (St. Law Block, 1)", status());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("Please label at least one room first!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "JU Campus Guide/St. Law Block - #1.geojson").exists());
    }
}
