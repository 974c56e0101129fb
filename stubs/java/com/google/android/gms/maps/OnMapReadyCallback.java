/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
