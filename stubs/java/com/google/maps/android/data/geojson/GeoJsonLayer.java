// Stand-in for android-maps-utils GeoJsonLayer: parses a GeoJSON FeatureCollection (or a single Feature) into
// features with string properties and Point, LineString or Polygon geometry; GeoJSON positions are [lng, lat].
package com.google.maps.android.data.geojson;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads only Point, LineString and Polygon geometries. Any other type, such as MultiPolygon or
 * GeometryCollection, is logged and leaves the feature with no geometry. The library parses every
 * GeoJSON geometry type. A bare geometry at the top level throws here, while the library wraps it
 * in a single feature.
 */
public class GeoJsonLayer extends Layer {

    private static final String TAG = "GeoJsonLayer";

    private final List<GeoJsonFeature> features = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
        super(map);
        String type = geoJsonFile.optString("type");
        if ("FeatureCollection".equals(type)) {
            JSONArray array = geoJsonFile.optJSONArray("features");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject featureJson = array.optJSONObject(i);
                    if (featureJson != null) addFeature(featureJson);
                }
            }
        } else if ("Feature".equals(type)) {
            addFeature(geoJsonFile);
        } else {
            throw new IllegalArgumentException("GeoJSON file could not be parsed.");
        }
    }

    @Override
    public void addLayerToMap() {
        addFeaturesToMap(features);
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    void redraw(GeoJsonFeature feature) {
        drawFeature(feature);
    }

    // A feature that does not parse is left out, as the real parser does.
    private void addFeature(JSONObject json) {
        try {
            String id = json.has("id") ? json.getString("id") : null;
            Map<String, String> properties = new LinkedHashMap<>();
            JSONObject propertiesJson = json.optJSONObject("properties");
            if (propertiesJson != null) {
                Iterator<String> keys = propertiesJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!propertiesJson.isNull(key)) properties.put(key, propertiesJson.getString(key));
                }
            }
            JSONObject geometryJson = json.optJSONObject("geometry");
            Geometry geometry = geometryJson == null ? null : parseGeometry(geometryJson);
            GeoJsonFeature feature = new GeoJsonFeature(geometry, id, properties, parseBoundingBox(json.optJSONArray("bbox")));
            feature.layer = this;
            features.add(feature);
        } catch (JSONException e) {
            Log.w(TAG, "Feature could not be successfully parsed " + json);
        }
    }

    private static Geometry parseGeometry(JSONObject json) throws JSONException {
        String type = json.getString("type");
        JSONArray coordinates = json.getJSONArray("coordinates");
        switch (type) {
            case "Point":
                return new GeoJsonPoint(toLatLng(coordinates));
            case "LineString":
                return new GeoJsonLineString(toLatLngs(coordinates));
            case "Polygon":
                ArrayList<ArrayList<LatLng>> rings = new ArrayList<>();
                for (int i = 0; i < coordinates.length(); i++) {
                    rings.add(toLatLngs(coordinates.getJSONArray(i)));
                }
                return new GeoJsonPolygon(rings);
            default:
                Log.w(TAG, "Geometry type not handled: " + type);
                return null;
        }
    }

    private static LatLng toLatLng(JSONArray position) throws JSONException {
        return new LatLng(position.getDouble(1), position.getDouble(0));
    }

    private static ArrayList<LatLng> toLatLngs(JSONArray positions) throws JSONException {
        ArrayList<LatLng> points = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            points.add(toLatLng(positions.getJSONArray(i)));
        }
        return points;
    }

    // bbox is [west, south, east, north].
    private static LatLngBounds parseBoundingBox(JSONArray bbox) throws JSONException {
        if (bbox == null || bbox.length() < 4) return null;
        return new LatLngBounds(new LatLng(bbox.getDouble(1), bbox.getDouble(0)), new LatLng(bbox.getDouble(3), bbox.getDouble(2)));
    }
}
