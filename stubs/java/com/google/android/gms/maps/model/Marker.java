/*
 * STAND-IN for Google Maps' Marker (see SupportMapFragment): a point with a title and a snippet,
 * drawn by the map's view.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
        onChange.run();
    }

    public String getTitle() {
        return options.title;
    }
}
