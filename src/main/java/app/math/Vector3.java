/*
 * Three-float vector that adds z to Vector2, with in-place arithmetic and writing of x, y, z to a
 * FloatBuffer.
 */
package app.math;

import java.nio.FloatBuffer;

public class Vector3 extends Vector2 {
	public float z;
	public Vector3() {
	}
	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}
	/**
	 * Three 4-byte floats give 12 bytes.
	 */
	public static int stride() {
		return 12;
	}
	@Override
	public void divide(float d) {
		this.x /= d;
		this.y /= d;
		this.z /= d;
	}
	/**
	 * Returns a new vector turned about the Z axis by an angle in degrees and keeps z. For
	 * example, (1,0,z) turned by 90 gives about (0,1,z), with tiny rounding error.
	 */
	public static Vector3 rotateZ(Vector3 point, double angle) {
		double radian = Math.toRadians(angle);
		double cosR = Math.cos(radian);
		double sinR = Math.sin(radian);
		return new Vector3((float) (cosR * point.x - sinR * point.y), (float) (sinR * point.x + cosR * point.y), point.z);
	}
	public final void add(Vector3 other) {
		x += other.x;
		y += other.y;
		z += other.z;
	}


	@Override
	public Vector3 copy() {
		return new Vector3(x, y, z);
	}
	public final void multiply(float d) {
		x *= d;
		y *= d;
		z *= d;
	}

	public void writeTo(FloatBuffer buffer) {
		buffer.put(x);
		buffer.put(y);
		buffer.put(z);
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
