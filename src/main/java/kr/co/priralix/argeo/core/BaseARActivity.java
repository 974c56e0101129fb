/*
 * Base activity that turns device location and orientation into a ViewCamera pose inside an
 * ARView, and touch gestures into model moves, overlay fading and camera zoom. Subclasses call
 * setupFov first, because setupCamera uses fov when it builds the camera, fixes the scale and
 * initializes the ARView; startSensors then registers for GeoSensorTracker callbacks. Positions
 * are kept in model units, which are projected map coordinates divided by scale. groundHeight,
 * from an overlay hit or the GPS altitude, plus the camera's zoom gives the eye height. Taps reach
 * onScreenTap in unrotated screen coordinates.
 */
package kr.co.priralix.argeo.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SizeF;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import app.math.MutableVector2;
import app.math.MutableVector3;
import app.math.Vector2;
import app.math.Vector3;

import logging.AppLogger;
import logging.AppLoggerFactory;

import app.model.ModelNode;
import app.model.Renderable;

import util.MathUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseARActivity extends AppCompatActivity implements GeoSensorTracker.SensorListener {
    private static final AppLogger LOG = AppLoggerFactory.getLogger(BaseARActivity.class);
    protected ARView arView;
    protected ModelNode baseModel;
    protected float fov;
    /**
     * Terrain height under the camera in model units, taken from the first overlay hit or else
     * from the GPS altitude minus zoom; starts at 0.
     */
    private float groundHeight;
    /**
     * When non-null it is used in place of the tracker's location, and it gains the tracker's
     * altitude once the tracker reports one.
     */
    private Location lastLocation;
    private GeoSensorTracker sensorTracker;
    /**
     * Divisor from projected map units to model units; setupCamera replaces it, and addModel and
     * applyScale pass it to scale.
     */
    private float scale = 1.0f;
    protected ARScreenView screenView;
    /**
     * Last pointer position of the current gesture; each move overwrites it so the next delta is
     * measured from the previous move, and null means no gesture is tracked.
     */
    private Point touchDownPoint;
    /** Where the finger went down; the tap check measures from here, not from the last move. */
    private Point touchStartPoint;
    private long touchDownTime;
    public final int maxPoints = 100;
    public final int tapTimeoutMs = 1000;
    public final int tapSlop = 15;
    /**
     * Renderables probed for ground height and faded by the two-finger horizontal swipe;
     * setupCamera also hands them to the renderer as pre-nodes.
     */
    protected List<Renderable> overlays = new ArrayList<>();
    /**
     * Models moved by one-finger drags; addModel and clearModels keep this list in step with the
     * renderer.
     */
    protected List<ModelNode> nodes = new ArrayList<>();
    protected List screenItems = new ArrayList();
    protected List<Renderable> secondaryOverlays = new ArrayList<>();
    /**
     * Last angles sent to the camera offset, in degrees: this field holds the pitch, lastPitch the
     * roll and lastRoll the azimuth.
     */
    private float lastHeading = 0.0f;
    private float lastPitch = 0.0f;
    private float lastRoll = 0.0f;
    /**
     * Overlay alpha from 0 to 1, changed by 0.01 per two-finger horizontal move event; it is
     * separate from the camera's zoom.
     */
    protected float zoomFactor = 0.5f;
    private boolean firstResume = true;
    /**
     * Rotation in degrees used to map taps back; only 90, 180 and 270 are handled, and any other
     * value is treated as 0.
     */
    protected int displayRotation = 0;
    /**
     * Returns onTouch's result, which is true for every event, so the view consumes all touches.
     */
    protected View.OnTouchListener touchListener = (view, motionEvent) -> onTouch(view, motionEvent);

    private void requestCameraPermission() {
        // The request is not awaited, so the caller continues at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    /**
     * Asks each overlay in order whether the point hits it and returns the height read back from
     * probe.z for the first hit. A miss returns 0, so a real height of exactly 0 looks like a miss
     * and callers fall back to groundHeight.
     */
    private float findOverlayHeight(Vector2 v) {
        Vector3 probe = new MutableVector3(v.x, v.y, 0.0f);
        for (Renderable renderable : overlays) {
            if (renderable.intersects(probe)) {
                return probe.z;
            }
        }
        return 0.0f;
    }

    private SizeF findBackCameraFov() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // The first back camera reporting both a focal length and a sensor size is used.
                    if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                        SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                        if (focalLengths != null && sensorSize != null) {
                            float width = sensorSize.getWidth();
                            float height = sensorSize.getHeight();
                            // Angle of view is 2·atan(size / (2·focal)) in radians, using the
                            // first listed focal length; e.g. a 6.4 mm sensor width with a 4.0 mm
                            // lens gives 2·atan(0.8) ≈ 1.349 rad, about 77.3 degrees.
                            return new SizeF((float) (Math.atan(width / (focalLengths[0] * 2.0f)) * 2.0d), (float) (Math.atan(height / (focalLengths[0] * 2.0f)) * 2.0d));
                        }
                    }
                }
            } catch (CameraAccessException e) {
                LOG.error("CameraAccessException occurred: ", e);
            }
        }
        return null;
    }

    /**
     * Down and pointer-down start tracking; a move applies one of four gestures chosen by finger
     * count and dominant axis; up and pointer-up may report a tap.
     */
    private boolean onTouch(View view, MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        int action = motionEvent.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    Point point = this.touchDownPoint;
                    if (point != null) {
                        int dx = point.x - x;
                        int dy = point.y - y;
                        // Ties count as vertical, e.g. dx=5, dy=-5.
                        boolean horizontal = Math.abs(dx) > Math.abs(dy);
                        if (motionEvent.getPointerCount() == 1) {
                            if (horizontal) {
                                for (ModelNode node : this.nodes) {
                                    // dx is the travel since the previous move, so a 20 px move to
                                    // the left (dx=20) passes -2.0 as the third offset component
                                    // to every node.
                                    node.setOffset(0.0f, 0.0f, -dx * 0.1f);
                                }
                            } else {
                                // Only the sign of dy matters: a finger moving up gives dy>0 and a
                                // step of -0.2, divided by scale so the step is the same size in
                                // map units.
                                float step = dy > 0 ? -0.2f : 0.2f;
                                for (ModelNode node : this.nodes) {
                                    node.translateWith(this.arView.getCamera(), step / this.scale);
                                }
                            }
                        } else if (horizontal) {
                            // Swiping right (dx<0) raises alpha by 0.01 and swiping left lowers
                            // it, e.g. 0.5 becomes 0.51; the value is clamped to 0..1 before it
                            // reaches every overlay.
                            float alpha = this.zoomFactor + (dx > 0 ? -0.01f : 0.01f);
                            this.zoomFactor = alpha;
                            if (alpha > 1.0f) {
                                this.zoomFactor = 1.0f;
                            } else if (alpha < 0.0f) {
                                this.zoomFactor = 0.0f;
                            }
                            for (Renderable overlay : this.overlays) {
                                overlay.setAlpha(this.zoomFactor);
                            }
                        } else {
                            // Zoom changes by dy/10 in map units, e.g. dy=30 with scale 2 passes
                            // 1.5; the camera height is then recomputed as groundHeight plus the
                            // new zoom.
                            this.arView.getCamera().zoom((dy * 0.1f) / this.scale);
                            this.arView.getCamera().setHeight(getCameraHeight());
                        }
                        point.x = x;
                        point.y = y;
                        return true;
                    }
                    return true;
                }
                // Pointer down restarts the tap timer, and other unlisted actions are
                // consumed. Up and pointer up fall through to the tap check.
                if (action != MotionEvent.ACTION_POINTER_DOWN) {
                    if (action != MotionEvent.ACTION_POINTER_UP) {
                        return true;
                    }
                } else {
                    this.touchDownTime = System.currentTimeMillis();
                    this.touchDownPoint = new Point(x, y);
                    this.touchStartPoint = new Point(x, y);
                    return true;
                }
            }
            // A tap needs under 1000 ms and under 15 px of travel from the down point. Lifting one
            // of several fingers can count, and clearing touchDownPoint ignores moves until the
            // next down.
            if (this.touchDownPoint != null) {
                long elapsed = System.currentTimeMillis() - this.touchDownTime;
                float distance = MathUtils.distance(this.touchStartPoint, new Point(x, y));
                if (elapsed < 1000 && distance < 15.0f) {
                    // Maps view coordinates back to the unrotated frame; e.g. at 90 degrees a tap
                    // at (100, 50) on a view 800 high reports (50, 700).
                    if (this.displayRotation == 90) {
                        onScreenTap(y, this.arView.getHeight() - x);
                    } else if (this.displayRotation == 180) {
                        onScreenTap(this.arView.getWidth() - x, this.arView.getHeight() - y);
                    } else if (this.displayRotation == 270) {
                        onScreenTap(this.arView.getWidth() - y, x);
                    } else {
                        onScreenTap(x, y);
                    }
                    // performClick lets accessibility services see the tap.
                    view.performClick();
                }
                this.touchDownPoint = null;
            }
            return true;
        }
        this.touchDownTime = System.currentTimeMillis();
        this.touchDownPoint = new Point(x, y);
        this.touchStartPoint = new Point(x, y);
        return true;
    }

    private void hideScreen() {
        this.arView.setVisibility(View.GONE);
    }

    private void showScreen() {
        this.arView.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the current scale to the base model and to every overlay, node and secondary overlay;
     * setupCamera calls this before the camera is built.
     */
    private void applyScale() {
        if (this.baseModel != null) {
            this.baseModel.scale(this.scale);
        }
        for (Renderable overlay : this.overlays) {
            overlay.scale(this.scale);
        }
        for (Renderable renderable : this.nodes) {
            renderable.scale(this.scale);
        }
        // Screen items cannot be scaled; any item makes this throw a NullPointerException.
        for (Object item : this.screenItems) {
            throw null;
        }
        for (Renderable overlay : this.secondaryOverlays) {
            overlay.scale(this.scale);
        }
    }

    /**
     * Unlike findOverlayHeight, a hit at height 0 still counts; on a miss groundHeight keeps its
     * old value and false is returned.
     */
    private boolean updateGroundHeight(Vector2 v) {
        for (Renderable overlay : this.overlays) {
            Vector3 vector3 = new Vector3(v.x, v.y, 0.0f);
            if (overlay.intersects(vector3)) {
                this.groundHeight = vector3.z;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccuracyChanged(GeoSensorTracker geoSensorTracker) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sensorTracker is null unless startSensors ran.
        if (this.sensorTracker != null) {
            this.sensorTracker.stopUpdates();
        }
    }

    @Override
    public void onGravityChanged(GeoSensorTracker geoSensorTracker) {
        // Each gravity sample requests a frame, because the ARView only renders on request.
        this.arView.getCamera().setGravity(geoSensorTracker.getGravity());
        this.arView.requestRender();
    }

    @Override
    public void onOrientationChanged(GeoSensorTracker geoSensorTracker) {
        double pitchRadians = Math.toRadians(geoSensorTracker.getPitch());
        double rollRadians = Math.toRadians(geoSensorTracker.getRoll());
        double azimuthRadians = Math.toRadians(geoSensorTracker.getAzimuth());
        // Rounding is applied to the radian values, which are then turned back into degrees, so
        // jitter below the rounding step never reaches the change test.
        double roundedPitch = MathUtils.roundTo(pitchRadians, 2);
        double roundedRoll = MathUtils.roundTo(rollRadians, 2);
        double roundedAzimuth = MathUtils.roundTo(azimuthRadians, 2);
        double pitchDegrees = Math.toDegrees(roundedPitch);
        double rollDegrees = Math.toDegrees(roundedRoll);
        double azimuthDegrees = Math.toDegrees(roundedAzimuth);
        // An update is sent only when some angle moved more than 1 degree from the last value
        // sent; e.g. pitch 10.0 then 10.8 sends nothing, but 11.2 does. Stored angles change only
        // on a send, so slow drift adds up until it crosses the threshold.
        if (Math.abs(this.lastHeading - pitchDegrees) > 1.0f || Math.abs(this.lastPitch - rollDegrees) > 1.0f || Math.abs(this.lastRoll - azimuthDegrees) > 1.0f) {
            this.arView.getCamera().setOffset((float) pitchDegrees, (float) rollDegrees, (float) azimuthDegrees);
            this.arView.requestRender();
            this.lastHeading = (float) pitchDegrees;
            this.lastPitch = (float) rollDegrees;
            this.lastRoll = (float) azimuthDegrees;
        }
    }

    @Override
    public void onLocationChanged(GeoSensorTracker geoSensorTracker) {
        Location location = this.lastLocation;
        if (location == null) {
            location = geoSensorTracker.getLocation();
        }
        // Longitude becomes x and latitude y, projected to metres and then divided into model
        // units.
        Vector2 modelCoordinate = ProjectionTransformer.getSharedInstance().getModelCoordinate(new Vector2((float) location.getLongitude(), (float) location.getLatitude()));
        modelCoordinate.divide(this.scale);
        // Copies the tracker's altitude into lastLocation once it first becomes available.
        if (this.lastLocation != null && !this.lastLocation.hasAltitude() && geoSensorTracker.getLocation().hasAltitude()) {
            this.lastLocation.setAltitude(geoSensorTracker.getLocation().getAltitude());
        }
        // Without an overlay hit, ground is the GPS altitude in model units minus zoom, so
        // getCameraHeight yields the altitude itself: e.g. 50 m, scale 1, zoom 1.6 gives ground
        // 48.4 and camera height 50. With neither a hit nor an altitude, groundHeight keeps its
        // previous value.
        if (!updateGroundHeight(modelCoordinate) && location.hasAltitude()) {
            this.groundHeight = (((float) location.getAltitude()) / this.scale) - this.arView.getCamera().zoom;
        }
        this.arView.getCamera().setPosition(modelCoordinate.x, modelCoordinate.y, getCameraHeight());
        this.arView.requestRender();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.arView != null) {
            this.arView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.arView != null) {
            this.arView.onResume();
            if (this.firstResume) {
                // On the first resume only, the GL view is set gone after 100 ms and visible again
                // at 1000 ms.
                new Handler().postDelayed(() -> hideScreen(), 100L);
                new Handler().postDelayed(() -> showScreen(), 1000L);
                this.firstResume = false;
            }
        }
    }

    public void onScreenTap(int x, int y) {
    }

    /**
     * Scales the node to the current scale first; it is kept in nodes even while arView is null,
     * and setupCamera later hands all nodes to the renderer.
     */
    protected void addModel(ModelNode modelNode) {
        modelNode.scale(this.scale);
        this.nodes.add(modelNode);
        if (this.arView != null) {
            this.arView.addModel(modelNode);
        }
    }

    protected void clearModels() {
        this.nodes.clear();
        if (this.arView != null) {
            this.arView.clearModels();
        }
    }

    /**
     * Returns the point that getOffset gives for the distance ahead of the camera, with z set to
     * the overlay height there or to groundHeight on a miss. With modelUnits false, distance and
     * result are in map units: e.g. distance 10 and scale 2 asks for 5, and the result is
     * multiplied back by 2.
     */
    protected Vector3 getModelPosition(float distance, boolean modelUnits) {
        float cameraDistance;
        if (modelUnits) {
            cameraDistance = distance;
        } else {
            cameraDistance = distance / this.scale;
        }
        Vector3 offset = this.arView.getCamera().getOffset(cameraDistance);
        float overlayHeight = findOverlayHeight(new Vector2(offset.x, offset.y));
        if (overlayHeight == 0.0f) {
            overlayHeight = this.groundHeight;
        }
        offset.z = overlayHeight;
        if (!modelUnits) {
            offset.multiply(this.scale);
        }
        return offset;
    }

    protected float getAltitudeOffset(boolean modelUnits) {
        // groundHeight as stored, or multiplied by scale for map units.
        return this.groundHeight * (modelUnits ? 1.0f : this.scale);
    }

    protected float getNorthHeading() {
        Vector2 eyePosition = this.arView.getCamera().getEyePosition();
        // Converts the eye direction's angle from +x into a compass-style heading; e.g. an eye
        // vector along +x gives atan2 0, then 270 after adding, and 360 - 270 = 90.
        return 360.0f - MathUtils.mod(((float) Math.toDegrees(Math.atan2(eyePosition.y, eyePosition.x))) + 270.0f, 360.0f);
    }

    protected float getCameraHeight() {
        // In model units. onLocationChanged and the zoom gesture rely on this sum.
        return this.groundHeight + this.arView.getCamera().zoom;
    }

    protected float getCameraHeightOffset(boolean modelUnits) {
        // Zoom converted the same way as getAltitudeOffset converts groundHeight.
        return this.arView.getCamera().zoom * (modelUnits ? 1.0f : this.scale);
    }

    /**
     * Needs fov set beforehand. The display's width/height gives the aspect ratio, and the near
     * and far planes are divided into model units. After the camera is built, the ARView is
     * initialized, the light is placed 1000 units up, the base model is selected with size
     * 800/scale, and existing nodes and screen items are passed on.
     */
    protected void setupCamera(Vector2 position, float nearPlane, float farPlane, MutableVector2 eyeOffset, float newScale, boolean arMode) {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int width = point.x;
        int height = point.y;
        this.scale = newScale;
        // position and eyeOffset are divided by newScale before use; e.g. (1000, 2000) with
        // newScale 10 becomes (100, 200).
        position.divide(newScale);
        eyeOffset.divide(newScale);
        applyScale();
        // Ground height comes from the overlay under the scaled position before the camera exists;
        // on a miss it keeps its earlier value.
        updateGroundHeight(position);
        ViewCamera viewCamera = new ViewCamera(eyeOffset);
        // The first point sits eyeOffset.x above groundHeight, and the second lies directly below
        // it at z 0, with +y as up.
        viewCamera.reset(new MutableVector3(position.x, position.y, this.groundHeight + eyeOffset.x), new MutableVector3(position.x, position.y, 0.0f), new MutableVector3(0.0f, 1.0f, 0.0f), this.fov, (float) width / height, nearPlane / newScale, farPlane / newScale);
        if (this.arView != null) {
            this.arView.initialize(viewCamera, this.overlays, this, arMode);
            this.arView.setLightPosition(new MutableVector3(position.x, position.y, 1000.0f));
            this.arView.setRuler(null);
            this.arView.updateModel(this.baseModel, 800.0f / newScale);
            this.arView.addModels(this.nodes);
            if (this.screenView != null) {
                this.arView.setScreen(this.screenView);
                this.screenView.addItems(this.screenItems);
            }
        }
    }

    /**
     * fov stays unchanged (0 by default) when no back camera reports both values; otherwise the
     * larger of the two angles is kept, in degrees.
     */
    protected void setupFov() {
        requestCameraPermission();
        SizeF backCameraFov = findBackCameraFov();
        if (backCameraFov != null) {
            this.fov = (float) Math.toDegrees(Math.max(backCameraFov.getWidth(), backCameraFov.getHeight()));
        }
    }

    /**
     * Uses the shared tracker; updates start before this activity is added as a listener.
     */
    protected void startSensors() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.sensorTracker = GeoSensorTracker.getInstance();
        this.sensorTracker.initialize(sensorManager, locationManager);
        this.sensorTracker.startUpdates(false);
        this.sensorTracker.addListener(this);
    }

    /**
     * Adds, rather than sets, the overlay height or groundHeight to each node's z, so a second
     * call lifts nodes again; each node's matrix is then rebuilt.
     */
    protected void updateModelPositions() {
        for (ModelNode modelNode : this.nodes) {
            float overlayHeight = findOverlayHeight(modelNode.position);
            if (overlayHeight == 0.0f) {
                modelNode.position.z += this.groundHeight;
            } else {
                modelNode.position.z += overlayHeight;
            }
            modelNode.updateMatrix();
        }
    }
}
