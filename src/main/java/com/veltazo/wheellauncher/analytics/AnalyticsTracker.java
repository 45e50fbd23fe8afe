/*
 * Wraps one FirebaseAnalytics instance in a lazily built singleton that forwards named events to
 * Analytics and exceptions to Crashlytics. getInstance initializes the Firebase app with the
 * application context before the first tracker is built, and the constructor then switches
 * collection on or off from the launcher's analytics setting.
 */
package com.veltazo.wheellauncher.analytics;

import android.content.Context;
import android.os.Bundle;

import com.veltazo.wheellauncher.util.LauncherScanner;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;
    private FirebaseAnalytics analytics;

    private AnalyticsTracker(Context context) {
        super();
        analytics = FirebaseAnalytics.getInstance(context);
        try {
            // If reading the setting throws, the error is printed and collection is left
            // unchanged.
            analytics.setAnalyticsCollectionEnabled(LauncherScanner.getAnalyticsSetting(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            FirebaseApp.initializeApp(context.getApplicationContext());
            instance = new AnalyticsTracker(context.getApplicationContext());
        }

        return instance;
    }

    public void logException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public void logEvent(String event, Bundle bundle) {
        try {
            // Any exception from Firebase is printed and swallowed, so callers never see a logging
            // failure.
            analytics.logEvent(event, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
