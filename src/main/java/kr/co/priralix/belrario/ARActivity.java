/*
 * Runs the AR screen that places a selected house model and markers over the camera view. onCreate
 * seeds the inherited overlays, nodes, screenItems and start location from a Conversation taken
 * from EntityRegistry, then sets up the view and camera, binds buttons and starts sensors. Two
 * listeners route taps: controlClickListener rotates or tilts models and toggles panels or
 * markers, and houseClickListener loads a house that replaces the current nodes. Each sensor
 * callback runs the base handler and then the shared onLocationUpdate, which throttles to 100 ms
 * and updates the info text on the UI thread.
 */
package kr.co.priralix.belrario;

import android.location.Location;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import geometry.ARCoord;
import app.math.MutableVector2;
import app.math.Vector2;
import app.math.Vector3;

import app.model.ModelLoader;
import app.model.ObjectModel;

import app.model2.Conversation;
import app.model2.EntityRegistry;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.priralix.argeo.core.BaseARActivity;
import kr.co.priralix.argeo.core.GeoSensorTracker;
import kr.co.priralix.argeo.core.ProjectionTransformer;

public class ARActivity extends BaseARActivity {

    private TextView degreeText;
    private TextView accuracyText;
    private TextView altitudeText;

    private OrientationEventListener orientationListener;

    public static final String TAG = "kr.co.priralix.belrario.ARActivity";

    /**
     * Time in milliseconds of the last accepted info-text update; the 100 ms throttle in
     * onLocationUpdate compares against it.
     */
    private long lastUpdateTime = 0;

    /* Event handlers */

    private void bindControlButtons() {
        // The view lookups only work after setContentView, so onCreate calls this after the layout
        // is set.
        View controlButton;

        // menu
        var clickListener = controlClickListener;
        controlButton = findViewById(R.id.menuButton);
        controlButton.setOnClickListener(clickListener);

        // markers
        controlButton = findViewById(R.id.markerButton);
        controlButton.setOnClickListener(clickListener);

        // info
        controlButton = findViewById(R.id.infoButton);
        controlButton.setOnClickListener(clickListener);

        // rotate left
        controlButton = findViewById(R.id.leftRotateButton);
        controlButton.setOnClickListener(clickListener);

        // rotate right
        controlButton = findViewById(R.id.rightRotateButton);
        controlButton.setOnClickListener(clickListener);

        // tilt up
        controlButton = findViewById(R.id.upButton);
        controlButton.setOnClickListener(clickListener);

        // tilt down
        controlButton = findViewById(R.id.downButton);
        controlButton.setOnClickListener(clickListener);

        // logo
        controlButton = findViewById(R.id.logoView);
        // The logo uses the inherited touchListener, not a click listener.
        controlButton.setOnTouchListener(touchListener);

        // info panel
        controlButton = findViewById(R.id.infoPanel);
        // The info panel starts GONE, but toggleInfoPanel later switches between VISIBLE and
        // INVISIBLE, so once it has been shown it keeps its layout space.
        controlButton.setVisibility(View.GONE);
    }

    private void bindInfoViews() {
        degreeText = findViewById(R.id.degreeText);
        altitudeText = findViewById(R.id.altitudeText);
        accuracyText = findViewById(R.id.accuracyText);
    }

