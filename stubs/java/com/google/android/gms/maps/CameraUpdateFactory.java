/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(target, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(target, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(map.getCameraPosition().target, zoom));
    }

    /** The largest zoom at which the bounds, with the padding in pixels on every side, fit the map view (at least a pixel). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double west = Projection.worldX(bounds.southwest.longitude), east = Projection.worldX(bounds.northeast.longitude);
            double north = Projection.worldY(bounds.northeast.latitude), south = Projection.worldY(bounds.southwest.latitude);
            double world = 256 * map.density();
            double fit = Math.min(Math.max(1, map.width() - 2 * padding) / (world * Math.max(east - west, 1e-12)),
                    Math.max(1, map.height() - 2 * padding) / (world * Math.max(south - north, 1e-12)));
            LatLng centre = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
            return CameraPosition.fromLatLngZoom(centre, (float) (Math.log(fit) / Math.log(2)));
        });
    }
}
