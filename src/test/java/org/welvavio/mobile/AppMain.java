package org.welvavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.upstream.UpstreamServer;

/**
 * Starts the app for a person to look at, with Robolectric as the device: the upstream stand-in
 * on the port the app's local-overrides.properties names, then the manifest's launcher activity
 * (CTApplication boots, MainActivity starts). It prints the local server's URL and what each
 * screen shows, starts the screens the app asks for (the host's part), and serves until stopped
 * (Ctrl-C). Not part of the test run (the name matches no test pattern); started with
 * <pre>mvn -B test -Dtest=AppMain</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Properties overrides = new Properties();
        try (InputStream in = app.getAssets().open("local-overrides.properties")) {
            overrides.load(in);
        }
        UpstreamServer upstream = UpstreamServer.start(URI.create(overrides.getProperty("welvavio.upstream.server")).getPort());
        System.out.println("Upstream stand-in: " + upstream.getUrl());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(launcher);
        boolean announced = false;
        String shown = null;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            MobileApp booted = ((CTApplication) app).getApp();
            if (!announced && booted != null) {
                announced = true;
                System.out.println("Local server: " + booted.getLocalUrl() + "  (e.g. " + booted.getLocalUrl().resolve("/map.html") + ")");
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                screen = start(next);
            } else if (next != null) {
                System.out.println("The app asks the system for: " + next.getAction() + " " + (next.getData() == null ? "" : next.getData()));
            }
            String now = describe(screen);
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("Screen: " + now);
            }
            SystemClock.sleep(200);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen's name and title, the page in its WebView, the texts it shows and its dialog. */
    private static String describe(Activity screen) {
        StringBuilder sb = new StringBuilder(screen.getClass().getSimpleName()).append(" \"").append(screen.getTitle()).append('"');
        describe(screen.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("\n  dialog:");
            describe(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view instanceof WebView) {
            sb.append("\n  page: ").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
