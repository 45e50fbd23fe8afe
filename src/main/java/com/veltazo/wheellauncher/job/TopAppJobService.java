/*
 * Watches which app is in the foreground using usage stats. It broadcasts APP_HIDE when a
 * restricted app comes to the top and APP_SHOW when it leaves. Each piece of work finds the most
 * recently used package and skips empty results, system UI, settings and the launcher's own
 * packages. Without usage access it stops the service; otherwise it compares the result with the
 * state kept from the previous run.
 */
package com.veltazo.wheellauncher.job;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.util.LauncherScanner;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TopAppJobService extends JobIntentService {

    /**
     * Static so the last seen state survives between service instances in the same process; the
     * broadcast flags below reset with each new instance.
     */
    private static boolean restrictedAppOnTop;
    private boolean hideSent = false;
    private boolean showSent = false;

    /**
     * Looks back 10 seconds and keys the stats by last use time, so the latest wins. When two
     * entries share a timestamp, the later one in the list replaces the earlier. Returns an empty
     * string if nothing was used in that window.
     */
    private String getTopPackageName() {
        UsageStatsManager mUsageStatsManager =
                (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();

        List<UsageStats> usageTimes = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                time - 1000 * 10,
                time);

        if (usageTimes != null) {
            SortedMap<Long, UsageStats> stats = new TreeMap<Long, UsageStats>();
            for (UsageStats usageTime : usageTimes) {
                stats.put(usageTime.getLastTimeUsed(), usageTime);
            }

            if (!stats.isEmpty()) {
                return stats.get(stats.lastKey()).getPackageName();
            }
        }
        return "";
    }

    private void sendHideBroadcast() {
        // Each service instance sends at most one hide broadcast, and it carries this app's own
        // package name, not the one on top.
        if (!hideSent) {
            hideSent = true;
            Intent i = new Intent();
            i.setAction("APP_HIDE");
            i.putExtra("package", getPackageName());
            sendBroadcast(i);
        }
    }

    private boolean isRestrictedApp(String packageName) {
        // The launcher list is reloaded when it is missing, empty or flagged by an app rescan. The
        // flag is then cleared, so later checks use the cached list.
        if (WheelData.getInstance(this).launchers == null || WheelData.getInstance(this).launchers.length == 0 || WheelData.getInstance(this).shouldScanLaunchers) {
            WheelData.getInstance(this).shouldScanLaunchers = false;
            WheelData.getInstance(this).launchers = LauncherScanner.getLauncherPackages(this);
        }
        // Launchers are never restricted
        if (WheelData.getInstance(this).launchers != null) {
            for (int i = 0; i < WheelData.getInstance(this).launchers.length; i++) {
                if (WheelData.getInstance(this).launchers[i].equals(packageName)) {
                    return false;
                }
            }
        }

        if (WheelData.getInstance(this).restrictedApps != null) {
            for (String s : WheelData.getInstance(this).restrictedApps) {
                if (packageName.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendShowBroadcast() {
        if (!showSent) {
            showSent = true;
            Intent i = new Intent();
            i.setAction("APP_SHOW");
            i.putExtra("package", getPackageName());
            sendBroadcast(i);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String packageName = getTopPackageName();
        boolean enabled = LauncherScanner.hasUsageAccess(this);

        // System UI, settings and the launcher itself are ignored
        if (packageName.equals("") || packageName.equals("com.android.systemui") ||
                packageName.equals("com.android.settings") || packageName.equals("com.mobiroo.n.c2inc.wheellauncherfull")
                || packageName.equals("com.veltazo.wheellauncherfull") || packageName.equals("com.veltazo.wheellauncher")) {
            return;
        }
        if (!enabled) {
            stopSelf();
            return;
        }

        boolean isRestrictedApp = isRestrictedApp(packageName);

        // Hide is sent only when a restricted app comes to the top, and show only when it leaves.
        if (isRestrictedApp && !restrictedAppOnTop) {
            sendHideBroadcast();
        } else if (!isRestrictedApp && restrictedAppOnTop) {
            sendShowBroadcast();
        }
        // Stored for every package that is not ignored, so one restricted app followed by another
        // restricted app sends nothing new.
        restrictedAppOnTop = isRestrictedApp;
    }

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
