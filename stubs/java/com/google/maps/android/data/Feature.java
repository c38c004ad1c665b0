// Stand-in for android-maps-utils Feature: a geometry with an id and string properties.
package com.google.maps.android.data;

import java.util.Map;

/**
 * Unlike the library's Feature, this stub has no getPropertyKeys or hasGeometry.
 */
public class Feature {

    private final Geometry geometry;
    private final String id;
    private final Map<String, String> properties;

    public Feature(Geometry geometry, String id, Map<String, String> properties) {
        this.geometry = geometry;
        this.id = id;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public boolean hasProperty(String property) {
        return properties.containsKey(property);
    }

    public String getProperty(String property) {
        return properties.get(property);
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
