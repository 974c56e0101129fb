/*
 * Keeps an axis-aligned box as per-axis minimum and maximum corners, grown from vertex positions
 * or by merging other boxes. Both corners are mutable and returned by reference, so extend and any
 * caller writing through getMin or getMax change the same box.
 */
package app.model;

import app.math.Vector3;
import app.math.Vertex;

public class BoundingBox {
    private Vector3 min;
    private Vector3 max;

    public BoundingBox() {
        // Corners start inverted so the first point merged replaces both; a box that stays empty
        // gives getCenter a result of 0 on each axis.
        min = new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        max = new Vector3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public BoundingBox(Vertex[] vertices) {
        this();
        if (vertices != null) {
            for (Vertex v : vertices) {
                min.x = Math.min(min.x, v.position.x);
                min.y = Math.min(min.y, v.position.y);
                min.z = Math.min(min.z, v.position.z);
                max.x = Math.max(max.x, v.position.x);
                max.y = Math.max(max.y, v.position.y);
                max.z = Math.max(max.z, v.position.z);
            }
        }
    }

    public void extend(BoundingBox other) {
        min.x = Math.min(min.x, other.getMin().x);
        min.y = Math.min(min.y, other.getMin().y);
        min.z = Math.min(min.z, other.getMin().z);
        max.x = Math.max(max.x, other.getMax().x);
        max.y = Math.max(max.y, other.getMax().y);
        max.z = Math.max(max.z, other.getMax().z);
    }

    public Vector3 getCenter() {
        return new Vector3((min.x + max.x) / 2.0f,
                (min.y + max.y) / 2.0f,
                (min.z + max.z) / 2.0f);
    }

    public Vector3 getMax() {
        return max;
    }

    public Vector3 getMin() {
        return min;
    }
}
