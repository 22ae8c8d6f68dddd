// Stand-in for Google Maps (com.google.android.gms.maps): written for this app from the calls it makes; not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
