/*
 * Checks that, with usage access granted, the wheel's first overlay hides while a restricted app
 * is in front and shows again for a launcher. Each step cancels job 1006, records a fresh
 * usage-stats entry for one package, and idles the main looper so the wheel can queue that job
 * again. It then runs TopAppJobService's onHandleWork by hand and reads the overlay's visibility.
 * The order matters: the record must exist before the job runs, and the job is cancelled before
 * the record so the pending check proves the step itself queued it.
 */
package com.veltazo.wheellauncher.job;

import static com.veltazo.wheellauncher.RestrictedAppsTest.chooseInSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.RestrictedAppsTest;
import com.veltazo.wheellauncher.WheelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The usage-stats path of the restricted apps: the wheel checks the foreground app every second.
 */
@RunWith(RobolectricTestRunner.class)
public class TopAppJobServiceTest extends WheelTestSupport {

    /**
     * Moves Robolectric's clock on by a second, then stores a usage-stats entry for the package
     * that ends at the current wall-clock ms and begins 500 ms earlier; for example, now = 10000
     * gives first 9500 and last and last-used 10000.
     */
    private static void topApp(Application app, String packageName) throws Exception {
        SystemClock.sleep(1000);
        // The app reads the real clock, which SystemClock.sleep leaves alone: a later step must not share its ms.
        Thread.sleep(2);
        long now = System.currentTimeMillis();
        ((ShadowUsageStatsManager) Shadow.extract(app.getSystemService(Context.USAGE_STATS_SERVICE))).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(now - 500).setLastTimeStamp(now)
                        .setLastTimeUsed(now).build());
    }

    @Test
    public void withUsageAccessTheWheelHidesInARestrictedAppButNotInALauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RestrictedAppsTest.addHomeApp(app);
        // Usage access goes to this app's own uid and package before the wheel starts, which is
        // the condition the test name sets.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        AppService wheel = startWheel(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after start, with nothing yet chosen in settings, no job 1006 is pending.
        assertNull(jobs.getPendingJob(1006));

        // The home app is chosen as well as the game, so the last step shows that choosing a
        // launcher still leaves the wheel visible.
        chooseInSettings(app, "com.example.game", "com.example.home");
        // Visibility carries over between steps: the wheel's own package expects GONE only because
        // the game step hid it.
        String[][] steps = {
                {"com.example.game", "GONE"},           // restricted
                {"com.veltazo.wheellauncher", "GONE"},  // the app itself: no change
                {"com.example.home", "VISIBLE"}};       // a launcher is never restricted
        for (String[] step : steps) {
            // Cancelling first means the pending-job assertion can only pass if this step's record
            // made the wheel schedule job 1006 again.
            jobs.cancel(1006);
            topApp(app, step[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(TopAppJobService.class.getName(), jobs.getPendingJob(1006).getService().getClassName());
            // The job is started directly on a service built by Robolectric, and the looper is
            // idled afterwards so any visibility change it posts is applied before the check.
            Robolectric.setupService(TopAppJobService.class).onHandleWork(new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            // The package name is the assertion message, so a failure names the step that broke.
            assertEquals(step[0], "GONE".equals(step[1]) ? View.GONE : View.VISIBLE, overlays(wheel).get(0).getVisibility());
        }
    }
}
