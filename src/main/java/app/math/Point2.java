/*
 * Vector2 subtype whose copy returns a Point2 instead of a Vector2.
 */
package app.math;

public class Point2 extends Vector2 {
	public Point2(float x, float y) {
		super(x, y);
	}

	@Override
	public Point2 copy() {
		return new Point2(x, y);
	}
}
