/*
 * Exercises the guide tips that OverlayService lays over system settings screens. The first test
 * reaches the service the way the app does: it taps a settings preference while no accessibility
 * service is enabled, then runs the started intent through a ServiceController. The second test
 * starts the service directly with each window extra. In both, the last overlay the support helper
 * reports is the tip, and a touch or a Back key must make the service stop itself.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Guide tips over system settings screens (OverlayService, "window" extra).
 */
@RunWith(RobolectricTestRunner.class)
public class GuideOverlayTest extends WheelTestSupport {

    @Test
    public void restrictedAppsWithoutAccessibilityShowTheAccessibilityGuideUntilATouch() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty enabled-services list means no accessibility service is on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_settings);
        // Tapping hideAfterClick in that state must open the accessibility settings and also start
        // the guide service.
        settings.findPreference("hideAfterClick").performClick();

        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Intent guide = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), guide.getComponent().getClassName());
        // The service is built from the exact intent the settings screen sent, so that intent's
        // extras decide which tip appears.
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class, guide);
        OverlayService service = controller.create().startCommand(0, 1).get();

        View tip = overlays(service).get(overlays(service).size() - 1);
        assertEquals(app.getString(R.string.guide_accessibility),
                ((TextView) tip.findViewById(R.id.textView)).getText().toString());

        long t = SystemClock.uptimeMillis();
        tip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A single touch-down anywhere on the tip is enough for the service to stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        int shown = overlays(service).size();
        // Destroying the service must remove exactly one overlay, the tip it added.
        controller.destroy();
        assertEquals(shown - 1, overlays(service).size());
    }

    @Test
    public void eachGuideHasItsTextAndBackClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Pairs of a window extra and its expected text; windows 1 and 3 both show the usage
        // guide.
        int[][] guides = {{1, R.string.guide_usage}, {2, R.string.guide_notifications},
                {4, R.string.guide_volume}, {6, R.string.guide_doze}, {3, R.string.guide_usage}};
        for (int[] guide : guides) {
            OverlayService service = service(OverlayService.class,
                    new Intent(app, OverlayService.class).putExtra("window", guide[0])).create().startCommand(0, 1).get();
            View tip = overlays(service).get(overlays(service).size() - 1);
            assertEquals("window " + guide[0], app.getString(guide[1]),
                    ((TextView) tip.findViewById(R.id.textView)).getText().toString());
            // Only a Back key-up is sent, and it alone must close the tip.
            tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // A restart by the system brings no intent: the service stops at once.
        OverlayService restarted = service(OverlayService.class, null).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        // Drains the main looper so that work posted by the stopped services runs inside this
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
