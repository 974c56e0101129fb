/*
 * Two-float vector that writes its values to a FloatBuffer.
 */
package app.math;

import java.nio.FloatBuffer;

public class Vector2f extends Shape {
	public final static Vector2f ZERO = new Vector2f(0, 0);
	public float x, y;
	public Vector2f(float x, float y) {
		set(x, y);
	}
	/**
	 * The byte size of the values written by writeTo: two 4-byte floats make 8.
	 */
	public static short stride() {
		return 8;
	}
	public final void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void writeTo(FloatBuffer buffer) {
		buffer.put(x);
		buffer.put(y);
	}
}
