/*
 * A GLSurfaceView around a Core3DRenderer for a plain 3D scene. attach must run first: it sets up
 * the GL context, creates the renderer with the vertex and fragment shaders, hands it the objects
 * and camera, and links the camera back to this view. Camera pose, light and the north-arrow
 * overlay are then written to the renderer directly from the caller's thread.
 */
package kr.co.priralix.argeo.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import app.math.MutableVector3;

import app.model.ModelNode;

import util.ShaderLoader;

import java.util.List;

public class Core3DView extends GLSurfaceView implements ViewCamera.ViewInvalidator {
    private Core3DRenderer renderer;

    public Core3DView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
    }

    /**
     * The context and config settings must precede setRenderer, and GLSurfaceView allows
     * setRenderer only once, so attach can run only once per view.
     */
    public void attach(ViewCamera viewCamera, List list) {
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        Context context = getContext();
        this.renderer = new Core3DRenderer(ShaderLoader.loadShader(context, "vertex"), ShaderLoader.loadShader(context, "fragment"));
        setRenderer(this.renderer);
        // Redraws continuously, so camera and light changes need no requestRender.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        this.renderer.addObjects(list);
        this.renderer.camera = viewCamera;
        viewCamera.view = this;
    }

    public void updateCameraPosition(MutableVector3 position, MutableVector3 target, MutableVector3 up) {
        this.renderer.camera.setCameraPose(position, target, up);
    }

    public float getContainerDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public int getContainerHeight() {
        return getHeight();
    }

    public int getContainerWidth() {
        return getWidth();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (renderer != null) {
            renderer.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (renderer != null) {
            renderer.onResume();
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setLightPosition(MutableVector3 position) {
        this.renderer.light = position;
    }

    public void setNorthArrow(ModelNode modelNode) {
        this.renderer.setOverlay(modelNode);
    }
}
