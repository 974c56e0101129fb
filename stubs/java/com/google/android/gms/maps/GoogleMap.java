/*
 * Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): a plain in-memory map
 * that keeps its markers, polygons, polylines, ground and tile overlays, map type, style, zoom preferences,
 * camera and listeners. A tap on its view (SupportMapFragment) goes to the marker, shape or map under it.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnGroundOverlayClickListener { void onGroundOverlayClick(GroundOverlay overlay); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnInfoWindowLongClickListener { void onInfoWindowLongClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private int count;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private float minZoom = 2, maxZoom = 21;
    private boolean myLocationEnabled, buildingsEnabled = true;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnMapClickListener mapClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnGroundOverlayClickListener groundOverlayClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The view's size once laid out, else the screen's. */
    int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, "m" + count++, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, "pg" + count++, options);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, "pl" + count++, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /**
     * Ground and tile overlays are only kept by this stub: they are never drawn and adding one
     * does not redraw the view, whereas the SDK's map draws them.
     */
    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(groundOverlays, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** What the map holds, as its renderer would draw it. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    /**
     * These list getters exist only in this stub; the SDK's GoogleMap offers no way to list what
     * was added to it.
     */
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        groundOverlays.clear();
        tileOverlays.clear();
        view.invalidate();
    }

    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; view.invalidate(); }

    /** False, and the style is not applied, when it is not a JSON array of style rules. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.json);
        } catch (JSONException e) {
            return false;
        }
        mapStyle = style;
        return true;
    }

    public void setMinZoomPreference(float zoom) { minZoom = Math.max(2, zoom); }
    public void setMaxZoomPreference(float zoom) { maxZoom = Math.min(21, zoom); }
    /**
     * This stub gives back the max zoom preference, whereas the SDK gives the greatest zoom that
     * the current map type and place allow.
     */
    public float getMaxZoomLevel() { return maxZoom; }
    /**
     * Both flags are only stored here, so no my-location dot or button and no buildings appear, as
     * they would with the SDK.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }

    /**
     * The projection uses only the camera's target and zoom, so tilt and bearing have no effect
     * here, unlike in the SDK's projection.
     */
    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply.apply(this);
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(maxZoom, next.zoom)), next.tilt, next.bearing);
        view.invalidate();
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        handler.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /** There is no animation here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnPolygonClickListener(OnPolygonClickListener listener) { polygonClickListener = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { polylineClickListener = listener; }
    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) { groundOverlayClickListener = listener; }
    /**
     * The info-window and marker-drag listeners and the info window adapter are dropped by this
     * stub, so none is ever called or used, unlike in the SDK.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { }
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) { }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { }

    /**
     * A tap at a point of the view: the topmost visible marker whose icon covers it, else the topmost clickable
     * polyline, polygon or ground overlay under it, else the map itself.
     */
    void tap(int x, int y) {
        Projection projection = getProjection();
        LatLng point = projection.fromScreenLocation(new Point(x, y));
        List<Marker> byZ = getMarkers();
        byZ.sort(Comparator.comparing(Marker::getZIndex).reversed());
        for (Marker marker : byZ) {
            Point at = projection.toScreenLocation(marker.getPosition());
            int left = Math.round(at.x - marker.getAnchorU() * marker.getIcon().getWidth());
            int top = Math.round(at.y - marker.getAnchorV() * marker.getIcon().getHeight());
            if (marker.isVisible() && x >= left && x < left + marker.getIcon().getWidth()
                    && y >= top && y < top + marker.getIcon().getHeight()) {
                // When no listener takes the click, this stub only flags the info window as shown,
                // while the SDK also moves the camera to the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
                return;
            }
        }
        for (Polyline line : polylines) {
            List<LatLng> points = line.getPoints();
            for (int i = 1; line.isVisible() && line.isClickable() && i < points.size(); i++) {
                Point a = projection.toScreenLocation(points.get(i - 1)), b = projection.toScreenLocation(points.get(i));
                if (distance(x, y, a, b) <= Math.max(line.getWidth() / 2, 10)) {
                    if (polylineClickListener != null) polylineClickListener.onPolylineClick(line);
                    return;
                }
            }
        }
        List<Polygon> shapes = getPolygons();
        shapes.sort(Comparator.comparing(Polygon::getZIndex).reversed());
        for (Polygon polygon : shapes) {
            boolean inside = polygon.isVisible() && polygon.isClickable() && contains(polygon.getPoints(), point);
            for (List<LatLng> hole : polygon.getHoles()) inside &= !contains(hole, point);
            if (inside) {
                if (polygonClickListener != null) polygonClickListener.onPolygonClick(polygon);
                return;
            }
        }
        for (GroundOverlay overlay : groundOverlays) {
            if (overlay.isVisible() && overlay.isClickable() && overlay.getBounds().contains(point)) {
                if (groundOverlayClickListener != null) groundOverlayClickListener.onGroundOverlayClick(overlay);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    private static double distance(int x, int y, Point a, Point b) {
        double dx = b.x - a.x, dy = b.y - a.y, length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / length));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    private static boolean contains(List<LatLng> ring, LatLng p) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            LatLng a = ring.get(i), b = ring.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
