/*
 * Lets an editor label the rooms of one building floor stored as GeoJSON and save the result to
 * external storage. Once the map is ready, onMapReady takes a file reference from a share intent
 * or an extra, and loadFile parses it, tags each feature with its index as an id, draws the layer
 * and counts features that already carry a Category. A dialog that cannot be cancelled then asks
 * for building and floor, prefilled from the file name when it follows the pattern getFileName
 * produces. Tapping a polygon opens an edit dialog whose submit writes the label into the shared
 * JSON, and save writes that JSON to a file whose name records how many features are still
 * unlabelled.
 */
package com.pelvobex.jueezy.campusguideeditor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.ui.IconGenerator;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.admin.AdminActivity;
import com.pelvobex.jueezy.utils.FileUtils;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampusGuideEditorActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static int JSON_LOADER = 1;
    /**
     * Set by onMyFeatureClick for the dialog it opens: true when the tapped feature is already
     * labelled, so submitting it does not count it a second time.
     */
    private boolean editingMode = false;
    /**
     * totalFeatures counts every feature in the loaded layer; labelledFeatures counts those with a
     * Category, whether loaded or added by a submit. save and getFileName compare the two.
     */
    private int totalFeatures = 0, labelledFeatures = 0;
    /**
     * Parsed file with an id added to each feature's properties; every edit mutates it in place
     * and saveFile serialises it. It stays null if the file could not be read.
     */
    private JSONObject modifiedGeoJSON = null;
    /**
     * Maps the id string ("0", "1", ...) to that feature's JSONObject inside modifiedGeoJSON's
     * features array, so edits made through it land in the saved document.
     */
    private Map<String, JSONObject> idJsonMap;
    private String buildingName, floorNo;
    /**
     * Bounds of the first feature's outer ring; the camera animates to it once building and floor
     * are entered.
     */
    private LatLngBounds firstFeatureBounds;
    private TextView editStatusEt;
    /**
     * Ids of labelled features, as strings read from the layer's feature properties, used to tell
     * a new label from an edit.
     */
    private List<String> labelledFeaturesIds;

    /**
     * loadingView and entryView are two sections of the loading dialog: the first shows while the
     * file loads, and retrieveBuildingName swaps it for the second, which holds the building and
     * floor entry.
     */
    private LinearLayout loadingView;
    private LinearLayout entryView;
    private AlertDialog loadingDialog;

    /**
     * Each constant is the position of its category in the categories list. Positions 9 ("Other")
     * and 12 ("Lecture Hall") have no case in the spinner listener and fall to its default.
     */
    private static final int CAT_LT = 0;
    private static final int CAT_TR = 1;
    private static final int CAT_ENT = 2;
    private static final int CAT_STAIRS = 3;
    private static final int CAT_SL = 4;
    private static final int CAT_LAB = 5;
    private static final int CAT_OFFICE = 6;
    private static final int CAT_FAC = 7;
    private static final int CAT_RR = 8;
    private static final int CAT_O = 9;
    private static final int CAT_DW = 10;
    private static final int CAT_PW = 11;
    private static final int CAT_L = 13;
    private static final int CAT_DB = 14;
    private static final int CAT_CP = 15;

    /**
     * Spinner entries. The selected text is stored as the Category property and looked up again by
     * indexOf when editing, so reordering or renaming entries changes the CAT_ positions and stops
     * earlier files from matching.
     */
    private List<String> categories = new ArrayList<>(Arrays.asList(
            "Lecture Theatre (LT)",
            "Tutorial Room (TR)",
            "Entrance/Exit",
            "Stairs",
            "Seminar Hall",
            "Lab",
            "Office",
            "Faculty Cabins",
            "RestRoom",
            "Other",
            "Drinking Water",
            "Pathway",
            "Lecture Hall",
            "Lift",
            "Dustbin",
            "Charging Point"
    ));

    private GoogleMap map;

    /**
     * labelledStyle and unlabelledStyle use different fill and stroke colours so the editor can
     * see which polygons still need a label.
     */
    private GeoJsonPolygonStyle labelledStyle, unlabelledStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_guide_editor);

        // initialize starts the asynchronous map load; showLoadingDialog creates the dialog views
        // and labelledFeaturesIds that loadFile and retrieveBuildingName use once the map callback
        // arrives.
        initialize();
        showLoadingDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.campus_guide_editor_action_menu, menu);
        return true;
    }

    /* Checks if external storage is mounted read-only */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Example: building "Main", floor "2", 10 features, 7 labelled gives "Main - #2 (3
     * Pending).geojson". retrieveBuildingName parses this same pattern back when the file is
     * reopened.
     */
    private String getFileName(boolean partiallyLabelled) {
        String fileName = buildingName + " - #" + floorNo;
        if (partiallyLabelled) fileName += " (" + (totalFeatures - labelledFeatures) + " Pending)";
        fileName += ".geojson";

        return fileName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one saveFile passes when asking for write permission.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission granted!", Toast.LENGTH_SHORT).show();
                        // Calls save again rather than saveFile, so the name and pending count are
                        // rebuilt from the counters at the time the permission is granted.
                        save();
                    } else {
                        Toast.makeText(this, "Sorry, but permission to write external storage must be granted to save the file!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void saveFile(String fileName) {
        // The permission request is asynchronous; the write below is attempted in the same call
        // either way, and onRequestPermissionsResult calls save again once the user grants it.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // Writing needs the storage mounted and not read-only; both checks read the same
        // Environment state.
        if (!isExternalStorageReadOnly() && isExternalStorageAvailable()) {
            // We can read and write the mediaFile
            String myPath = Environment.getExternalStorageDirectory().toString();
            // Files go in a "JU Campus Guide" folder at the root of external storage; mkdirs does
            // nothing when the folder already exists.
            myPath = myPath + "/" + "JU Campus Guide";
            File dir = new File(myPath);
            dir.mkdirs();
            File file = new File(dir, fileName);
            try (FileOutputStream os = new FileOutputStream(file)) {
                // Writes the whole modified document, including the id property added to every
                // feature, using the platform's default charset.
                os.write(modifiedGeoJSON.toString().getBytes());
                Toast.makeText(this, "File saved successfully as \"JU Campus Guide/" + fileName + "\" !", Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to save file!", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to save file!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Can't access External Storage!", Toast.LENGTH_SHORT).show();
        }
    }

    private void save() {
        // Cases: nothing labelled refuses to save; some labelled saves with the pending count in
        // the name; all labelled saves with the plain name; any other combination only shows an
        // error.
        if(labelledFeatures == 0) Toast.makeText(this, "Please label at least one room first!", Toast.LENGTH_SHORT).show();
        else if(labelledFeatures > 0 && labelledFeatures < totalFeatures) {
            Toast.makeText(this, "Note that you haven't labelled all rooms!", Toast.LENGTH_SHORT).show();
            saveFile(getFileName(true));
        }
        else if(labelledFeatures == totalFeatures) {
            saveFile(getFileName(false));
        }
        else Toast.makeText(this, "Sorry! Something went wrong!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){
            case R.id.action_save:
                save();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // Inflated with a null parent because the dialog supplies the container;
        // setCancelable(false) keeps it open until the building entry is submitted.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_admin_campus_guide_loading, null);
        builder.setView(dialogView);

        loadingDialog = builder.create();
        loadingDialog.show();

        loadingView = dialogView.findViewById(R.id.cg_loading_view);
        entryView = dialogView.findViewById(R.id.cg_building_entry_view);

        // Created here rather than at declaration, so it exists before loadFile adds the ids of
        // labelled features to it.
        labelledFeaturesIds = new ArrayList<>();
    }

    private void initialize(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called once the map is available, which is where loading the file begins.
        mapFragment.getMapAsync(this);

        labelledStyle = new GeoJsonPolygonStyle();
        labelledStyle.setFillColor(0xFF590404);
        labelledStyle.setStrokeColor(0xFFffafaf);
        labelledStyle.setStrokeWidth(6);

        unlabelledStyle = new GeoJsonPolygonStyle();
        unlabelledStyle.setFillColor(0xFFFF4081);
        unlabelledStyle.setStrokeColor(0xFF3F51B5);
        unlabelledStyle.setStrokeWidth(6);

        editStatusEt = findViewById(R.id.edit_status);

    }

    /**
     * Builds the smallest bounds that include every vertex of the ring; LatLngBounds.Builder.build
     * throws if no point was included.
     */
    private void calculateFirstFeatureBounds(ArrayList<LatLng> incoming){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for(int i=0; i<incoming.size(); i++){
            builder.include(incoming.get(i));
        }

        firstFeatureBounds = builder.build();

    }

    private void loadFile(String jsonFilePath) {
        // FileUtils resolves the path or URI string to its contents; a null result makes
        // addIdsToFeatureProperties close the activity.
        String json = FileUtils.getStringFromFile(jsonFilePath, this);

        // Must run before the layer is built, so each GeoJsonFeature carries the id that idJsonMap
        // and labelledFeaturesIds are keyed by.
        addIdsToFeatureProperties(json);

        /* File read successfully, build the GeoJSON layer */
        if(json != null && modifiedGeoJSON != null) {
            // The layer is built from modifiedGeoJSON rather than the raw string, so the features
            // include the ids just added.
            GeoJsonLayer layer = new GeoJsonLayer(map, modifiedGeoJSON);

            layer.addLayerToMap();

            layer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
                @Override
                public void onFeatureClick(Feature feature) {
                    onMyFeatureClick(feature);
                }
            });

            boolean firstFeature = true;

            for (GeoJsonFeature feature : layer.getFeatures()) {
                if(firstFeature){
                    // Takes the first ring of the first feature's geometry, which is a polygon's
                    // outer boundary, to compute the initial camera bounds.
                    ArrayList<LatLng> points = ((ArrayList<ArrayList<LatLng>>) feature.getGeometry().getGeometryObject()).get(0);
                    calculateFirstFeatureBounds(points);
                    firstFeature = false;
                }

                // A Category property marks a feature labelled in an earlier session; its marker
                // is drawn from the stored CenterLat and CenterLng strings rather than recomputed.
                if(feature.hasProperty("Category")){
                    addLabelOnly(Double.parseDouble(feature.getProperty("CenterLat")), Double.parseDouble(feature.getProperty("CenterLng")), feature.getProperty("Name"));

                    feature.setPolygonStyle(labelledStyle);
                    labelledFeaturesIds.add(feature.getProperty("id"));
                    labelledFeatures++;
                }
                else feature.setPolygonStyle(unlabelledStyle);


                totalFeatures++;
            }

            // Runs after the counting loop, so the entry dialog appears only once totals are known
            // and updateEditStatus can use them on submit.
            retrieveBuildingName(jsonFilePath);

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Toast.makeText(CampusGuideEditorActivity.this, "Tap on respective room's area to edit!", Toast.LENGTH_SHORT).show();
                    // Returning true consumes the tap, so the marker's default behaviour does not
                    // run; edits are made by tapping the polygon instead.
                    return true;
                }
            });
        }
    }

    private void addIdsToFeatureProperties(String json){
        try {
            // On null the activity finishes and modifiedGeoJSON stays null, so loadFile skips
            // building the layer.
            if (json == null) {
                Toast.makeText(this, "Invalid File URI, try sharing with native File Manager", Toast.LENGTH_LONG).show();
                finish();
            }
            else {

                modifiedGeoJSON = new JSONObject(json);

                JSONArray jArray = modifiedGeoJSON.getJSONArray("features");

                idJsonMap = new HashMap<>();

                int numFeatures = jArray.length();
                JSONObject jObject = null;
                for (int i = 0; i < numFeatures; i++) {
                    jObject = (JSONObject) jArray.get(i);
                    JSONObject prop = jObject.getJSONObject("properties");
                    // The id is the feature's position in the array, so ids are 0 to n-1 and
                    // unique within a file; an id already in the file is overwritten.
                    prop.put("id", i);
                    // Keyed by the string form because feature properties come back from the layer
                    // as strings.
                    idJsonMap.put(""+i, jObject);
                }
            }
        } catch (JSONException e) {
            // Missing "features" or "properties", or a non-object feature, ends loading here.
            Toast.makeText(this, "Unable to load file!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void configureSpinner(Spinner spinner, final EditText roomNameEt, boolean initial){
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);
        dataAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // When initial is true no listener is attached, so setting the stored category while
        // editing does not overwrite the name already filled in.
        if(!initial) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Cleared first so that categories that only set a hint show the hint instead
                    // of text left by the previous choice.
                    roomNameEt.setText("");
                    switch (i) {
                        case CAT_LT:
                            roomNameEt.setText("LT-");
                            // Each setSelection value is the length of the text just set, placing
                            // the cursor at its end; for example "Tutorial Room - " is 16
                            // characters.
                            roomNameEt.setSelection(3);
                            break;

                        case CAT_TR:
                            roomNameEt.setText("Tutorial Room - ");
                            roomNameEt.setSelection(16);
                            break;

                        case CAT_LAB:
                            roomNameEt.setHint("Computer Lab");
                            break;

                        case CAT_FAC:
                            roomNameEt.setHint("Dr. XYZ,Mr. ABC");
                            break;

                        case CAT_L:
                            roomNameEt.setText("Lift");
                            break;

                        case CAT_DB:
                            roomNameEt.setText("Dustbin");
                            break;

                        case CAT_PW:
                            roomNameEt.setText("Pathway");
                            break;

                        case CAT_STAIRS:
                            roomNameEt.setText("Stairs");
                            break;

                        case CAT_SL:
                            roomNameEt.setText("Seminar Hall");
                            break;

                        case CAT_OFFICE:
                            roomNameEt.setHint("Admission Office");
                            break;

                        case CAT_RR:
                            roomNameEt.setText("RestRoom");
                            roomNameEt.setSelection(8);
                            break;

                        case CAT_DW:
                            roomNameEt.setText("Drinking Water");
                            roomNameEt.setSelection(14);
                            break;

                        case CAT_ENT:
                            roomNameEt.setText("Entrance/Exit");
                            break;

                        case CAT_CP:
                            roomNameEt.setText("Charging Point");
                            break;

                        default:
                            roomNameEt.setText("Unknown");
                            break;

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // With the listener attached this selection fills the field for the first category, giving
        // "LT-".
        spinner.setSelection(0);
    }

    /**
     * Writes through idJsonMap into modifiedGeoJSON. The centre is stored as a string, which
     * loadFile reads back with Double.parseDouble.
     */
    private void updateFeatureProperties(String featureId, String name, String category, String centerLat, String centerLng, String faculties, String altNames){
        JSONObject jobject = idJsonMap.get(featureId);

        try {
            JSONObject properties = jobject.getJSONObject("properties");

            properties.put("Name", name);
            properties.put("Category", category);
            properties.put("CenterLat", centerLat);
            properties.put("CenterLng", centerLng);
            properties.put("AltNames", altNames);

            // "Faculties" is written only when non-empty, and removed otherwise.
            if(!faculties.equals("")) properties.put("Faculties", faculties);
            else properties.remove("Faculties");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void markFeatureAsLabelled(GeoJsonFeature feature, boolean labelled){
        if(labelled) feature.setPolygonStyle(labelledStyle);
        else feature.setPolygonStyle(unlabelledStyle);
    }

    /**
     * Returns "" when the key is absent, since getString throws for a missing key; callers rely on
     * this, for example when "Faculties" was removed.
     */
    private String getLabelledProperty(String key, String featureId){
        JSONObject jobject = idJsonMap.get(featureId);

        try {
            return jobject.getJSONObject("properties").getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    //Just adds a label marker at the given center
    private void addLabelOnly(Double centerLat, Double centerLng, String name){
        LatLng center = new LatLng(centerLat, centerLng);

        IconGenerator iconGenerator = new IconGenerator(this);

        Bitmap iconBitmap = iconGenerator.makeIcon(name);

        MarkerOptions mo = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                .position(center)
                .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV())
                .title(name);

        map.addMarker(mo);
    }

    //Adds a label and calculates the coordinates of label LatLng but doesnt update to the file
    private LatLng addLabel(ArrayList<LatLng> coordinates, String name){
        // The label goes at the centre of the polygon's bounding box, not its centroid, so for an
        // irregular shape it can sit outside the shape.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for(int i=0; i<coordinates.size(); i++){
            builder.include(coordinates.get(i));
        }

        LatLngBounds bounds = builder.build();
        LatLng labelLatLng = bounds.getCenter();

        IconGenerator iconGenerator = new IconGenerator(this);

        Bitmap iconBitmap = iconGenerator.makeIcon(name);

        MarkerOptions mo = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                .position(labelLatLng)
                .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV())
                .title(name);

        map.addMarker(mo);

        // The centre computed here is returned so the caller can store it as the feature's
        // CenterLat and CenterLng.
        map.moveCamera(CameraUpdateFactory.newLatLng(labelLatLng));

        return labelLatLng;
    }

    private void updateEditStatus(){
        // Uses buildingName and floorNo, so it is only called after the entry dialog has set them.
        editStatusEt.setText(getString(R.string.campus_guide_edit_status, ""+ labelledFeatures, ""+ totalFeatures, buildingName, floorNo));
    }

    private void onMyFeatureClick(Feature feature){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_campus_guide_edit, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        TextView buildingEt = dialogView.findViewById(R.id.cg_building);

        buildingEt.setText(getString(R.string.campus_guide_building_name, buildingName, floorNo));

        final Spinner categorySpinner = dialogView.findViewById(R.id.cg_category);
        final EditText roomNameEt = dialogView.findViewById(R.id.cg_name);
        final EditText altNamesEt = dialogView.findViewById(R.id.cg_alt_name);

        // The tapped feature's id decides between editing an existing label and adding a new one.
        if(labelledFeaturesIds.contains(feature.getProperty("id"))){
            editingMode = true;

            String featureId = feature.getProperty("id");

            String name = getLabelledProperty("Name", featureId);
            String altNames = getLabelledProperty("AltNames", featureId);
            String faculties = getLabelledProperty("Faculties", featureId);

            roomNameEt.setText(name);
            roomNameEt.setSelection(name.length());

            altNamesEt.setText(altNames);

            // For a "Faculty Cabins" feature the stored Name is the category itself and the list
            // typed by the editor is in Faculties, so the name field is refilled with that list.
            if(!faculties.equals("")) roomNameEt.setText(faculties);

            configureSpinner(categorySpinner, roomNameEt, true);

            // Restores the stored category by its text; this relies on the text still being in
            // categories.
            int index = categories.indexOf(getLabelledProperty("Category", feature.getProperty("id")));
            categorySpinner.setSelection(index);

        }
        else {
            editingMode = false;
            configureSpinner(categorySpinner, roomNameEt, false);
        }


        Button submitBtn = dialogView.findViewById(R.id.cg_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String roomName = roomNameEt.getText().toString().trim();
                String category = categorySpinner.getSelectedItem().toString();
                if(roomName.length() == 0) Toast.makeText(CampusGuideEditorActivity.this, "Name can't be left blank", Toast.LENGTH_SHORT).show();
                else {
                    if(!editingMode) {
                        // Only a new label increases the count; resubmitting a labelled feature
                        // changes its properties without changing the count.
                        labelledFeaturesIds.add(feature.getProperty("id"));
                        labelledFeatures++;
                        updateEditStatus();
                        editingMode = false;
                    }
                    dialog.dismiss();


                    Toast.makeText(CampusGuideEditorActivity.this, "Labelled " + labelledFeatures + "/" + totalFeatures +" : selected room as " + roomName, Toast.LENGTH_SHORT).show();
                    ArrayList<LatLng> coordinates = ((ArrayList<ArrayList<LatLng>>) feature.getGeometry().getGeometryObject()).get(0);
                    // Each submit adds a marker at the bounding-box centre of the outer ring and
                    // moves the camera to it.
                    LatLng center = addLabel(coordinates, roomName);

                    // For "Faculty Cabins" the entered text goes to Faculties and Name becomes the
                    // category; for others the entered text is the Name and Faculties is passed
                    // empty, which removes it.
                    if(category.equals("Faculty Cabins"))
                        updateFeatureProperties(feature.getProperty("id"), "Faculty Cabins", category, ""+center.latitude, ""+center.longitude, roomName, altNamesEt.getText().toString().trim());
                    else updateFeatureProperties(feature.getProperty("id"), roomName, category, ""+center.latitude, ""+center.longitude, "", altNamesEt.getText().toString().trim());

                    markFeatureAsLabelled((GeoJsonFeature) feature, true);
                }
            }
        });

        dialog.show();
    }

    /**
     * Reads the admin verification string from the shared preferences; access is granted when it
     * contains "C". The default "null" has no "C", so an unverified user is refused.
     */
    private boolean isCampusGuideEditor(){
        SharedPreferences sharedPreferences = PreferenceRepository.getPrefs(this);

        String verifiedFor = sharedPreferences.getString(AdminActivity.KEY_ADMIN_VERIFIED_FOR, "null");

        if(verifiedFor.contains("C")) return true;

        return false;
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the GeoJSON file passed to this activity is loaded onto the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        Intent intent = getIntent();
        String action = intent.getAction();
        String jsonFilePath = null;

        // A share (ACTION_SEND) carries the file as EXTRA_STREAM and is allowed only for campus
        // guide editors. A launch with no action passes the path as the "uri" extra. Any other
        // action leaves the path null and is refused below.
        if(action!=null){
            if(action.equals(Intent.ACTION_SEND)){
                Uri jsonUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                jsonFilePath = jsonUri.toString();

                if(!isCampusGuideEditor()){
                    Toast.makeText(this, "ACCESS DENIED : You are not a Campus Guide Editor!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        else {
            jsonFilePath = intent.getStringExtra("uri");
        }

        if(jsonFilePath == null) {
            Toast.makeText(this, "Access Denied", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            final String uri = jsonFilePath;
            // Posting defers loadFile to a later pass of the main thread's message loop instead of
            // running it inside this callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFile(uri);
                }
            }, 2);

        }

        map.setIndoorEnabled(false);
    }

    private void retrieveBuildingName(String uri){

        // Only the URI's path is used, and the file name is taken after its last "/".
        String filePath = Uri.parse(uri).getPath();

        int cut = filePath.lastIndexOf("/");
        String fileName = null;
        if (cut != -1) {
            fileName = filePath.substring(cut+1);
        }

        String building = null, floor = null;

        if(fileName!=null && fileName.contains(" - #")){
            // Example: "Main - #2 (3 Pending).geojson" gives building "Main" and floor "2 ". The
            // floor's trailing space is removed by the trim on submit. The building is cut where
            // " - #" starts.
            building = fileName.substring(0, fileName.indexOf(" - #"));
            // A pending count in parentheses ends the floor at "("; otherwise it ends at the last
            // ".", before the extension.
            if(fileName.indexOf("(")!=-1)
                floor = fileName.substring(fileName.indexOf("#") + 1, fileName.indexOf("("));
            else floor = fileName.substring(fileName.indexOf("#") + 1, fileName.lastIndexOf("."));
        }

        loadingView.setVisibility(View.GONE);
        entryView.setVisibility(View.VISIBLE);

        // Looked up through the dialog because these views belong to its layout, not to the
        // activity.
        final EditText buildingEt = loadingDialog.findViewById(R.id.cg_building_name);
        final EditText floorEt = loadingDialog.findViewById(R.id.cg_floor_no);

        // When the name does not follow the pattern, both fields stay empty for the editor to fill
        // in.
        if(building != null){
            buildingEt.setText(building);
            floorEt.setText(floor);
        }

        Button submitBtn = loadingDialog.findViewById(R.id.cg_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildingName = buildingEt.getText().toString().trim();
                floorNo = floorEt.getText().toString().trim();

                // Both fields are needed because they become part of the saved file name and the
                // status text.
                if(buildingName.length() == 0 || floorNo.length() == 0){
                    Toast.makeText(CampusGuideEditorActivity.this, "Please complete the entries first!", Toast.LENGTH_SHORT).show();
                }
                else{
                    updateEditStatus();
                    loadingDialog.dismiss();

                    if(firstFeatureBounds!= null) {
                        // Zooms to the first feature with 11 pixels of padding; the bounds are
                        // null if the layer had no features.
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(firstFeatureBounds, 11));
                    }
                }
            }
        });

    }
}
