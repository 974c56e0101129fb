package app.map.overlay;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;

import s3.c_2;

public abstract class MapFeatureLayer extends MapFeature {
    protected u3.d_2 overlay;
    private u3.d_2 previousOverlay;
    private BoundingBox bounds;
    c_2 iconConfig;
    s3.d_2 labelConfig;
    s3.e_2 polygonConfig;
    s3.a_2 boundsConfig;

    public MapFeatureLayer(String name, String id, String fillColor, String borderColor, FillPattern pattern, String textColor)
    {
        super(name, id, fillColor, borderColor, pattern, textColor);
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Before the first buildOverlay there is nothing to show or hide.
        if(overlay == null) return;

        if(visible)
        {
            overlay.f();
        }
        else {
            overlay.c();
        }

        return;
    }

    @Override
    public void updateVisibility(boolean visible, float zoom)
    {
        super.updateVisibility(visible, zoom);
    }

    public void clearOverlays()
    {
        // Requires buildOverlay to have run, since overlay is used without a null check. Makes the
        // same calls as setVisible(true) on the current overlay and setVisible(false) on the
        // replaced one, then drops the replaced one.
        overlay.f();

        if(previousOverlay != null) {
            previousOverlay.c();
            previousOverlay = null;
        }

        return;
    }

    public u3.d_2 getOverlay() {
        return overlay;
    }

    public boolean isWithin(BoundingBox r)
    {
        // Returns false until setBounds supplies a box.
        return bounds != null && bounds.contains(r);
    }

    public boolean isInZoomRange(float zoom)
    {
        // Reads the stored visible flag rather than taking one as a parameter.
        return visible && minZoom <= zoom && zoom <= maxZoom;
    }

    public void buildOverlay(GoogleMap googleMap, JSONObject geoJson)
    {
        if(overlay != null) {
            // The replaced overlay is kept until clearOverlays. A second rebuild before that
            // overwrites the reference.
            previousOverlay = overlay;
        }

        // The configs are read here, so setConfig only affects the next build.
        overlay = new u3.d_2(
                googleMap, geoJson,
                iconConfig,
                labelConfig,
                polygonConfig,
                boundsConfig);
    }

    public void setConfig(c_2 iconConfig, s3.d_2 labelConfig, s3.e_2 polygonConfig, s3.a_2 boundsConfig)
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
