/*
 * Checks what launching WheelActivity does in three cases. With overlay permission it finishes,
 * starts AppService in plain mode, stores the default reminder type and fills the app list.
 * Without the permission it opens the permission screen, and a refusal marks the wheel as closed
 * by the user with no service started. The "wheel" action clears that mark and starts the service
 * in wheel mode with the wheel shown.
 */
package com.veltazo.wheellauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.veltazo.wheellauncher.data.WheelData;

import org.junit.Before;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The launch from the launcher entry: overlay permission, defaults, the service, the app scan. */
@RunWith(RobolectricTestRunner.class)
public class WheelActivityTest extends WheelTestSupport {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches WheelActivity with the "action" extra (or none) and waits for its handlers. */
    private Activity launch(String action) throws Exception {
        Intent intent = new Intent(app, WheelActivity.class);
        // Without the extra the launch is the plain one, which the first test expects to start the
        // service in "plain" mode.
        if (action != null) intent.putExtra("action", action);
        Activity activity = Robolectric.buildActivity(WheelActivity.class, intent).setup().get();
        // The activity ends in one of two ways: it finishes, or it starts the permission screen.
        // Either can follow background work, so the wait polls the main looper until one of them
        // has happened.
        WheelTestSupport.waitFor(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void launchStartsTheWheelServiceScansTheAppsAndFinishes() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = launch(null);
        assertTrue(activity.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        assertEquals("plain", service.getStringExtra("mode"));
        assertEquals(LauncherUtils.REMINDER_DEFAULT, SettingsStore.getInstance(app).getString("reminderType", null));
        // The app list is filled by background work after the activity has finished, so the test
        // waits for it instead of reading it at once.
        WheelTestSupport.waitFor(() -> WheelData.getInstance(app).appList != null);
        assertFalse(WheelData.getInstance(app).appList.isEmpty());
    }

    @Test
    public void missingPermissionOpensItsScreenAndARefusalKeepsTheWheelOff() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = launch(null);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());

        // A canceled permission screen counts as the refusal; the closed-by-user mark is written
        // after background work, which is why the test waits for it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        WheelTestSupport.waitFor(() -> SettingsStore.getInstance(app).isClosedByUser());
        assertTrue(SettingsStore.getInstance(app).isClosedByUser());
        // Null means that no service start was recorded at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wheelActionClearsClosedByUserAndOpensTheWheel() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsStore.getInstance(app).putBoolean("closedByUser", true);
        // Items loaded before this launch are read again.
        WheelData.getInstance(app).wrapperList = new ArrayList<>();
        launch("wheel");
        // The mark is cleared after background work, so the wait has to pass before the started
        // service is read from the queue.
        WheelTestSupport.waitFor(() -> !SettingsStore.getInstance(app).isClosedByUser());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("wheel", started.getStringExtra("mode"));
        // The recorded start is run as the system would run it, so the wheel mode from the intent
        // takes effect.
        AppService service = WheelTestSupport.startWheel(started);
        assertTrue(service.isWheelShown());
        assertEquals(3, service.wheelController.getWheelView().getChildCount());
    }
}
