/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here). */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;
    private float zIndex, transparency;
    private boolean visible = true, fadeIn = true;

    public TileOverlayOptions tileProvider(TileProvider provider) { tileProvider = provider; return this; }
    public TileOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public TileOverlayOptions transparency(float transparency) { this.transparency = transparency; return this; }
    public TileOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
    /**
     * This value is kept but never read, while the SDK's TileOverlay reports it through getFadeIn.
     */
    public TileOverlayOptions fadeIn(boolean fadeIn) { this.fadeIn = fadeIn; return this; }

    public TileProvider getTileProvider() { return tileProvider; }
    public float getZIndex() { return zIndex; }
    public float getTransparency() { return transparency; }
    public boolean isVisible() { return visible; }
}
