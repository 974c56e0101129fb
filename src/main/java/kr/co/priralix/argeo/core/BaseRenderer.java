/*
 * Renders a full-screen camera preview, with one GL shader program drawing model nodes over it.
 * Camera2 frames reach a SurfaceTexture bound to the background quad's texture. onFrameAvailable
 * sets a flag on whatever thread delivers the frame, and onDrawFrame, on the GL thread, takes that
 * flag under the same lock before calling updateTexImage. onSurfaceCreated links the program,
 * looks up its uniforms and binds each node list to it; drawScene then draws pre-nodes, occluders,
 * nodes and the selected node in that order. ArRenderer overrides the lifecycle and frame methods
 * to add an ARCore path.
 */
package kr.co.priralix.argeo.core;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import helper.PermissionHelper;

import app.math.Matrix4;
import app.math.MutableVector3;
import app.math.Vector3;

import app.model.CoreWrapper;
import app.model.HitEvent;
import app.model.ModelNode;
import app.model.Renderable;

import app.render.gl.ScreenQuad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BaseRenderer implements GLSurfaceView.Renderer, CameraController.CameraOpenListener, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "BaseRenderer";
    /**
     * Shared by the plain and AR paths; its texture id receives the camera frames.
     */
    protected final ScreenQuad background = new ScreenQuad();
    public MutableVector3 light;
    /**
     * Supplies the projection and view matrices to drawScene and the position used by
     * updateSelectedPosition.
     */
    public ViewCamera camera;
    protected CameraController cameraController;
    /**
     * drawScene draws preNodes first, then postNodes (depth only when occlusionPass is set), then
     * nodes.
     */
    protected List<Renderable> preNodes;
    protected List<ModelNode> nodes;
    protected List<Renderable> postNodes;
    protected String vertexShader;
    protected String fragmentShader;
    protected CoreWrapper scene;
    protected SurfaceTexture cameraTexture;
    private Surface cameraSurface;
    protected Activity activity;
    protected Display display;
    protected GLSurfaceView glView;
    /**
     * Written by onFrameAvailable and read by onDrawFrame, both under this object's lock.
     */
    protected boolean frameAvailable = false;
    protected boolean occlusionPass;
    /**
     * Selected node, drawn last and moved by updateSelectedPosition; heightOffset is added to the
     * camera's y.
     */
    protected ModelNode node;
    protected float heightOffset;
    /**
     * The program and uniform locations are set on the GL thread in onSurfaceCreated; before that
     * they hold 0.
     */
    protected int program;
    protected int projectionUniform;
    protected int lightUniform;
    protected int viewUniform;
    protected int modelUniform;

    BaseRenderer(Activity activity) {
        this.activity = activity;
        this.preNodes = new ArrayList<>();
        this.nodes = new ArrayList<>();
        this.postNodes = new ArrayList<>();
        this.display = activity.getSystemService(WindowManager.class).getDefaultDisplay();
    }

    BaseRenderer(String vertexShader, String fragmentShader, GLSurfaceView glView, Activity activity) {
        this(activity);
        this.glView = glView;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    @Override
    public void onCameraOpened(CameraDevice camera, Size size) {
        // Binds the camera output to the background quad's texture, so each camera frame becomes
        // what the background draws. The texture and surface of an earlier opening are released
        // first, under the lock that onDrawFrame takes.
        synchronized (this) {
            if (cameraTexture != null) {
                cameraSurface.release();
                cameraTexture.release();
            }
            cameraTexture = new SurfaceTexture(background.getTextureId());
        }
        // The buffer takes the chosen preview size before the Surface is made from it; the preview
        // session and request are then built on that surface.
        cameraTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        cameraTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(cameraTexture);
        cameraSurface = surface;
        cameraController.createPreviewSession(camera, surface);
        cameraController.createPreviewRequest(camera, surface);
    }

    /**
     * Gives the node the model-uniform location and the current program. Before onSurfaceCreated
     * both are 0, but applyModelUniforms rebinds every node there.
     */
    void addNode(ModelNode node) {
        node.mvpHandle = modelUniform;
        node.bindProgram(program);
        nodes.add(node);
    }

    void addNodes(List<ModelNode> nodes) {
        Iterator<ModelNode> iterator = nodes.iterator();

        while (iterator.hasNext()) {
            ModelNode n = iterator.next();
            this.addNode(n);
        }

    }

    /**
     * Unlike addNode this binds nothing; pre-nodes receive the program only in applyModelUniforms.
     */
    void addPreNodes(List<? extends Renderable> nodes) {
        this.preNodes.addAll(nodes);
    }

    /**
     * Moves the selected node to the camera's world position raised by heightOffset: a camera at
     * (1, 2, 3) with offset 0.5 gives (1, 2.5, 3). Does nothing when no node is selected.
     */
    void updateSelectedPosition() {
        if (node != null) {
            MutableVector3 p = camera.getWorldPosition();
            node.position = new Vector3(p.x, p.y + heightOffset, p.z);
            node.updateMatrix();
        }
    }

    void onPrepare() {

    }

    /**
     * Clears only nodes; the pre-nodes, post-nodes and selected node remain.
     */
    void clearNodes() {
        nodes.clear();
    }

    protected void pauseCamera() {
        if (cameraController != null) {
            cameraController.closeCamera();
        }
    }

    /**
     * Returns the shader handle. It throws if glCreateShader returns 0, and on a compile failure
     * it logs the info log before throwing.
     */
    protected int compileShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) throw new RuntimeException("could not create shaders");
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            int[] len = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, len, 0);
            if (len[0] > 0) {
                String log = GLES20.glGetShaderInfoLog(shader);
                Log.e(this.getClass().getName(), String.format("Shader compile log:\n%s", log));
            }
            throw new RuntimeException("Failed to compile");
        }
        return shader;
    }


    /**
     * A depth test with LEQUAL lets fragments at equal depth pass, and alpha blending mixes
     * translucent models over the background.
     */
    protected void drawScene() {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GL10.GL_BLEND);
        GLES20.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);

        // Projection, view and light are set once per frame for all groups; the model uniform
        // starts as identity for whatever draws without setting it.
        GLES20.glUseProgram(this.program);
        GLES20.glUniformMatrix4fv(this.projectionUniform, 1, false, camera.projectionMatrix.toArray(), 0);
        GLES20.glUniformMatrix4fv(this.viewUniform, 1, false, camera.viewMatrix.toArray(), 0);
        GLES20.glUniformMatrix4fv(this.modelUniform, 1, false, Matrix4.identity().toArray(), 0);
        GLES20.glUniform3f(this.lightUniform, light.x, light.y, light.z);

        for (Renderable pre : preNodes) {
            pre.draw();
        }

        // occluders only write depth when the occlusion pass is on
        if (occlusionPass) {
            GLES20.glColorMask(false, false, false, false);
        }
        // Because occluders fill the depth buffer before nodes draw, nodes behind them fail the
        // depth test, and the background shows through there.
        for (Renderable n : postNodes) {
            n.draw();
        }
        if (occlusionPass) {
            GLES20.glColorMask(true, true, true, true);
        }

        for (ModelNode n : nodes) {
            n.draw();
        }
        if (node != null) {
            node.draw();
        }
    }

    /**
     * Rebinds every group to the current program; running it after linkProgram gives nodes added
     * while program was still 0 the real program.
     */
    protected void applyModelUniforms() {
        for (Renderable pre : preNodes) {
            pre.bindProgram(program);
        }
        for (ModelNode n : nodes) {
            n.mvpHandle = modelUniform;
            n.bindProgram(program);
        }

        for (Renderable n : postNodes) {
            n.bindProgram(program);
        }

        if (node != null) {
            node.mvpHandle = modelUniform;
            node.bindProgram(program);
        }
    }

    /**
     * Both shader sources must be set first. A link failure logs the program info log and throws,
     * leaving program unchanged.
     */
    protected void linkProgram() {
        int v = this.compileShader(this.vertexShader, GLES20.GL_VERTEX_SHADER);
        int f = this.compileShader(this.fragmentShader, GLES20.GL_FRAGMENT_SHADER);

        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, v);
        GLES20.glAttachShader(p, f);
        GLES20.glLinkProgram(p);

        int[] status = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            int[] len = new int[1];
            GLES20.glGetProgramiv(p, GLES20.GL_INFO_LOG_LENGTH, len, 0);
            if (len[0] > 0) {
                String log = GLES20.glGetProgramInfoLog(p);
                Log.e(this.getClass().getName(), String.format("Program link log:\n%s", log));
            }
            throw new RuntimeException("Failed to compile");
        }

        this.program = p;
    }

    /**
     * A name missing from the shaders yields -1, and GL ignores uniform uploads to location -1, so
     * that uniform is silently skipped.
     */
    protected void fetchUniformLocations() {
        this.projectionUniform = GLES20.glGetUniformLocation(this.program, "projection");
        this.viewUniform = GLES20.glGetUniformLocation(this.program, "view");
        this.modelUniform = GLES20.glGetUniformLocation(this.program, "model");
        this.lightUniform = GLES20.glGetUniformLocation(this.program, "lightPosition");
        if (this.node != null) {
            this.node.mvpHandle = modelUniform;
        }
    }

    public void onTrackingUpdate(HitEvent event) {

    }

    public void onPause() {
        this.pauseCamera();
    }

    /**
     * Without permission it requests it and returns; the camera opens on a later resume.
     */
    public void onResume() {
        if (!PermissionHelper.hasPermission(activity)) {
            PermissionHelper.requestPermission(activity);
            return;
        }
        this.openCamera();
    }

    /**
     * Creates a new CameraController each time, with this renderer as its open listener, and opens
     * the back camera picked for the current display size.
     */
    protected void openCamera() {
        this.cameraController = new CameraController(this);
        CameraManager manager = cameraController.getCameraManager(activity);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        String cameraId = cameraController.findBackCameraId(manager, displaySize.x, displaySize.y);
        cameraController.openCamera(manager, cameraId);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The camera texture is updated only if a frame has arrived since the last draw; then the
        // background and the scene are drawn.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            if (this.frameAvailable) {
                this.cameraTexture.updateTexImage();
                this.frameAvailable = false;
            }
        }
        background.updateTexCoords();
        background.draw();

        this.drawScene();
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.frameAvailable = true;
        this.glView.requestRender();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A 1920x1080 landscape surface, for example, gives an aspect of about 1.78.
        this.camera.setAspectRatio((float) width / (float) height);
        GLES20.glViewport(0, 0, width, height);

        // Maps Surface.ROTATION_0 to ROTATION_270 onto degrees, with ROTATION_270 given as -90.
        switch (this.display.getRotation()) {
            case 0:
                this.camera.setScreenRotation(0);
                break;
            case 1:
                this.camera.setScreenRotation(90);
                break;
            case 2:
                this.camera.setScreenRotation(180);
                break;
            case 3:
                this.camera.setScreenRotation(-90);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        GLES20.glClearColor(0,0,0,0);

        try {
            this.background.init(activity);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read an asset file", e);
        }

        this.linkProgram();
        this.fetchUniformLocations();
        this.applyModelUniforms();
        // camera must already be assigned when the surface is created.
        this.scene = new CoreWrapper(camera);
    }

    /**
     * A null node is ignored, so this cannot clear the current selection; offset is used later by
     * updateSelectedPosition.
     */
    public void setSelectedNode(ModelNode n, float offset) {
        if (n == null) {
            return;
        }

        node = n;

        heightOffset = offset;
    }
}
