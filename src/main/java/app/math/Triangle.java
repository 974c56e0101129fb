/*
 * Triangle that registers itself with each of its three vertices when built and keeps a unit face
 * normal computed from their positions, for vertices to average.
 */
package app.math;

public class Triangle {
	public double nx, ny, nz;
	private Vertex vertex0;
	private Vertex vertex1;
	private Vertex vertex2;
	public Triangle(Vertex vertex0, Vertex vertex1, Vertex vertex2) {
		this.vertex0 = vertex0;
		this.vertex1 = vertex1;
		this.vertex2 = vertex2;
		vertex0.addFace(this);
		vertex1.addFace(this);
		vertex2.addFace(this);
		computeNormal();
	}
	/**
	 * Call again after any vertex moves, since the constructor computes the normal only once and a
	 * triangle of zero area gets (0,0,0).
	 */
	public void computeNormal() {
		double ux = vertex1.position.x - vertex0.position.x;
		double uy = vertex1.position.y - vertex0.position.y;
		double uz = vertex1.position.z - vertex0.position.z;
		double vx = vertex2.position.x - vertex0.position.x;
		double vy = vertex2.position.y - vertex0.position.y;
		double vz = vertex2.position.z - vertex0.position.z;
		// cross product of the two edges, then scaled to unit length
		nx = uy * vz - uz * vy;
		ny = uz * vx - ux * vz;
		nz = ux * vy - uy * vx;
		// For vertices (0,0,0), (1,0,0) and (0,1,0), u=(1,0,0) and v=(0,1,0), so the cross product
		// is (0,0,1) and its length is 1.
		double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (length != 0) {
			nx = nx / length;
			ny = ny / length;
			nz = nz / length;
		} else {
			nx = 0;
			ny = 0;
			nz = 0;
		}
	}
}
