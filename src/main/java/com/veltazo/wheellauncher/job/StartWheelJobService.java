/*
 * Opens the wheel activity for a reminder from background work. schedule enqueues the intent, and
 * onHandleWork looks up the activity class by name and starts it through a PendingIntent with the
 * extra action set to reminder.
 */
package com.veltazo.wheellauncher.job;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class StartWheelJobService extends JobIntentService {
    public static void schedule(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, StartWheelJobService.class, 1002, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Class clazz = null;
        try {
            // If the class is not found, nothing is started and only the stack trace is printed.
            clazz = Class.forName("com.veltazo.wheellauncher.WheelActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (clazz != null) {
            Intent intentActivity = new Intent(this, clazz);
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentActivity.putExtra("action","reminder");
            try {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras.
                PendingIntent.getActivity(this, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (Exception ex) {
                app.debug.log.DebugLog.log("StartWheelJobService","onHandleWork",ex.getMessage());
            }
        }
    }
}
