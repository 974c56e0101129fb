/*
 * A map layer backed by a GeoJsonLayer built from GeoJSON, swapped in two steps. buildOverlay
 * creates the new layer without drawing it and keeps the old one. clearOverlays then draws the new
 * layer and removes the old, so the map is never left with neither. setConfig must run before
 * buildOverlay for the new layer to get the shared marker, polygon, polyline and ground-overlay
 * managers.
 */
package app.map.overlay;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;

import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.geojson.GeoJsonLayer;

public abstract class MapFeatureLayer extends MapFeature {
    protected GeoJsonLayer overlay;
    private GeoJsonLayer previousOverlay;
    private BoundingBox bounds;
    /**
     * Manager collections passed as they stand to each new GeoJsonLayer; they are null until
     * setConfig runs.
     */
    MarkerManager iconConfig;
    PolygonManager labelConfig;
    PolylineManager polygonConfig;
    GroundOverlayManager boundsConfig;

    public MapFeatureLayer(String name, String id, String fillColor, String borderColor, FillPattern pattern, String textColor)
    {
        super(name, id, fillColor, borderColor, pattern, textColor);
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Does nothing before the first buildOverlay.
        if(overlay == null) return;

        if(visible)
        {
            overlay.addLayerToMap();
        }
        else {
            overlay.removeLayerFromMap();
        }

        return;
    }

    @Override
    public void updateVisibility(boolean visible, float zoom)
    {
        super.updateVisibility(visible, zoom);
    }

    /**
     * Needs buildOverlay to have run first, since overlay is used without a null check.
     */
    public void clearOverlays()
    {
        overlay.addLayerToMap();

        if(previousOverlay != null) {
            previousOverlay.removeLayerFromMap();
            previousOverlay = null;
        }

        return;
    }

    public GeoJsonLayer getOverlay() {
        return overlay;
    }

    /**
     * False when no bounds were set; containment is strict, as in BoundingBox.
     */
    public boolean isWithin(BoundingBox r)
    {
        return bounds != null && bounds.contains(r);
    }

    public boolean isInZoomRange(float zoom)
    {
        // Reads the visible field and tests the zoom against both bounds, inclusive.
        return visible && minZoom <= zoom && zoom <= maxZoom;
    }

    public void buildOverlay(GoogleMap googleMap, JSONObject geoJson)
    {
        if(overlay != null) {
            // The replaced overlay is kept until clearOverlays. A second rebuild before that
            // takes the one kept from the first off the map before it drops it.
            if(previousOverlay != null)
                previousOverlay.removeLayerFromMap();
            previousOverlay = overlay;
        }

        overlay = new GeoJsonLayer(
                googleMap, geoJson,
                iconConfig,
                labelConfig,
                polygonConfig,
                boundsConfig);
    }

    public void setConfig(MarkerManager iconConfig, PolygonManager labelConfig, PolylineManager polygonConfig, GroundOverlayManager boundsConfig)
    {
        this.iconConfig = iconConfig;
        this.labelConfig = labelConfig;
        this.polygonConfig = polygonConfig;
        this.boundsConfig = boundsConfig;
    }

    public void setBounds(BoundingBox bounds)
    {
        this.bounds = bounds;
    }
}
