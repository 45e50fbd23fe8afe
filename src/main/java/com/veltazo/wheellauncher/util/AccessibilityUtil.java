/*
 * Answers questions about this app's runtime state from system services: its process name, whether
 * a given service class is running, and whether WheelAccessibilityService is switched on in secure
 * settings. It also forwards a start request to AppService. Each method queries the system afresh
 * and keeps no state of its own.
 */
package com.veltazo.wheellauncher.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelAccessibilityService;

import java.util.List;

public class AccessibilityUtil {

    /**
     * The current process name (e.g. "com.veltazo.wheellauncher:launcher"); the package name when
     * it cannot be found. Never null.
     */
    public static String getProcessName(Context context) {
        // Application.getProcessName exists only from Android P. On older versions, or when it
        // yields null or an empty string, the running-process list is searched for this process's
        // pid instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                // Matching on pid picks the current process out of the app's several processes. If
                // the list does not contain it, the loop falls through to the package-name
                // fallback.
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid && info.processName != null) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup also falls through to the package name, which is why the
            // result is never null.
            e.printStackTrace();
        }
        return context.getPackageName();
    }

    /**
     * Whether a service of this app with the given class is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Integer.MAX_VALUE asks for every entry the system will report. On recent Android
        // versions this call lists only the caller's own services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            // Only the fully qualified class name is compared, not the package, so any reported
            // service whose class has that name counts as running.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * (Re)starts the wheel service in plain mode.
     */
    public static void startWheelService(Context context) {
        AppService.launchPlain(context);
    }

    /**
     * Whether WheelAccessibilityService is enabled in the system's accessibility settings.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting holds flattened component names separated by colons. A null or empty value
        // means no accessibility service is enabled.
        if (TextUtils.isEmpty(enabled)) return false;
        ComponentName own = new ComponentName(context, WheelAccessibilityService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String entry : splitter) {
            // unflattenFromString returns null for a malformed entry, and own.equals(null) is
            // false, so such entries are skipped. It also expands the short "pkg/.Cls" form, so
            // both short and full forms match.
            ComponentName component = ComponentName.unflattenFromString(entry);
            if (own.equals(component)) {
                return true;
            }
        }
        return false;
    }
}
