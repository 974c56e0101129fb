/*
 * Wraps a 4x4 float matrix as sixteen fields and implements each operation by copying them into a
 * 16-float array, calling android.opengl.Matrix, and building a new Matrix4 from the result.
 * Fields m00..m33 map to array indices 0..15 in order, and toArray writes them back in the same
 * order, so values pass through Android's layout unchanged. Every static method returns a new
 * instance and leaves its arguments as they were.
 */
package app.math;

import android.opengl.Matrix;

public class Matrix4 extends Shape {
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;
	
	public static Matrix4 identity() {
		float[] mat = new float[16];
		Matrix.setIdentityM(mat, 0);
		return fromArray(mat);
	}
	/**
	 * Returns null when invertM reports that the matrix cannot be inverted, such as when its
	 * determinant is zero, so callers must check the result.
	 */
	public static Matrix4 invert(Matrix4 mat) {
		float[] result = new float[16];
		if (Matrix.invertM(result, 0, mat.toArray(), 0))
			return fromArray(result);
		else
			return null;
	}
	public static Matrix4 lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
			float centerZ, float upX, float upY, float upZ) {
		float[] mat = new float[16];
		Matrix.setLookAtM(mat, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
		return fromArray(mat);
	}
	public static Matrix4 fromValues(float m00, float m01, float m02, float m03,
									 float m10, float m11, float m12, float m13,
									 float m20, float m21, float m22, float m23,
									 float m30, float m31, float m32, float m33) {
		Matrix4 m = new Matrix4();
		m.m00 = m00; m.m01 = m01; m.m02 = m02; m.m03 = m03;
		m.m10 = m10; m.m11 = m11; m.m12 = m12; m.m13 = m13;
		m.m20 = m20; m.m21 = m21; m.m22 = m22; m.m23 = m23;
		m.m30 = m30; m.m31 = m31; m.m32 = m32; m.m33 = m33;
		return m;
	}
	/**
	 * Reads indices 0 to 15, so the array needs at least 16 elements or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static Matrix4 fromArray(float[] mat) {
		Matrix4 m = new Matrix4();
		m.m00 = mat[0]; m.m01 = mat[1]; m.m02 = mat[2]; m.m03 = mat[3];
		m.m10 = mat[4]; m.m11 = mat[5]; m.m12 = mat[6]; m.m13 = mat[7];
		m.m20 = mat[8]; m.m21 = mat[9]; m.m22 = mat[10]; m.m23 = mat[11];
		m.m30 = mat[12]; m.m31 = mat[13]; m.m32 = mat[14]; m.m33 = mat[15];
		return m;
	}
	public static Matrix4 multiply(Matrix4 lhs, Matrix4 rhs) {
		float[] result = new float[16];
		// Computes lhs times rhs, and swapping the arguments generally gives a different matrix.
		Matrix.multiplyMM(result, 0, lhs.toArray(), 0, rhs.toArray(), 0);
		return fromArray(result);
	}
	public static Matrix4 perspective(float fovy, float aspect, float zNear, float zFar) {
		float[] result = new float[16];
		Matrix.perspectiveM(result, 0, fovy, aspect, zNear, zFar);
		return fromArray(result);
	}
	/**
	 * The angle is in degrees, and rotateM changes only the copy returned by toArray, so mat
	 * itself is not modified.
	 */
	public static Matrix4 rotateX(Matrix4 mat, float angle) {
		float[] result = mat.toArray();
		Matrix.rotateM(result, 0, angle, 1f, 0f, 0f);
		return fromArray(result);
	}
	public static Matrix4 rotateY(Matrix4 mat, float angle) {
		float[] result = mat.toArray();
		Matrix.rotateM(result, 0, angle, 0f, 1f, 0f);
		return fromArray(result);
	}
	public static Matrix4 rotateZ(Matrix4 mat, float angle) {
		float[] result = mat.toArray();
		Matrix.rotateM(result, 0, angle, 0f, 0f, 1f);
		return fromArray(result);
	}
	public static Matrix4 scale(Matrix4 mat, float x, float y, float z) {
		float[] result = mat.toArray();
		Matrix.scaleM(result, 0, x, y, z);
		return fromArray(result);
	}
	public static Matrix4 translate(Matrix4 mat, float x, float y, float z) {
		float[] result = mat.toArray();
		Matrix.translateM(result, 0, x, y, z);
		return fromArray(result);
	}
	public static Matrix4 transpose(Matrix4 mat) {
		float[] result = new float[16];
		Matrix.transposeM(result, 0, mat.toArray(), 0);
		return fromArray(result);
	}

	/**
	 * Builds a fresh array on each call, which lets the in-place Android calls above work without
	 * touching this instance.
	 */
	public float[] toArray() {
		return new float[] {
				m00, m01, m02, m03,
				m10, m11, m12, m13,
				m20, m21, m22, m23,
				m30, m31, m32, m33,
		};
	}
}
