/*
 * Builds a mesh of 11,000 identical triangles, which is 33,000 points and so more than 32,767 (the
 * largest short). It then scales the mesh and checks the face normals at the first and last
 * vertex, and the bounding box.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.opengl.GLES20;

import app.math.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TriangleMeshTest {

    @Test
    public void aMeshOfOver32767PointsBuildsScalesAndKeepsItsFaceNormals() {
        // triangles upright in the x-z plane, each facing -y
        Vector3[] points = new Vector3[3 * 11000];
        for (int i = 0; i < points.length; i++) {
            // Each triangle is (0,0,0), (1,0,0), (0,0,1), and the cross product (1,0,0)×(0,0,1)
            // gives (0,-1,0), the normal the assertions expect.
            points[i] = new Vector3(i % 3 == 1 ? 1 : 0, 0, i % 3 == 2 ? 1 : 0);
        }
        TriangleMesh mesh = new TriangleMesh(points, GLES20.GL_TRIANGLES, Color.GRAY);
        mesh.scale(2);
        for (int i : new int[] {0, points.length - 1}) {
            assertEquals(0f, mesh.vertices[i].normal.x, 1e-6f);
            assertEquals(-1f, mesh.vertices[i].normal.y, 1e-6f);
            assertEquals(0f, mesh.vertices[i].normal.z, 1e-6f);
        }
        // After scale(2), the expected max x is 0.5, from inputs whose largest x is 1.
        assertEquals(0.5f, mesh.getBoundingBox().getMax().x, 1e-6f);
    }
}
