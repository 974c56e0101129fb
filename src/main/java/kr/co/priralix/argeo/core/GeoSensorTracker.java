/*
 * Gathers device orientation, gravity, magnetometer accuracy and location, and hands them to
 * registered listeners. initialize must run first to store the managers and choose a provider;
 * startUpdates then registers the rotation-vector, gravity and magnetic sensors plus location
 * updates. Rotation-vector events are turned into pitch, roll and a declination-corrected heading,
 * using a GeomagneticField rebuilt on each accepted location. Once applyTranslation has fixed an
 * anchor, later locations come from the anchor plus local translations instead of the location
 * provider.
 */
package kr.co.priralix.argeo.core;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import util.MathUtils;

import app.math.MutableVector3;
import app.math.Vector2;
import app.math.Vector3;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GeoSensorTracker {

    public final String TAG = GeoSensorTracker.class.getName();
    /**
     * Minimum time between location updates passed to requestLocationUpdates (1000 ms, with a 1 m
     * minimum distance).
     */
    private static final long MIN_UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * A passive last-known fix older than this (30 minutes) is ignored at start, so a
     * 45-minute-old fix is not used.
     */
    private static final long MAX_LAST_LOCATION_AGE_MS = TimeUnit.MINUTES.toMillis(30);
    private SensorManager sensorManager;
    private LocationManager locationManager;
    /**
     * Fixes that report an accuracy radius above 70 m are rejected by isAccurate.
     */
    private final float maxAccuracy;
    private final float filterRadius;
    private final float resetDistance;
    private float azimuth;
    private float pitch;
    private float roll;

    private float trueHeading;
    private float headingOffset = 0;
    /**
     * Current location handed to listeners: the provider fix while unanchored, and the
     * anchor-translated location once anchored.
     */
    private Location location;
    private Anchor anchor;
    /**
     * Most recent fix that passed isAccurate. It becomes the anchor on the first applyTranslation
     * call.
     */
    private Location lastAcceptedLocation;
    private String bestProvider;

    private float[] rotationMatrixFromVector;
    private final float[] rotationMatrix;
    private final float[] orientation;
    private final MutableVector3 gravity;

    /**
     * LinkedHashSet, so listeners are notified in registration order and adding the same listener
     * twice has no effect.
     */
    private Set<SensorListener> listeners;

    private boolean started;

    private static GeoSensorTracker instance;

    /**
     * Lazily creates one shared instance; synchronized, so concurrent first calls cannot create
     * two.
     */
    public static synchronized GeoSensorTracker getInstance() {
        if (instance == null) {
            instance = new GeoSensorTracker();
        }
        return instance;
    }

    public MutableVector3 getGravity() {
        return gravity;
    }

    public Location getLocation() {
        return location;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getHeading() {
        // Java's % keeps the sign of the dividend, so a heading of -30 stays -30 and 390 becomes
        // 30.
        return (headingOffset + trueHeading) % 360;
    }

    public float getAzimuth() {
        return azimuth;
    }

    private float applyDeclination(float heading) {
        // Before any location is known there is no field, and the heading is returned uncorrected.
        if (geomagneticField != null) {
            heading = heading + geomagneticField.getDeclination();
        }
        return heading;
    }

    public interface SensorListener {

        void onAccuracyChanged(GeoSensorTracker tracker);

        void onLocationChanged(GeoSensorTracker tracker);

        void onGravityChanged(GeoSensorTracker tracker);

        void onOrientationChanged(GeoSensorTracker tracker);
    }

    /**
     * Anchor requires a valid location so it can convert between local and global coordinates.
     */
    static class Anchor {

        /**
         * valid is true only between set and reset. While it is true, provider fixes no longer
         * replace location.
         */
        boolean valid;
        Location location;
        float bearing;

        Anchor() {
            reset();
        }

        void set(Location location, float bearing) {
            this.location = location;
            this.bearing = bearing;
            valid = true;
        }

        void reset() {
            valid = false;
            location = null;
            bearing = 0;
        }
    }

    GeoSensorTracker() {
        maxAccuracy = 70;
        filterRadius = 10;
        resetDistance = 5000;

        anchor = new Anchor();
        rotationMatrixFromVector = new float[16];
        rotationMatrix = new float[16];
        // getOrientation fills the first three entries: azimuth, pitch and roll in radians.
        orientation = new float[3 * 3];
        gravity = new MutableVector3(0, 0, 0);
        listeners = new LinkedHashSet<>();
        // no accuracy reported yet
        accuracyStatus = -1;
    }

    public void initialize(SensorManager sensorManager, LocationManager locationManager) {
        this.sensorManager = sensorManager;
        this.locationManager = locationManager;
        // Asks for a fine-accuracy provider without bearing or speed. Because enabledOnly is true,
        // bestProvider is null when no matching provider is enabled, and startUpdates then falls
        // back to network plus GPS.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);

        bestProvider = this.locationManager.getBestProvider(criteria, true);
    }

    /**
     * Does nothing while started. The best provider is used alone only when requested and
     * available; otherwise both network and GPS updates are requested. started is set once the
     * sensors are registered, so after a SecurityException stopUpdates still removes them and any
     * location request made.
     */
    public void startUpdates(boolean getLocationUpdate) {

        if (!started) {
            // The rotation vector drives pitch, roll and heading, and gravity is forwarded as is.
            // The magnetic field sensor is registered only so its accuracy can be read.
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_GAME); //getRotataion

            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                    SensorManager.SENSOR_DELAY_GAME); //getGravity

            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_GAME); //sensor accuracy status
            started = true;

            try {
                // Seeds location from the passive provider so listeners can act before the first
                // live fix. This path sends no notifyLocationChanged.
                Location lastKnownLocation =
                        locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (lastKnownLocation != null
                        && ((System.currentTimeMillis() - lastKnownLocation.getTime())
                        < MAX_LAST_LOCATION_AGE_MS)) {
                    location = lastKnownLocation;
                    updateGeomagneticField();
                }

                // Updates are delivered on the main looper, so locationListener runs on the main
                // thread.
                if (getLocationUpdate && bestProvider != null) {
                    locationManager.requestLocationUpdates(bestProvider,
                            MIN_UPDATE_INTERVAL_MS, 1, locationListener, Looper.getMainLooper());
                }
                else {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_UPDATE_INTERVAL_MS, 1, locationListener, Looper.getMainLooper());

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_UPDATE_INTERVAL_MS, 1, locationListener, Looper.getMainLooper());
                }
            } catch (SecurityException ex) {
                Log.e(getClass().getSimpleName(), "Failed to start : " + ex.getMessage());
            }

        }
    }

    public void stopUpdates() {
        if (started) {
            // Unregistering by listener removes all three sensor registrations at once.
            sensorManager.unregisterListener(sensorListener);
            locationManager.removeUpdates(locationListener);
            started = false;
        }
    }

    public void resetAnchor() {
        // After a reset, accurate fixes update location again, and the next applyTranslation
        // creates a new anchor.
        if (anchor.valid) {
            anchor.reset();
        }
    }

    public void addListener(SensorListener listener) {
        listeners.add(listener);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Every rotation-vector event recomputes the orientation and notifies listeners, at
            // the game sensor rate.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                // Pitch is negated so that tilting the device up gives a positive value.
                pitch = -(float) Math.toDegrees(orientation[1]); // x, up-down
                roll = (float) Math.toDegrees(orientation[2]); // y, left-right
                trueHeading = (float) Math.toDegrees(orientation[0]);
                trueHeading = applyDeclination(trueHeading);
                // Azimuth runs the opposite way to the heading: with MathUtils.mod leaving 90
                // unchanged, a heading of 90 gives 270.
                azimuth = 360.0f - (MathUtils.mod(trueHeading, 360.0f) + 0) ;
                notifyOrientationChanged();

            }
            else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                gravity.x = event.values[0];
                gravity.y = event.values[1];
                gravity.z = event.values[2];
                notifyGravityChanged();
            }
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // accuracyStatus is -1 until the first accuracy report, so the first magnetic
                // reading seeds the accuracy. After that, only onAccuracyChanged callbacks change
                // it.
                if (accuracyStatus < 0) {
                    onAccuracyChanged(event.sensor, event.accuracy);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // accurate is true when the reported status is below SENSOR_STATUS_ACCURACY_HIGH;
                // for example, SENSOR_STATUS_ACCURACY_MEDIUM gives true.
                accurate = (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                accuracyStatus = accuracy;
                notifyAccuracyChanged();
            }
        }

    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            // An accurate fix is always recorded for future anchoring, but it replaces location
            // and notifies listeners only while no anchor is set.
            if (isAccurate(newLocation)) {
                lastAcceptedLocation = newLocation;
                if (!anchor.valid) {
                    location = newLocation;
                    updateGeomagneticField();
                    notifyLocationChanged();
                }

            } else if (location == null) {
                // An inaccurate fix is still used when nothing else is known, so listeners get a
                // first position. Later inaccurate fixes are dropped.
                logLocation(newLocation, true, "Need location at first");
                location = newLocation;
                updateGeomagneticField();
                notifyLocationChanged();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private boolean isAccurate(Location location) {
        // A fix with no accuracy counts as accurate. A radius of exactly 70 m passes and 85 m
        // fails.
        if (location.hasAccuracy() && (location.getAccuracy() > maxAccuracy)) {
            logLocation(location, false, "Over max accuracy");
            return false;
        }
        return true;
    }

    private void logLocation(Location location, boolean accepted, String message) {
        Log.d(TAG, String.format("(lat, lon, accuracy, accepted, message) = (%f, %f, %f, %s, %s)",
                location.getLatitude(), location.getLongitude(), location.getAccuracy(), (accepted ? "YES" : "NO"), message));
    }
    private void notifyLocationChanged() {
        for (SensorListener listener : listeners) {
            listener.onLocationChanged(this);
        }
    }

    private void notifyGravityChanged() {
        for (SensorListener listener : listeners) {
            listener.onGravityChanged(this);
        }
    }

    private void notifyOrientationChanged() {
        for (SensorListener listener : listeners) {
            listener.onOrientationChanged(this);
        }
    }

    private void notifyAccuracyChanged() {
        for (SensorListener listener : listeners) {
            listener.onAccuracyChanged(this);
        }
    }

    private GeomagneticField geomagneticField;

    private boolean accurate;

    private int accuracyStatus;

    private void updateGeomagneticField() {
        // The fix's own time is passed to the field model. location must be non-null here, which
        // every caller ensures.
        geomagneticField = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(), location.getTime());
    }

    void applyTranslation(float x, float y, float z) {
        Log.d(TAG, String.format("Translation = (%.1f, %.1f, %.1f)", x, y, z));

        // Each call offsets from the anchor's fixed location, not from the previous result, so
        // translations are absolute relative to the anchor.
        if (anchor.valid) {
            // Reorders the local axes: y becomes the vertical component and -z the second
            // horizontal one. The horizontal pair is then rotated by the negative anchor bearing.
            Vector3 vec = new Vector3(x, -z, y);
            Vector3 translated = Vector3.rotateZ(vec, -anchor.bearing);
            Location location = anchor.location;
            ProjectionTransformer transformer = ProjectionTransformer.getSharedInstance();
            Vector2 mercPos = new Vector2((float) location.getLongitude(), (float) location.getLatitude());
            // forward and inverse convert in place between longitude/latitude and
            // ProjectionTransformer's projected coordinates. The rotated offsets are added in
            // projected units.
            transformer.forward(mercPos);
            float altitude = (float) location.getAltitude() + translated.z;
            Vector2 translatedPos = new Vector2(mercPos.x + translated.x, mercPos.y + translated.y);
            transformer.inverse(translatedPos);
            Location translatedLocation = new Location("arcore.pose.translation");
            translatedLocation.setLongitude(translatedPos.x);
            translatedLocation.setLatitude(translatedPos.y);
            translatedLocation.setTime(System.currentTimeMillis());
            translatedLocation.setAltitude(altitude);
            // The translated fix keeps the anchor's accuracy and is stamped with the current time.
            translatedLocation.setAccuracy(location.getAccuracy());
            this.location = translatedLocation;
            notifyLocationChanged();
        } else if (lastAcceptedLocation != null) {
            // The first call with an accepted fix only sets the anchor, with the current heading
            // as bearing. It does not change location or notify.
            anchor.set(lastAcceptedLocation, getHeading());
        }
    }
}
