// Stand-in for android-maps-utils GeoJsonFeature: a parsed GeoJSON feature; restyling a feature of a layer on the map
// draws it again.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Geometry;

import java.util.Map;

public class GeoJsonFeature extends Feature {

    private final LatLngBounds boundingBox;
    private GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();
    GeoJsonLayer layer;

    public GeoJsonFeature(Geometry geometry, String id, Map<String, String> properties, LatLngBounds boundingBox) {
        super(geometry, id, properties);
        this.boundingBox = boundingBox;
    }

    public GeoJsonPolygonStyle getPolygonStyle() {
        return polygonStyle;
    }

    public void setPolygonStyle(GeoJsonPolygonStyle polygonStyle) {
        this.polygonStyle = polygonStyle;
        if (layer != null) layer.redraw(this);
    }

    // The feature's "bbox" member, or null when it has none.
    public LatLngBounds getBoundingBox() {
        return boundingBox;
    }
}
