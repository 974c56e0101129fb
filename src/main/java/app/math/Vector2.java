/*
 * Two-float vector with copy and in-place division, where dividing by zero gives infinity or NaN.
 */
package app.math;

public class Vector2 extends Shape {
	public float x, y;
	public Vector2() {
	}
	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}
	public Vector2 copy() {
		return new Vector2(x, y);
	}
	public void divide(float d) {
		this.x /= d;
		this.y /= d;
	}

}
