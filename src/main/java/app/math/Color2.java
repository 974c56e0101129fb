package app.math;

import android.graphics.Color;

import java.nio.FloatBuffer;

/**
 * A vertex colour, red, green, blue and alpha from 0 to 1, written to a vertex buffer as four floats.
 */
public class Color2 {
	/** Opaque white. */
	public static final Color2 DEFAULT = new Color2(1f, 1f, 1f, 1f);

	public float red, green, blue, alpha;

	public Color2(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public Color2(int argb) {
		this(Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f, Color.alpha(argb) / 255f);
	}

	/** The bytes one colour takes in a vertex buffer. */
	public static int stride() {
		return 4 * 4;
	}

	public void writeTo(FloatBuffer buffer) {
		buffer.put(red);
		buffer.put(green);
		buffer.put(blue);
		buffer.put(alpha);
	}
}
