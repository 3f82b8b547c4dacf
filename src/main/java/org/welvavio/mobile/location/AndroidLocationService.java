/*
 * Runs location tracking for the adapter as a bound service. startTracking requests fixes from
 * both the fused provider and the raw GPS provider. Every accepted fix, plus a searching marker
 * whenever no location is available, goes into one PublishSubject that bound clients read through
 * the Client binder. Raw GPS fixes take precedence: fused fixes are dropped while the latest GPS
 * fix is less than a minute older than them. stopTracking removes every listener, leaves the
 * foreground state and closes the optional per-day debug log, which is written only when a marker
 * file exists in an external logs directory.
 */
package org.welvavio.mobile.location;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.CTNotificationChannel;
import org.welvavio.mobile.R;
import org.welvavio.mobile.activities.MainActivity;

public class AndroidLocationService extends Service {
    /**
     * Notification id used by startForeground; stopForeground(true) later removes the same
     * notification.
     */
    public static int NOTIFICATION_TRACKING = 100;

    /**
     * No replay: a client only sees updates emitted after it subscribes, which is why the adapter
     * forwards them into its own replaying stream.
     */
    private PublishSubject<NativeLocationAdapter.AdapterUpdate> subject = PublishSubject.create();
    /**
     * Fix time, not wall-clock time, of the latest raw GPS fix; it starts at 0, so fused fixes
     * pass until GPS reports.
     */
    private long lastGpsReport = 0;
    /**
     * Wall-clock time the current tracking session began, reported by Client.getStartTime.
     */
    private long startTime = 0;

    private Client client = new Client();
    private CTApplication app;
    private LocationCallback fusedListener;
    private LocationListener gpsListener;
    /**
     * Held as Object and cast where used, so only code behind the API-level checks names
     * GnssStatus.Callback.
     */
    private Object gnssCallback;
    private FusedLocationProviderClient locationClient;

    @Override
    public void onCreate() {
        super.onCreate();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        System.out.println("ANDROIDLOCATIONSERVICE CREATED");
        // trigger app loading
        app = (CTApplication)getApplication();
        // Notification channel setup waits for the app to finish booting on the main thread; the
        // foreground notification is posted to that channel.
        app.boot(AndroidSchedulers.mainThread(), (app) -> {
            CTNotificationChannel.setup(this);
        });

        setupDebugLogFile();
    }

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("ANDROIDLOCATIONSERVICE BOUND");
        // Cancels the timeout scheduled by onUnbind when a client binds again within its delay.
        unbindDelayHandler.removeCallbacks(unbindTimeout);
        return client;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("ANDROIDLOCATIONSERVICE UNBOUND");
        // schedule the unbind timeout ten seconds out
        unbindDelayHandler.postDelayed(unbindTimeout, 10000L);

        // The default result is false, so later binds go through onBind rather than onRebind.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private final Handler unbindDelayHandler = new Handler();
    private final Runnable unbindTimeout = () -> {};

