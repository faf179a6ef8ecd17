// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps 17): keeps the options it
// was added with and lives in the stand-in GoogleMap's marker list.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Markers compare by identity in this stub, while the real Marker overrides equals and hashCode so
 * that two Marker objects for the same map marker are equal.
 */
public final class Marker {

    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean draggable;
    private Object tag;

    /** Made by the stand-in GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public void remove() {
        map.removeMarker(this);
    }

    public String getId() {
        return id;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The icon given in the MarkerOptions, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
