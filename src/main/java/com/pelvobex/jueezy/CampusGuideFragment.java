/*
 * Shows an interactive campus floor map on a Google map. When the map is ready, onMapReady sets up
 * every view and lookup table through assignVariables, lays bitmap ground overlays over the campus
 * and restores the saved my-location choice. A floor's rooms come as a GeoJSON file from Firebase
 * Storage, chosen in one of three ways: the building and floor spinners in the settings card, a
 * room picked in the search box, or a shared link held by the application. addLayerToMap draws the
 * file, places labels and icons and fills the details card. Search text is rewritten, debounced
 * and matched against a bundled room list first and a Firestore index second, while map and marker
 * clicks both lead to onMyFeatureClick, which moves the single highlight.
 */
package com.pelvobex.jueezy;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.ui.IconGenerator;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.models.Room;
import com.pelvobex.jueezy.utils.PreferenceRepository;
import com.pelvobex.jueezy.widgets.InstantAutoCompleteTextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all setup waits for onMapReady rather than onCreateView, so every field below except the
 * handler stays null until the map callback has run; methods reached from UI listeners rely on
 * that order.
 */
public class CampusGuideFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set once in onMapReady; addOverlays returns early while it is still null.
     */
    private GoogleMap map;

    /**
     * The settings panel holding the building and floor spinners and the filter checkboxes; it
     * starts GONE and is shown or hidden with a circular reveal.
     */
    CardView settingsCardView;

    /**
     * Tracks whether the settings card is showing; the custom_map click toggles it and
     * hideSettingsCard only acts when it is true, so the two must stay in step with the card's
     * real visibility.
     */
    private boolean isSettingsOpen = false;

    /**
     * Dimming view shown behind the open settings card; tapping it closes the card.
     */
    private View blackScreen;

    /**
     * Points at the "mapData" folder in Firebase Storage, where each floor file is named
     * "<building> - #<floor number>.geojson".
     */
    private StorageReference mapDataRef;
    /**
     * Download cap for getBytes; a floor file bigger than 1,048,576 bytes fails and goes to the
     * failure listener, not the success path.
     */
    private final long ONE_MB = 1024 * 1024;

    private Spinner buildingSpinner, floorSpinner;
    private List<String> buildings, floors;
    /**
     * Number of entries from the start of floors offered for buildings that reach the default
     * branch of the building spinner switch, for example 4 for "Science Block" gives GF through
     * 3rd Floor.
     */
    private Map<String, Integer> buildingMaxFloorMap;
    /**
     * Floor label to floor number, for example "GF (Ground Floor)" to 0, "3rd Floor" to 3 and
     * "Basement" to -1; the number is the one used in file names and share links.
     */
    private Map<String, Integer> floorToFloorNoMap;
    /**
     * Inverse of floorToFloorNoMap, used to turn a number from a search result or link back into
     * the label shown to the user.
     */
    private Map<Integer, String> floorNoToFloorMap;

    /**
     * The currently loaded building and floor label; both go into file names, detail text,
     * analytics and share messages, so they must be set before addLayerToMap runs.
     */
    private String buildingName, floorNo;

    /**
     * Fills for whole-building outlines, ordinary rooms and the one highlighted room;
     * onMyFeatureClick swaps between them as the selection moves.
     */
    private GeoJsonPolygonStyle baseBuildingStyle, normalRoomStyle, selectedRoomStyle;
    /**
     * The feature drawn with selectedRoomStyle, at most one at a time; shareLoc reads its id and
     * Name, and the share button is only visible while one is set.
     */
    private GeoJsonFeature lastClickedFeature;

    private FirebaseFirestore database;

    private TextView roomNameTv, locationTv;
    private LinearLayout roomDetailsView;
    private CheckBox locCB;
    private FloatingActionButton shareBtn;
    private CheckBox roomsCB, officesCB, labsCB, othersCB;
    /**
     * Non-null after the first floor is drawn; loading another floor then clears the whole map
     * before the new features are styled.
     */
    private GeoJsonLayer previousLayer;

    /**
     * Lets the marker click listener find the feature behind a label or icon marker; rebuilt on
     * each layer load.
     */
    private Map<Marker, GeoJsonFeature> markerGeoJsonFeatureMap;

    /**
     * Room id requested by a search or shared link, or -1 when the next layer load is a plain
     * floor view; addLayerToMap consumes it and resets it to -1.
     */
    private int searchedRoom = -1;

    /**
     * Keys are the room names shown in the suggestion list; names fetched from Firestore are
     * stored upper-cased, names from the bundled list as they come.
     */
    private Map<String, Room> roomNameRoomMap;
    private List<String> roomNames;
    /**
     * Backs the search box's suggestion dropdown and is built on roomNames, so adding through the
     * adapter grows that list.
     */
    private ArrayAdapter<String> adapter;

    private InstantAutoCompleteTextView searchTv;

    private ConnectivityManager connectivityManager;

    private MyApplication myApplication;

    public CampusGuideFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map lives in a child SupportMapFragment; getMapAsync hands the ready map to
        // onMapReady, where the rest of the setup happens.
        View view = inflater.inflate(R.layout.fragment_campus_guide, container, false);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Opens the room named by a shared link, held by the application. For example, id=42,
     * b=Science Block and f=2 loads "Science Block - #2.geojson" and highlights feature 42. A
     * missing id or f makes Integer.parseInt throw NumberFormatException.
     */
    private void checkForShareURI() {
        if (myApplication.campusUri != null) {
            downloadFileForRoom(Integer.parseInt(myApplication.campusUri.getQueryParameter("id")), myApplication.campusUri.getQueryParameter("b"), myApplication.campusUri.getQueryParameter("f"));
        }
    }


    /**
     * Counts only Wi-Fi and mobile data as online; any other transport reports false, and each
     * network check in this class then shows the offline toast.
     */
    private boolean isConnected() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
    }

    /**
     * Wires the top bar: the drawer button, the settings toggle, the clear button, the bundled
     * suggestion list, the typing listener and the suggestion pick handler. It returns early when
     * the fragment is detached.
     */
    private void configureSearchView() {
        if (getContext() == null || getView() == null) return;
        getView().findViewById(R.id.open_drawer).setOnClickListener(view -> {
            ((MainActivity) (getActivity())).openDrawer();
        });
        // Toggles the settings card; the close branch repeats hideSettingsCard's animation, and
        // the open branch makes the card visible before starting the reveal so the animation has
        // something to draw.
        getView().findViewById(R.id.custom_map).setOnClickListener(view -> {
            if (isSettingsOpen) {
                showBlackView(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The reveal circle is centred on the search card's top right, 24 px in from
                    // its edge, at y 0 of the settings card.
                    int x = getView().findViewById(R.id.search_card).getRight() - 24;
                    int y = 0;
                    // The card's diagonal is used as the radius so the circle covers the whole
                    // card from that corner, for example about 1000 px for a 600 by 800 px card.
                    int startRadius = (int) Math.hypot(settingsCardView.getWidth(), settingsCardView.getHeight());
                    int endRadius = 0;
                    Animator anim = ViewAnimationUtils.createCircularReveal(settingsCardView, x, y, startRadius, endRadius);
                    anim.setDuration(300);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            settingsCardView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    anim.start();
                } else {
                    settingsCardView.setVisibility(View.GONE);
                }
                isSettingsOpen = false;
            } else {
                showBlackView(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int x = getView().findViewById(R.id.search_card).getRight() - 24;
                    int y = 0;
                    int startRadius = 0;
                    int endRadius = (int) Math.hypot(settingsCardView.getWidth(), settingsCardView.getHeight());
                    Animator anim = ViewAnimationUtils.createCircularReveal(settingsCardView, x, y, startRadius, endRadius);
                    anim.setDuration(300);
                    // The view must be VISIBLE before start(), or the growing circle reveals
                    // nothing.
                    settingsCardView.setVisibility(View.VISIBLE);
                    anim.start();
                } else {
                    settingsCardView.setVisibility(View.VISIBLE);
                }
                isSettingsOpen = true;
            }
        });
        searchTv = getView().findViewById(R.id.search);
        ImageButton clrBtn = getView().findViewById(R.id.clear);
        // Clearing the text fires the TextWatcher with an empty query, which also hides this
        // button and starts no suggestion lookup.
        clrBtn.setOnClickListener(view -> {
            searchTv.setText("");
            clrBtn.setVisibility(View.GONE);
        });

        // If parsing fails, the map and adapter may stay null; loadSuggestions creates them when
        // it needs them.
        // Bundled room index used for offline suggestions
        try (InputStream is = getResources().openRawResource(R.raw.ri)) {
            // The buffer is sized from available() and filled by the read loop; the JSON is
            // decoded with the platform default charset.
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1) ;
            String json = new String(buffer);
            Gson gson = new Gson();
            TypeToken<List<Room>> typeToken = new TypeToken<List<Room>>() {
            };
            List<Room> rooms = gson.fromJson(json, typeToken.getType());

            roomNameRoomMap = new HashMap<>();
            roomNames = new ArrayList<>();
            // A local searchTv below shadows the field but finds the same view, so the adapter
            // ends up on the field's view too.
            adapter = new ArrayAdapter<>(getContext(), R.layout.item_autocomplete_suggestion, R.id.item, roomNames);
            InstantAutoCompleteTextView searchTv = getView().findViewById(R.id.search);
            searchTv.setAdapter(adapter);
            // Names go in unchanged, while loadSuggestions upper-cases names it fetches; a bundled
            // and a fetched spelling of one name can therefore both appear if their case differs.
            for (Room room : rooms) {
                roomNameRoomMap.put(room.getName(), room);
                adapter.add(room.getName());
            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
        }

        // Each change starts a debounced lookup through querySuggestions, and the clear button
        // tracks whether there is any text.
        searchTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty query only hides the clear button, so clearing the box never triggers a
                // network lookup.
                String query = charSequence.toString();
                if (!query.equals("")) {
                    clrBtn.setVisibility(View.VISIBLE);
                    querySuggestions(query);
                } else {
                    clrBtn.setVisibility(View.GONE);
                }
                // This runs on every change that inserts text, including the ones correct() makes
                // itself through setText, so a deleted hyphen is not put back at once. Each
                // rewrite produces text that no branch matches again, so the recursion stops
                // after one extra call. For example, "LT 5" becomes "LT-5", which contains "-"
                // and matches nothing.
                if (i2 > 0) correct(query);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Picking a suggestion clears the box, hides the keyboard, loads the room's floor file
        // with the room id as the search target and logs an analytics event with the user's email,
        // name and the room.
        searchTv.setOnItemClickListener((adapterView, view, pos, l) -> {
            searchTv.setText("");


            Log.v("MyDebug", adapter.getItem(pos));
            Log.v("MyDebug", roomNameRoomMap.size() + " " + roomNameRoomMap.toString());
            // A name without a Room entry makes the pick do nothing beyond clearing the text.
            final Room room = roomNameRoomMap.get(adapter.getItem(pos));

            if (room == null) return;
            InstantAutoCompleteTextView searchTv2 = getView().findViewById(R.id.search);
            searchTv2.setText("");
            removeFocus();

            // downloadFileForRoom cancels any pending debounced lookup, so a late lookup cannot
            // rewrite the box after the pick.
            downloadFileForRoom(room.getId(), room.getBuildingName(), room.getFloorNo());

            // The profile must exist in preferences, since its email and name are read without a
            // null check.
            Bundle bundle = new Bundle();
            Profile currentProfile = PreferenceRepository.getProfile(getContext());
            bundle.putString("person", currentProfile.getEmail() + ":" + currentProfile.getName());
            bundle.putString("room", room.getName() + " : " + room.getBuildingName());
            FirebaseAnalytics.getInstance(getContext()).logEvent("campus_guide_room", bundle);

        });
    }

    /**
     * Runs at once on each insertion and adds the hyphen that room codes use. A bare prefix
     * becomes prefix plus hyphen ("LH" to "LH-"), a prefix and space becomes a hyphen ("TR 4" to
     * "TR-4"), and a prefix glued to digits gets one inserted ("LT12" to "LT-12"). String.replace
     * changes every occurrence, not only the leading one.
     */
    private void correct(String query) {
        if (query.equals("LT")) searchTv.setText("LT-");
        else if (query.equals("LH")) searchTv.setText("LH-");
        else if (query.equals("TH")) searchTv.setText("TH-");
        else if (query.equals("TR")) searchTv.setText("TR-");
        else if (query.equals("T ")) searchTv.setText("T-");
        else if (query.startsWith("LT ")) searchTv.setText(query.replace("LT ", "LT-"));
        else if (query.startsWith("TR ")) searchTv.setText(query.replace("TR ", "TR-"));
        else if (query.startsWith("LH ")) searchTv.setText(query.replace("LH ", "LH-"));
        else if (query.startsWith("LT") && !query.contains("-")) searchTv.setText(query.replace("LT", "LT-"));
        else if (query.startsWith("TR") && !query.contains("-")) searchTv.setText(query.replace("TR", "TR-"));
        else if (query.startsWith("LH") && !query.contains("-")) searchTv.setText(query.replace("LH", "LH-"));
        // setText leaves the cursor at the start, so it is moved back to the end for the next
        // keystroke.
        searchTv.setSelection(searchTv.getText().length());
    }

    private Handler suggestionsHandler = new Handler();
    private Runnable suggestionsRunnable;

    /**
     * Debounces lookups: each keystroke cancels the pending runnable and schedules a new one 1.3 s
     * out, so typing "LT-1" quickly leads to only one correctSearchText("LT-1"). The loader
     * replaces the drawer button until hideLoader runs.
     */
    private void querySuggestions(String query) {
        getView().findViewById(R.id.open_drawer).setVisibility(View.GONE);
        getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
        if (suggestionsRunnable != null) suggestionsHandler.removeCallbacks(suggestionsRunnable);
        suggestionsRunnable = () -> correctSearchText(query);
        suggestionsHandler.postDelayed(suggestionsRunnable, 1300);
    }

    /**
     * Runs after the debounce. It rewrites the query the same way correct does, plus the single
     * "T" prefix, then searches. correctAndSearch's setText fires the TextWatcher again and
     * schedules one more round; that round's text contains "-", so it falls through to
     * loadSuggestions.
     */
    private void correctSearchText(String query) {

        if (getContext() == null || getView() == null) return;
        // When offline the loader is left showing and the keyboard is hidden; only
        // loadSuggestions's own offline branch calls hideLoader.
        if (!isConnected()) {
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            removeFocus();
            return;
        }
        // An open settings card would sit over the suggestion dropdown, so it is closed before
        // results arrive.
        if (isSettingsOpen) hideSettingsCard();
        if (query.equals("LT")) {
            correctAndSearch("LT-");
        } else if (query.equals("LH")) {
            correctAndSearch("LH-");
        } else if (query.equals("TH")) {
            correctAndSearch("TH-");
        } else if (query.equals("TR")) {
            correctAndSearch("TR-");
        } else if (query.equals("T")) {
            correctAndSearch("T-");
        } else if (query.startsWith("LT ")) {
            correctAndSearch(query.replace("LT ", "LT-"));
        } else if (query.startsWith("TR ")) {
            correctAndSearch(query.replace("TR ", "TR-"));
        } else if (query.startsWith("LH ")) {
            correctAndSearch(query.replace("LH ", "LH-"));
        } else if (query.startsWith("T ")) {
            correctAndSearch(query.replace("T ", "T-"));
        } else if (query.startsWith("LT") && !query.contains("-")) {
            correctAndSearch(query.replace("LT", "LT-"));
        } else if (query.startsWith("TR") && !query.contains("-")) {
            correctAndSearch(query.replace("TR", "TR-"));
        } else if (query.startsWith("LH") && !query.contains("-")) {
            correctAndSearch(query.replace("LH", "LH-"));
        } else if (query.startsWith("T") && !query.contains("-")) {
            correctAndSearch(query.replace("T", "T-"));
        } else {
            // Anything that already has a hyphen or matches no prefix is searched as typed.
            loadSuggestions(query);
        }
    }

    /**
     * The cursor goes to the end, as in correct, before the suggestions are loaded for the
     * rewritten text.
     */
    private void correctAndSearch(String query) {
        searchTv.setText(query);
        searchTv.setSelection(query.length());
        loadSuggestions(query);
    }

    private void hideLoader() {
        getView().findViewById(R.id.open_drawer).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loader).setVisibility(View.GONE);
    }

    /**
     * Fills the suggestion list for a query. A bundled or cached name with the query as prefix is
     * enough, and no request is made. Otherwise the Firestore "roomIndex" collection is read in
     * name order from the query onward, 15 documents at most. New names are added upper-cased, and
     * names already in the map are skipped.
     */
    private void loadSuggestions(String query) {
        if (getContext() == null || getView() == null) return;

        // Any query with "/" is refused with a toast, before the offline check and before any
        // lookup.
        if (query.contains("/")) {
            hideLoader();
            Toast.makeText(getContext(), "Invalid search text!", Toast.LENGTH_SHORT).show();
            removeFocus();
            return;
        }

        if (!isConnected()) {
            hideLoader();
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            removeFocus();
            return;
        }

        // Rebuilds the list and map when the bundled load in configureSearchView failed before
        // creating them.
        if (roomNameRoomMap == null) roomNameRoomMap = new HashMap<>();
        if (roomNames == null) roomNames = new ArrayList<>();

        if (adapter == null) {
            adapter = new ArrayAdapter<>(getContext(), R.layout.item_autocomplete_suggestion, R.id.item, roomNames);
            InstantAutoCompleteTextView searchTv = getView().findViewById(R.id.search);
            searchTv.setAdapter(adapter);
        }

        // The prefix test is case-sensitive, so "lt-1" does not match a stored "LT-1" and goes to
        // Firestore.
        boolean isFound = false;
        for (String r : roomNames) {
            if (r.startsWith(query)) {
                hideLoader();
                isFound = true;
                break;
            }
        }
        // startAt gives documents whose name sorts at or after the query, not only prefix matches;
        // for example "LT-1" can also bring back "LT-2" or "Library".
        if (!isFound) {
            // Only a success listener is attached, so a failed query leaves the loader showing
            // until a later lookup hides it.
            database.collection("roomIndex").orderBy("name").startAt(query).limit(15).get().addOnSuccessListener(queryDocumentSnapshots -> {
                if (getView() == null) return;
                for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                    final Room room = documentSnapshot.toObject(Room.class);
                    // Upper-casing the key makes repeated fetches of one room collapse to one
                    // suggestion.
                    if (roomNameRoomMap.containsKey(room.getName().toUpperCase())) {
                        continue;
                    }
                    roomNameRoomMap.put(room.getName().toUpperCase(), room);
                    adapter.add(room.getName().toUpperCase());
                }
                adapter.notifyDataSetChanged();
                InstantAutoCompleteTextView searchTv2 = getView().findViewById(R.id.search);
                // filter() is called on the custom search view once the new names are in the
                // adapter.
                searchTv2.filter();
                hideLoader();
            });
        }
    }

    /**
     * Hides the soft keyboard from whichever view has focus; nothing happens when there is no
     * activity or focused view.
     */
    private void removeFocus() {
        try {
            if (getActivity() == null || getActivity().getCurrentFocus() == null) return;
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-time setup run from onMapReady: services, the search bar, the settings card, floor
     * lookup tables, Storage reference, polygon styles and details views. It must finish before
     * configureSettingsCard, checkForMyLocPrefs and checkForShareURI, which read fields set here.
     */
    private void assignVariables() {

        // The application object holds the shared loading dialog, the signed-in user and any
        // pending share link.
        myApplication = (MyApplication) getActivity().getApplicationContext();

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        database = FirebaseFirestore.getInstance();

        // Runs before settingsCardView is assigned; this works because its listeners read the
        // field only when tapped.
        configureSearchView();

        // Starts GONE so the first toggle opens it; the alpha is reset to fully opaque.
        settingsCardView = getView().findViewById(R.id.settings_card);
        settingsCardView.setVisibility(View.GONE);
        settingsCardView.setAlpha(1.0f);

        buildingSpinner = getView().findViewById(R.id.building_spinner);
        floorSpinner = getView().findViewById(R.id.floor_spinner);

        buildings = new ArrayList<>();
        // Spinner order of buildings; each name must be a case in configureSettingsCard's switch
        // or a key of buildingMaxFloorMap, since the default branch unboxes the map value.
        buildings.addAll(Arrays.asList("Admin Block", "Engineering Block", "Science Block", "Mechanical Engineering Workshops", "Law Block",
                "Design Block", "Management Block", "Journalism & Mass Communication Block", "Agriculture Block"));

        floors = new ArrayList<>();
        floors.addAll(Arrays.asList("GF (Ground Floor)", "1st Floor", "2nd Floor", "3rd Floor", "4th Floor",
                "5th Floor", "6th Floor"));

        // Consulted only for buildings that reach the default branch of the floor switch; a limit
        // must not exceed floors.size(), which is 7.
        buildingMaxFloorMap = new HashMap<>();
        buildingMaxFloorMap.put("Engineering Block", 4);
        buildingMaxFloorMap.put("Science Block", 4);
        buildingMaxFloorMap.put("Management Block", 6);
        buildingMaxFloorMap.put("Design Block", 6);

        // "Basement" is added separately because it is not in floors but is offered for "Admin
        // Block".
        floorToFloorNoMap = new HashMap<>();
        floorToFloorNoMap.put("Basement", -1);
        boolean firstIteration = true;
        for (String floor : floors) {
            if (firstIteration) {
                floorToFloorNoMap.put(floor, 0);
                firstIteration = false;
            } else {
                // The number is read from the label's first character, "4th Floor" giving 4, so
                // this holds only for one-digit floors.
                floorToFloorNoMap.put(floor, Integer.parseInt((floor.charAt(0)) + ""));
            }
        }
        // Keys are unique since each label has a distinct number, so the inverse loses nothing: -1
        // to 6 map back to their labels.
        floorNoToFloorMap = new HashMap<>();
        for (Map.Entry<String, Integer> en : floorToFloorNoMap.entrySet()) {
            floorNoToFloorMap.put(en.getValue(), en.getKey());
        }

        blackScreen = getView().findViewById(R.id.fading);
        // Tapping the dimmed backdrop closes the card without loading anything.
        blackScreen.setOnClickListener(view -> hideSettingsCard());

        Button okBtn = getView().findViewById(R.id.settings_ok);
        // OK closes the card, then loads the floor chosen in the spinners and applies the location
        // checkbox.
        okBtn.setOnClickListener(view -> {
            hideSettingsCard();
            downloadFile();
        });

        // Every floor file is read as a child of this reference.
        mapDataRef = FirebaseStorage.getInstance().getReference().child("mapData");

        // The base style sets only a fill, so building outlines keep the layer's default stroke.
        baseBuildingStyle = new GeoJsonPolygonStyle();
        baseBuildingStyle.setFillColor(getResources().getColor(R.color.building_base_fill));

        normalRoomStyle = new GeoJsonPolygonStyle();
        normalRoomStyle.setFillColor(getResources().getColor(R.color.room_fill));
        normalRoomStyle.setStrokeColor(getResources().getColor(R.color.room_stroke));
        normalRoomStyle.setStrokeWidth(6);

        selectedRoomStyle = new GeoJsonPolygonStyle();
        selectedRoomStyle.setFillColor(getResources().getColor(R.color.selected_room_fill));
        selectedRoomStyle.setStrokeColor(getResources().getColor(R.color.selected_room_stroke));
        selectedRoomStyle.setStrokeWidth(6);


        roomNameTv = getView().findViewById(R.id.room_name);
        locationTv = getView().findViewById(R.id.location);
        roomDetailsView = getView().findViewById(R.id.room_details);

        roomsCB = getView().findViewById(R.id.classrooms_cb);
        officesCB = getView().findViewById(R.id.offices_cb);
        labsCB = getView().findViewById(R.id.labs_cb);
        othersCB = getView().findViewById(R.id.others_cb);
        locCB = getView().findViewById(R.id.my_location);

        shareBtn = getView().findViewById(R.id.share_loc);
        shareBtn.setOnClickListener(v -> {
            shareLoc();
        });
    }

    /**
     * Builds a link with the selected feature's id, the building name and the floor number, then
     * shares it as plain text. checkForShareURI reads back the same three parameter names.
     * Requires lastClickedFeature to be set, which holds whenever the share button is visible.
     */
    private void shareLoc() {
        String id = lastClickedFeature.getProperty("id");
        String name = lastClickedFeature.getProperty("Name");

        Uri.Builder uriBuilder = Uri.parse("https://campus.example/").buildUpon();
        uriBuilder.appendQueryParameter("id", id);
        uriBuilder.appendQueryParameter("b", buildingName);
        // The floor goes in as its number, for example "2" for "2nd Floor", so downloadFileForRoom
        // can rebuild the file name and label from it.
        uriBuilder.appendQueryParameter("f", "" + String.valueOf(floorToFloorNoMap.get(floorNo)));
        Uri uri = uriBuilder.build();
        final String msg = String.format("Hey! See the exact location of %s in %s (%s) by using JU eezy app.\nLink - %s", name, buildingName, floorNo, uri.toString());

        // The first share shows a note about who can open the link; the "shared" flag is set only
        // when "Got it!" is tapped, so cancelling shows the note again next time.
        if (!getActivity().getSharedPreferences("others", Context.MODE_PRIVATE).getBoolean("shared", false)) {
            AlertDialog dialog = new AlertDialog.Builder(getContext()).setCancelable(true).setTitle("Sharing Location").setMessage("Note that for recipient to see location, JU eezy must be installed on his/her device.").setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                    getActivity().getSharedPreferences("others", Context.MODE_PRIVATE).edit().putBoolean("shared", true).apply();
                }
            }).create();
            dialog.show();
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }

    /**
     * Shows the application's shared loading dialog; the success, failure and parse paths each
     * hide it again.
     */
    private void showLoadingDialog(String msg) {
       myApplication.showLoadingDialog(getContext());
    }

    /**
     * Loads the floor that holds a searched or linked room. fl is the floor number as text, for
     * example "-1" gives floorNo "Basement" and file "Admin Block - #-1.geojson" for the Admin
     * Block. The id is kept in searchedRoom for addLayerToMap to highlight.
     */
    private void downloadFileForRoom(int id, final String building, String fl) {

        // A debounce still pending from typing would otherwise run later and rewrite the search
        // box.
        if (suggestionsRunnable != null) suggestionsHandler.removeCallbacks(suggestionsRunnable);
        searchedRoom = id;

        buildingName = building;
        // A number with no label, for example "9", leaves floorNo null, which then shows as "null"
        // in the detail text.
        floorNo = floorNoToFloorMap.get(Integer.parseInt(fl));
        final String fileName = buildingName + " - #" + fl + ".geojson";

        showLoadingDialog("Loading data, Please wait!");
        // Unlike downloadFile this path makes no connectivity check, so offline it fails through
        // the Storage failure listener.
        mapDataRef.child(fileName).getBytes(ONE_MB).addOnSuccessListener(bytes -> {

            myApplication.hideLoadingDialog();
            // A fragment whose view is gone by the time the bytes arrive does nothing more.
            if (getView() == null) return;
            try {
                addLayerToMap(new String(bytes, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                myApplication.hideLoadingDialog();
                Toast.makeText(getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
            }

        }).addOnFailureListener(e -> {
            myApplication.hideLoadingDialog();
            if (getContext() == null) return;
            Toast.makeText(getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Loads the floor chosen in the settings spinners, then applies the my-location checkbox and
     * stores that choice in "MyLocationPrefs" for checkForMyLocPrefs on the next start.
     */
    private void downloadFile() {


        // Offline, nothing is fetched and the location setting is not applied either.
        if (!isConnected()) {
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            hideSettingsCard();
            return;
        }

        // A spinner with no selection throws NullPointerException from toString, which is caught
        // and only logged.
        try {
            buildingName = buildingSpinner.getSelectedItem().toString();
            floorNo = floorSpinner.getSelectedItem().toString();
            // For example "Science Block" with "2nd Floor" gives "Science Block - #2.geojson".
            final String fileName = buildingName + " - #" + String.valueOf(floorToFloorNoMap.get(floorNo)) + ".geojson";

            showLoadingDialog("Loading data, Please wait!");
            mapDataRef.child(fileName).getBytes(ONE_MB).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    myApplication.hideLoadingDialog();
                    if (getView() == null) return;
                    try {
                        addLayerToMap(new String(bytes, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        myApplication.hideLoadingDialog();
                        Toast.makeText(getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    myApplication.hideLoadingDialog();
                    if (getContext() == null) return;
                    Toast.makeText(getContext(), "Error: " + "Not available", Toast.LENGTH_SHORT).show();
                }
            });

            // This runs right after the download is started, not after it completes, so the
            // location setting takes effect whether or not the file loads.
            if (locCB.isChecked()) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the one onRequestPermissionsResult checks; the checkbox
                    // stays ticked until that result arrives.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    map.setMyLocationEnabled(true);
                    getActivity().getSharedPreferences("MyLocationPrefs", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
                }
            } else {
                // Turning location off needs no permission, so the preference is cleared at once.
                map.setMyLocationEnabled(false);
                getActivity().getSharedPreferences("MyLocationPrefs", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * setMyLocationEnabled throws a SecurityException without location permission, so the
     * permission is checked again before it is called. A denied request, or an empty grantResults
     * when the request was interrupted, clears the checkbox.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Requests with other codes are ignored.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Location permission granted!", Toast.LENGTH_SHORT).show();
                if (getContext() == null || getActivity() == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && getContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                map.setMyLocationEnabled(true);
                getActivity().getSharedPreferences("MyLocationPrefs", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
            } else {
                // Clearing the checkbox keeps it in line with the denied permission; the stored
                // preference is not changed here.
                locCB.setChecked(false);
                Toast.makeText(getContext(), "Can't show your location as permission not granted!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Draws one floor's GeoJSON and updates the details card and markers. Each feature needs
     * string properties "CenterLat", "CenterLng" and "Category", plus "id" while a search is
     * pending. A room that is highlighted also needs a polygon geometry. Only a JSONException is
     * caught here; missing properties throw elsewhere.
     */
    private void addLayerToMap(String geoJsonString) {
        // Two analytics events are logged per load: one with the signed-in user's email or
        // "unknown", one with the stored profile and the building and floor.
        Bundle queryBundle = new Bundle();
        FirebaseUser currentUser = myApplication.getCurrentUser();
        queryBundle.putString("person", currentUser == null ? "unknown" : currentUser.getEmail());
        FirebaseAnalytics.getInstance(getContext()).logEvent("campus_guide", queryBundle);

        Bundle bundle = new Bundle();
        Profile currentProfile = PreferenceRepository.getProfile(getContext());
        bundle.putString("person", currentProfile.getEmail() + ":" + currentProfile.getName());
        bundle.putString("building", buildingName + " " + floorNo);
        FirebaseAnalytics.getInstance(getContext()).logEvent("campus_guide_building", bundle);

        // The card first describes the floor as a whole, and the share button is hidden until a
        // feature is selected.
        getView().findViewById(R.id.alt_names).setVisibility(View.GONE);
        shareBtn.setVisibility(View.GONE);
        roomNameTv.setText(buildingName);
        locationTv.setText("This is the map of " + floorNo);
        roomDetailsView.setVisibility(View.VISIBLE);
        // The filter is read once, so checkbox changes apply only to the next load.
        final String filter = getFilter();
        markerGeoJsonFeatureMap = new HashMap<>();


        try {
            // new JSONObject throws JSONException for text that is not a JSON object, which goes
            // to the catch at the end.
            final GeoJsonLayer layer = new GeoJsonLayer(map, new JSONObject(geoJsonString));
            layer.addLayerToMap();
            layer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
                @Override
                public void onFeatureClick(Feature feat) {
                    onMyFeatureClick((GeoJsonFeature) feat);
                }
            });
            // map.clear removes every marker, polygon and ground overlay, so the overlays are
            // added again and the new features are drawn again when they are styled in the loop
            // below.
            if (previousLayer != null) {
                map.clear();
                addOverlays();
                markerGeoJsonFeatureMap.clear();
            }
            // The last selection belongs to the previous layer, so restyling it would draw it again.
            lastClickedFeature = null;
            previousLayer = layer;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            LatLngBounds latLngBounds = null;
            boolean isSearchFound = false;
            // Every feature first gets the plain room style; at most the one whose id equals
            // searchedRoom is switched to the selected style and fills the card.
            for (GeoJsonFeature feature : layer.getFeatures()) {
                feature.setPolygonStyle(normalRoomStyle);
                // Only compared while a search is pending, so plain floor loads never parse "id".
                if (searchedRoom != -1 && searchedRoom == Integer.parseInt(feature.getProperty("id"))) {
                    shareBtn.setVisibility(View.VISIBLE);
                    isSearchFound = true;
                    lastClickedFeature = feature;
                    feature.setPolygonStyle(selectedRoomStyle);
                    feature.getBoundingBox();

                    roomNameTv.setText(feature.getProperty("Name"));
                    StringBuilder sbdr = new StringBuilder();

                    if (feature.getProperty("Category").equals("Faculty Cabins")) {
                        sbdr.append(feature.getProperty("Faculties"));
                        sbdr.append("\n\n");
                    }
                    sbdr.append(feature.getProperty("Category"));
                    sbdr.append(" in ");
                    sbdr.append(buildingName);
                    sbdr.append(" (").append(floorNo).append(")");
                    locationTv.setText(sbdr.toString());

                    getView().findViewById(R.id.alt_names).setVisibility(View.GONE);
                    if (feature.getProperty("AltNames") != null && !feature.getProperty("AltNames").equals("")) {
                        TextView textView = getView().findViewById(R.id.alt_names);
                        textView.setText(feature.getProperty("AltNames"));
                        textView.setVisibility(View.VISIBLE);
                    }

                    Marker marker = addLabel(Double.parseDouble(feature.getProperty("CenterLat")), Double.parseDouble(feature.getProperty("CenterLng")), feature.getProperty("Name"));
                    markerGeoJsonFeatureMap.put(marker, feature);

                    // The first ring of the polygon's coordinates gives the box the camera will
                    // fit.
                    List<LatLng> coords = ((ArrayList<List<LatLng>>) feature.getGeometry().getGeometryObject()).get(0);
                    latLngBounds = getRoomLatLngBounds(coords);
                }
                // Every feature, including the searched one, adds its centre to the floor-wide
                // bounds.
                double lat = Double.parseDouble(feature.getProperty("CenterLat"));
                double lng = Double.parseDouble(feature.getProperty("CenterLng"));
                builder.include(new LatLng(lat, lng));
                String category = feature.getProperty("Category");
                // These six categories always get an icon marker, whatever the filter and whether
                // or not a search is pending.
                if (category.equals("RestRoom")) {
                    Marker marker = addCustomMarker(lat, lng, R.drawable.ic_restroom);
                    markerGeoJsonFeatureMap.put(marker, feature);
                } else if (category.equals("Stairs")) {
                    Marker marker = addCustomMarker(lat, lng, R.drawable.ic_stairs);
                    markerGeoJsonFeatureMap.put(marker, feature);
                } else if (category.equals("Entrance/Exit")) {
                    Marker marker = addCustomMarker(lat, lng, R.drawable.ic_entrance_exit);
                    markerGeoJsonFeatureMap.put(marker, feature);
                } else if (category.equals("Drinking Water")) {
                    Marker marker = addCustomMarker(lat, lng, R.drawable.ic_drinking_water);
                    markerGeoJsonFeatureMap.put(marker, feature);
                } else if (category.equals("Pathway")) {
                    Marker marker = addCustomMarker(lat, lng, R.drawable.ic_pathway);
                    markerGeoJsonFeatureMap.put(marker, feature);
                } else if (category.equals("Lift")) {
                    Marker marker = addCustomMarker(lat, lng, R.drawable.ic_lift);
                    markerGeoJsonFeatureMap.put(marker, feature);
                } else if (searchedRoom == -1 && (!filter.contains(feature.getProperty("Category")) && !feature.getProperty("Name").equals("Unknown"))) {
                    Marker marker = addLabel(lat, lng, feature.getProperty("Name"));
                    markerGeoJsonFeatureMap.put(marker, feature);
                }
            }

            // build() throws IllegalStateException when no point was included, so the file needs
            // at least one feature.
            LatLngBounds bounds = builder.build();

            // A plain load fits all room centres with 5 px padding, and a search fits the found
            // room's polygon instead.
            if (searchedRoom == -1) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
            } else {
                if (latLngBounds != null)
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 5));
                else map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
                if (!isSearchFound)
                    Toast.makeText(getContext(), "Requested room not found", Toast.LENGTH_SHORT).show();
                // Reset so the next spinner load is a normal floor view with labels.
                searchedRoom = -1;
            }

            // Replaced on each load so clicks resolve through the current markerGeoJsonFeatureMap.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    onMyFeatureClick(markerGeoJsonFeatureMap.get(marker));
                    // Returning true consumes the click, so the map does not run its default
                    // marker behaviour of showing an info window and moving the camera.
                    return true;
                }
            });

            myApplication.hideLoadingDialog();
        } catch (JSONException e) {
            myApplication.hideLoadingDialog();
            Toast.makeText(getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Smallest box containing every vertex of the ring; an empty list would make build() throw.
     */
    private LatLngBounds getRoomLatLngBounds(List<LatLng> coords) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < coords.size(); i++) {
            builder.include(coords.get(i));
        }
        return builder.build();
    }

    /**
     * Lists categories to hide, each followed by ", ", one group for each unticked checkbox. For
     * example, with only offices unticked the result is "Office, ". addLayerToMap tests categories
     * against it with contains.
     */
    private String getFilter() {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        if (!roomsCB.isChecked()) {
            sb.append("Lecture Theatre (LT), ");
            sb.append("Tutorial Room (TR), ");
            sb.append("Lecture Hall, ");
        }
        if (!officesCB.isChecked()) {
            sb.append("Office, ");
        }
        if (!labsCB.isChecked()) {
            sb.append("Lab, ");
        }
        if (!othersCB.isChecked()) {
            sb.append("Entrance/Exit, ");
            sb.append("Stairs, ");
            sb.append("Seminar Hall, ");
            sb.append("Faculty Cabins, ");
            sb.append("RestRoom, ");
            sb.append("Other, ");
            sb.append("Drinking Water, ");

        }
        return sb.toString();
    }

    /**
     * Icon markers carry no title, unlike the text labels from addLabel.
     */
    private Marker addCustomMarker(Double lat, Double lng, int resourceId) {
        MarkerOptions options = new MarkerOptions().icon(bitmapDescriptorFromVector(resourceId)).position(new LatLng(lat, lng));
        return map.addMarker(options);
    }

    /**
     * Draws a vector drawable into a bitmap at its intrinsic size, because markers take bitmap
     * icons; the drawable must report a positive width and height for createBitmap to succeed.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(getContext(), vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Moves the single highlight to the clicked feature and fills the details card. The previous
     * feature goes back to the building or room style depending on whether it has a "Building"
     * property. A null feature, such as a marker missing from the map, is ignored.
     */
    private void onMyFeatureClick(GeoJsonFeature feature) {
        if (feature == null) return;
        shareBtn.setVisibility(View.VISIBLE);
        if (lastClickedFeature != null) {
            if (lastClickedFeature.hasProperty("Building")) {
                lastClickedFeature.setPolygonStyle(baseBuildingStyle);
            } else {
                lastClickedFeature.setPolygonStyle(normalRoomStyle);
            }
        }
        lastClickedFeature = feature;
        feature.setPolygonStyle(selectedRoomStyle);
        // Whole-building features only show the building name and point the user to the settings
        // card for room maps.
        if (feature.hasProperty("Building")) {
            roomNameTv.setText(lastClickedFeature.getProperty("Building"));
            locationTv.setText("Add rooms map from settings above!");

        } else {
            roomNameTv.setText(feature.getProperty("Name"));
            StringBuilder sbdr = new StringBuilder();

            if (feature.getProperty("Category").equals("Faculty Cabins")) {
                sbdr.append(feature.getProperty("Faculties"));
                sbdr.append("\n\n");
            }

            sbdr.append(feature.getProperty("Category"));
            sbdr.append(" in ");
            sbdr.append(buildingName);
            sbdr.append(" (").append(floorNo).append(")");
            locationTv.setText(sbdr.toString());

            getView().findViewById(R.id.alt_names).setVisibility(View.GONE);
            if (feature.hasProperty("AltNames") && !feature.getProperty("AltNames").equals("")) {
                TextView textView = getView().findViewById(R.id.alt_names);
                textView.setText(feature.getProperty("AltNames"));
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds a speech-bubble marker whose icon is the text itself; the generator's anchor places the
     * bubble's tip on the given point.
     */
    private Marker addLabel(Double lat, Double lng, String name) {
        LatLng loc = new LatLng(lat, lng);
        IconGenerator iconGen = new IconGenerator(getContext());
        final MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(name))).position(loc).anchor(iconGen.getAnchorU(), iconGen.getAnchorV()).title(name);
        return map.addMarker(options);
    }

    /**
     * Closes the settings card and the dim backdrop with the reverse reveal; a no-op when the card
     * is already closed, so callers may call it freely.
     */
    private void hideSettingsCard() {
        if (isSettingsOpen) {
            showBlackView(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The same centre and diagonal radius as the opening reveal, so closing shrinks
                // back to the point it grew from.
                int x = getView().findViewById(R.id.search_card).getRight() - 24;
                int y = 0;
                int startRadius = (int) Math.hypot(settingsCardView.getWidth(), settingsCardView.getHeight());
                int endRadius = 0;
                Animator anim = ViewAnimationUtils.createCircularReveal(settingsCardView, x, y, startRadius, endRadius);
                anim.setDuration(300);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        settingsCardView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                anim.start();
            } else {
                settingsCardView.setVisibility(View.GONE);
            }
            isSettingsOpen = false;
        }
    }

    /**
     * Fades the dim backdrop in or out over 100 ms on Lollipop and later and switches visibility
     * at once on older versions.
     */
    private void showBlackView(boolean yes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (yes) {
                blackScreen.setAlpha(0f);
                blackScreen.setVisibility(View.VISIBLE);
                // setListener(null) drops the hide listener a previous fade-out attached;
                // ViewPropertyAnimator keeps listeners between animations, and a leftover
                // onAnimationEnd would set the view GONE right after fading it in.
                blackScreen.animate().alpha(1f).setDuration(100).setListener(null);
            } else {
                // The view stays VISIBLE during the fade and becomes GONE only when it ends, so it
                // stops taking taps only after the fade.
                blackScreen.animate().alpha(0f).setDuration(100).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        blackScreen.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        } else {
            if (yes) blackScreen.setVisibility(View.VISIBLE);
            else blackScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the building spinner and makes each building choice replace the floor spinner's list
     * with that building's floors.
     */
    private void configureSettingsCard() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, buildings);
        buildingSpinner.setAdapter(adapter);
        // Also fires for the first building when the adapter is set, so the floor spinner is
        // filled before the user touches it.
        buildingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                List<String> specificFloors = new ArrayList<>();
                String buildingName = adapter.getItem(i);
                // The floor labels listed here must be keys of floorToFloorNoMap, since
                // downloadFile turns the chosen label into the file's floor number.
                switch (buildingName) {
                    case "Admin Block":
                        specificFloors.addAll(Arrays.asList("Basement", "GF (Ground Floor)", "1st Floor"));
                        break;
                    case "Law Block":
                        specificFloors.addAll(Arrays.asList("1st Floor", "2nd Floor"));
                        break;
                    case "Mechanical Engineering Workshops":
                        specificFloors.add("GF (Ground Floor)");
                        break;
                    case "Design Block":
                        specificFloors.addAll(Arrays.asList("1st Floor"));
                        break;
                    case "Management Block":
                        specificFloors.addAll(Arrays.asList("2nd Floor", "3rd Floor"));
                        break;
                    case "Journalism & Mass Communication Block":
                        specificFloors.add("4th Floor");
                        break;
                    case "Agriculture Block":
                        specificFloors.addAll(Arrays.asList("5th Floor", "6th Floor"));
                        break;
                    default:
                        // Unboxing fails with NullPointerException for a building with no case
                        // above and no entry in buildingMaxFloorMap.
                        int limit = buildingMaxFloorMap.get(adapter.getItem(i));
                        for (int j = 0; j < limit; j++) {
                            specificFloors.add(floors.get(j));
                        }
                        break;
                }
                // A new adapter resets the floor selection to the first entry.
                ArrayAdapter<String> floorAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, specificFloors);
                floorSpinner.setAdapter(floorAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Lays bitmap ground overlays over fixed campus areas. The first area's bounds also limit
     * where the camera target may go and set the first view. The night base image is used when
     * dark mode is on. Any exception is only logged.
     */
    private void addOverlays() {
        if (getContext() == null || map == null) return;
        try {

            boolean isDarkModeEnabled = PreferenceRepository.getBoolean(getContext(), "isDarkModeEnabled");

            // Four corners are included; positionFromBounds stretches the image over the smallest
            // box holding them.
            LatLngBounds.Builder ebBdn = new LatLngBounds.Builder();
            ebBdn.include(new LatLng(26.777022429812035, 75.87495069528688));
            ebBdn.include(new LatLng(26.777041586502648, 75.87983231569399));
            ebBdn.include(new LatLng(26.773535858300335, 75.87988595987429));
            ebBdn.include(new LatLng(26.773526279659723, 75.87499361063112));

            // Only this overlay has a dark-mode image; the others use the same image in both
            // modes.
            GroundOverlayOptions ebGroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(isDarkModeEnabled ? R.drawable.base_map_night_2 : R.drawable.base_map_all)).positionFromBounds(ebBdn.build());

            map.addGroundOverlay(ebGroundOverlayOptions);

            // Built again from the same builder so the camera limit matches this overlay's box.
            LatLngBounds bounds = ebBdn.build();

            LatLngBounds.Builder sbBdn = new LatLngBounds.Builder();
            sbBdn.include(new LatLng(26.775736881426276, 75.8771682927894));
            sbBdn.include(new LatLng(26.775743466613577, 75.87792869904513));
            sbBdn.include(new LatLng(26.77534236814403, 75.87792936959738));
            sbBdn.include(new LatLng(26.775343565454985, 75.8771682927894));
            GroundOverlayOptions sbGroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.base_map_sb)).positionFromBounds(sbBdn.build());

            map.addGroundOverlay(sbGroundOverlayOptions);

            LatLngBounds.Builder bh1Bdn = new LatLngBounds.Builder();
            bh1Bdn.include(new LatLng(26.77658427247127, 75.87782152358818));
            bh1Bdn.include(new LatLng(26.776586667067022, 75.87842636172104));
            bh1Bdn.include(new LatLng(26.775936532468695, 75.87843038503456));
            bh1Bdn.include(new LatLng(26.77593772977339, 75.87783627573776));

            GroundOverlayOptions bh1GroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.base_map_bh1)).positionFromBounds(bh1Bdn.build());

            map.addGroundOverlay(bh1GroundOverlayOptions);

            LatLngBounds.Builder ghBdn = new LatLngBounds.Builder();
            ghBdn.include(new LatLng(26.774596319617572, 75.87837693410484));
            ghBdn.include(new LatLng(26.774599911574054, 75.8790454747018));
            ghBdn.include(new LatLng(26.774214374263412, 75.8790454747018));
            ghBdn.include(new LatLng(26.77421317694052, 75.87838229852287));

            GroundOverlayOptions ghGroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.base_map_gh)).positionFromBounds(ghBdn.build());

            map.addGroundOverlay(ghGroundOverlayOptions);

            LatLngBounds.Builder messBdn = new LatLngBounds.Builder();
            messBdn.include(new LatLng(26.775954451891984, 75.87778907413053));
            messBdn.include(new LatLng(26.7759628330233, 75.8786849319415));
            messBdn.include(new LatLng(26.77534382494235, 75.87869029635954));
            messBdn.include(new LatLng(26.775340233009402, 75.87780382628011));

            GroundOverlayOptions messGroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.base_map_mess)).positionFromBounds(messBdn.build());

            map.addGroundOverlay(messGroundOverlayOptions);

            LatLngBounds.Builder bh2Bdn = new LatLngBounds.Builder();
            bh2Bdn.include(new LatLng(26.77660434139399, 75.87864731913896));
            bh2Bdn.include(new LatLng(26.77660793328696, 75.87965180641504));
            bh2Bdn.include(new LatLng(26.776170918809534, 75.87964644199701));
            bh2Bdn.include(new LatLng(26.776152959274494, 75.87866341239305));

            GroundOverlayOptions bh2GroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.base_map_bh2)).positionFromBounds(bh2Bdn.build());

            map.addGroundOverlay(bh2GroundOverlayOptions);

            LatLngBounds.Builder bh3Bdn = new LatLngBounds.Builder();
            bh3Bdn.include(new LatLng(26.776137480566554, 75.87878081400811));
            bh3Bdn.include(new LatLng(26.776144664381878, 75.8796806951326));
            bh3Bdn.include(new LatLng(26.775498119180774, 75.87968203623711));
            bh3Bdn.include(new LatLng(26.775496921871447, 75.87880093057572));

            GroundOverlayOptions bh3GroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.base_map_bh3)).positionFromBounds(bh3Bdn.build());

            map.addGroundOverlay(bh3GroundOverlayOptions);

            LatLngBounds.Builder ebMbDnBd2 = new LatLngBounds.Builder();
            ebMbDnBd2.include(new LatLng(26.77595444134381, 75.87535038995645));
            ebMbDnBd2.include(new LatLng(26.77595563864838, 75.87637633490476));
            ebMbDnBd2.include(new LatLng(26.775136679408504, 75.87637499380025));
            ebMbDnBd2.include(new LatLng(26.775130692842385, 75.87535307216558));

            GroundOverlayOptions ebMbDnBd2GroundOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.base_map_eb_db_mb2)).positionFromBounds(ebMbDnBd2.build());

            map.addGroundOverlay(ebMbDnBd2GroundOverlayOptions);

            map.setLatLngBoundsForCameraTarget(bounds);        /* Sets a boundary */
            // Stops zooming out past 16.5, so the view stays close to the campus.
            map.setMinZoomPreference(16.5f);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map callback from getMapAsync and the start of all setup. It styles the map from the
     * dark-mode preference, stores the map, runs assignVariables and configureSettingsCard, and
     * schedules the overlays. It then restores my-location and opens any pending shared room. It
     * returns before any setup when the fragment is detached.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // A detached fragment skips setup entirely, leaving map null.
        if (getContext() == null) return;
        boolean isDarkModeEnabled = PreferenceRepository.getBoolean(getContext(), "isDarkModeEnabled");
        if (isDarkModeEnabled) {
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_night_style));
            if (!success) Toast.makeText(getContext(), "Map night mode failed to load!", Toast.LENGTH_SHORT).show();
        } else {
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_normal_style));
            if (!success) Toast.makeText(getContext(), "Map normal mode failed to load!", Toast.LENGTH_SHORT).show();
        }
        // The map is stored before assignVariables so the later steps in this method can use it.
        map = googleMap;
        map.setIndoorEnabled(false);
        assignVariables();
        // Needs buildings and buildingSpinner from assignVariables.
        configureSettingsCard();

        // The overlays are added 300 ms later; a shared room loaded in the meantime is drawn
        // first, and the overlays then join it on the map.
        new Handler().postDelayed(() -> addOverlays(), 300);

        // Padding in pixels keeps the camera fit and map controls inside the visible area.
        map.setPadding(0, 160, 0, 170);

        checkForMyLocPrefs();

        // Runs last, after the lookup tables and Storage reference it reads have been set.
        checkForShareURI();

    }

    /**
     * Ticks the checkbox and enables the location dot only when the saved choice is on and fine
     * location is still granted. If the saved choice is on but the permission was revoked, the
     * checkbox is cleared and the saved choice is left as it is.
     */
    private void checkForMyLocPrefs() {
        if (getActivity().getSharedPreferences("MyLocationPrefs", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locCB.setChecked(false);
            } else {
                locCB.setChecked(true);
                map.setMyLocationEnabled(true);
            }
        }
    }
}
