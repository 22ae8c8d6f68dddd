// Stand-in for Google Maps (com.google.android.gms.maps): written for this app from the calls it makes; not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen geometry of the map. In this stand-in the view spans 180 / 2^zoom degrees either side of
 * the camera target, in latitude and in longitude.
 */
public final class Projection {

    private final LatLng target;
    private final float zoom;

    Projection(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    static double halfSpan(float zoom) {
        return 180.0 / Math.pow(2.0, zoom);
    }

    public VisibleRegion getVisibleRegion() {
        double half = halfSpan(zoom);
        LatLng southwest = new LatLng(Math.max(-90.0, target.latitude - half), Math.max(-180.0, target.longitude - half));
        LatLng northeast = new LatLng(Math.min(90.0, target.latitude + half), Math.min(180.0, target.longitude + half));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
