package geometry;

import app.math.Vector2;

/**
 * Model coordinates of the AR screen (EPSG:5179 metres).
 */
public abstract class ARCoord {
    /** Where the camera starts when no position is known: the origin. */
    public static final Vector2 MIN = new Vector2(0, 0);
}
