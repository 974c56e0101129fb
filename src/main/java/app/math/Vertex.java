/*
 * Vertex holding a position, normal, tangent, color and texture coordinate, plus the triangles
 * that share it, so that a smooth normal can be averaged from their face normals.
 */
package app.math;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class Vertex extends Shape {
	public Vector3 position = MutableVector3.ZERO;
	public MutableVector3 normal = MutableVector3.ZERO;
	public Vector3 tangent = MutableVector3.ZERO;
	public Color2 color = Color2.DEFAULT;
	public Vector2f texCoord = Vector2f.ZERO;
	private List<Triangle> faces;
	public Vertex() {
	}

	public static Vertex[] createArray(int length) {
		Vertex[] vertices = new Vertex[length];
		for (int i = 0; i < length; ++i)
			vertices[i] = new Vertex();
		return vertices;
	}

	/**
	 * Sums the byte sizes of the three Vector3 attributes (36), the color and the texture
	 * coordinate (8).
	 */
	public static int stride() {
		return Vector3.stride() * 3 + Color2.stride() + Vector2f.stride();
	}
	/**
	 * The list is created on the first call, and duplicates are not checked, so adding one
	 * triangle twice counts its normal twice.
	 */
	public void addFace(Triangle triangle) {
		if (faces == null)
			faces = new ArrayList<>();
		faces.add(triangle);
	}

	// sums the normals of all adjacent faces and scales the result to unit length
	public void updateNormal() {
		normal.x = 0;
		normal.y = 0;
		normal.z = 0;
		// Needs at least one earlier addFace call, because faces stays null until then. Each face
		// normal should already be computed. For example, faces (0,0,1) and (1,0,0) sum to
		// (1,0,1), which becomes about (0.707,0,0.707).
		for (Triangle triangle : faces) {
			normal.x = (float) (normal.x + triangle.nx);
			normal.y = (float) (normal.y + triangle.ny);
			normal.z = (float) (normal.z + triangle.nz);
		}
		float sx = normal.x;
		float sy = normal.y;
		float sz = normal.z;
		double length = Math.sqrt(sx * sx + sy * sy + sz * sz);
		if (length != 0) {
			normal.x = (float) (normal.x / length);
			normal.y = (float) (normal.y / length);
			normal.z = (float) (normal.z / length);
		} else {
			normal.x = 0;
			normal.y = 0;
			normal.z = 0;
		}
	}

	/**
	 * Writes position, normal, color, texCoord and then tangent, and whatever reads the buffer
	 * must expect this exact order.
	 */
	public void writeTo(FloatBuffer buffer) {
		this.position.writeTo(buffer);
		this.normal.writeTo(buffer);
		this.color.writeTo(buffer);
		this.texCoord.writeTo(buffer);
		this.tangent.writeTo(buffer);
	}
}
