package com.pelvobex.jueezy.models;

import androidx.annotation.DrawableRes;

/**
 * A home screen feature card. Type 1 opens an activity, 2 a fragment and 3 a URL; weight is the
 * feature's click count.
 */
public class AppFeature {
    private String title;
    private String description;
    private boolean isNew;
    private int icon;
    private int type;
    private int weight;

    public AppFeature(String title, String description, boolean isNew, @DrawableRes int icon, int type, int weight) {
        this.title = title;
        this.description = description;
        this.isNew = isNew;
        this.icon = icon;
        this.type = type;
        this.weight = weight;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNew() {
        return isNew;
    }

    public int getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    public int getWeight() {
        return weight;
    }
}
