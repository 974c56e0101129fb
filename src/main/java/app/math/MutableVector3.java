/*
 * Vector3 with length helpers, where normalize scales the vector in place to unit length and
 * returns its previous length.
 */
package app.math;

public class MutableVector3 extends Vector3 {
	public final static MutableVector3 ZERO = new MutableVector3(0, 0, 0);
	public MutableVector3(float x, float y, float z) {
		set(x, y, z);
	}

	@Override
	public MutableVector3 copy() {
		return new MutableVector3(x, y, z);
	}

	public final float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	public final float lengthSquared() {
		return x * x + y * y + z * z;
	}

	/**
	 * A zero vector is left as it is and 0 is returned, which avoids dividing by zero.
	 */
	public final float normalize() {
		float len = length();
		if (len != 0) {
			this.x /= len;
			this.y /= len;
			this.z /= len;
		}
		return len;
	}
}
