// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps 17): keeps the
// bitmap or the default-marker hue it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final Float hue;

    BitmapDescriptor(Bitmap bitmap, Float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The bitmap from fromBitmap, or null for a default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue from defaultMarker, or null for a bitmap. */
    public Float getHue() {
        return hue;
    }
}