    private void startTracking(int intervalMs, boolean usingBackgroundTasks) {
        logGps("startTracking "+intervalMs+" background? "+usingBackgroundTasks);
        // Listeners exist only between a first start and stopTracking. Repeated starts reuse them
        // and only re-issue the requests with the new interval, while startTime and the searching
        // announcement are set once per session.
        if(fusedListener == null) {
            logGps("Setting up location listeners...");
            fusedListener = new LocationCallback() {
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    if(!locationAvailability.isLocationAvailable()) {
                        Log.i("AndroidLocationSvc", "Posting location update. searching...");
                        logGps("Posting location update. searching...");
                        announceSearching();
                    } else {
                        Log.i("AndroidLocationSvc", "Location available from FusedLocationProvider");
                    }
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    for(Location l : locationResult.getLocations()) {
                        Log.d("AndroidLocationSvc", "Fused location update. "+l.getLatitude()+","+l.getLongitude()+" acc:"+l.getAccuracy()+" hd:"+l.getBearing());
                        logGps("Fused "+l.getLatitude()+","+l.getLongitude()+" acc:"+l.getAccuracy()+" hd:"+l.getBearing());
                        // Fused fixes are suppressed while raw GPS is fresh. With a GPS fix at
                        // 1,000,000 ms, a fused fix at 1,050,000 is dropped because 1,060,000 is
                        // not below it, and one at 1,070,000 is passed on.
                        if (AndroidLocationService.this.lastGpsReport + 60000L < l.getTime()) {
                            subject.onNext(new NativeLocationAdapter.AdapterUpdate(new LocationPoint(l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getTime(), l.hasAltitude() ? l.getAltitude() : null), false, System.currentTimeMillis()));
                        }
                    }
                }
            };

            gpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location l) {
                    Log.d("AndroidLocationSvc", "GPS location update. "+l.getLatitude()+","+l.getLongitude()+" acc:"+l.getAccuracy()+" hd:"+l.getBearing());
                    logGps("GPS "+l.getLatitude()+","+l.getLongitude()+" acc:"+l.getAccuracy()+" hd:"+l.getBearing());
                    subject.onNext(new NativeLocationAdapter.AdapterUpdate(new LocationPoint(l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getTime(), l.hasAltitude() ? l.getAltitude() : null), false, System.currentTimeMillis()));
                    // Recorded after publishing, using the fix's own time, so the fused filter
                    // compares two fix times.
                    AndroidLocationService.this.lastGpsReport = l.getTime();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
            // Clients see the searching state right away, before any provider reports.
            announceSearching();

            startTime = System.currentTimeMillis();
        }

        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                /** Register for GNSS satellite info so that we can log number of satellites in a fix */
                if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && gnssCallback == null) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            super.onSatelliteStatusChanged(status);
                            int count = 0;
                            for(int i = 0; i < status.getSatelliteCount(); i++) {
                                if(status.usedInFix(i)) count++;
                            }
                            Log.d("AndroidLocationSvc", "Satellites in fix: "+count+"/"+status.getSatelliteCount());
                            logGps("Satellites in fix: "+count+"/"+status.getSatelliteCount());
                        }
                    };
                    locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback);
                }
            }
            /** Start GPS tracking alongside the fused provider */
            logGps("GPS Provider enabled? "+locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minimum distance of 0 requests a fix each interval even when the device stands
                // still; a disabled GPS provider leaves only the fused provider.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0, gpsListener);
            }
        }

        /** Configure FusedLocationProvider to start tracking */
        LocationRequest request = LocationRequest.create();
        request.setInterval(intervalMs);
        // Fused fixes may arrive as often as every 500 ms when other requests run faster, even if
        // the interval is longer.
        request.setFastestInterval(500);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Log.i("AndroidLocationSvc", "(Re)starting location updates");
        // A SecurityException is logged and rethrown; the adapter catches it through the Client
        // call and errors its stream.
        try {
            locationClient.requestLocationUpdates(request, fusedListener, null);
        } catch(SecurityException e) {
            Log.e("AndroidLocationSvc", "Trying to track without permission", e);
            logGps("Failed to request location updates from Fused Provider");
            throw(e);
        }

        // Every start applies the background flag afresh: true shows the tracking notification and
        // keeps the service in the foreground, false removes it.
        if(usingBackgroundTasks) {
            startForegroundService();
        } else {
            stopForegroundService();
        }
    }

    PrintWriter logFile;
    private void setupDebugLogFile() {
        if(logFile != null) return; // won't set up a second time
        File logDir = null;
        // Logging is opt-in: only a readable, writable logs directory containing
        // capture-locations.txt is used, and if several qualify, the last one found wins.
        for(File dir : ContextCompat.getExternalFilesDirs(getApplicationContext(), "logs")) {
            if(dir == null || !dir.canRead() || !dir.canWrite()) continue;
            if((new File(dir, "capture-locations.txt")).exists()) {
                logDir = dir;
            }
        }
        if(logDir == null) return;
        SimpleDateFormat datum = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // One file per calendar day, opened in append mode so restarts on the same day add to it.
        File logFileName = new File(logDir, "locations-"+ datum.format(new Date())+".log");
        if(!logFileName.exists()) {
            try {
                // Any failure to create or open the file leaves logFile null, which turns every
                // logGps call into a no-op.
                if(!logFileName.createNewFile()) return; // no logs for you
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            logFile = new PrintWriter(new FileOutputStream(logFileName, true));
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        logGps("Started  -----------------------");
    }
    private void logGps(String line) {
        if(logFile == null) return;
        final String format = " HH:mm:ss.SSSZ";
        // Each line starts with the time of day in milliseconds plus the zone offset; the date is
        // already in the file name.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        String time = formatter.format(new Date());
        logFile.print(time);
        logFile.print("  ");
        logFile.println(line);
        // Flushed after each line so entries reach the file even if the process dies.
        logFile.flush();
    }

    private void finalizeLogFile() {
        if(logFile != null) {
            // Set to null after closing, so logging stays off until onCreate opens a file again.
            logFile.close();
            logFile = null;
        }
    }

    private void announceSearching() {
        // A null location with searching set is the no-fix signal; the adapter also uses it to
        // stop producing headings.
        subject.onNext(new NativeLocationAdapter.AdapterUpdate(null, true, System.currentTimeMillis()));
    }

    private void stopTracking() {
        logGps("Stop Tracking");
        // Each listener is removed and nulled, so calling stopTracking again, or before any start,
        // does nothing beyond the foreground and log steps.
        if (fusedListener != null) {
            locationClient.removeLocationUpdates(fusedListener);
            fusedListener = null;
        }
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) {
            if(gnssCallback != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
                    gnssCallback = null;
                }
            }
            if(gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
        }
        stopForegroundService();
        finalizeLogFile();
    }

    private void startForegroundService() {
        Log.i("caltopo.location", "start foreground");
        logGps("Start foreground service");
        Intent activityIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses a matching
        // pending intent and replaces its extras.
        PendingIntent resIntent = PendingIntent.getActivity(this, 2, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification notification = new NotificationCompat.Builder(getApplicationContext(), CTNotificationChannel.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify_location)
                .setLargeIcon(BitmapFactory.decodeResource(app.getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Tracking your location")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(resIntent)
                .build();
        startForeground(NOTIFICATION_TRACKING, notification);
    }

    private void stopForegroundService() {
        logGps("Stop foreground service");
        stopForeground(true);
    }

    /**
     * Binder handed to bound clients in the same process; it exposes the shared update stream and
     * forwards start and stop calls to the service.
     */
    public class Client extends Binder {
        public Observable<NativeLocationAdapter.AdapterUpdate> getUpdates() {
            return subject;
        }
        /**
         * Tracking means the session's listeners exist, so this turns false after stopTracking.
         */
        public boolean isTracking() { return fusedListener != null; }
        public Long getStartTime() {
            // Null when not tracking, so a finished session's start time is never reported.
            if(isTracking()) return startTime;
            return null;
        }

        public void startTracking(int intervalMs, boolean usingBackgroundTasks) {
            AndroidLocationService.this.startTracking(intervalMs, usingBackgroundTasks);
        }

        public void stopTracking() {
            AndroidLocationService.this.stopTracking();
        }
    }
}
