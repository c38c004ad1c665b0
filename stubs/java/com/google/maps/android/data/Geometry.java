// Stand-in for android-maps-utils Geometry: a shape's type name ("Point", "LineString", "Polygon") and its coordinates.
package com.google.maps.android.data;

public interface Geometry<T> {

    String getGeometryType();

    T getGeometryObject();
}
