/*
 * Feeds a rotation vector, a gravity reading and a GPS fix through Robolectric's sensor and
 * location shadows into the process-wide GeoSensorTracker. It checks that a registered listener
 * hears each kind of change. The main looper is idled before stopUpdates so that anything posted
 * to it runs, and the collected calls are checked only afterwards.
 */
package kr.co.priralix.argeo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.math.MutableVector3;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GeoSensorTrackerTest {

    @Test
    public void rotationGravityAndLocationEventsReachTheListener() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(gravity);
        // Each callback appends a label, with the value it read back from the tracker, so the
        // assertions check both that an event arrived and what it carried.
        List<String> calls = new ArrayList<>();
        GeoSensorTracker tracker = GeoSensorTracker.getInstance();
        // the tracker is one per process: an AR screen of an earlier test may still hold it
        tracker.stopUpdates();
        tracker.initialize(sensors, locations);
        tracker.startUpdates(false);
        tracker.addListener(new GeoSensorTracker.SensorListener() {
            public void onAccuracyChanged(GeoSensorTracker t) { calls.add("accuracy"); }
            public void onLocationChanged(GeoSensorTracker t) { calls.add("location " + t.getLocation().getLatitude()); }
            public void onGravityChanged(GeoSensorTracker t) { calls.add("gravity " + t.getGravity().z); }
            public void onOrientationChanged(GeoSensorTracker t) { calls.add("orientation"); }
        });

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0.7071068f, 0, 0, 0.7071068f}).setTimestamp(1).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{0, 9.81f, 0.3f}).setTimestamp(2).build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.49);
        fix.setLongitude(127.49);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        tracker.stopUpdates();

        // Each assertion uses the whole call list as its message, so a failure shows which events
        // did arrive.
        assertTrue(calls.toString(), calls.contains("orientation"));
        assertTrue(calls.toString(), calls.contains("gravity 0.3"));
        assertTrue(calls.toString(), calls.contains("location 37.49"));
        // The shared zero vector must still be zero after the tracker ran.
        assertEquals(0f, MutableVector3.ZERO.z, 0f);
    }
}
