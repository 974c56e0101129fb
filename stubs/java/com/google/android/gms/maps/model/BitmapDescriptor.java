/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): a marker or overlay image. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /** The image, or null for the default marker, which is drawn 20 x 34 pixels. */
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 20 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 34 : bitmap.getHeight();
    }
}
