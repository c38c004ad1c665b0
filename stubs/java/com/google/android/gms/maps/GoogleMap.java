// Stand-in for the Maps SDK GoogleMap: draws nothing; it records what it is given (style, padding, flags, markers,
// overlays, GeoJSON features drawn by layers, camera moves) for a run to read, and lets a run tap a marker or a
// feature as a user would.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Context context;
    private MapStyleOptions mapStyle;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private final int[] padding = new int[4];
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    // Each drawn feature with the layer that drew it.
    private final Map<Feature, Layer> drawnFeatures = new LinkedHashMap<>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<>();
    private LatLngBounds cameraTargetBounds;
    private float minZoomPreference = 2.0f;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    // A style is a JSON array of styler rules; anything else is not applied.
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            mapStyle = null;
            return true;
        }
        try {
            new JSONArray(style.getJson());
        } catch (JSONException | NullPointerException e) {
            Log.e("GoogleMap", "Map style could not be parsed: " + e);
            return false;
        }
        mapStyle = style;
        return true;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    // Removes markers, overlays and drawn features; layers stay added and draw a feature again when it is restyled.
    public void clear() {
        markers.clear();
        groundOverlays.clear();
        drawnFeatures.clear();
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = minZoomPreference;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    // Used by layers to put a feature's shape on the map or take it off.
    public void drawFeature(Layer layer, Feature feature) {
        drawnFeatures.put(feature, layer);
    }

    public void eraseFeature(Feature feature) {
        drawnFeatures.remove(feature);
    }

    // A tap on a marker shown on the map; returns what the listener returned, false when nothing handled it.
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || onMarkerClickListener == null) return false;
        return onMarkerClickListener.onMarkerClick(marker);
    }

    // A tap on a feature's shape shown on the map; returns whether a layer's listener received it.
    public boolean clickFeature(Feature feature) {
        Layer layer = drawnFeatures.get(feature);
        if (layer == null || layer.getOnFeatureClickListener() == null) return false;
        layer.getOnFeatureClickListener().onFeatureClick(feature);
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public int[] getPadding() {
        return padding.clone();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(groundOverlays);
    }

    public Set<Feature> getDrawnFeatures() {
        return Collections.unmodifiableSet(drawnFeatures.keySet());
    }

    public List<CameraUpdate> getCameraUpdates() {
        return Collections.unmodifiableList(cameraUpdates);
    }

    public LatLngBounds getLatLngBoundsForCameraTarget() {
        return cameraTargetBounds;
    }

    public float getMinZoomPreference() {
        return minZoomPreference;
    }
}
