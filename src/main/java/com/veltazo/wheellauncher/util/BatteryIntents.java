/*
 * Returns an intent for the system battery-optimisation list only when the app is not already
 * exempt and some activity can handle that screen.
 */
package com.veltazo.wheellauncher.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class BatteryIntents {

    /**
     * The battery-optimisation settings, or null when the app is already exempt, the device has
     * no such screen or the Android version has no battery optimisation.
     */
    public static Intent getBatterySettingsIntent(Context context) {
        // Battery optimisation exists from Android M onwards, so older versions get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If PowerManager is unavailable, the exemption check is skipped and the intent can still
        // be returned.
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            return null;
        }
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // resolveActivity returns null on devices without this screen, so starting a non-null
        // result does not raise ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }
}
