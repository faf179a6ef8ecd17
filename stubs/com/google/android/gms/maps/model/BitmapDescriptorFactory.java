// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps 17),
// whose real methods need the Maps runtime from Google Play services.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, hue);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, null);
    }
}
