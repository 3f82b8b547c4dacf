package org.welvavio.mobile.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.Formatting;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.location.AndroidLocationService;
import org.welvavio.mobile.location.LocationPoint;
import org.welvavio.mobile.location.LocationService;
import org.welvavio.mobile.location.NativeLocationAdapter;

/**
 * Read-only view of the app's location service: whether a GPS and a compass are present, whether
 * the location service is tracking and since when, the latest fixes and the compass heading. It
 * binds to AndroidLocationService without creating it, so it starts nothing itself; a service
 * that is not running shows as not tracking.
 */
public class GpsDiagnosticActivity extends AppCompatActivity {
    private static final int MAX_FIXES = 10;
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final LinkedList<String> fixes = new LinkedList<>();
    private AndroidLocationService.Client client;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof AndroidLocationService.Client)) {
                return;
            }
            client = (AndroidLocationService.Client) service;
            showTracking();
            subscriptions.add(client.getUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(update -> {
                addFix(update);
                showTracking();
            }));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            client = null;
            showTracking();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_diagnostic);
        showTracking();
        bound = bindService(new Intent(this, AndroidLocationService.class), connection, 0);
        ((CTApplication) getApplication()).boot(AndroidSchedulers.mainThread(), app -> {
            if (isDestroyed()) {
                return;
            }
            LocationService locationService = app.getComponents().get(LocationService.class);
            setText(R.id.gps_present, getString(locationService.hasGps() ? R.string.gps_yes : R.string.gps_no));
            setText(R.id.compass_present, getString(locationService.hasCompass() ? R.string.gps_yes : R.string.gps_no));
            subscriptions.add(locationService.getHeadingUpdates().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(heading -> setText(R.id.heading, heading.value < 0 ? getString(R.string.gps_none) : heading.value + "°")));
        });
    }

    @Override
    protected void onDestroy() {
        subscriptions.dispose();
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    private void showTracking() {
        Long start = client == null ? null : client.getStartTime();
        setText(R.id.tracking, start == null ? getString(R.string.gps_not_tracking) : getString(R.string.gps_tracking_since, Formatting.fullTimeAutoYear(start)));
    }

    /**
     * Newest first; an update without a location means the service is searching for one.
     */
    private void addFix(NativeLocationAdapter.AdapterUpdate update) {
        LocationPoint p = update.location;
        String line = p == null ? Formatting.fullTimeAutoYear(update.time) + " " + getString(R.string.gps_searching)
                : getString(R.string.gps_fix, Formatting.fullTimeAutoYear(p.time), p.latitude, p.longitude, p.accuracy,
                        p.elevation == null ? "-" : String.format("%.1f m", p.elevation));
        fixes.addFirst(line);
        if (fixes.size() > MAX_FIXES) {
            fixes.removeLast();
        }
        setText(R.id.fixes, StringUtils.join(fixes, "\n"));
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
