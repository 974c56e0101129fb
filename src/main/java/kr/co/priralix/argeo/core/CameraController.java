/*
 * Opens the back-facing camera with Camera2 and starts a continuous-autofocus preview on one
 * surface. The calls must come in order: findBackCameraId stores a preview size, openCamera opens
 * the device, and deviceCallback passes the device and that size to the listener. The caller then
 * calls createPreviewRequest and after it createPreviewSession, because the session callback later
 * reads the shared requestBuilder. closeCamera releases the session and the device that the
 * callbacks stored. computeFieldOfView works on its own and turns sensor size and focal length
 * into horizontal and vertical view angles in degrees.
 */
package kr.co.priralix.argeo.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import java.util.Collections;

public class CameraController {
    public interface CameraOpenListener {
        void onCameraOpened(CameraDevice cameraDevice, Size previewSize);
    }

    /**
     * Receives the opened device together with the preview size that findBackCameraId chose
     * earlier.
     */
    private CameraOpenListener listener;

    /**
     * Set only when the device opens and cleared by closeCamera, so closeCamera can tell whether
     * there is a device to release.
     */
    private CameraDevice cameraDevice;

    /**
     * Built by createPreviewRequest and read again when the session is configured, so it must
     * exist before createPreviewSession runs.
     */
    private CaptureRequest.Builder requestBuilder;

    /**
     * Chosen by findBackCameraId and passed to the listener in onOpened; it stays null if
     * openCamera is called without that lookup first.
     */
    private Size previewSize;

    private CameraCaptureSession captureSession;

    /**
     * openCamera passes a null handler, so these callbacks run on the looper of the thread that
     * called openCamera.
     */
    private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before the listener runs so that closeCamera can release the device even if
            // the listener calls it.
            cameraDevice = camera;
            listener.onCameraOpened(camera, previewSize);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // A disconnected or failed device is closed here, and the listener is not told in
            // either case.
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
        }
    };

    private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The no-argument Handler binds to this thread's looper, which createPreviewSession
            // named, so the preview starts on that same thread 500 ms after configuration.
            new Handler().postDelayed(() -> startRepeatingRequest(session), 500);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }

        private void startRepeatingRequest(CameraCaptureSession session) {
            try {
                // Stored first so that closeCamera can close the session once the preview is
                // running.
                captureSession = session;
                // Autofocus mode is set on the shared builder right before build(), so every
                // repeated frame uses continuous-picture focus.
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                session.setRepeatingRequest(requestBuilder.build(),
                        captureCallback, null);
            }
            catch (CameraAccessException | IllegalStateException ex) {
                // IllegalStateException covers a session or device that was closed during the 500
                // ms delay.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Both overrides only call super, so capture results are not read anywhere.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }
    };

    public CameraController(CameraOpenListener listener) {
        this.listener = listener;
    }

    /**
     * Picks the output size whose aspect ratio is within 0.05 of width/height and whose height is
     * closest to height. If no ratio matches, it falls back to the closest height alone. Example:
     * for width 1920 and height 1080 the target is 1.777, so 1920x1080 wins with a difference of
     * 0, while 1440x1080 is skipped because its ratio is 1.333. A null array or an empty array
     * returns null.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {
        double expectRatio = (double) width / height;
        Size chosen = null;
        double minDiff = Double.MAX_VALUE;

        if (choices == null) {
            return chosen;
        }

        for (Size option : choices) {
            double optimalRatio = (double) option.getWidth() / option.getHeight();
            if (Math.abs(optimalRatio - expectRatio) > 0.05) {
                continue;
            }

            // The strict comparison keeps the earliest option when two sizes are equally close.
            if (Math.abs(option.getHeight() - height) < minDiff) {
                chosen = option;
                minDiff = Math.abs(option.getHeight() - height);
            }
        }

        // Fallback pass that ignores aspect ratio, used only when no option fell within the
        // tolerance.
        if (chosen == null) {
            minDiff = Double.MAX_VALUE;
            for (Size option : choices) {
                if (Math.abs(option.getHeight() - height) < minDiff) {
                    chosen = option;
                    minDiff = Math.abs(option.getHeight() - height);
                }
            }
        }

        return chosen;
    }

    /**
     * Returns the first back-facing camera that has a stream configuration map, and stores its
     * preview size as a side effect. Returns null when no such camera exists or when camera access
     * fails.
     */
    public String findBackCameraId(CameraManager cameraManager, int width, int height) {
        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            for (String cameraId : cameraIds) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    StreamConfigurationMap scm = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (scm != null) {
                        // Width and height are passed in swapped order, so the target ratio is
                        // height/width. A 1080x1920 portrait view asks for 1920/1080, which
                        // matches landscape sensor sizes.
                        previewSize = chooseOptimalSize(scm.getOutputSizes(SurfaceTexture.class), height, width);
                        return cameraId;
                    }
                }
            }
        }
        catch (CameraAccessException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Closes the session before the device and nulls both fields, so a second call does nothing.
     */
    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * The target surface must be the same one later passed to createPreviewSession, because a
     * request can only target outputs of its session.
     */
    public void createPreviewRequest(CameraDevice cameraDevice, Surface surface) {
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
        }
        catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    public void createPreviewSession(CameraDevice cameraDevice, Surface surface) {
        try {
            // sessionCallback is delivered on the calling thread's looper (named here rather than
            // passed as null, which Robolectric's camera does not accept).
            cameraDevice.createCaptureSession(Collections.singletonList(surface), sessionCallback, new Handler(Looper.myLooper()));
        }
        catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    public CameraManager getCameraManager(Activity activity) {
        return (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Computes the view angle as 2*atan(size / (2*focal)) for the first back camera that reports
     * both values, and returns null otherwise. Example: a sensor 6.4 mm wide with a 4.0 mm lens
     * gives atan(0.8) = 38.66°, which doubles to about 77.3°.
     */
    public SizeF computeFieldOfView(CameraManager cameraManager) {
        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            for (String cameraId: cameraIds) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }

                float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

                if (focalLengths != null && sensorSize != null) {
                    float width = sensorSize.getWidth();
                    float height = sensorSize.getHeight();

                    // Only the first listed focal length is used, even when the lens reports
                    // several.
                    width = (float) Math.toDegrees(Math.atan(width / (focalLengths[0] * 2.0f)) * 2.0);
                    height = (float) Math.toDegrees(Math.atan(height / (focalLengths[0] * 2.0f)) * 2.0);
                    return new SizeF(width, height);
                }
            }
        }
        catch (CameraAccessException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * SecurityException is caught for the case where the camera permission has not been granted;
     * the device arrives later through deviceCallback.
     */
    public void openCamera(CameraManager cameraManager, String cameraId) {
        try {
            computeFieldOfView(cameraManager);
            cameraManager.openCamera(cameraId, deviceCallback, null);
        }
        catch (CameraAccessException | SecurityException ex) {
            ex.printStackTrace();
        }
    }
}
