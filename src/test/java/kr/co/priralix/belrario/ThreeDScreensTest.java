/*
 * Drives the terrain and AR screens with data fetched by TerrainDownloadTask. setUp starts
 * BackendServer, loads the secrets, grants camera and location, and records the "ACTION" extra of
 * each "ACTION.PUBLIC" local broadcast in actions, which download waits on. Each test fills a
 * Conversation before it builds the screen that uses it; the AR test first checks a failing fetch,
 * then fakes a back camera and rotation and gravity sensors. Private state of BaseARActivity,
 * ARView and BaseRenderer is read by reflection.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.util.Size;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.math.Vector2;
import app.math.Vector3;
import app.model.ModelNode;
import app.model.Renderable;
import app.model2.Conversation;
import app.model2.EntityRegistry;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import tasks.TerrainDownloadTask;
import testsupport.Waiting;

@RunWith(RobolectricTestRunner.class)
public class ThreeDScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays empty until a download finishes; each broadcast adds one entry and nothing ever clears
     * it.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The download tasks fetch over HTTP, so the server must be up before any task runs.
        BackendServer.start();
        SecretConstants.initSecrets();
        // Both screens then find camera and fine location already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("ACTION"));
            }
        }, new IntentFilter("ACTION.PUBLIC"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object screen, String name) throws Exception {
        // Only fields declared on BaseARActivity itself are found; a field declared on a subclass
        // throws NoSuchFieldException. The cast is unchecked, so a wrong T fails only where the
        // caller assigns the result.
        java.lang.reflect.Field field = kr.co.priralix.argeo.core.BaseARActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(screen);
    }

    /** A phone's back camera, as camera2 describes it. */
    private void addBackCamera() {
        // Registers camera "0" as back-facing, with two PRIVATE output sizes, 1920x1080 and
        // 1280x720.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080)).addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    /** A download for the AR screen, as MainActivity's location button starts it. */
    private static Conversation forAr(String fid) {
        Conversation conversation = new Conversation(ARActivity.class.getName());
        conversation.category = ARActivity.class.getName();
        conversation.author = new Vector2(127.4903f, 37.4899f);
        conversation.title = fid;
        // The fid serves both as the title and as the key of an extra whose value is a colour
        // string.
        conversation.putExtra(fid, "#FF4757");
        return conversation;
    }

    private Conversation download(Conversation conversation) throws Exception {
        new TerrainDownloadTask(app).execute(conversation);
        // Returns as soon as actions holds anything; since nothing clears it, a second call in the
        // same test would not wait.
        Waiting.until(() -> !actions.isEmpty());
        return conversation;
    }

    @Test
    public void theTerrainScreenFramesTheGroundAndItsFilterButtonMarksTheOverlays() throws Exception {
        Conversation terrain = new Conversation(TerrainActivity.TAG);
        terrain.category = TerrainActivity.TAG;
        terrain.title = "4183025021100120000";
        download(terrain);
        // Copies the list before the screen is built, but holds the same overlay objects, so the
        // bounding-box and selection checks see what the screen does to them.
        List<Renderable> overlays = new ArrayList<>(terrain.getMessages());

        TerrainActivity screen = Robolectric.buildActivity(TerrainActivity.class).setup().get();
        // normalized into the scene: the ground now starts at the origin, scaled down
        assertEquals(0f, overlays.get(0).getBoundingBox().getMin().x, 1e-3f);
        assertTrue(overlays.get(0).getBoundingBox().getMax().x < 1f);
        // Overlay 1 starts unselected; after one click on the filter button, overlays 0 and 1 are
        // both selected.
        assertFalse(overlays.get(1).isSelected());
        screen.findViewById(R.id.btn_filter).performClick();
        assertTrue(overlays.get(0).isSelected());
        assertTrue(overlays.get(1).isSelected());
    }

    @Test
    public void theArScreenNeedsTheGroundThenFollowsTheSensorsPlacesAHouseAndTurnsAndTiltsIt() throws Exception {
        addBackCamera();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        new TerrainDownloadTask(app).execute(forAr("4183099999100010000"));
        // This fid yields no terrain, so the task shows the failure toast; the next two checks
        // show that it also sent no action and registered nothing under ARActivity's name.
        Waiting.until(() -> "지형 정보를 불러오지 못했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(actions.isEmpty());
        assertEquals(null, EntityRegistry.getInstance().takeEntry(ARActivity.class.getName()));
        download(forAr("4183025021100120000"));
        // Built only after the good download, so the screen finds its data.
        ARActivity screen = Robolectric.buildActivity(ARActivity.class).setup().get();
        // ARCore reports this device unsupported, so the renderer opened the camera through camera2
        java.lang.reflect.Field renderer = kr.co.priralix.argeo.core.ARView.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        Object arRenderer = renderer.get(screen.findViewById(R.id.arView));
        java.lang.reflect.Field controller = kr.co.priralix.argeo.core.BaseRenderer.class.getDeclaredField("cameraController");
        controller.setAccessible(true);
        // A non-null cameraController shows the renderer took the camera2 path.
        assertNotNull(controller.get(arRenderer));

        // the phone held upright, facing north-east
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0.6532815f, 0.2705981f, 0.2705981f, 0.6532815f}).setTimestamp(1).build());
        // Runs the updates the sensor event posted; afterwards the heading text ends in "°" and
        // baseModel is set.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.degreeText)).getText().toString().endsWith("°"));
        assertNotNull(field(screen, "baseModel"));

        screen.findViewById(R.id.forest).performClick();
        List<ModelNode> nodes = field(screen, "nodes");
        // One click on the forest button places exactly one node.
        assertEquals(1, nodes.size());
        ModelNode house = nodes.get(0);
        // A copy, because house.position is the live vector that the buttons change.
        Vector3 placed = house.position.copy();
        screen.findViewById(R.id.leftRotateButton).performClick();
        // Turning changes the house's x or y, so it turns about some point other than its own
        // position.
        assertFalse(placed.x == house.position.x && placed.y == house.position.y);
        float height = house.position.z;
        screen.findViewById(R.id.upButton).performClick();
        // Each click on the up button raises z by exactly 1.
        assertEquals(height + 1, house.position.z, 1e-4f);

        // a touch lifted where it went down is a tap, a drag lifted within the second is not
        View logo = screen.findViewById(R.id.logoView);
        // A one-element array, so the lambda can change the count.
        int[] taps = {0};
        logo.setOnClickListener(view -> taps[0]++);
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_UP, 10},
                {MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 210}, {MotionEvent.ACTION_UP, 210}}) {
            // Every event has down time and event time 0, so the drag falls within the same
            // second; it moves x from 10 to 210, and only the first down/up pair counts as a tap.
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 10, 0));
        }
        assertEquals(1, taps[0]);
    }
}
