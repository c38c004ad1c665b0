// Stand-in for android-maps-utils GeoJsonLineString: a GeoJSON LineString as a list of LatLng.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.ArrayList;

/**
 * The library's class also offers getCoordinates; this stub keeps only the geometry object.
 */
public class GeoJsonLineString implements Geometry<ArrayList<LatLng>> {

    private final ArrayList<LatLng> coordinates;

    public GeoJsonLineString(ArrayList<LatLng> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "LineString";
    }

    @Override
    public ArrayList<LatLng> getGeometryObject() {
        return coordinates;
    }
}
