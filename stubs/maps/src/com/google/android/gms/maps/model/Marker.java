// Stand-in for Google Maps (com.google.android.gms.maps): written for this app from the calls it makes; not the real library.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker drawn on a GoogleMap. Its info window is the view the map's InfoWindowAdapter gives;
 * the map shows one info window at a time.
 */
public final class Marker {

    private final GoogleMap map;
    private LatLng position;
    private float rotation;
    private BitmapDescriptor icon;
    private Object tag;
    private final String title;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.rotation = options.getRotation();
        this.icon = options.getIcon();
        this.title = options.getTitle();
    }

    // Public getter and setter: the replay animates "position" through android.util.Property.
    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.hideInfoWindow();
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    /**
     * The view shown as this marker's info window, or null when none is shown.
     */
    public View getInfoWindowView() {
        return isInfoWindowShown() ? map.getInfoWindowView() : null;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
