// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps 17), which draws through the
// Maps runtime of Google Play services. This one keeps the markers, the camera and the listeners the
// app sets; clickMarker, clickInfoWindow and dragMarker do what a user's tap or drag on the map does.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private static final float MAX_ZOOM = 21f;

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;

    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    GoogleMap(View mapView, CameraPosition camera) {
        this.mapView = mapView;
        this.cameraPosition = camera != null ? camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = apply(update);
        // The real map reports camera changes later on the main thread, never inside this call.
        final OnCameraChangeListener listener = onCameraChangeListener;
        final CameraPosition position = cameraPosition;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    /** Moves at once; the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Like the real map this needs a location permission when enabling, else it throws
     * SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * A tap on the marker: the click listener runs; unless it returns true the map shows the info
     * window and centres the camera on the marker.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
    }

    /** A tap on the marker's info window; nothing happens when its window is not shown. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowMarker == marker && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Long-press and drag of a draggable marker to a new position. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDrag(marker);
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    // The four methods below serve the stand-in Marker (another package); the real GoogleMap has none.

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
    }

    /**
     * Called by Marker.showInfoWindow: the adapter's window, else its contents, is asked for as on
     * the real map (a null from both gives the default window).
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
        infoWindowMarker = marker;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    private CameraPosition apply(CameraUpdate update) {
        if (update.bounds == null) {
            return CameraPosition.fromLatLngZoom(update.target, Math.min(update.zoom, MAX_ZOOM));
        }
        int width = mapView.getWidth() - 2 * update.padding;
        int height = mapView.getHeight() - 2 * update.padding;
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        // Web Mercator: the world is 256 * 2^zoom pixels wide.
        LatLngBounds bounds = update.bounds;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoomX = lngSpan > 0 ? log2(Math.max(width, 1) * 360.0 / (256.0 * lngSpan)) : MAX_ZOOM;
        double zoomY = latSpan > 0 ? log2(Math.max(height, 1) * 2 * Math.PI / (256.0 * latSpan)) : MAX_ZOOM;
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), zoom);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