    /**
     * Every house button and the close button share houseClickListener, and onHouseClick tells
     * them apart by id and tag.
     */
    private void bindHouseButtons() {
        View menuButton;
        var clickListener = houseClickListener;

        menuButton = findViewById(R.id.forest);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.reed);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.bamboo);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.stones);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.brick);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.wood);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.premade1);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.premade2);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.premade3);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.premade4);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.old1);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.old2);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.old3);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.new1);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.new2);
        menuButton.setOnClickListener(clickListener);

        menuButton = findViewById(R.id.closeButton);
        menuButton.setOnClickListener(clickListener);

        // menu panel
        menuButton = findViewById(R.id.menuPanel);
        menuButton.setVisibility(View.GONE);
    }

    private void onHouseClick(View v) {
        // Close removes all nodes and hides both panels instead of loading a house.
        if (v.getId() == R.id.closeButton) {
            clearModels();
            toggleMenuPanel();
            findViewById(R.id.infoPanel).setVisibility(View.GONE);
            return;
        }

        // The view tag picks the model, so a button tagged "3" loads "House3".
        var modelName = String.format("House%s", v.getTag());
        Vector3 modelPosition = null;

        if (nodes.isEmpty()) {
            // With no house placed yet, a new position is computed at 30.0f from the base class.
            modelPosition = this.getModelPosition(30.0f, false);
        }
        else {
            // original position
            modelPosition = nodes.get(0).position;
            modelPosition.multiply(1.0f);
        }

        var modelNode = ModelLoader.loadModelAt(this, modelName, modelPosition);

        // Existing nodes are cleared only after a successful load, so a failed load keeps the
        // current house and leaves the menu open.
        if (modelNode != null) {
            clearModels();
            addModel(modelNode);
            toggleMenuPanel();
        }
    }

    /**
     * Ids not listed here are ignored.
     */
    private void onControlClick(View v) {
        var viewId = v.getId();

        if (viewId == R.id.menuButton) {
            toggleMenuPanel();
        }
        else if (viewId == R.id.infoButton) {
            toggleInfoPanel();
        }
        else if (viewId == R.id.markerButton) {
            toggleMarkers();
        }
        else if (viewId == R.id.leftRotateButton) {
            rotateModels(true);
        }
        else if (viewId == R.id.rightRotateButton) {
            rotateModels(false);
        }
        else if (viewId == R.id.upButton) {
            tiltModels(true);
        }
        else if (viewId == R.id.downButton) {
            tiltModels(false);
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private final View.OnClickListener houseClickListener = view -> onHouseClick(view);

    private final View.OnClickListener controlClickListener = view -> onControlClick(view);

    private void updateInfoText(float altitude, float accuracy) {
        // The heading is cut to an int, so 123.9 shows as "123°"; Locale.US keeps '.' as the
        // decimal mark in the metre values, so 12.34 shows as "12.3m".
        degreeText.setText(String.format(Locale.US, "%d°", (int) getNorthHeading()));
        accuracyText.setText(String.format(Locale.US, "%.1fm", accuracy));
        altitudeText.setText(String.format(Locale.US, "%.1fm", altitude));
    }

    /**
     * Turns every node 10 degrees relative to the AR camera, positive for left and negative for
     * right.
     */
    private void rotateModels(boolean left) {
        if (nodes.isEmpty()) {
            return;
        }

        for (var model : nodes) {
            model.rotateWith(arView.getCamera(), left ? 10.0f : -10.0f);
        }
    }

    /**
     * Only the first node moves, 1 unit up or down along z.
     */
    private void tiltModels(boolean up) {
        if (nodes.isEmpty()) {
            return;
        }

        var modelNode = nodes.get(0);
        modelNode.moveBy(0, 0, up ? 1.0f : -1.0f);
    }

    private void toggleInfoPanel() {
        var panel = findViewById(R.id.infoPanel);

        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.INVISIBLE);
        }
        else {
            panel.setVisibility(View.VISIBLE);
        }
    }

    private void toggleMenuPanel() {
        var panel = findViewById(R.id.menuPanel);

        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
        }
        else {
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each marker and each model flips its own selection, so items in mixed states stay mixed.
     */
    private void toggleMarkers() {
        for (var marker : overlays) {
            marker.setSelected(!marker.isSelected());
        }

        for (var model : nodes) {
            model.setSelected(!model.isSelected());
        }
    }

    /**
     * Drops calls that come less than 100 ms after the last accepted one. With lastUpdateTime at
     * 1000, a call at 1050 is dropped and a call at 1100 is shown. lastUpdateTime only advances on
     * accepted calls.
     */
    private void onLocationUpdate(GeoSensorTracker sensorTracker) {
        long now = System.currentTimeMillis();
        if (now - lastUpdateTime < 100) {
            return;
        }

        Location location = sensorTracker.getLocation();

        // With no location fix, accuracy and altitude show as 0.0m.
        float accuracy = location != null ? location.getAccuracy() : 0.0f;
        float altitude = location != null ? (float) location.getAltitude() : 0.0f;

        getAltitudeOffset(false);
        getCameraHeightOffset(false);

        // TextViews must be changed on the UI thread, so the text update is posted there.
        runOnUiThread(() -> updateInfoText(altitude, accuracy));

        lastUpdateTime = now;
    }

    @Override
    public void onOrientationChanged(GeoSensorTracker sensorTracker) {
        super.onOrientationChanged(sensorTracker);
        onLocationUpdate(sensorTracker);
    }

    @Override
    public void onLocationChanged(GeoSensorTracker sensorTracker) {
        super.onLocationChanged(sensorTracker);
        onLocationUpdate(sensorTracker);
    }

    @Override public void onAccuracyChanged(GeoSensorTracker sensorTracker) {
        super.onAccuracyChanged(sensorTracker);
        onLocationUpdate(sensorTracker);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ar);

        // Stays ARCoord.MIN when no Conversation was registered for this class.
        Vector2 location = ARCoord.MIN;

        // The registry key is this activity's class name.
        Conversation conversation = (Conversation) EntityRegistry.getInstance().takeEntry(this.getClass().getName());
        if (conversation != null) {
            overlays = new ArrayList<>(conversation.getMessages());
            nodes = new ArrayList<>(conversation.getAttachments());
            screenItems = new ArrayList<>(conversation.getPending());

            // update initial location
            var langPoint = conversation.author;

            // The author's coordinate is converted into model space and becomes the camera's
            // starting location.
            location = ProjectionTransformer.getSharedInstance().getModelCoordinate(langPoint);
        }

        // load north arrow
        baseModel = ObjectModel.load(this, "NorthArrow");

        // screen view
        arView = findViewById(R.id.arView);
        screenView = findViewById(R.id.arScreenView);

        // setup projection matrix
        setupFov();
        // setupFov runs first, so the camera setup uses the field of view it prepared.
        setupCamera(location, 0.5f, 100000000.0f, new MutableVector2(1.7f, 500.0f), 1.0f, true);

        bindControlButtons();
        bindInfoViews();
        bindHouseButtons();

        // start location tracking
        startSensors();

        // update all model, overlay and screen items
        updateModelPositions();

        // back button
        var buttonView = findViewById(R.id.backButton);
        buttonView.setOnClickListener(view -> onBackClick(view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // disable orientation listener
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }
}
