/*
 * Shows the camera feed as a background quad. init creates the external texture the camera writes
 * into and builds the program. updateTexCoords (camera2) or onFrame (ARCore) picks the texture
 * coordinates, and draw paints the quad with depth turned off.
 */
package app.render.gl;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.view.Surface;
import android.view.WindowManager;

import com.google.ar.core.Frame;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * The camera image as the screen's background: a full-screen quad drawing the external (OES) texture that
 * the camera writes into, from camera2 through a SurfaceTexture or from ARCore's frame.
 */
public class ScreenQuad {
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    private final FloatBuffer quad = GlPrograms.floats(QUAD);
    /**
     * Bottom corners sample t = 1 and top corners t = 0, flipping the image vertically.
     * updateTexCoords or onFrame replaces this default.
     */
    private FloatBuffer texCoords = GlPrograms.floats(0, 1, 1, 1, 0, 0, 1, 0);
    /**
     * Stays -1 until init, which is where the camera gets a real texture name through
     * getTextureId.
     */
    private int textureId = -1;
    private int program;
    private Context context;

    public int getTextureId() {
        return textureId;
    }

    /**
     * Must run on the GL thread, before the camera is given getTextureId and before any draw.
     */
    public void init(Context context) throws IOException {
        this.context = context;
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        textureId = textures[0];
        // The camera output is an external image, so it is bound as GL_TEXTURE_EXTERNAL_OES, which
        // the fragment shader samples with samplerExternalOES.
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        program = GlPrograms.build(
                "attribute vec4 a_Position; attribute vec2 a_TexCoord; varying vec2 v_TexCoord;"
                        + " void main() { gl_Position = a_Position; v_TexCoord = a_TexCoord; }",
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 v_TexCoord;"
                        + " uniform samplerExternalOES s_Texture; void main() { gl_FragColor = texture2D(s_Texture, v_TexCoord); }");
    }

    /** The camera2 image comes in the sensor's landscape orientation: turn it with the display. */
    public void updateTexCoords() {
        // Without a context (before init) the display is taken as ROTATION_0.
        int rotation = context == null ? Surface.ROTATION_0
                : ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Each case lists the texture coordinate for the four quad corners in QUAD order.
        // ROTATION_90 matches the default, and the default branch handles ROTATION_270.
        switch (rotation) {
            case Surface.ROTATION_0: texCoords = GlPrograms.floats(1, 1, 1, 0, 0, 1, 0, 0); break;
            case Surface.ROTATION_90: texCoords = GlPrograms.floats(0, 1, 1, 1, 0, 0, 1, 0); break;
            case Surface.ROTATION_180: texCoords = GlPrograms.floats(0, 0, 0, 1, 1, 0, 1, 1); break;
            default: texCoords = GlPrograms.floats(1, 0, 0, 0, 1, 1, 0, 1); break;
        }
    }

    /** ARCore's frame already matches the display. */
    public void onFrame(Frame frame) {
        // Resets to the unrotated coordinates, which overrides whatever updateTexCoords set last.
        texCoords = GlPrograms.floats(0, 1, 1, 1, 0, 0, 1, 0);
        draw();
    }

    public void draw() {
        // With depth test and depth writes off, the background never hides the scene drawn after
        // it. Both are switched back on at the end.
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glUseProgram(program);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        int position = glGetAttribLocation(program, "a_Position");
        int texCoord = glGetAttribLocation(program, "a_TexCoord");
        glVertexAttribPointer(position, 2, GL_FLOAT, false, 0, quad);
        // texCoords is read on every draw, so the latest updateTexCoords or onFrame takes effect
        // on the next frame.
        glVertexAttribPointer(texCoord, 2, GL_FLOAT, false, 0, texCoords);
        glEnableVertexAttribArray(position);
        glEnableVertexAttribArray(texCoord);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(position);
        glDisableVertexAttribArray(texCoord);
        glDepthMask(true);
        glEnable(GL_DEPTH_TEST);
    }
}
