/*
 * Two-float vector whose divide scales both fields in place.
 */
package app.math;

public class MutableVector2 {
	public float x, y;

	public MutableVector2(float x, float y) {
		this.x = x;
		this.y = y;
	}
	public void divide(float d) {
		this.x /= d;
		this.y /= d;
	}

}
