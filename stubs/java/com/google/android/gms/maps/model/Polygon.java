/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): a polygon kept by the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final String id;
    private List<LatLng> points;
    private final List<List<LatLng>> holes;
    private int fillColor, strokeColor;
    private float strokeWidth, zIndex;
    private boolean clickable, visible;
    private Object tag;

    /**
     * Only the points, holes, colours, width, z-index, clickability and visibility are copied from
     * the options. Their geodesic flag, joint type and stroke pattern are dropped, which the SDK's
     * Polygon keeps.
     */
    public Polygon(List<Polygon> owner, String id, PolygonOptions options) {
        this.owner = owner;
        this.id = id;
        points = new ArrayList<>(options.getPoints());
        holes = new ArrayList<>(options.getHoles());
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        zIndex = options.getZIndex();
        clickable = options.isClickable();
        visible = options.isVisible();
    }

    public String getId() { return id; }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public List<List<LatLng>> getHoles() { return holes; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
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
