/*
 * Reports analytics events to Firebase Analytics and sends log messages, the user ID and
 * exceptions to Firebase Crashlytics. It also reads and toggles Firebase's default data
 * collection. One instance is created lazily from the Context passed to the first getInstance
 * call, and contexts passed later are ignored. Messages and event names are also written to the
 * Android log under the mapapp.metrics tag.
 */
package org.welvavio.compatibility;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AndroidMetricReportingProvider implements MetricReporting {

    private static AndroidMetricReportingProvider staticInstance;

    public static AndroidMetricReportingProvider getInstance(Context context) {
        if (staticInstance == null) {
            staticInstance = new AndroidMetricReportingProvider(FirebaseAnalytics.getInstance(context));
        }

        return staticInstance;
    }

    private final FirebaseAnalytics analytics;

    private AndroidMetricReportingProvider(FirebaseAnalytics firebaseAnalytics) {
        this.analytics = firebaseAnalytics;
    }

    @Override
    public void setUserId(String userId) {
        // Null becomes an empty string before it is handed to Crashlytics.
        userId = userId == null ? "" : userId;
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    @Override
    public void logEvent(String name, IJSONObject properties) {
        Bundle params = new Bundle();
        // Every property is copied as its raw string, so numeric or nested values arrive in the
        // Bundle as text.
        for(String key : properties.keySet()) {
            params.putString(key, properties.getRawString(key));
        }

        logEvent(name, params);
    }

    public void logEvent(String name, Bundle properties) {
        Log.i("mapapp.metrics", "Logging Analytics Event: " + name);
        analytics.logEvent(name, properties);
    }

    @Override
    public void log(String message) {
        Log.i("mapapp.metrics", message);
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public void logException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public void sendDiagnosticData() {
        // Records a non-fatal exception that carries a single constructed stack frame.
        // User-submitted diagnostics therefore appear under a fixed Diagnostic.Logs location
        // instead of the caller's frames.
        DiagnosticData diagnosticData = new DiagnosticData("See Logs and Data tabs for the available information.");
        StackTraceElement[] fakeStackFrames = new StackTraceElement[1];
        fakeStackFrames[0] = new StackTraceElement("Diagnostic", "Logs", "User Submitted Diagnostic Data", 1);
        diagnosticData.setStackTrace(fakeStackFrames);
        logException(diagnosticData);
    }

    @Override
    public boolean isCollectionEnabled() {
        boolean enabled = FirebaseApp.getInstance().isDataCollectionDefaultEnabled();
        Log.i("mapapp.metrics", "Firebase data collection is " + (enabled ? "enabled" : "disabled"));
        return enabled;
    }

    @Override
    public void setCollectionEnabled(boolean enabled) {
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(Boolean.valueOf(enabled));
        Log.i("mapapp.metrics", "Setting Firebase data collection to " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * Exception type that labels user-submitted diagnostic reports sent through logException.
     */
    class DiagnosticData extends Exception {
        DiagnosticData(String message) {
            super(message);
        }
    }
}
