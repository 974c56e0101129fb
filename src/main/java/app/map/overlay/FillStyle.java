/*
 * Holds one legend entry's name, colors and pattern. Colors go through Color.parseColor, which
 * throws on text it cannot read. A null border falls back to the fill color, a null text color to
 * the resolved border, and a null fill leaves 0, fully transparent.
 */
package app.map.overlay;

import android.graphics.Color;

import kr.co.priralix.belrario.control.RemarkView;

public class FillStyle {
    public int fillColor;
    public int borderColor;
    public int textColor;
    public FillPattern pattern;
    public String name;
    /** How the legend draws this style (RemarkView). */
    public int shapeType = RemarkView.SHAPE_RECT;
    public int strokeStyle = RemarkView.STROKE_SOLID;

    public FillStyle(String name,String fill,String border,FillPattern pattern, String textColor)
    {
        this.name = name;

        if(fill != null)
        {
            fillColor = Color.parseColor(fill);
        }

        if(border != null)
        {
            borderColor = Color.parseColor(border);
        }
        else {
            borderColor = fillColor;
        }

        if(textColor != null)
        {
            this.textColor = Color.parseColor(textColor);
        }
        else {
            this.textColor = borderColor;
        }

        this.pattern = pattern;
    }
}
