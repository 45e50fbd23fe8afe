/*
 * Groups stateless checks the launcher relies on: which home apps are installed, whether
 * notification-listener access is granted, and whether usage access is granted.
 * handlePermissionResult is the only method that writes anything: it sets a SettingsStore flag so
 * the restricted-app list is reloaded once usage access has been granted.
 */
package com.veltazo.wheellauncher.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;

import androidx.core.app.NotificationManagerCompat;

import com.veltazo.wheellauncher.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class LauncherScanner {

    /**
     * Package names of the installed home apps.
     */
    public static String[] getLauncherPackages(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> packages = new ArrayList<>();
        // Flag 0 returns every matching home activity. A package with several home activities
        // appears only once, because the list is checked before each add, and packages keep their
        // order of first appearance.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo != null && !packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return packages.toArray(new String[0]);
    }

    /**
     * Analytics collection on or off; no setting of the app turns it off.
     */
    public static boolean getAnalyticsSetting(Context context) {
        return true;
    }

    /**
     * Whether the app's notification listener has notification access (badges).
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        // Only the package name is checked against the listeners with notification access, not
        // which listener component holds it.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * Whether the foreground-app watch may run: the app has usage access.
     */
    public static boolean hasUsageAccess(Context context) {
        // The usage-stats app-op is available from Lollipop, so earlier versions count as having
        // no access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        @SuppressWarnings("deprecation")
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts as access; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give
        // false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Back from the usage-access screen (request 65): once access is given, the wheel reloads the
     * restricted apps it watches.
     */
    public static void handlePermissionResult(Activity activity) {
        if (hasUsageAccess(activity)) {
            // Nothing is written when access is still missing, so returning from the screen
            // without granting it leaves the flag untouched.
            SettingsStore.getInstance(activity).putBooleanNotify("reloadRestrictedApps", true, true);
        }
    }
}
