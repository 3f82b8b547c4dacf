/*
 * Bridges the app's location interface to Android. Location fixes come from
 * AndroidLocationService, which this class binds and drives through the service's Client binder.
 * Compass headings come from the accelerometer and magnetometer. startUpdates binds the service if
 * needed; once connected, the service's updates are forwarded into a replaying stream, and the
 * newest fix is kept for magnetic declination. Heading sensors are registered only while at least
 * one subscriber exists. stopUpdates stops tracking, unbinds and drops the forwarding
 * subscription.
 */
package org.welvavio.mobile.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class AndroidLocationAdapter implements NativeLocationAdapter {
    private Context context;
    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private int currentInterval;
    private boolean currentlyPersistent;
    /**
     * Replays the latest update to new subscribers. It is replaced with a fresh stream after a
     * start failure, so callers must fetch getUpdates again to keep receiving.
     */
    private BehaviorSubject<AdapterUpdate> subject = createStream();
    private final PublishSubject<HeadingState> headingSubject = PublishSubject.create();
    /**
     * Forwarding subscription to the service's stream; at most one is kept, and it is disposed
     * before a new one is made.
     */
    private Disposable updateSubscription;

    public AndroidLocationAdapter(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public boolean hasGps() {
        // Reports whether the GPS provider is switched on, not just whether the hardware exists; a
        // missing location manager counts as no GPS.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean hasCompass() {
        // Both sensors are needed because the heading is computed from gravity and magnetic
        // readings together.
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    @Override
    public void startUpdates(int intervalMs, boolean usingBackgroundTasks) {
        Log.i("AndroidLocation", "Start getting location updates, interval "+intervalMs);
        // Stored before binding because the connection callback reads them to start tracking once
        // the service arrives.
        currentInterval = intervalMs;
        currentlyPersistent = usingBackgroundTasks;

        // Use this as a way to request the service to start up if it hasn't for some reason
        if(androidService == null) {
            // Not yet connected: bind and let onServiceConnected start tracking; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent service = new Intent(context, AndroidLocationService.class);
            if(context.bindService(service, onServiceConnected, Context.BIND_AUTO_CREATE)) {
                // isBound is set only when binding succeeds, so stopUpdates unbinds only a
                // connection it actually made.
                isBound = true;
            }
        } else {
            safeStartTracking();
        }
    }

    private void safeStartTracking() {
        try {
            // A failure here, such as the service rethrowing a missing-permission
            // SecurityException, tears tracking down, ends current subscribers with the error and
            // installs a new stream that begins in the searching state.
            androidService.startTracking(currentInterval, currentlyPersistent);
        } catch(Exception e) {
            stopUpdates();
            subject.onError(e);
            subject = createStream();
        }
    }

    private BehaviorSubject<AdapterUpdate> createStream() {
          // The default item has no location and searching set, so every new subscriber
          // immediately learns that no fix is available yet.
          return BehaviorSubject.createDefault(new AdapterUpdate(null, true, System.currentTimeMillis()));
    }

    private boolean isBound = false;

    @Override
    public void stopUpdates() {
        // Clearing androidService makes the next startUpdates bind again instead of calling a
        // stale client.
        if(androidService != null) {
            androidService.stopTracking();
            androidService = null;
        }
        if(isBound) {
            context.unbindService(onServiceConnected);
            isBound = false;
        }
        dropUpdateSubscription();
    }

    private void dropUpdateSubscription() {
        if(updateSubscription != null) {
            updateSubscription.dispose();
            updateSubscription = null;
        }
    }

    @Override
    public Observable<AdapterUpdate> getUpdates() {
        return subject;
    }

    private final SensorEventListener sensorHandler = new SensorEventListener() {
        // Latest raw accelerometer and magnetometer readings; each event replaces one of them, and
        // both feed every rotation-matrix computation.
        float[] gData = new float[3];
        float[] mData = new float[3];
        // 4x4: remapCoordinateSystem remaps a 4x4 matrix in place through a copy, but writes a
        // 3x3 one over the values that it still has to read.
        float[] rMat = new float[16];
        float[] iMat = new float[9];
        float[] orientation = new float[3];
        long lastTime = 0;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            lastTime = System.currentTimeMillis();
            switch(event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Copied so the stored reading does not change if the framework reuses the
                    // event's array.
                    mData = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    gData = event.values.clone();
                    break;
                default:
                    return;
            }

            // Declination needs a position, so no heading is produced until the service has
            // delivered a fix; a later searching update with a null location stops headings again.
            if(androidLocation == null) return;

            if(SensorManager.getRotationMatrix(rMat, iMat, gData, mData)) {
                // Gravity mostly along the device's z axis means it lies flat, and the axes are
                // then remapped for the display rotation. Otherwise the upright X,Z remap makes
                // the heading follow where the back of the device points.
                boolean flat = Math.abs(gData[2]) > Math.abs(gData[0]) && Math.abs(gData[2]) > Math.abs(gData[1]);
                int rotation = AndroidLocationAdapter.this.windowManager.getDefaultDisplay().getRotation();
                int axisX, axisY;
                if(flat) {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            axisX = SensorManager.AXIS_X;
                            axisY = SensorManager.AXIS_Y;
                            break;
                        case Surface.ROTATION_90:
                            axisX = SensorManager.AXIS_Y;
                            axisY = SensorManager.AXIS_MINUS_X;
                            break;
                        case Surface.ROTATION_180:
                            axisX = SensorManager.AXIS_MINUS_X;
                            axisY = SensorManager.AXIS_MINUS_Y;
                            break;
                        case Surface.ROTATION_270:
                            axisX = SensorManager.AXIS_MINUS_Y;
                            axisY = SensorManager.AXIS_X;
                            break;
                        default:
                            //unknown device is not rotated
                            axisX = SensorManager.AXIS_X;
                            axisY = SensorManager.AXIS_Y;

                    }
                } else {
                    axisX = SensorManager.AXIS_X;
                    axisY = SensorManager.AXIS_Z;
                }

                SensorManager.remapCoordinateSystem(rMat, axisX, axisY, rMat);
                // Elevation defaults to 0 when the fix has none; the field model gives declination
                // in degrees, east of true north being positive.
                GeomagneticField field = new GeomagneticField((float) androidLocation.latitude, (float) androidLocation.longitude, androidLocation.elevation == null ? 0.0f : androidLocation.elevation.floatValue(), androidLocation.time);
                float declination = field.getDeclination();
                // Azimuth from getOrientation is in radians from magnetic north; converting it to
                // degrees and adding declination gives degrees from true north.
                double val = Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0]) + declination;
                // Adding 360 before truncating and taking the remainder maps the result to 0..359.
                // For example, an azimuth of -30 with declination 2 gives -28, then 332; 350 plus
                // 15 gives 725, then 5.
                int z = (int) (val + 360.0) % 360;
                headingSubject.onNext(new HeadingState(z, System.currentTimeMillis()));
            }
        }
    };

    @Override
    public Observable<HeadingState> getHeadingUpdates() {
        // Consecutive equal degree values are dropped. Subscriptions are reference-counted: the
        // first subscriber registers both sensors and the last dispose unregisters them. Inside
        // these lambdas 'this' is the adapter, so all returned chains share one lock and one
        // count.
        return headingSubject.distinctUntilChanged((headingState, headingState2) -> headingState.value == headingState2.value)
            .doOnSubscribe(disposable -> {
                boolean needsRegistration;
                synchronized (this) {
                    needsRegistration = headingSubscribers == 0;
                    headingSubscribers++;
                }
                if (needsRegistration) {
                    sensorManager.registerListener(sensorHandler, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                    sensorManager.registerListener(sensorHandler, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
                }
            })
            .doOnDispose(() -> {
                boolean needsCleanUp;
                synchronized (this) {
                    headingSubscribers--;
                    needsCleanUp = headingSubscribers == 0;
                }
                if (needsCleanUp) {
                    sensorManager.unregisterListener(sensorHandler);
                }
            });
    }

    private int headingSubscribers = 0;

    @Override
    public void requestUpdateInterval(int intervalMs) {
        // Restarts only on a real change and keeps the current background setting; an equal
        // interval does nothing.
        if(intervalMs != currentInterval)
            startUpdates(intervalMs, currentlyPersistent);
    }

    @Override
    public int getInterval() {
        return currentInterval;
    }

    private AndroidLocationService.Client androidService;
    /**
     * Newest fix from the service, read by the sensor handler for declination; null until a fix
     * arrives.
     */
    private LocationPoint androidLocation;

    private final ServiceConnection onServiceConnected = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            System.out.println("AndroidLocationService called back to AndroidLocationAdapter");
            // The cast works because the service returns its Client binder to same-process binds.
            androidService = (AndroidLocationService.Client) service;
            // Any earlier forwarding subscription is disposed, so a reconnection does not forward
            // each update twice.
            dropUpdateSubscription();
            updateSubscription = androidService.getUpdates().subscribe(adapterUpdate -> {
                androidLocation = adapterUpdate.location;
                subject.onNext(adapterUpdate);
            });
            // Tracking starts only once a positive interval has been requested; with interval 0
            // the bind just connects.
            if(currentInterval > 0) {
                safeStartTracking();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println("AndroidLocationService disconnected from AndroidLocationAdapter");
            // Only the client and the forwarding are cleared; a later startUpdates then binds
            // again.
            androidService = null;
            dropUpdateSubscription();
        }
    };
}
