/*
 * Keeps the services a test builds in one static list so they can all be destroyed together. It
 * also offers static helpers that the test classes call directly: starting AppService, running the
 * preference services it started, pressing a view through its window, polling the main looper
 * until a condition holds, listing scheduled job ids and picking the overlay windows out of the
 * window manager.
 */
package com.veltazo.wheellauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.veltazo.wheellauncher.job.ChangePreferenceIntentService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the wheel tests. Every Robolectric test class extends it: freshStores runs
 * before its own @Before and finishBackgroundWork after its own @After.
 */
public abstract class WheelTestSupport {

    /**
     * The list is static because the helpers are static; stopServices empties it after every test,
     * so it only ever holds the services of the current test.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * Each test has a new application, but SettingsStore keeps its first context and
     * JobIntentService its first JobScheduler and FileProvider its first storage folders: all start
     * again, after earlier background work.
     */
    @Before
    public void freshStores() throws Exception {
        // Drained first, so no task from the previous test writes into the stores after they are
        // reset.
        drainAsyncTasks();
        // Nulling both static fields drops the store and the context it kept.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(SettingsStore.class, "appContext", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Builds a service (intent null: a plain one) that stopServices unbinds and destroys. */
    public static <T extends Service> ServiceController<T> service(Class<T> type, Intent intent) {
        // The controller is recorded as soon as it is built; callers run create and the later
        // lifecycle steps themselves.
        ServiceController<T> service = Robolectric.buildService(type, intent);
        services.add(service);
        return service;
    }

    /** Starts the wheel service with the intent (null: a plain start) as the system does. */
    public static AppService startWheel(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1, which is what a service gets on its
        // first start.
        return service(AppService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Ends the services built so far: their receivers stay in the process-wide
     * LocalBroadcastManager and a connected WheelAccessibilityService stays the static instance.
     */
    public static void stopServices() {
        // Each controller is unbound before it is destroyed, so onUnbind runs ahead of onDestroy.
        for (ServiceController<?> service : services) service.unbind().destroy();
        services.clear();
    }

    /** Ends a test's services and background work, which would otherwise reach the next test. */
    @After
    public void finishBackgroundWork() throws Exception {
        stopServices();
        // Three rounds, because a drained task can post to the looper and a looper message can
        // queue a new task; each round handles one such hand-off.
        for (int i = 0; i < 3; i++) {
            drainAsyncTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void drainAsyncTasks() throws Exception {
        // SERIAL_EXECUTOR runs one task at a time in order, so once the empty marker has run,
        // every AsyncTask queued before it has finished. The 30 s limit makes a stuck task fail
        // with a TimeoutException instead of hanging the run.
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        mark.get(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, for at most 30 s (busy machines are slow). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop ends at the deadline without failing, so the caller's next assertion reports
        // the problem; the condition is checked before each sleep, so a condition that is already
        // true costs no wait.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A finger down on the middle of the view, through its window, lifted after holdMs (past the
     * long-press timeout: a long press).
     */
    public static void press(View view, long holdMs) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The location in the window plus half the size gives the centre: a view at (100, 40) that
        // is 80 by 60 is pressed at (140, 70).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sending the events to the root view routes them through the whole window, so parents can
        // intercept them as they would a real touch. Idling for holdMs between down and up runs
        // the timed callbacks, such as the long-press check.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        // A list view clicks its row once the row has shown pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    public static List<Integer> pendingJobIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        // Reads every job that the JobScheduler still holds, so tests can check what was scheduled
        // or cancelled.
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) ids.add(job.getId());
        return ids;
    }

    /** Runs each ChangePreferenceIntentService the wheel started; returns the other started services. */
    public static List<Intent> deliver(Application app) {
        // The first idle lets the app post its service starts; the loop then empties the queue of
        // recorded starts.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> others = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ChangePreferenceIntentService.class.getName().equals(started.getComponent().getClassName())) {
                // Robolectric only records the start, so the intent service is built here and
                // handleIntent runs its work on the test thread.
                Robolectric.buildIntentService(ChangePreferenceIntentService.class, started).create().handleIntent();
            } else {
                // Other starts are returned to the caller without being run; they have already
                // been taken from the queue, so getNextStartedService will not return them again.
                others.add(started);
            }
        }
        // The second idle runs whatever the handled work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return others;
    }

    /** The overlay windows in the order they were added: the trigger first, then a shown wheel. */
    public static List<View> overlays(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Windows of any other type, such as dialogs, are left out, so index 0 stays the
            // trigger.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) windows.add(view);
        }
        return windows;
    }
}
