/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): an image laid on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private final LatLngBounds bounds;
    private boolean visible;
    private final boolean clickable;

    public GroundOverlay(List<GroundOverlay> owner, GroundOverlayOptions options) {
        this.owner = owner;
        bounds = options.getBounds();
        visible = options.isVisible();
        clickable = options.isClickable();
    }

    public LatLngBounds getBounds() { return bounds; }
    public boolean isClickable() { return clickable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void remove() {
        owner.remove(this);
    }
}
