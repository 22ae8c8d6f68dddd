// Stand-in for Google Maps (com.google.android.gms.maps): written for this app from the calls it makes; not the real library.
package com.google.android.gms.maps;

/**
 * The map's control and gesture switches. Nothing is drawn or touched, so they change nothing.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
