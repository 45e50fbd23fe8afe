/*
 * Keeps a screen-on receiver registered for as long as the service lives. Each screen-on broadcast
 * starts a thread that launches the wheel service through AccessibilityUtil, unless the user
 * closed it, the device just booted, or AppService is already running. The receiver is registered
 * and unregistered on the application context, and the two calls must use the same context.
 */
package com.veltazo.wheellauncher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.veltazo.wheellauncher.util.AccessibilityUtil;

public class RestartService extends Service {

    private ScreenOnReceiver screenReceiver = new ScreenOnReceiver();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // ACTION_SCREEN_ON reaches only receivers registered at runtime, which is why this
            // registration lives in a running service.
            getApplicationContext().registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(screenReceiver);
        super.onDestroy();
    }


    class ScreenOnReceiver extends BroadcastReceiver {

        private Context context;

        /**
         * The settings reads and service check run on a new thread, off the main thread where
         * onReceive runs.
         */
        private Runnable restartTask = new Runnable() {

            @Override
            public void run() {
                boolean mClosedByUser = SettingsStore.getInstance(context).isClosedByUser();
                boolean mJustBooted = SettingsStore.getInstance(context).isJustBooted();

                // The running check is made with both the application context and the receiver's
                // context. A single true from either blocks the start.
                if (!mClosedByUser && !mJustBooted && !AccessibilityUtil.isServiceRunning(getApplicationContext(), AppService.class) && !AccessibilityUtil.isServiceRunning(context, AppService.class)) {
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
            try {
                // The context is stored before the thread starts so that run can read it, and each
                // broadcast overwrites it.
                this.context = context;
                if (intent != null && intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {
                    startRestartThread();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

}
