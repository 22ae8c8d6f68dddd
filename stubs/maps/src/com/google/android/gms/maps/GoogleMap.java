// Stand-in for Google Maps (com.google.android.gms.maps): written for this app from the calls it makes; not the real library.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a SupportMapFragment. Nothing is rendered: it keeps the markers and lines added to
 * it, the camera (target and zoom), map type, traffic flag and listeners, so that a test can read
 * what the app drew. An info window is the view the InfoWindowAdapter returns, placed on top of
 * the fragment's view.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private FrameLayout mapView;

    public GoogleMap() {
    }

    /**
     * Called by SupportMapFragment with its view (null when the view goes away).
     */
    void setMapView(FrameLayout view) {
        if (mapView != null && infoWindowView != null) {
            mapView.removeView(infoWindowView);
        }
        mapView = view;
        if (mapView != null) {
            mapView.setBackgroundColor(backgroundFor(mapType));
        }
    }

    private static int backgroundFor(int type) {
        return type == MAP_TYPE_SATELLITE ? Color.rgb(0x55, 0x66, 0x4d) : Color.rgb(0xe6, 0xe6, 0xe6);
    }

    public void setMapType(int type) {
        mapType = type;
        if (mapView != null) {
            mapView.setBackgroundColor(backgroundFor(type));
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Moves the camera at once (there is no animation).
     */
    public void animateCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double innerWidth = update.width - 2.0 * update.padding;
            double innerHeight = update.height - 2.0 * update.padding;
            if (innerWidth <= 0 || innerHeight <= 0) {
                throw new IllegalStateException("Map size can't be zero or less after the padding is taken off");
            }
            double latSpan = b.northeast.latitude - b.southwest.latitude;
            double lngSpan = b.northeast.longitude - b.southwest.longitude;
            // The box fits when each half span, scaled to the part of the view inside the
            // padding, covers half of the box: 180 / 2^zoom * inner / size >= span / 2.
            double zoom = MAX_ZOOM;
            if (lngSpan > 0) {
                zoom = Math.min(zoom, log2(360.0 * (innerWidth / update.width) / lngSpan));
            }
            if (latSpan > 0) {
                zoom = Math.min(zoom, log2(360.0 * (innerHeight / update.height) / latSpan));
            }
            cameraTarget = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2.0,
                    (b.southwest.longitude + b.northeast.longitude) / 2.0);
            cameraZoom = clampZoom((float) zoom);
        } else {
            cameraTarget = update.target;
            if (!Float.isNaN(update.zoom)) {
                cameraZoom = clampZoom(update.zoom);
            }
        }
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public Projection getProjection() {
        return new Projection(cameraTarget, cameraZoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Removes every marker and line.
     */
    public void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * A tap on the marker: the click listener is asked first; unless it returns true, the
     * marker's info window is shown and the camera centres on it. Returns what the listener
     * returned (false without a listener).
     */
    public boolean clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        cameraTarget = marker.getPosition();
        return false;
    }

    /**
     * Used by Marker.remove.
     */
    public void removeMarker(Marker marker) {
        if (infoWindowMarker == marker) {
            hideInfoWindow();
        }
        markers.remove(marker);
    }

    /**
     * Used by Marker.showInfoWindow: asks the adapter for getInfoWindow, else getInfoContents
     * (set on a white frame), and shows that view in place of any other info window. Without an
     * adapter, or when both give null, nothing is shown.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        hideInfoWindow();
        if (infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            View contents = infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                return;
            }
            detach(contents);
            FrameLayout frame = new FrameLayout(contents.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(8, 8, 8, 8);
            frame.addView(contents);
            view = frame;
        }
        detach(view);
        infoWindowMarker = marker;
        infoWindowView = view;
        if (mapView != null) {
            mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Used by Marker.hideInfoWindow.
     */
    public void hideInfoWindow() {
        if (infoWindowView != null && mapView != null) {
            mapView.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /**
     * The marker whose info window is shown, or null.
     */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindowView() {
        return infoWindowView;
    }
}
