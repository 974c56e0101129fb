/*
 * Fill patterns that a feature or a legend style can be drawn with.
 */
package app.map.overlay;

public enum FillPattern {
    PATTERN_NONE,
    PATTERN_HATCH,
    PATTERN_HATCH_VERTICAL,
    PATTERN_VERTICAL,
    PATTERN_CIRCLE,
    PATTERN_KNOT_FRAME
}
