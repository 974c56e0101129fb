package app.render.gl;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.Matrix;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Collection;

/**
 * Debug drawing of the planes ARCore tracks: each plane's outline polygon, flat on its centre pose.
 */
public class PlaneRenderer {
    private int program;

    /** How far the camera is above the plane, along the plane's normal (its pose's y axis). */
    public static float dotProduct(Pose planePose, Pose cameraPose) {
        float x = planePose.qx(), y = planePose.qy(), z = planePose.qz(), w = planePose.qw();
        float nx = 2 * (x * y - w * z), ny = 1 - 2 * (x * x + z * z), nz = 2 * (y * z + w * x);
        return (cameraPose.tx() - planePose.tx()) * nx + (cameraPose.ty() - planePose.ty()) * ny
                + (cameraPose.tz() - planePose.tz()) * nz;
    }

    /** The planes are drawn as outlines, so the grid image that fills them in ARCore's sample is not read. */
    public void createOnGlThread(Context context, String gridImage) throws IOException {
        program = GlPrograms.flatColour();
    }

    public void draw(Collection<Plane> planes, Pose cameraPose, float[] projection) {
        float[] view = new float[16], model = new float[16], mvp = new float[16], cameraMatrix = new float[16];
        cameraPose.toMatrix(cameraMatrix, 0);
        Matrix.invertM(view, 0, cameraMatrix, 0);
        glUseProgram(program);
        int position = glGetAttribLocation(program, "a_Position");
        glUniform4f(glGetUniformLocation(program, "u_Color"), 1, 1, 1, 0.5f);
        for (Plane plane : planes) {
            if (plane.getTrackingState() != TrackingState.TRACKING || dotProduct(plane.getCenterPose(), cameraPose) < 0) continue;
            FloatBuffer polygon = plane.getPolygon();
            plane.getCenterPose().toMatrix(model, 0);
            Matrix.multiplyMM(mvp, 0, view, 0, model, 0);
            Matrix.multiplyMM(mvp, 0, projection, 0, mvp, 0);
            glUniformMatrix4fv(glGetUniformLocation(program, "u_Mvp"), 1, false, mvp, 0);
            float[] points = new float[polygon.remaining() / 2 * 3];
            for (int i = 0; i < points.length / 3; i++) {
                points[3 * i] = polygon.get(2 * i);
                points[3 * i + 2] = polygon.get(2 * i + 1);
            }
            glVertexAttribPointer(position, 3, GL_FLOAT, false, 0, GlPrograms.floats(points));
            glEnableVertexAttribArray(position);
            glDrawArrays(GL_LINE_LOOP, 0, points.length / 3);
            glDisableVertexAttribArray(position);
        }
    }
}
