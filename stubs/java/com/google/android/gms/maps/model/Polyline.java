/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): a polyline kept by the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final String id;
    private List<LatLng> points;
    private int color;
    private float width, zIndex;
    private boolean clickable, visible;
    private final Cap startCap, endCap;
    private Object tag;

    /**
     * The geodesic flag, joint type and pattern of the options are dropped here, while the SDK's
     * Polyline keeps and reports them.
     */
    public Polyline(List<Polyline> owner, String id, PolylineOptions options) {
        this.owner = owner;
        this.id = id;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        clickable = options.isClickable();
        visible = options.isVisible();
        startCap = options.getStartCap();
        endCap = options.getEndCap();
    }

    public String getId() { return id; }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public Cap getStartCap() { return startCap; }
    public Cap getEndCap() { return endCap; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void remove() {
        owner.remove(this);
    }
}
