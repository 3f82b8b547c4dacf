package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.welvavio.common.model.Shape;
import org.welvavio.common.model.UserTrack;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.R;
import org.welvavio.mobile.location.TrackRecorder;

import stub.upstream.Store;

/**
 * The location jobs of MainActivity: the page's location actions through MainPresenterLocationHandler
 * and the app's location service, fed by Robolectric's GPS provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
public class MainLocationTest {

    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    @Test
    public void followMyPositionAfterThePermissionIsGranted() throws Exception {
        MainActivity main = signIn();
        // Passing false leaves the location permission ungranted, so the follow action has to ask
        // for it first.
        enableGps(false);
        SensorManager compass = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered here so the heading check later in the test has an
        // accelerometer and a magnetometer to feed.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(compass).addSensor(accelerometer);
        shadowOf(compass).addSensor(magnetometer);
        page(main, "location/follow-location", "{\"continuous\":true}");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The shadow application is granted the permissions as well, so the app's own permission
        // checks agree with the result passed below.
        grantLocation();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The page gets the position as longitude, latitude, then altitude, and the altitude of
        // 2000 comes from gpsFix.
        gpsUntil(39.0, -120.0, "my position on the map", () -> ran(main, "appInterface.followTaskUpdate(true,", "'fresh',[-120.0,39.0,2000.0,"));
        // Following keeps the screen on, and the flag is already set once the first fix has
        // reached the page.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Lying flat with its top to magnetic north, turned to landscape anticlockwise: the top of
        // the screen is the device's right-hand edge, which faces magnetic east.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The page is expected to get a heading against true north, so magnetic east (90) is
        // shifted by the local declination, computed for the same place and the current time.
        float declination = new GeomagneticField(39f, -120f, 2000f, System.currentTimeMillis()).getDeclination();
        // The cast truncates, so a declination of 13.6 gives 103, and the check below accepts 103
        // or 104.
        int east = (int) (90 + declination);
        // The events are sent again on every pass with a current timestamp, until a heading
        // reaches the page.
        idleUntil("the heading of the top of the screen", () -> {
            for (Sensor sensor : new Sensor[] {accelerometer, magnetometer}) {
                // Gravity along the device's z axis means it is lying face up, and the field along
                // its y axis, pointing into the ground, puts magnetic north at its top.
                float[] values = sensor == accelerometer ? new float[] {0f, 0f, 9.81f} : new float[] {0f, 22f, -42f};
                shadowOf(compass).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            }
            // The heading is the last argument of followTaskUpdate, hence the closing parenthesis
            // in the fragment.
            return ran(main, "appInterface.followTaskUpdate(true,", "," + east + ")") || ran(main, "appInterface.followTaskUpdate(true,", "," + (east + 1) + ")");
        });

        page(main, "location/follow-location/stop", "{}");
        // Stopping clears the keep-screen-on flag set when following started.
        idleUntil("following to stop", () -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertRan(main, "appInterface.followTaskStop()");
    }

    @Test
    public void createAMarkerAtMyPosition() throws Exception {
        MainActivity main = signIn();
        // Here the permission is granted up front, so no permission request comes between the
        // action and the search for a fix.
        enableGps(true);
        page(main, "location/create-marker", "{}");
        // The waiting dialog appears before any fix has been delivered.
        idleUntil("the search for a fix", () -> dialog() != null && dialog().findViewById(R.id.waiting_message) != null);
        assertEquals("Getting Location ...", ((TextView) dialog().findViewById(R.id.waiting_message)).getText().toString());
        gpsUntil(39.0005, -120.0005, "the marker dialog in the page", () -> ran(main, "appInterface.startCreateMarkerDialog([-120.0005,39.0005,2000.0,"));
    }

    @Test
    public void recordATrackAndSaveIt() throws Exception {
        MainActivity main = signIn();
        String map = MainActivityTest.saveDraftAsMap(main, "Walks");
        enableGps(true);
        // Each of the three fixes below is about 111 m north of the one before it (0.001 degrees
        // of latitude), and all three are expected in the saved track.
        mobileApp().getComponents().get(MobileSettingsProvider.class).getLocation().setRecordingLevel("highest");
        page(main, "recording/change", "{\"map\":\"" + map + "\",\"name\":\"Evening walk\",\"color\":\"#0000FF\",\"show\":true}");
        for (double lat : new double[] {39.25, 39.251, 39.252}) {
            // Fixes at a latitude are sent until that latitude shows up in the recovery entry, so
            // the points are recorded one after another in this order.
            gpsUntil(lat, -120.5, "the point " + lat + " in the recovery entry", () -> recovery().contains("[-120.5," + lat + ","));
        }
        assertTrue(recovery().contains("\"name\":\"Evening walk\""));
        assertTrue(ran(main, "appInterface.recordingUpdate({\"map\":\"" + map + "\",\"name\":\"Evening walk\",\"color\":\"#0000FF\",\"show\":true},{"));

        page(main, "recording/stop", "{\"save\":true}");
        assertRan(main, "appInterface.recordingStopped()");
        // Stopping with save removes the recovery entry once the track has been written.
        idleUntil("the recovery entry to clear", () -> setting(TrackRecorder.RECOVER_TRACK_KEY) == null);
        List<Shape> lines = withDao(dao -> dao.getMapObjects(Shape.class, map));
        assertEquals("Evening walk", lines.get(0).getLabel());
        // Each coordinate pair here puts latitude first, unlike the scripts sent to the page.
        double[][] points = lines.get(0).getWay().getLatLngCoordinates();
        assertEquals(39.25, points[0][0], 1e-9);
        assertEquals(39.252, points[points.length - 1][0], 1e-9);
        List<UserTrack> tracks = withDao(dao -> dao.getAccountObjects(UserTrack.class));
        assertTrue(tracks.stream().anyMatch(t -> "Evening walk".equals(t.getTitle())));
        Store store = upstream().getStore();
        idleUntil("the account track upstream", () -> {
            synchronized (store) {
                return store.objects.values().stream().anyMatch(i -> "UserTrack".equals(i.type)
                        && Store.TEST_ACCOUNT.equals(i.accountId) && i.feature.toString().contains("Evening walk"));
            }
        });
    }

    @Test
    public void navigateAlongARouteToItsEnd() throws Exception {
        MainActivity main = signIn();
        enableGps(true);
        String route = "{\"target\":{\"type\":\"Feature\",\"id\":\"R1\",\"properties\":{\"title\":\"Ridge route\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-120.0,39.0],[-120.0,39.005],[-120.0,39.01]]}},\"reverse\":false}";
        page(main, "navigation/start", route);
        // No compass sensors are registered yet, so this first start is refused with an alert.
        assertAlert("Unable to navigate on devices without compasses");

        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // The same route is sent again now that both sensors exist.
        page(main, "navigation/start", route);
        gpsUntil(39.0, -120.0, "the route in the page", () -> ran(main, "appInterface.navigationUpdate('Ridge route', "));
        // A fix at the route's last vertex brings up the arrival alert, after which navigation
        // stops.
        gpsUntil(39.01, -120.0, "the arrival", () -> alertShown("You have arrived. Navigation will stop"));
        idleUntil("navigation to stop", () -> ran(main, "appInterface.navigationStopped()"));
    }

    @Test
    public void shareMyLivePositionWithTheTeam() throws Exception {
        MainActivity main = signIn();
        enableGps(false);
        // The permission is not granted yet, so this start triggers a permission request.
        page(main, "location-sharing/start", "{\"name\":\"Tester\",\"color\":\"#00FF00\",\"recipients\":[\"" + Store.TEAM_GROUP + "\"]}");
        // Sharing starts once the asked-for location permission is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        grantLocation();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only the name and color are kept as defaults; the recipients are not stored in this
        // setting.
        assertEquals("{\"name\":\"Tester\",\"color\":\"#00FF00\"}", setting("location_sharing_defaults"));
        Store store = upstream().getStore();
        gpsUntil(39.0, -120.0, "the position upstream", () -> {
            synchronized (store) {
                return store.positions.values().stream().anyMatch(p -> "Tester".equals(p.name)
                        && p.location.get(0).getAsDouble() == -120.0 && p.location.get(1).getAsDouble() == 39.0);
            }
        });
        idleUntil("sharing in the page", () -> ran(main, "appInterface.sharingStarted('Tester', '#00FF00', [\"" + Store.TEAM_GROUP + "\"])"));
        page(main, "location-sharing/stop", "{}");
        idleUntil("sharing to stop", () -> ran(main, "appInterface.sharingStopped()"));
    }

    @Test
    public void compassAndDisplaySettingsReachThePage() throws Exception {
        MainActivity main = signIn();
        MobileSettingsProvider settings = mobileApp().getComponents().get(MobileSettingsProvider.class);
        settings.getLocation().setNorthReference("magnetic");
        // Changing the setting alone reaches the page, with no page action needed; the heading
        // value is read back from the settings.
        idleUntil("the compass settings", () -> ran(main, "appInterface.applyCompassSettings('" + settings.getLocation().getShowHeading() + "', 'magnetic');"));
        settings.setDisplay("{\"darklayers\":true,\"units\":\"metric\"}");
        // The display settings are passed on as a raw JSON argument inside the dispatch call.
        idleUntil("the display settings", () -> ran(main, "org.welvavio.MobileMapUI.dispatch(\"browser_settings:apply\", " + settings.getDisplay() + ");"));
        assertTrue(settings.getDisplay().contains("metric"));
    }

    /** Whether the app ran a script in the page holding all the fragments. */
    static boolean ran(MainActivity main, String... fragments) {
        // Every fragment must appear in the same script; fragments spread over different scripts
        // do not count. With no fragments, allMatch holds, so the method returns true as soon as
        // any script has run.
        for (String script : scripts(main)) {
            if (Arrays.stream(fragments).allMatch(script::contains)) return true;
        }
        return false;
    }

    /**
     * A missing entry becomes an empty string, so the contains checks simply fail while waiting
     * instead of throwing.
     */
    static String recovery() {
        String entry = setting(TrackRecorder.RECOVER_TRACK_KEY);
        return entry == null ? "" : entry;
    }
}
