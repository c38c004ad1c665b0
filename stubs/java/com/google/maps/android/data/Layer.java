// Stand-in for android-maps-utils Layer: a set of features drawn on a GoogleMap, with a listener for taps on them
// (a run delivers a tap through GoogleMap.clickFeature).
package com.google.maps.android.data;

import com.google.android.gms.maps.GoogleMap;

public abstract class Layer {

    public interface OnFeatureClickListener {
        void onFeatureClick(Feature feature);
    }

    private final GoogleMap map;
    private boolean layerOnMap;
    private OnFeatureClickListener onFeatureClickListener;

    protected Layer(GoogleMap map) {
        this.map = map;
    }

    public abstract void addLayerToMap();

    public boolean isLayerOnMap() {
        return layerOnMap;
    }

    public void setOnFeatureClickListener(OnFeatureClickListener listener) {
        onFeatureClickListener = listener;
    }

    public OnFeatureClickListener getOnFeatureClickListener() {
        return onFeatureClickListener;
    }

    protected void addFeaturesToMap(Iterable<? extends Feature> features) {
        layerOnMap = true;
        for (Feature feature : features) drawFeature(feature);
    }

    // Draws (or redraws) a feature with a shape, once the layer is on the map.
    protected void drawFeature(Feature feature) {
        if (layerOnMap && feature.getGeometry() != null) map.drawFeature(this, feature);
    }
}
