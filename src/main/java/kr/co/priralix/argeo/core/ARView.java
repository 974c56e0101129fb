/*
 * Wraps a GLSurfaceView around a BaseRenderer, or an ArRenderer in AR mode, and gives the activity
 * a narrow API to it. initialize must run before most other calls, since they dereference the
 * renderer it creates. Model additions and clears go through queueEvent so they run on the GL
 * thread. Camera, light, ruler and selection setters write to the renderer directly from the
 * caller's thread. As the camera's ViewInvalidator, invalidate prepares the renderer, updates the
 * selected position and redraws any attached ARScreenView.
 */
package kr.co.priralix.argeo.core;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import app.math.MutableVector3;

import app.model.HitEvent;
import app.model.ModelNode;

import util.ShaderLoader;

import java.util.List;

public class ARView extends GLSurfaceView implements ViewCamera.ViewInvalidator {
    private BaseRenderer renderer;
    private ARScreenView screenView;

    public ARView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // GL calls are checked for errors and logged, which adds cost to every frame.
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
    }

    private void doAddModel(ModelNode modelNode) {
        renderer.addNode(modelNode);
    }

    private void doAddModels(List list) {
        renderer.addNodes(list);
    }

    private void doClearModels() {
        renderer.clearNodes();
    }

    public void addModel(ModelNode modelNode) {
        queueEvent(() -> doAddModel(modelNode));
    }

    public void addModels(List list) {
        queueEvent(() -> doAddModels(list));
    }

    void doDispose() {
        renderer.updateSelectedPosition();
    }

    void doFlush() {
        renderer.onPrepare();
    }

    public ViewCamera getCamera() {
        return renderer.camera;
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

    public void clearModels() {
        queueEvent(() -> doClearModels());
    }

    public void initialize(ViewCamera viewCamera, List list, Activity activity, boolean arMode) {
        // These must precede setRenderer; they ask for OpenGL ES 3 and an 8-bit RGBA surface with
        // a 24-bit depth buffer and no stencil.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        Context context = getContext();
        if (arMode) {
            renderer = new ArRenderer(ShaderLoader.loadShader(context, "vertex"), ShaderLoader.loadShader(context, "fragment"), this, activity, false);
        } else {
            renderer = new BaseRenderer(ShaderLoader.loadShader(context, "vertex"), ShaderLoader.loadShader(context, "fragment"), this, activity);
        }
        setRenderer(renderer);
        // Draws only on requestRender, so every state change must request a frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // The camera's view field links back to this view so the camera can call invalidate.
        renderer.addPreNodes(list);
        renderer.camera = viewCamera;
        viewCamera.view = this;
    }

    @Override
    public void invalidate() {
        // The renderer is prepared before the selected position is updated, and both run on the
        // calling thread, not through queueEvent.
        doFlush();
        doDispose();
        if (screenView != null) {
            screenView.invalidate();
        }
    }

    public void updateModel(ModelNode modelNode, float size) {
        renderer.setSelectedNode(modelNode, size);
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

    public void setLightPosition(MutableVector3 position) {
        renderer.light = position;
    }

    public void setRuler(HitEvent hitEvent) {
        renderer.onTrackingUpdate(hitEvent);
    }

    public void setScreen(ARScreenView screen) {
        screenView = screen;
        screen.setCamera(getCamera());
    }
}
