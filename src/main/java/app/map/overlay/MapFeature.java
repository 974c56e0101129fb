/*
 * Base for a named map layer with colors, a pattern, a zoom range and optional legend styles.
 * Colors fall back as in FillStyle: a null border takes the fill color, and a null text color
 * takes the resolved border. updateVisibility folds the zoom range into one flag and passes it to
 * the subclass's setVisible.
 */
package app.map.overlay;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import kr.co.priralix.belrario.control.RemarkView;

public abstract class MapFeature {
    public String name;
    public String id;
    public int minZoom;
    public int maxZoom;
    public int fillColor;
    public int borderColor;
    public int textColor;
    public FillPattern pattern;
    public boolean active;
    /** How the legend draws this layer: shown or not, its swatch's shape and its stroke (RemarkView). */
    public boolean showLabel = true;
    public int shapeType = RemarkView.SHAPE_RECT;
    public int strokeStyle = RemarkView.STROKE_SOLID;
    private List<FillStyle> styles = new ArrayList<>();
    public boolean visible;

    public MapFeature(String name, String id, String fillColor, String borderColor, FillPattern pattern, String textColor)
    {
        this.name = name;
        this.id = id;

        if(fillColor != null)
        {
            this.fillColor = Color.parseColor(fillColor);
        }

        if(borderColor != null)
        {
            this.borderColor = Color.parseColor(borderColor);
        }
        else {
            this.borderColor = this.fillColor;
        }

        if(textColor != null)
        {
            this.textColor = Color.parseColor(textColor);
        }
        else {
            this.textColor = this.borderColor;
        }

        this.pattern = pattern;
        // The bounds cover the full int range by default, so updateVisibility filters nothing
        // until a caller narrows them.
        this.minZoom = Integer.MIN_VALUE;
        this.maxZoom = Integer.MAX_VALUE;
    }

    public void addStyle(FillStyle fillStyle)
    {
        styles.add(fillStyle);
    }

    /**
     * Returns the live list, so a caller's changes reach this feature.
     */
    public List<FillStyle> getStyles() {
        return styles;
    }

    public boolean hasStyles()
    {
        return styles.size() > 0;
    }

    /**
     * Both bounds are inclusive: with minZoom 10 and maxZoom 15, zoom 15.0 shows the layer and
     * 15.5 hides it.
     */
    public void updateVisibility(boolean visible, float zoom)
    {
        setVisible(visible && (minZoom <= zoom && zoom <= maxZoom));
    }

    public abstract void setVisible(boolean visible);
}
