/*
 * Base type for drawable scene items: holds a name plus visible and selected flags, and declares
 * the drawing, picking, bounds, shader-binding and transform operations that meshes and composites
 * implement.
 */
package app.model;

import android.opengl.GLES20;
import android.util.Log;

import app.math.Color2;
import app.math.Vector3;

public abstract class Renderable {
    public String name;
    private boolean visible = true;
    private boolean selected;

    /**
     * Checks for OpenGL errors, throwing an Exception if one is encountered.
     *
     * @param label Label to help identify the error
     */
    static void checkGlError(String label) {
        int error;
        int lastError = GLES20.GL_NO_ERROR;
        // glGetError reports one flag per call, so the loop drains every pending error, logging
        // each, and then throws once, naming the last one seen.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(label, "glError: " + error);
            lastError = error;
        }

        if (lastError != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("glError: " + lastError);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Subclasses read this flag in draw to pick wireframe mode and selection highlighting.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract void draw();

    public abstract void setWireframe(boolean enabled);

    public abstract boolean intersects(Vector3 screenPos);

    public abstract BoundingBox getBoundingBox();

    public abstract void bindProgram(int program);

    public abstract void scale(float scale);

    public abstract void normalize(Vector3 position, float size);

    public abstract void setAlpha(float alpha);

    public abstract void setColor(Color2 color);
}
