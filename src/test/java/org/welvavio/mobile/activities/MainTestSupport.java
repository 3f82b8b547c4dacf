package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.location.AndroidLocationService;
import org.welvavio.mobile.model.AppMenuItem;

import stub.upstream.Store;
import stub.upstream.UpstreamServer;

/**
 * What the MainActivity job tests share: the launcher start, the sign-in round trip through the
 * upstream stand-in (the test plays the browser), waiting for the app's background work, the page
 * side of the WebView bridge, dialogs and GPS fixes.
 */
final class MainTestSupport {
    private MainTestSupport() {}

    private static UpstreamServer upstream;

    /** The stand-in, started on first use on the port of the app's local-overrides.properties. */
    static UpstreamServer upstream() throws Exception {
        if (upstream == null) {
            Properties overrides = new Properties();
            try (InputStream in = app().getAssets().open("local-overrides.properties")) {
                overrides.load(in);
            }
            upstream = UpstreamServer.start(URI.create(overrides.getProperty("welvavio.upstream.server")).getPort());
        }
        return upstream;
    }

    static void stopUpstream() throws Exception {
        if (upstream != null) upstream.stop();
        upstream = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MobileApp mobileApp() {
        return ((CTApplication) app()).getApp();
    }

    /**
     * Runs the main looper, with its clock moving as real time does, until done holds (background
     * work posts its results there).
     */
    static void idleUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The manifest's launcher activity, started with the launcher intent. */
    static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(launcher);
    }

    static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent nextStarted(Activity activity) {
        idleUntil("a screen started by " + activity.getClass().getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Launcher → MainActivity (signed out) → LoginActivity → sign in as the stand-in's test user in
     * the "browser" → the redirect back into LoginActivity → MainActivity with the map loaded.
     */
    static MainActivity signIn() throws Exception {
        return signIn(null);
    }

    /** The same, with the app first started by the given intent instead of the launcher. */
    static MainActivity signIn(Intent firstIntent) throws Exception {
        forgetFileProviderPaths();
        upstream();
        Activity first = firstIntent == null ? launch() : launch(firstIntent);
        LoginActivity login = (LoginActivity) launch(nextStarted(first));
        // The privacy link is filled in once sign-in has read the upstream servers.
        idleUntil("the reporting opt-in", () -> ((TextView) login.findViewById(R.id.privacy_policy_link)).getText().length() > 0);
        login.onClickAcceptReportingButton(login.findViewById(R.id.usage_crash_reporting_view));
        idleUntil("the server picker", () -> login.findViewById(R.id.server_picker_view).isShown());
        login.onClickCalSignInButton(login.findViewById(R.id.server_picker_view));
        String signInPage = nextStarted(login).getData().toString();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browserSignIn(signInPage, Store.TEST_EMAIL, Store.TEST_PASSWORD)));
        // Delivered to the running sign-in screen (singleTask), as the system does.
        login.onNewIntent(redirect);
        Intent main = nextStarted(login);
        MainActivity activity = (MainActivity) launch(main);
        idleUntil("the map page", () -> web(activity).getLastLoadedUrl() != null);
        pageLoaded(activity);
        return activity;
    }

    /**
     * FileProvider caches the folders it serves in a static map, which outlives Robolectric's
     * per-test app folders: each test's app starts without it, as a new process does.
     */
    static void forgetFileProviderPaths() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Submits the stand-in's sign-in form and returns where it sends the browser. */
    static String browserSignIn(String signInPage, String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(signInPage).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    static ShadowWebView web(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView);
    }

    /** Every script the app has run in the page. */
    static List<String> scripts(Activity activity) {
        return ((JsLogWebViewShadow) web(activity)).getEvaluated();
    }

    static void assertRan(Activity activity, String fragment) {
        for (String script : scripts(activity)) if (script.contains(fragment)) return;
        throw new AssertionError("No script with " + fragment + " in " + scripts(activity));
    }

    /** The system's choice of activity for an implicit intent, made explicit. */
    static Intent resolved(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new AssertionError("Nothing handles " + intent);
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Opens the drawer with the toolbar's home button and taps the row with this text. */
    static void clickNav(MainActivity main, String text) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(main.findViewById(R.id.main_nav))) shadowOf(main).clickMenuItem(android.R.id.home);
        ListView list = main.findViewById(R.id.main_nav_list);
        // The drawer's items are rebuilt off the main thread when the map changes.
        idleUntil(text + " in the main navigation", () -> drawer.isDrawerOpen(main.findViewById(R.id.main_nav)) && navIndex(list, text) >= 0);
        int i = navIndex(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int navIndex(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(((AppMenuItem) list.getAdapter().getItem(i)).getText())) return i;
        }
        return -1;
    }

    /** The page calling AppDispatch.webDispatch, then the app's work on it. */
    static void page(Activity activity, String action, String payload) {
        ((MainActivity) web(activity).getJavascriptInterface("AppDispatch")).webDispatch(action, payload);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page reporting its map loaded (as the web client does after each load). */
    static void pageLoaded(Activity activity) {
        page(activity, "map/loaded", "{}");
    }

    static String localUrl(String path) {
        return mobileApp().getLocalUrl().resolve(path).toString();
    }

    static String setting(String key) {
        return withDao(dao -> dao.getSetting(key));
    }

    static <T> T withDao(Function<SQLiteDAO, T> read) {
        SQLiteDAO dao = mobileApp().getDAO();
        dao.open();
        try {
            return read.apply(dao);
        } finally {
            dao.close();
        }
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Fails unless a dialog on screen shows this message. */
    static void assertAlert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && message.equals(text.getText().toString())) return;
        }
        throw new AssertionError("No dialog shows " + message);
    }

    static boolean alertShown(String message) {
        try {
            assertAlert(message);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void clickDialogButton(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickDialogItem(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GPS provider and the app's location service, bound as Robolectric allows; with grant, the
     * location permission too.
     */
    static void enableGps(boolean grant) {
        Application app = app();
        if (grant) grantLocation();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent bind = new Intent(app, AndroidLocationService.class);
        AndroidLocationService service = Robolectric.setupService(AndroidLocationService.class);
        IBinder binder = service.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AndroidLocationService.class), binder);
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** GPS fixes at the given place, one every half second as a receiver gives them, until done holds. */
    static void gpsUntil(double lat, double lng, String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            gpsFix(lat, lng);
            long next = System.currentTimeMillis() + 500;
            idleUntil(what, () -> done.getAsBoolean() || System.currentTimeMillis() > next);
        }
    }

    /** A GPS fix at the given place, now, 5 m accurate. */
    static void gpsFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(2000);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
