/*
 * STAND-IN for Google Maps' marker image (see SupportMapFragment): here only a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
