package app.model;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;

/**
 * Owns one GL texture name; call bindToProgram only after loadFromFile returns true.
 */
public class Texture {
    private final String tag = Texture.class.getSimpleName();
    private int[] textureIds = new int[1];

    /**
     * Always uses unit 0, replacing whatever texture was bound there.
     */
    void bindToProgram(int program) {
        // Set the active texture Unit to texture Unit 0.
        glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind textureIds to this Unit.
        glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // Tell the textureSampler in the fragment shader to use texture Unit 0
        int textureId = GLES20.glGetUniformLocation(program, "textureSampler");
        glUniform1i(textureId, 0);
    }

    boolean loadFromFile(String path) {
        // Set alignment to 1 byte on byte boundaries
        glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Have OpenGL create textureIds for use
        glGenTextures(1, textureIds, 0);
        // A zero name means no texture was generated.
        if (textureIds[0] != 0) {
            // Bind to the texture in OpenGL
            glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            // Set repeating texture wrapping
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            // filter
            glTexParameteri(GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_MIN_FILTER,
                            GLES20.GL_LINEAR);
            glTexParameteri(GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_MAG_FILTER,
                            GLES20.GL_LINEAR);
            Bitmap bitmap;
            File textureFile = new File(path);
            if (!textureFile.exists()) {
                Log.e(tag, "Texture file not found.");
                // Deleting the generated name on each failure avoids leaking it; textureIds still
                // holds the old number.
                glDeleteTextures(1, textureIds, 0);
                return false;
            }
            bitmap = BitmapFactory.decodeFile(textureFile.getAbsolutePath());
            if (bitmap == null) {
                Log.e(tag, "Failed to load texture file.");
                glDeleteTextures(1, textureIds, 0);
                return false;
            }
            // Only level 0 is uploaded, and no mipmaps are made, so the GL_LINEAR min filter is
            // what keeps the texture complete.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // The bitmap can be recycled once GL holds its copy of the pixels.
            bitmap.recycle();
        } else {
            Log.e(tag, "Failed to generate texture.");
            // checkGlError throws if GL reported an error, so this path may throw instead of
            // returning false.
            Renderable.checkGlError(tag);
            return false;
        }
        // May throw on a pending GL error even after a successful upload.
        Renderable.checkGlError(tag);
        return true;
    }
}
