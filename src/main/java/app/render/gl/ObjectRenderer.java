/*
 * Draws an anchor marker with the flat-colour program. setScale stores the model matrix, and draw
 * combines it with the view and projection and fills a 10 cm square lying in the anchor's x-z
 * plane.
 */
package app.render.gl;

import static android.opengl.GLES20.*;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Debug drawing of an anchor: a small square, 10 cm wide, at the anchor's pose, in the anchor's colour.
 */
public class ObjectRenderer {
    /**
     * Four corners at y = 0, ±0.05 m, in triangle-strip order (-x -z, +x -z, -x +z, +x +z), which
     * gives two triangles covering the square.
     */
    private final FloatBuffer square = GlPrograms.floats(-0.05f, 0, -0.05f, 0.05f, 0, -0.05f, -0.05f, 0, 0.05f, 0.05f, 0, 0.05f);
    private final float[] model = new float[16];
    private int program;

    /**
     * Stores the anchor's matrix times a uniform scale in model. draw only reads model, so
     * setScale must run first to place the square.
     */
    public void setScale(float[] modelMatrix, float scale) {
        float[] scaling = new float[16];
        Matrix.setIdentityM(scaling, 0);
        Matrix.scaleM(scaling, 0, scale, scale, scale);
        Matrix.multiplyMM(model, 0, modelMatrix, 0, scaling, 0);
    }

    /** The colour, 0 to 255 per channel, is scaled by ARCore's light estimate. */
    public void draw(float[] view, float[] projection, float[] colorCorrection, float[] color) {
        // The program is built on the first draw, which must therefore run on the GL thread.
        if (program == 0) program = GlPrograms.flatColour();
        float[] modelView = new float[16], mvp = new float[16];
        Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
        Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0);
        glUseProgram(program);
        int position = glGetAttribLocation(program, "a_Position");
        glUniformMatrix4fv(glGetUniformLocation(program, "u_Mvp"), 1, false, mvp, 0);
        // Each channel goes to 0..1 and is multiplied by its correction, e.g. red 255 with
        // correction 0.8 gives 0.8. Alpha is only divided by 255.
        glUniform4f(glGetUniformLocation(program, "u_Color"), color[0] / 255f * colorCorrection[0],
                color[1] / 255f * colorCorrection[1], color[2] / 255f * colorCorrection[2], color[3] / 255f);
        glVertexAttribPointer(position, 3, GL_FLOAT, false, 0, square);
        glEnableVertexAttribArray(position);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(position);
    }
}
