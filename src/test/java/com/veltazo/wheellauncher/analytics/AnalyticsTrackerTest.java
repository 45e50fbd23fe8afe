/*
 * Checks that the settings screen reports a granted notification access as one analytics event
 * with package=true, and that AnalyticsTracker.logException passes the same exception object to
 * the crash logger. Both kinds of report appear in Robolectric's ShadowLog under the
 * FirebaseAnalytics and FirebaseCrashlytics tags.
 */
package com.veltazo.wheellauncher.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Events and exceptions reach the analytics stand-ins (which write them to the log).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest extends WheelTestSupport {

    @Test
    public void notificationAccessIsAnEventAndExceptionsAreRecorded() {
        Application app = RuntimeEnvironment.getApplication();
        // Listing this app's BadgeListener in the secure setting is what makes access read as
        // granted when the activity checks it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.veltazo.wheellauncher.BadgeListener");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Back from the notification access screen with access given.
        activity.onActivityResult(66, 0, null);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Exactly one event: returning from the access screen must not log anything else under
        // this tag.
        assertEquals(1, events.size());
        assertTrue(events.get(0).msg, events.get(0).msg.startsWith("event Notification Access Bundle[{package=true}]"));

        Exception failure = new IllegalStateException("launch failed");
        AnalyticsTracker.getInstance(activity).logException(failure);
        // assertSame, not assertEquals: the very exception instance is forwarded, not a copy or a
        // wrapped one.
        assertSame(failure, ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).throwable);
    }
}
