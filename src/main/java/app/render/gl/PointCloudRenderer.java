/*
 * Draws ARCore's feature points as 5-pixel dots in one colour. update keeps the latest cloud's
 * buffer, and draw projects those points with view and projection only.
 */
package app.render.gl;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.Matrix;

import com.google.ar.core.PointCloud;

import java.nio.FloatBuffer;

/**
 * Debug drawing of ARCore's feature points (x, y, z, confidence each).
 */
public class PointCloudRenderer {
    private int program;
    private FloatBuffer points;

    public void createOnGlThread(Context context) {
        program = GlPrograms.flatColour();
    }

    public void update(PointCloud cloud) {
        // Holds the buffer from the latest cloud. draw returns early until update has run once.
        points = cloud.getPoints();
    }

    public void draw(float[] view, float[] projection) {
        if (points == null) return;
        float[] mvp = new float[16];
        // There is no model matrix, since the points are already in world space.
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
        glUseProgram(program);
        int position = glGetAttribLocation(program, "a_Position");
        glUniformMatrix4fv(glGetUniformLocation(program, "u_Mvp"), 1, false, mvp, 0);
        glUniform4f(glGetUniformLocation(program, "u_Color"), 31 / 255f, 188 / 255f, 210 / 255f, 1);
        glUniform1f(glGetUniformLocation(program, "u_PointSize"), 5);
        // Each point is four floats (a 16-byte stride), so confidence arrives as w. The shader
        // uses only xyz and sets w to 1.
        glVertexAttribPointer(position, 4, GL_FLOAT, false, 16, points);
        glEnableVertexAttribArray(position);
        glDrawArrays(GL_POINTS, 0, points.remaining() / 4);
        glDisableVertexAttribArray(position);
    }
}
