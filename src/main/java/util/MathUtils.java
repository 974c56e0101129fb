package util;

import android.graphics.Point;

/**
 * Small numeric helpers of the AR and 3D screens.
 */
public abstract class MathUtils {
    public static float distance(Point a, Point b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    /** Rounded half up to the given number of decimals. */
    public static double roundTo(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /** The modulo that is never negative: mod(-30, 360) is 330. */
    public static float mod(float value, float divisor) {
        float result = value % divisor;
        return result < 0 ? result + divisor : result;
    }
}
