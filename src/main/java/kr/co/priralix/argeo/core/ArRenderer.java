/*
 * Extends the camera renderer with an ARCore session. When a session can be created and resumed,
 * each frame comes from session.update(): the camera translation goes to GeoSensorTracker, taps
 * become anchors, and the inherited scene is drawn on top. When ARCore is unsupported or session
 * setup fails, it falls back to the plain Camera2 preview inherited from BaseRenderer. onDrawFrame
 * picks the path by whether session is null. Debug mode adds plane, point-cloud and anchor drawing
 * plus on-screen hints; those objects exist only in debug mode, so each use of them sits behind
 * debugMode.
 */
package kr.co.priralix.argeo.core;

import android.app.Activity;
import android.hardware.camera2.CameraDevice;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import helper.DisplayRotationHelper;
import helper.PermissionHelper;
import helper.SnackbarHelper;
import helper.TapHelper;

import app.render.gl.ObjectRenderer;
import app.render.gl.PlaneRenderer;
import app.render.gl.PointCloudRenderer;

import app.model.CoreWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ArRenderer extends BaseRenderer {
  private static final String TAG = "ArRenderer";
  /**
   * Scratch buffer reused for every anchor's pose matrix; it is written only while onDrawFrame
   * draws anchors.
   */
  private final float[] anchorMatrix = new float[16];
  /**
   * Anchors in creation order, so index 0 is always the oldest; handleTaps keeps the list at 20 or
   * fewer.
   */
  private final ArrayList<AnchorEntry> anchors = new ArrayList<>();
  private final boolean debugMode;
  /**
   * Null until onResume creates one, and null again after a failed resume; onDrawFrame and onPause
   * treat null as no AR.
   */
  private  Session session;
  private DisplayRotationHelper displayRotationHelper;
  private PointCloudRenderer pointCloudRenderer;
  private PlaneRenderer planeRenderer;
  /**
   * Set once ARCore has asked to install, so later onResume calls pass false to requestInstall and
   * it does not prompt again.
   */
  private boolean installRequested = false;
  private TapHelper tapHelper;
  private SnackbarHelper snackbarHelper;
  private ObjectRenderer anchorRenderer;
  private ObjectRenderer shadowRenderer;

  /**
   * Builds the debug-only renderers and snackbar helper; outside debug mode these fields stay
   * null. It is reached through the package constructor below, which adds the rotation and tap
   * helpers.
   */
  private ArRenderer(Activity activity, boolean debug) {
    super(activity);
    debugMode = debug;
    if(debugMode){
      planeRenderer = new PlaneRenderer();
      pointCloudRenderer = new PointCloudRenderer();

      anchorRenderer = new ObjectRenderer();

      shadowRenderer = new ObjectRenderer();

      snackbarHelper = new SnackbarHelper();
    }

  }

  /**
   * Handles at most one tap per frame, and only while the camera is tracking. Only the first
   * qualifying hit creates an anchor. A plane hit must lie inside the polygon and have a positive
   * PlaneRenderer.dotProduct. A point hit must have an estimated surface normal.
   */
  private void handleTaps(Frame frame, Camera camera) {
    MotionEvent tap = tapHelper.poll();
    if (tap != null && camera.getTrackingState() == TrackingState.TRACKING) {
      for (HitResult hit : frame.hitTest(tap)) {
        Trackable trackable = hit.getTrackable();

        boolean isPlaneHit = trackable instanceof Plane
            && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())
            && (PlaneRenderer.dotProduct(hit.getHitPose(), camera.getPose()) > 0);

        boolean isPointHit = (trackable instanceof Point
            && ((Point) trackable).getOrientationMode()
            == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL);

        if (isPlaneHit || isPointHit) {
          // keep at most 20 anchors, dropping the oldest
          if (anchors.size() >= 20) {
            // Detaching first stops ARCore tracking the anchor before its entry is dropped. With
            // 20 entries the list goes to 19, and the add below brings it back to 20.
            anchors.get(0).anchor.detach();
            anchors.remove(0);
          }

          // Point hits and plane hits get different colors; an entry keeps its color for as long
          // as it is drawn.
          float[] objColor;
          if (trackable instanceof Point) {
            objColor = new float[]{66.0f, 133.0f, 244.0f, 255.0f};
          } else if (trackable instanceof Plane) {
            objColor = new float[]{139.0f, 195.0f, 74.0f, 255.0f};
          } else {
            objColor = defaultColor;
          }

          anchors.add(new AnchorEntry(hit.createAnchor(), objColor));
          break;
        }
      }
    }
  }

  /**
   * Passes the camera translation (tx, ty, tz) to GeoSensorTracker only while tracking. Any other
   * tracking state calls resetAnchor instead, so a pose from an untracked frame is never applied.
   */
  private void updateCameraPose(Camera camera) {
    if (camera.getTrackingState() == TrackingState.TRACKING) {
      Pose pos = camera.getPose();

      GeoSensorTracker.getInstance().applyTranslation(pos.tx(), pos.ty(), pos.tz());
    } else {
      Log.d(TAG, "arcore translation reset.");
      GeoSensorTracker.getInstance().resetAnchor();
    }
  }

  /**
   * Runs after openCamera, which this class calls only on the fallback paths of onResume. After
   * the base wires up the preview, any debug message about the ARCore failure is hidden.
   */
  @Override
  public void onCameraOpened(CameraDevice camera, Size size) {
    super.onCameraOpened(camera, size);
    if(debugMode){
      snackbarHelper.hide(activity);
    }

  }

  @Override
  public void onPause() {
    // The rotation helper and session are paused only when a session exists; super.onPause then
    // closes the fallback camera if one was opened.
    if (session != null) {
      displayRotationHelper.onPause();
      session.pause();
    }

    super.onPause();
  }

  @Override
  public void onResume() {
    // Without camera permission nothing starts here, and a later onResume is needed to try again.
    if (!PermissionHelper.hasPermission(activity)) {
      PermissionHelper.requestPermission(activity);
      return;
    }

    // Availability decides the path. A supported state creates or reuses a session, and any state
    // that isSupported() rejects falls back to the plain camera.
    ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);
    if (availability.isSupported()) {
      if (this.session == null) {
        Exception exception = null;
        String message = null;
        try {
          switch (availability) {
            case SUPPORTED_INSTALLED:
              session = new Session(activity);
              break;
            case SUPPORTED_APK_TOO_OLD:
            case SUPPORTED_NOT_INSTALLED:
              // Passing !installRequested lets requestInstall prompt only on the first attempt.
              // INSTALL_REQUESTED returns at once and leaves session null, so the next onResume
              // checks availability again.
              switch (ArCoreApk.getInstance().requestInstall(activity, !installRequested)) {
                case INSTALL_REQUESTED:
                  installRequested = true;
                  return;
                case INSTALLED:
                  session = new Session(activity);
              }
          }
        } catch (UnavailableArcoreNotInstalledException | UnavailableUserDeclinedInstallationException e) {
          message = "Please install ARCore";
          exception = e;
        } catch (UnavailableApkTooOldException e) {
          message = "Please update ARCore";
          exception = e;
        } catch (UnavailableSdkTooOldException e) {
          message = "Please update this app";
          exception = e;
        } catch (UnavailableDeviceNotCompatibleException e) {
          message = "This device does not support AR";
          exception = e;
        } catch (Exception e) {
          message = "Failed to create AR _session";
          exception = e;
        }
        // On failure a preview is still shown: the plain camera is opened unless a controller
        // already exists.
        if (exception != null) {
          if(debugMode){
            snackbarHelper.show(activity, message);
          }
          Log.e(TAG, "Exception creating _session", exception);
          if(cameraController == null){
            this.openCamera();
          }
          return;
        }
      }
      try {
        // A session kept from an earlier resume skips creation above and is only resumed here.
        this.session.resume();
        displayRotationHelper.onResume();
        if(debugMode){
          snackbarHelper.show(activity, "Searching for surfaces...");
        }
      } catch (CameraNotAvailableException e) {
        if(debugMode){
          snackbarHelper.showError(activity, "Camera not available. Please restart the app.");
        }
        // Closing and clearing the session makes the next onResume try to create it again.
        this.session.close();
        this.session = null;
        return;
      }
      catch(Exception e){
        if(debugMode){
          snackbarHelper.showError(activity, "ARCore exeption. Please restart the app.");
        }
        // Any other failure is handled the same way: the session is closed and cleared so the next
        // onResume starts over, and no camera fallback is opened here.
        this.session.close();
        this.session = null;
        return;
      }

    } else {
      if(debugMode){
        snackbarHelper.show(activity, "This Device not supported ARCore");
      }
      this.openCamera();
    }


  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Without a session this branch repeats the base's camera-texture update and background draw.
    // With one, ARCore fills the background texture during session.update() and the frameAvailable
    // flag is not used.
    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
    if (this.session == null) {

      synchronized (this) {
        if (this.frameAvailable) {
          this.cameraTexture.updateTexImage();
          this.frameAvailable = false;
        }
      }
      background.updateTexCoords();
      background.draw();
    } else {
      this.displayRotationHelper.updateSession(this.session);

      try {
        // The camera image goes into the background quad's texture, so both paths share one
        // texture; the name must be set before update() is called.
        session.setCameraTextureName(this.background.getTextureId());

        Frame arFrame = session.update();

        Camera camera = arFrame.getCamera();

        // Pose handling and taps run before any drawing, so an anchor created from a tap is drawn
        // in this same frame.
        this.updateCameraPose(camera);
        this.handleTaps(arFrame, camera);

        background.onFrame(arFrame);
        if(debugMode) {
          // Debug drawing is skipped while tracking is PAUSED. The projection uses near 0.1 and
          // far 100 in ARCore world units, which are metres.
          if (camera.getTrackingState() != TrackingState.PAUSED) {

            float[] projmtx = new float[16];
            camera.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);

            float[] viewmtx = new float[16];
            camera.getViewMatrix(viewmtx, 0);

            float[] colorCorrectionRgba = new float[4];
            arFrame.getLightEstimate().getColorCorrection(colorCorrectionRgba, 0);

            // The point cloud is released right after it is drawn, so it is never held across
            // frames.
            PointCloud pointCloud = arFrame.acquirePointCloud();
            this.pointCloudRenderer.update(pointCloud);
            this.pointCloudRenderer.draw(viewmtx, projmtx);
            pointCloud.release();

            // hide the hint once any plane is being tracked
            if (this.snackbarHelper.isShowing()) {
              for (Plane plane : this.session.getAllTrackables(Plane.class)) {
                if (plane.getTrackingState() == TrackingState.TRACKING) {
                  this.snackbarHelper.hide(activity);
                  break;
                }
              }
            }

            this.planeRenderer.draw(this.session.getAllTrackables(Plane.class),
                camera.getDisplayOrientedPose(),
                projmtx);


            // Anchors that are not TRACKING stay in the list but are skipped. The shared
            // anchorMatrix is refilled for each anchor before both renderers use it.
            Iterator<AnchorEntry> iterator = this.anchors.iterator();

            while (iterator.hasNext()) {
              AnchorEntry colored = iterator.next();
              Anchor anchor = colored.anchor;
              if (anchor.getTrackingState() == TrackingState.TRACKING) {
                anchor.getPose().toMatrix(this.anchorMatrix, 0);

                this.anchorRenderer.setScale(this.anchorMatrix, 1.0F);
                this.shadowRenderer.setScale(this.anchorMatrix, 1.0F);

                this.anchorRenderer.draw(viewmtx, projmtx, colorCorrectionRgba, colored.color);
                this.shadowRenderer.draw(viewmtx, projmtx, colorCorrectionRgba, colored.color);
              }
            }

          }

        }
      } catch (Throwable e) {
        // Any error from update or debug drawing is logged and the frame goes on, so drawScene
        // below still runs.
        Log.e(TAG, "Exception on the OpenGL thread", e);
      }
    }

    // The inherited scene is drawn last on both paths, over the background and the debug layers.
    this.drawScene();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // The rotation helper gets the new size before the base updates the view camera's aspect, its
    // rotation and the viewport.
    this.displayRotationHelper.onSurfaceChanged(width, height);
    super.onSurfaceChanged(gl, width, height);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    GLES20.glClearColor(0,0,0,0);
    // Asset load failures are only logged; the program is still linked and the scene still built.
    try {
      background.init(activity);
      if(debugMode) {
        this.planeRenderer.createOnGlThread(activity, "models/trigrid.png");
        this.pointCloudRenderer.createOnGlThread(activity);
      }
    } catch (IOException e) {
      Log.e(TAG, "Failed to read an asset file", e);
    }

    this.linkProgram();
    this.fetchUniformLocations();
    this.applyModelUniforms();
    this.scene = new CoreWrapper(camera);
  }

  /**
   * Wires the rotation helper, makes the tap helper the view's touch listener, and stores the
   * shader sources that linkProgram compiles in onSurfaceCreated.
   */
  ArRenderer(String vertex, String frag, GLSurfaceView glv, Activity activity, boolean debug) {
    this(activity, debug);
    this.displayRotationHelper = new DisplayRotationHelper(activity);
    this.tapHelper = new TapHelper(activity);
    glv.setOnTouchListener(this.tapHelper);
    this.activity = activity;
    this.glView = glv;
    this.vertexShader = vertex;
    this.fragmentShader = frag;
  }

  /**
   * Pairs an anchor with the RGBA color it is drawn in.
   */
  private static class AnchorEntry {
    final Anchor anchor;
    public final float[] color;

    AnchorEntry(Anchor anchor, float[] color) {
      this.anchor = anchor;
      this.color = color;
    }
  }

  private static final float[] defaultColor = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
}
