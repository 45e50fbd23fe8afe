/*
 * Tests the ways the wheel's AppService comes back and the jobs that rescan for it. The boot
 * receiver starts it directly, unless the bootStart preference is off, in which case it waits
 * until justBooted is cleared and the screen turns on. An AppService destroyed on its own leaves
 * job 1002, whose StartWheelJobService opens WheelActivity, which then starts the service in
 * "reminder" mode. A package broadcast queues job 1003, whose AppScanJobService writes the day of
 * the month and fills the app list. Starts may come from another thread, so the tests poll with
 * waitFor rather than idling once.
 */
package com.veltazo.wheellauncher.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.RestartService;
import com.veltazo.wheellauncher.RestarterBroadcastReceiver;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelActivity;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.data.WheelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

/** The wheel coming back (boot, screen on, the reminder job) and the jobs that rescan for it. */
@RunWith(RobolectricTestRunner.class)
public class WheelJobsTest extends WheelTestSupport {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** The started service (a restart thread may take a while). */
    private Intent started() throws Exception {
        // The one-element array lets the lambda keep the intent it found, because
        // getNextStartedService removes each intent it returns and a second call would miss it;
        // waitFor retries until a call returns non-null.
        Intent[] started = new Intent[1];
        WheelTestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    @Test
    public void bootStartsTheWheel() throws Exception {
        // Reading the receiver through the package manager checks the manifest as well, so the
        // test fails if the boot action is not routed to RestarterBroadcastReceiver.
        String receiver = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(app.getPackageName()), 0).get(0).activityInfo.name;
        assertEquals(RestarterBroadcastReceiver.class.getName(), receiver);
        new RestarterBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AppService.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void withBootStartOffTheWheelWaitsForTheUserThenTheScreen() throws Exception {
        // commit writes synchronously, so the receiver cannot read the old value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootStart", false).commit();
        new RestarterBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver sets justBooted, possibly off the main thread, so the test polls until the
        // flag is set.
        WheelTestSupport.waitFor(() -> SettingsStore.getInstance(app).isJustBooted());
        // RestartService is created before any screen-on broadcast is sent; the test then expects
        // the first broadcast to start nothing and the second to start AppService.
        Robolectric.buildService(RestartService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The 300 ms advance gives a delayed start time to appear, so the null check below is not
        // satisfied merely by checking too early.
        SystemClock.sleep(300);
        assertNull(shadowOf(app).getNextStartedService());
        // Once the user opened the app (WheelActivity clears justBooted) the screen restarts it.
        SettingsStore.getInstance(app).setJustBooted(false);
        // The cleared flag is read back before the second screen-on, so that broadcast cannot race
        // the change.
        WheelTestSupport.waitFor(() -> !SettingsStore.getInstance(app).isJustBooted());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(AppService.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aWheelEndingOnItsOwnComesBackAsAReminder() throws Exception {
        // Creating and then destroying the service, with nothing else stopping it, is the case
        // where it ends on its own; the destroy must leave job 1002 pending.
        Robolectric.buildService(AppService.class).create().destroy();
        assertTrue(WheelTestSupport.pendingJobIds(app).contains(1002));
        // The reminder job does not start the service itself: it opens WheelActivity, which the
        // next lines run.
        Robolectric.buildService(StartWheelJobService.class).create().get().onHandleWork(new Intent());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(WheelActivity.class.getName(), launch.getComponent().getClassName());
        // Overlay permission is granted before the activity is set up, because setting it up is
        // what starts the service with mode "reminder".
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(WheelActivity.class, launch).setup();
        assertEquals("reminder", started().getStringExtra("mode"));
    }

    @Test
    public void aPackageChangeQueuesTheScanWhichWritesTheDay() {
        // A running wheel is needed to receive the package broadcast and queue job 1003.
        WheelTestSupport.startWheel(null);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WheelTestSupport.pendingJobIds(app).contains(1003));

        Robolectric.buildService(AppScanJobService.class).create().get().onHandleWork(new Intent());
        // On the 7th of a month, for example, the scan must store 7 under "day"; the default of -1
        // makes a missing key fail.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today, SettingsStore.getInstance(app).getInt("day", -1));
        assertFalse(WheelData.getInstance(app).appList.isEmpty());
    }
}
