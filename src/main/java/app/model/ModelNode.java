package app.model;

import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glUniformMatrix4fv;

import android.graphics.Color;
import android.util.Log;

import app.math.Matrix4;
import app.math.MutableVector3;
import app.math.Vector3;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.priralix.argeo.core.ViewCamera;

/**
 * A model from a Wavefront .obj file (see ModelLoader), placed in the scene: its triangles, drawn in their own
 * place through the model matrix that updateMatrix builds from the position, the offset (a rotation, in
 * degrees about x, y and z) and the scale, and that draw hands to the program's model uniform (mvpHandle).
 */
public class ModelNode extends TriangleMesh {
    public Vector3 position = new Vector3(0, 0, 0);
    public MutableVector3 scale = new MutableVector3(1, 1, 1);
    public int mvpHandle = -1;
    private final Vector3 offset = new Vector3(0, 0, 0);
    private Matrix4 modelMatrix = Matrix4.identity();

    /**
     * Reads the vertices and faces ("f a b c ...", each corner "v", "v/vt", "v//vn" or "v/vt/vn", polygons
     * split into a fan of triangles). False when there is no file or no face in it.
     */
    public boolean loadModel(String objPath) {
        if (objPath == null) return false;
        List<Vector3> vertices = new ArrayList<>();
        List<Vector3> triangles = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(objPath))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("v") && parts.length >= 4) {
                    vertices.add(new Vector3(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])));
                } else if (parts[0].equals("f")) {
                    for (int i = 2; i + 1 < parts.length; i++) {
                        for (int corner : new int[]{1, i, i + 1}) {
                            int index = Integer.parseInt(parts[corner].split("/")[0]);
                            Vector3 v = vertices.get(index > 0 ? index - 1 : vertices.size() + index);
                            triangles.add(new Vector3(v.x, v.y, v.z));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(ModelNode.class.getName(), "cannot read " + objPath, e);
            return false;
        }
        if (triangles.isEmpty()) return false;
        init(triangles.toArray(new Vector3[0]), GL_TRIANGLES, Color.rgb(0xd7, 0xcc, 0xc8));
        return true;
    }

    public void updateMatrix() {
        Matrix4 matrix = Matrix4.translate(Matrix4.identity(), position.x, position.y, position.z);
        matrix = Matrix4.rotateZ(matrix, offset.z);
        matrix = Matrix4.rotateY(matrix, offset.y);
        matrix = Matrix4.rotateX(matrix, offset.x);
        modelMatrix = Matrix4.scale(matrix, scale.x, scale.y, scale.z);
    }

    public void setOffset(float pitch, float roll, float yaw) {
        offset.set(pitch, roll, yaw);
        updateMatrix();
    }

    public void setPosition(float x, float y, float z) {
        position = new Vector3(x, y, z);
        updateMatrix();
    }

    public void moveBy(float dx, float dy, float dz) {
        position = new Vector3(position.x + dx, position.y + dy, position.z + dz);
        updateMatrix();
    }

    /** Moves the model the distance toward the camera (away when negative). */
    public void translateWith(ViewCamera camera, float distance) {
        position = camera.moveTowardPosition(position, distance);
        updateMatrix();
    }

    /** Turns the model the angle in degrees about the camera. */
    public void rotateWith(ViewCamera camera, float degrees) {
        position = camera.rotateAroundPosition(position, degrees);
        updateMatrix();
    }

    /** The mesh's own identity matrix would undo the model's place, so only the model uniform is used. */
    @Override
    public void bindProgram(int program) {
        super.bindProgram(program);
        modelLoc = -1;
    }

    @Override
    public void setWireframe(boolean enabled) {
        glUniformMatrix4fv(mvpHandle, 1, false, modelMatrix.toArray(), 0);
        super.setWireframe(enabled);
    }
}
