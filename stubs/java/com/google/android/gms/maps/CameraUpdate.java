// Stand-in for the Maps SDK CameraUpdate: a requested camera move, to a point or to fit bounds with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng latLng;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng latLng, LatLngBounds bounds, int padding) {
        this.latLng = latLng;
        this.bounds = bounds;
        this.padding = padding;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
