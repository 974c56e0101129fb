/*
 * Shows a 3D view of overlay models handed over through EntityRegistry under this class's TAG.
 * setupScene merges their bounding boxes, normalizes the models, sizes zoom limits and the far
 * clip from the box diagonal, and adds a red cross-section mesh and a north arrow. The camera
 * orbits the top centre of the box. One-finger drags change yaw or pitch, multi-finger moves drive
 * the pinch zoom, and a short, nearly still touch counts as a click. After every drag step the
 * camera position is recomputed from yaw, pitch and zoomDistance and pushed to the scene view.
 */
package kr.co.priralix.belrario;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.math.Color2;
import app.math.MutableVector3;
import app.math.Vector2;
import app.math.Vector3;

import app.model.BoundingBox;
import app.model.ModelNode;
import app.model.ObjectModel;
import app.model.Renderable;
import app.model.TriangleMesh;

import app.model2.Conversation;
import app.model2.EntityRegistry;

import util.MathUtils;

import java.util.ArrayList;
import java.util.List;

import kr.co.priralix.argeo.core.Core3DView;
import kr.co.priralix.argeo.core.ViewCamera;

public class TerrainActivity extends AppCompatActivity {
    public static final String TAG = TerrainActivity.class.getName();

    /**
     * Each scale callback moves the camera by a fixed 20% of sceneSize, whatever the gesture's
     * real factor, and then clamps the distance to [minZoom, maxZoom]. With sceneSize 50, each
     * step is 10 within [50, 3000].
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (detector.getScaleFactor() > 1.0) {
                zoomDistance = (float) (zoomDistance - sceneSize * 0.2);
            } else {
                zoomDistance = (float) (zoomDistance + sceneSize * 0.2);
            }
            if (zoomDistance < minZoom) {
                zoomDistance = minZoom;
            }
            if (zoomDistance > maxZoom) {
                zoomDistance = maxZoom;
            }
            return true;
        }
    }

    private ModelNode northArrow;
    private Core3DView sceneView;
    private Renderable highlightedLayer;
    /**
     * Distance from the camera to its target along the orbit, changed only by ZoomListener after
     * setupScene.
     */
    private float zoomDistance;
    private float sceneSize;
    private float maxZoom;
    private float minZoom;
    /**
     * Size passed to normalize together with the bounds' minimum corner.
     */
    private final float zoomLimit = 10000.0f;
    private float yaw;
    private float pitch;
    /**
     * Degrees of rotation per pixel dragged: a 100-pixel drag turns the view 10 degrees.
     */
    private final float rotationFactor = 0.1f;
    private float farClip;
    private long touchDownTime;
    private Point lastTouchPoint;
    private final int tapTimeoutMs = 1000;
    private final int tapSlop = 15;
    private ScaleGestureDetector scaleDetector;
    /**
     * Models drawn by the scene view; once setupScene has run, the last entry is highlightedLayer.
     */
    private List<Renderable> overlayList = new ArrayList<>();
    private BoundingBox bounds = new BoundingBox();
    final MutableVector3 lightDirection = new MutableVector3(0.0f, 0.0f, 1.0f);

    /**
     * Spherical orbit with pitch measured from the vertical axis and yaw turning from +y toward
     * +x. With pitch 75, yaw 135 and distance 5000: plen = 5000 * sin 75 ≈ 4829.6, giving offsets
     * of about x +3415, y −3415 and z +1294.1 from the target.
     */
    private MutableVector3 computeCameraPosition() {
        MutableVector3 target = getCameraTarget();
        double plen = zoomDistance * Math.sin(Math.toRadians(pitch));
        double xpos = target.x + plen * Math.sin(Math.toRadians(yaw));
        double ypos = target.y + plen * Math.cos(Math.toRadians(yaw));
        double zpos = target.z + zoomDistance * Math.cos(Math.toRadians(pitch));
        return new MutableVector3((float) xpos, (float) ypos, (float) zpos);
    }

