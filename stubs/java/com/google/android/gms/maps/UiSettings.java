/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): the map's own controls. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true, myLocationButtonEnabled = true, mapToolbarEnabled = true;

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
}
