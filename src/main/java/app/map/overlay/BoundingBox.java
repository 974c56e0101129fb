/*
 * Axis-aligned box given by its four edges. contains uses strict inequalities, so a box sharing an
 * edge is not contained. toString joins left, bottom, right and top with dots as decimal
 * separators.
 */
package app.map.overlay;

import java.util.Locale;

public class BoundingBox {
    public BoundingBox(double left, double bottom, double right, double top)
    {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    double left;
    double bottom;
    double right;
    double top;

    public boolean contains(BoundingBox bounding)
    {
        return left < bounding.left && right > bounding.right && bottom < bounding.bottom && top > bounding.top;
    }

    @Override
    public String toString()
    {
         return String.format(Locale.US, "%f,%f,%f,%f", left, bottom, right, top);
    }
}
