/*
 * Draws the scene with OpenGL ES 2.0. It compiles and links one shader program when the surface is
 * created, looks up its projection, view, model and light uniforms, and binds that program to
 * every renderable, marker and the overlay. Each frame it uploads the camera's matrices, an
 * identity model matrix and the light position, then draws objects, markers, labels and the
 * overlay in that order. surfaceReady separates the two cases: items added before the surface
 * exists are bound in onSurfaceCreated, and later ones are bound at once. camera and light are
 * package fields and must be set before the first surface change and frame.
 */
package kr.co.priralix.argeo.core;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import app.math.Matrix4;
import app.math.MutableVector3;

import app.model.ModelNode;
import app.model.Renderable;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Core3DRenderer implements GLSurfaceView.Renderer {

    /**
     * Optional single node drawn after everything else; it gets the model uniform location as its
     * mvpHandle.
     */
    private ModelNode overlay;

    private final List<Renderable> objects = new ArrayList<>();
    private final List<ModelNode> markers = new ArrayList<>();
    private final List<ModelNode> labels = new ArrayList<>();

    ViewCamera camera;

    private int program;

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Set only at the end of onSurfaceCreated, once program and uniform locations are valid. Until
     * then, late additions leave binding to onSurfaceCreated.
     */
    private boolean surfaceReady;
    private int modelLocation;
    private int viewLocation;
    private int projectionLocation;
    MutableVector3 light;
    private int lightLocation;

    private String vertexShaderSource;
    private String fragmentShaderSource;

    public void setOverlay(ModelNode overlay) {
        // A null argument is ignored, so the previous overlay stays in place.
        if (overlay != null) {
            this.overlay = overlay;
            if (surfaceReady) {
                this.overlay.mvpHandle = modelLocation;
                this.overlay.bindProgram(program);
                this.overlay.updateMatrix();
            }
        }
    }

    private Core3DRenderer() {
    }

    /**
     * Only stores the sources. Compilation waits for onSurfaceCreated, because GL calls need a
     * current context.
     */
    Core3DRenderer(String vertexShaderSource, String fragmentShaderSource) {
        this();
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    void addObjects(List<? extends Renderable> objects) {
        // Objects are appended, so repeated calls accumulate. Before the surface is ready they are
        // bound later by applyProjection.
        if (objects != null) {
            this.objects.addAll(objects);
            if (surfaceReady) {
                for (Renderable renderable : objects) {
                    renderable.bindProgram(program);
                }
            }
        }
    }

        /**
         * Returns the shader handle, or throws when glCreateShader returns 0 or compilation fails.
         * The driver's info log is written to the error log first when it is non-empty.
         */
        private int compileShader(String shaderSource, int shaderType) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) { throw new RuntimeException("could not create shaders"); }
        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (GLES20.GL_FALSE == status[0]) {
            int[] logLength = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, logLength, 0);
            if (0 < logLength[0]) {
                Log.e(getClass().getName(),  String.format("Shader compile log:\n%s", GLES20.glGetShaderInfoLog(shader)));
            }
            throw new RuntimeException("Failed to compile");
        }
        return shader;
    }

    /**
     * Gives objects, markers and the overlay the current program. Markers and the overlay also
     * receive the model uniform location as their mvpHandle. Must run after findUniformLocations,
     * or they would receive a stale location.
     */
    private void applyProjection() {
        for(Renderable object : objects) {
            object.bindProgram(program);
        }
        for (ModelNode marker : markers) {
            marker.mvpHandle = modelLocation;
            marker.bindProgram(program);
        }
        if (overlay != null) {
            overlay.mvpHandle = modelLocation;
            overlay.bindProgram(program);
            overlay.updateMatrix();
        }
    }

    /**
     * Any compile or link failure throws before the field is assigned, so program only ever holds
     * a successfully linked handle.
     */
    private void createProgram() {
        int vs = compileShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
        int fs = compileShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (GLES20.GL_FALSE == status[0]) {

            int[] logLength = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_INFO_LOG_LENGTH, logLength, 0);
            if (0 < logLength[0]) {
                Log.e(this.getClass().getName(), String.format("Program link log:\n%s", GLES20.glGetProgramInfoLog(program)));
            }
            throw new RuntimeException("Failed to compile");
        }
        this.program = program;
    }

    /**
     * glGetUniformLocation returns -1 for a name that is not an active uniform, and GL ignores
     * uniform uploads to -1. A shader without lightPosition, for example, simply gets no light
     * value.
     */
    private void findUniformLocations() {
        projectionLocation = GLES20.glGetUniformLocation(program, "projection");
        viewLocation = GLES20.glGetUniformLocation(program, "view");
        modelLocation = GLES20.glGetUniformLocation(program, "model");
        lightLocation = GLES20.glGetUniformLocation(program, "lightPosition");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        // Order matters: the program must exist before uniforms are looked up, and locations must
        // exist before applyProjection hands them out.
        createProgram();
        findUniformLocations();
        applyProjection();
        // Depth test with LESS keeps the nearest fragment. Blending uses straight source alpha, so
        // a fragment with alpha 0.25 contributes 25% over what is already drawn.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // Set last, so setOverlay and addObjects running earlier defer to the binding done above.
        surfaceReady = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The float cast avoids integer division. A 1920x1080 surface gives 1.78, which ViewCamera
        // treats as landscape.
        camera.setAspectRatio((float) width / height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The program must be in use before the uniform uploads below, because glUniform* writes
        // to the current program.
        GLES20.glUseProgram(program);

        GLES20.glUniformMatrix4fv(projectionLocation, 1, false, camera.projectionMatrix.toArray(), 0);
        GLES20.glUniformMatrix4fv(viewLocation, 1, false, camera.viewMatrix.toArray(), 0);
        // Resets the shared model uniform to identity each frame, so any draw that does not set
        // its own model matrix uses identity.
        GLES20.glUniformMatrix4fv(modelLocation, 1, false, Matrix4.identity().toArray(), 0);
        GLES20.glUniform3f(lightLocation, light.x, light.y, light.z);

        // Draw order matters with blending enabled: the overlay is drawn last and blends over
        // whatever the earlier passes left in the color buffer.
        for (Renderable object : objects) {
            object.draw();
        }

        for (ModelNode marker : markers) {
            marker.draw();
        }

        for (ModelNode label : labels) {
            label.draw();
        }

        if (overlay != null) {
            overlay.draw();
        }
    }

}