    /**
     * The orbit centre is the middle of the box in x and y, at its top height, so the camera looks
     * at the top surface.
     */
    private MutableVector3 getCameraTarget() {
        Vector2 bizCenter = bounds.getCenter();
        return new MutableVector3(bizCenter.x, bizCenter.y, bounds.getMax().z);
    }

    /**
     * Flips the selection of every overlay except the red cross-section mesh, which keeps its
     * state.
     */
    private void onToggleOverlays(View view) {
        for (Renderable overlay: overlayList) {
            if (overlay != highlightedLayer) {
                overlay.setSelected(!overlay.isSelected());
            }
        }
    }

    /**
     * Consumes every touch. lastTouchPoint is null between gestures, so move and up events that
     * arrive without a recorded down are ignored.
     */
    private boolean onSceneTouch(View view, MotionEvent event) {
        int thisX = (int)event.getX();
        int thisY = (int)event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchDownTime = System.currentTimeMillis();
                lastTouchPoint = new Point(thisX, thisY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouchPoint != null) {
                    int deltaX = lastTouchPoint.x - thisX;
                    int deltaY = lastTouchPoint.y - thisY;
                    // The larger axis of movement decides between turning yaw and tilting pitch,
                    // so a single move step never changes both.
                    boolean vector = Math.abs(deltaX) > Math.abs(deltaY);
                    if (event.getPointerCount() == 1) {
                        if (vector) {
                            // Dragging left by 100 px from yaw 5 gives 5 − 10 + 360 = 355, then %
                            // 360 leaves 355; adding 360 keeps small negative results in range.
                            yaw = (yaw - deltaX * rotationFactor + 360) % 360;
                        } else {
                            pitch += deltaY * rotationFactor;
                            // Pitch stays strictly between straight overhead (0) and level with
                            // the target (90), so plen and the height offset in
                            // computeCameraPosition are never zero.
                            if (pitch < 0.1f) {
                                pitch = 0.1f;
                            }
                            if (pitch > 89.9f) {
                                pitch = 89.9f;
                            }
                        }
                    } else {
                        // With two or more pointers, only move events reach the scale detector,
                        // which updates zoomDistance through ZoomListener.
                        scaleDetector.onTouchEvent(event);
                    }
                    sceneView.updateCameraPosition(computeCameraPosition(), getCameraTarget(), lightDirection);
                    lastTouchPoint.x = thisX;
                    lastTouchPoint.y = thisY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (lastTouchPoint != null) {
                    long elapsed = System.currentTimeMillis() - touchDownTime;
                    // lastTouchPoint follows each move, so the slop is measured from the last move
                    // position, not from where the touch went down.
                    float distance = MathUtils.distance(lastTouchPoint, new Point(thisX, thisY));
                    if (elapsed < tapTimeoutMs && distance < tapSlop) {
                        view.performClick();
                    }
                    lastTouchPoint = null;
                }
                break;
        }
        return true;
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void invalidateScene() {
        // Forces a redraw of the whole layout, not only the scene view.
        findViewById(R.id.rootLayout).invalidate();
    }

    /**
     * Assumes overlayList is already filled and sceneView found, as onCreate arranges. With no
     * overlays, bounds stays the empty default box.
     */
    protected void setupScene() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        for (Renderable overlay: overlayList) {
            overlay.setColor(new Color2(Color.parseColor("#FFFFFF00")));
        }

        /* 전체 바운딩 박스 구하기 */
        if (overlayList.size() > 0) {
            // The first pass finds the raw extent, whose minimum corner normalize needs.
            bounds = overlayList.get(0).getBoundingBox();
            for (int i = 1; i < overlayList.size(); i++) {
                bounds.extend(overlayList.get(i).getBoundingBox());
            }

            for (Renderable overlay: overlayList) {
                overlay.normalize(bounds.getMin(), zoomLimit);
            }

            // Bounds are rebuilt because normalize changes each model's geometry, and every size
            // below is derived from the normalized box.
            bounds = overlayList.get(0).getBoundingBox();
            for (int i = 1; i < overlayList.size(); i++) {
                bounds.extend(overlayList.get(i).getBoundingBox());
            }
        }

        float dx = Math.abs(bounds.getMax().x - bounds.getMin().x);
        float dy = Math.abs(bounds.getMax().y - bounds.getMin().y);
        float dz = Math.abs(bounds.getMax().z - bounds.getMin().z);
        // The box diagonal sets the scale. For example, dx 30, dy 40, dz 0 gives sceneSize 50,
        // minZoom 50, maxZoom 3000, a starting distance of 2500 and a far clip of 3250, so the
        // farthest camera still sees the scene.
        sceneSize = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        minZoom = sceneSize;
        maxZoom = sceneSize * 60.0f;
        zoomDistance = sceneSize * 50.0f;
        farClip = maxZoom + sceneSize * 5;
        pitch = 75;
        yaw = 135;

        MutableVector3 c = getCameraTarget();
        MutableVector3 p = computeCameraPosition();
        ViewCamera viewCamera = new ViewCamera();
        // A 90-degree field of view in radians, the display's width-to-height ratio, and a near
        // plane of 0.1.
        viewCamera.reset(p, c, lightDirection, (float) Math.toRadians(90.0f), (float)size.x / size.y, 0.1f, farClip);
        northArrow = ObjectModel.load(this, "NorthArrow");

        if (sceneView != null) {
            // 먼저 레이어 배치
            Vector3[] brushPoints = new Vector3[] {
                    new Vector3(bounds.getCenter().x, bounds.getMin().y, bounds.getMin().z),
                    new Vector3(bounds.getCenter().x, bounds.getMin().y, bounds.getMax().z),
                    new Vector3(bounds.getCenter().x, bounds.getMax().y, bounds.getMin().z),
                    new Vector3(bounds.getCenter().x, bounds.getMax().y, bounds.getMax().z)
            };
            // Four corners spanning the box's y and z extent in the plane through its x centre,
            // forming a vertical cross-section, built after the bounds so it does not widen them.
            highlightedLayer = new TriangleMesh(brushPoints, 5, Color.parseColor("#50FF0000"));
            // Added to the drawn list after the bounds are computed; onToggleOverlays recognises
            // it and skips it.
            overlayList.add(highlightedLayer);

            sceneView.attach(viewCamera, overlayList);

            sceneView.setLightPosition(new MutableVector3(bounds.getMax().x, bounds.getMax().y, bounds.getMax().z));

            if (northArrow != null) {
                // The arrow scales with the scene at 0.001 of its diagonal and sits at the top
                // far-y edge on the centre line.
                float arrowScale = sceneSize * 0.001f;
                northArrow.scale = new MutableVector3(arrowScale, arrowScale, arrowScale);
                northArrow.setPosition(bounds.getCenter().x, bounds.getMax().y, bounds.getMax().z);
                sceneView.setNorthArrow(northArrow);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terrain);
        // Takes the handed-over entry for this TAG; without one, the empty list from the field
        // initializer is kept.
        Conversation conversation = (Conversation) EntityRegistry.getInstance().takeEntry(TAG);
        if (conversation != null) {
            // Copied into a new list, so adding the highlight mesh later does not change the
            // conversation's own list.
            overlayList = new ArrayList<>(conversation.getMessages());
        }

        sceneView = findViewById(R.id.terrainView);
        findViewById(R.id.btn_filter).setOnClickListener(v -> onToggleOverlays(v));
        scaleDetector = new ScaleGestureDetector(this, new ZoomListener());
        sceneView.setOnTouchListener((v, event) -> onSceneTouch(v, event));
        findViewById(R.id.btn_left).setOnClickListener(v -> onCloseClicked(v));

        // Must come after sceneView is found, because setupScene attaches the models only to a
        // non-null view.
        setupScene();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Runnable r = () -> invalidateScene();
        // A redraw is posted one second after each resume.
        new Handler().postDelayed(r, 1000);
    }
}
