// Stand-in for android-maps-utils GeoJsonPolygon: a GeoJSON Polygon as rings of LatLng, the outer boundary first.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.ArrayList;

public class GeoJsonPolygon implements Geometry<ArrayList<ArrayList<LatLng>>> {

    private final ArrayList<ArrayList<LatLng>> coordinates;

    public GeoJsonPolygon(ArrayList<ArrayList<LatLng>> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Polygon";
    }

    @Override
    public ArrayList<ArrayList<LatLng>> getGeometryObject() {
        return coordinates;
    }
}
