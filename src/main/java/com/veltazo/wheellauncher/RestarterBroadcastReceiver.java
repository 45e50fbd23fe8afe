package com.veltazo.wheellauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.veltazo.wheellauncher.util.AccessibilityUtil;

/**
 * A broadcast delivered here restarts AppService unless the user closed it. Unlike the
 * screen-on path, the just-booted flag is not checked. At boot this happens only while the
 * "bootStart" switch is on; otherwise the boot is recorded so the screen-on path waits too.
 */
public class RestarterBroadcastReceiver extends BroadcastReceiver {
    private Context context;

    private Runnable restartTask = new Runnable() {

        @Override
        public void run() {
            boolean mClosedByUser = SettingsStore.getInstance(context).isClosedByUser();

            if (!mClosedByUser && !AccessibilityUtil.isServiceRunning(context, AppService.class)) {
                    AccessibilityUtil.startWheelService(context);
            }

        }
    };

    private void startRestartThread() {
        Thread thread = new Thread(restartTask);
        thread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before the thread starts, because the thread reads it.
        this.context = context;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bootStart", true)) {
            SettingsStore.getInstance(context).setJustBooted(true);
            return;
        }
        startRestartThread();
    }
}
