// Stand-in for android-maps-utils GeoJsonPoint: a GeoJSON Point as one LatLng.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

/**
 * Unlike the library's GeoJsonPoint, this stub has no getCoordinates.
 */
public class GeoJsonPoint implements Geometry<LatLng> {

    private final LatLng coordinates;

    public GeoJsonPoint(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Point";
    }

    @Override
    public LatLng getGeometryObject() {
        return coordinates;
    }
}
