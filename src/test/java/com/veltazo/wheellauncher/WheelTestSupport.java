package com.veltazo.wheellauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Shared steps of the wheel tests. */
public class WheelTestSupport {

    /**
     * Each test has a new application, but SettingsStore keeps its first context and
     * JobIntentService its first JobScheduler: both start again, after earlier background work.
     */
    public static void freshStores() throws Exception {
        drainAsyncTasks();
        try {
            for (String name : new String[]{"instance", "appContext"}) {
                Field field = SettingsStore.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final List<ServiceController<AppService>> wheels = new ArrayList<>();

    /** Starts the wheel service with the intent (null: a plain start) as the system does. */
    public static AppService startWheel(Intent intent) {
        ServiceController<AppService> wheel = Robolectric.buildService(AppService.class, intent);
        wheels.add(wheel);
        return wheel.create().startCommand(0, 1).get();
    }

    /** Ends the wheel services started so far. */
    public static void stopWheels() {
        for (ServiceController<AppService> wheel : wheels) wheel.destroy();
        wheels.clear();
    }

    /**
     * Ends a test's wheel services (the process-wide LocalBroadcastManager keeps their receivers)
     * and background work, which would otherwise reach the next test's WheelData.
     */
    public static void finishBackgroundWork() throws Exception {
        stopWheels();
        for (int i = 0; i < 3; i++) {
            drainAsyncTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void drainAsyncTasks() throws Exception {
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        mark.get(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, for at most 30 s (busy machines are slow). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<Integer> pendingJobIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) ids.add(job.getId());
        return ids;
    }

    /** The overlay windows in the order they were added: the trigger first, then a shown wheel. */
    public static List<View> overlays(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) windows.add(view);
        }
        return windows;
    }
}
