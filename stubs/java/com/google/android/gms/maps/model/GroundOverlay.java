// Stand-in for the Maps SDK GroundOverlay: one image overlay on a map.
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private final GroundOverlayOptions options;

    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
    }

    public LatLngBounds getBounds() {
        return options.getBounds();
    }

    public BitmapDescriptor getImage() {
        return options.getImage();
    }
}
