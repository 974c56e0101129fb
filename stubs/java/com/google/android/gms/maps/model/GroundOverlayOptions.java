/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here). */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private float bearing, zIndex;
    private boolean visible = true, clickable;

    /**
     * Nothing reads image or bearing in this stub, whereas the SDK draws the image turned by the
     * bearing.
     */
    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) { this.bounds = bounds; return this; }
    public GroundOverlayOptions bearing(float bearing) { this.bearing = bearing; return this; }
    public GroundOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public GroundOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
    public GroundOverlayOptions clickable(boolean clickable) { this.clickable = clickable; return this; }

    public LatLngBounds getBounds() { return bounds; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }
    public boolean isClickable() { return clickable; }
}
