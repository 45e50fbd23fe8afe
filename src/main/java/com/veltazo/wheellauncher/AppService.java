/*
 * Runs an overlay service that keeps a thin trigger window on one screen edge and, on request,
 * adds a full-screen wheel window over other apps. The static launch methods start it with a mode
 * and a flag that onStartCommand reads. Settings screens and other components reach it through
 * broadcasts handled by settingsReceiver, and preference changes arrive through
 * onPreferenceChanged, which posts to the main thread and uses the static running instance. The
 * flags wheelShown, settingsOpen and appHidden, together with landscape hiding, decide trigger
 * visibility in isTriggerVisible, and every path that changes one of them calls updateTrigger.
 * onDestroy removes the windows and receivers and brings the service back unless EXIT arrived or
 * the user closed it.
 */
package com.veltazo.wheellauncher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.job.AppScanJobService;
import com.veltazo.wheellauncher.job.ChangePreferenceIntentService;
import com.veltazo.wheellauncher.job.StartWheelJobService;
import com.veltazo.wheellauncher.job.TopAppJobService;
import com.veltazo.wheellauncher.util.LauncherScanner;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

/**
 * The wheel overlay service. It keeps a small trigger on the stick side of the screen; a tap or
 * a swipe on it opens the wheel (WheelController). It follows the settings broadcasts: settings
 * changes, settings screens coming to the front and leaving, item and icon updates, hiding in
 * restricted apps, and EXIT.
 */
public class AppService extends Service {

    /** Sent when the service ends without the user closing it; RestarterBroadcastReceiver gets it. */
    public static final String ACTION_RESTART = "com.veltazo.wheellauncher.RESTART_WHEEL";
    /** How long the wheel stays hidden after a settings screen paused, in case another resumes. */
    private static final long PAUSE_DELAY = 500;
    /** How often the foreground app is checked while restricted apps exist and usage access is on. */
    private static final long TOP_APP_INTERVAL = 1000;

    /**
     * Created on the first call to getWorkerLooper and never quit here, so its looper outlives
     * each service instance.
     */
    private static HandlerThread workerThread;
    /**
     * The live instance, set in onCreate and cleared in onDestroy; onPreferenceChanged drops the
     * change when it is null.
     */
    private static AppService running;

    /**
     * Owns the wheel view that showWheel adds and hideWheel removes.
     */
    public WheelController wheelController;

    private WindowManager windowManager;
    /**
     * Created once in addTrigger; updateTrigger and onDestroy use it even when adding it to the
     * window failed.
     */
    private View triggerView;
    /**
     * True only between a successful addView in showWheel and the next hideWheel; it keeps the
     * wheel view from being added or removed twice.
     */
    private boolean wheelShown = false;
    /**
     * Set by RESUMED and cleared by settingsClosed or UPDATE_CURRENT_LIST; while it is set the
     * trigger stays hidden.
     */
    private boolean settingsOpen = false;
    private boolean appHidden = false;
    /**
     * Set by ZERO_DELAY and used up by the next PAUSED; onSettingsPaused sends ZERO_DELAY before
     * PAUSED so that this order holds.
     */
    private boolean zeroDelay = false;
    /**
     * Set first in onDestroy, so that during teardown showWheel refuses and hideWheel skips
     * updateTrigger.
     */
    private boolean stopping = false;
    /**
     * Set only by EXIT, so that onDestroy does not bring the service back.
     */
    private boolean exiting = false;
    /**
     * Raw screen coordinates of the last ACTION_DOWN; moves and the final up are measured from
     * them.
     */
    private float downX, downY;
    /**
     * Main-thread handler for the delayed runnables; onDestroy clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorManager sensorManager;

    /**
     * Reposts itself every TOP_APP_INTERVAL, so it keeps running until watchRestrictedApps or
     * onDestroy removes it; each run enqueues one job with id 1006.
     */
    private final Runnable topAppCheck = new Runnable() {
        @Override
        public void run() {
            JobIntentService.enqueueWork(AppService.this, TopAppJobService.class, 1006, new Intent());
            handler.postDelayed(this, TOP_APP_INTERVAL);
        }
    };

    /**
     * Posted by PAUSED. A RESUMED that arrives before it runs removes it, so moving from one
     * settings screen to another keeps the wheel hidden.
     */
    private final Runnable settingsClosed = new Runnable() {
        @Override
        public void run() {
            settingsOpen = false;
            updateTrigger();
        }
    };

    /**
     * The looper of a background thread shared by the launch code; it exists before the service
     * runs.
     */
    public static synchronized Looper getWorkerLooper() {
        if (workerThread == null) {
            workerThread = new HandlerThread("AppServiceWorker");
            workerThread.start();
        }
        // getLooper waits until the started thread has prepared its looper, so callers get a
        // usable looper at once.
        return workerThread.getLooper();
    }

    /** Starts the service and shows the trigger (the reminder). */
    public static void launchReminder(Context context, boolean show) {
        start(context, "reminder", show);
    }

    /** Starts the service; with open set, the wheel opens at once. */
    public static void launchWheel(Context context, boolean open) {
        start(context, "wheel", open);
    }

    public static void launchPlain(Context context) {
        start(context, "plain", false);
    }

    /**
     * The mode and flag travel as extras. onStartCommand acts only on "reminder" or "wheel" with
     * flag true, so "plain" and a false flag just start the service.
     */
    private static void start(Context context, String mode, boolean flag) {
        Intent intent = new Intent(context, AppService.class);
        intent.putExtra("mode", mode);
        intent.putExtra("flag", flag);
        context.startService(intent);
    }

    /** A settings screen came to the front: the wheel hides. */
    public static void onActivityResumed(Context context) {
        sendSettingsBroadcast(context, "settings.action.RESUMED");
    }

    /**
     * A settings screen left the front: the wheel comes back, at once when zeroDelay is set, else
     * after a short delay that another screen's resume cancels.
     */
    public static void onSettingsPaused(Context context, boolean zeroDelay) {
        if (zeroDelay) sendSettingsBroadcast(context, "settings.action.ZERO_DELAY");
        sendSettingsBroadcast(context, "settings.action.PAUSED");
    }

    /**
     * The package extra lets settingsReceiver drop any broadcast whose package differs from its
     * own package name.
     */
    private static void sendSettingsBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("package", context.getPackageName());
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Called after ChangePreferenceIntentService has applied a setting to WheelData in this
     * process; the shown trigger and wheel follow it.
     */
    public static void onPreferenceChanged(final String name) {
        // Posting to the main looper lets callers on worker threads reach the service, whose
        // windows and flags are only changed on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) running.applyPreference(name);
            }
        });
    }

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // EXIT is the one broadcast that another edition of the app sends to this one.
            if (!action.equals("com.veltazo.wheellauncher.EXIT")
                    && !getPackageName().equals(intent.getStringExtra("package"))) return;
            switch (action) {
                case "settings.action.RESCAN_DATA":
                    // A copy of the broadcast, extras included, goes to
                    // ChangePreferenceIntentService as a started service; a refused start is only
                    // logged.
                    Intent change = new Intent(intent);
                    change.setClass(AppService.this, ChangePreferenceIntentService.class);
                    try {
                        startService(change);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "settings.action.RESUMED":
                    // Cancelling a pending settingsClosed first keeps a pause followed by a
                    // resume, when one settings screen replaces another, from showing the trigger
                    // in between.
                    handler.removeCallbacks(settingsClosed);
                    settingsOpen = true;
                    hideWheel();
                    updateTrigger();
                    break;
                case "settings.action.ZERO_DELAY":
                    zeroDelay = true;
                    break;
                case "settings.action.PAUSED":
                    handler.removeCallbacks(settingsClosed);
                    // Example: a PAUSED right after ZERO_DELAY posts settingsClosed at 0 ms, and a
                    // plain PAUSED posts it at 500 ms. zeroDelay is reset in both cases, so one
                    // ZERO_DELAY affects only one pause.
                    handler.postDelayed(settingsClosed, zeroDelay ? 0 : PAUSE_DELAY);
                    zeroDelay = false;
                    break;
                case "com.veltazo.wheellauncher.EXIT":
                    exiting = true;
                    // exiting is set before stopSelf so that onDestroy skips the restart.
                    stopSelf();
                    break;
                case "settings.action.UPDATE_ICONS":
                    // The sender's IconStorage has already filled WheelData.iconList (one process).
                    WheelData.getInstance(AppService.this).iconCache.clear();
                    redrawItems();
                    break;
                case "settings.action.RESTORE":
                    // The stored settings are read back into WheelData, then the theme is applied
                    // again and the loaded items are dropped, so the wheel rebuilds from the
                    // restored data.
                    WheelData.getInstance(AppService.this).load(AppService.this);
                    LauncherUtils.reloadTheme(AppService.this);
                    reloadItems();
                    break;
                case "settings.action.SET_ICON":
                    reloadItems();
                    break;
                case "settings.action.UPDATE_CURRENT_LIST":
                    // The contact screen finishes without a pause broadcast: the wheel comes back
                    // with the new item, at the folder it went to.
                    handler.removeCallbacks(settingsClosed);
                    settingsOpen = false;
                    // showWheel returns early when the wheel is already up, and the popup host
                    // reloads at resumeID in both cases.
                    showWheel();
                    wheelController.popupHost.reload(WheelData.getInstance(AppService.this).resumeID);
                    break;
                case "APP_HIDE":
                    appHidden = true;
                    updateTrigger();
                    break;
                case "APP_SHOW":
                    appHidden = false;
                    updateTrigger();
                    break;
                case "settings.action.ACCESSIBILITY_CONNECTED":
                    // Sends the blacklist state again so that the accessibility service that just
                    // connected learns whether to watch windows.
                    watchRestrictedApps();
                    break;
            }
        }
    };

    private final BroadcastReceiver appListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws; the loaded item lists are kept.
            redrawItems();
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any install, removal or replacement enqueues a rescan job with id 1003.
            JobIntentService.enqueueWork(AppService.this, AppScanJobService.class, 1003, new Intent());
        }
    };

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Length of the acceleration vector in units of g; a device at rest reads about 1.
            float g = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                    + event.values[2] * event.values[2]) / SensorManager.GRAVITY_EARTH;
            // A sensitivity of 1 opens at 1.5 g, one of 0 at 3.5 g.
            if (g > 1.5f + 2 * (1 - WheelData.getInstance(AppService.this).shakeSensitivity)
                    && isTriggerVisible()) {
                // Reached only while the trigger would be visible, so a shake does nothing while
                // the wheel is shown, a settings screen is in front or the app is hidden. For
                // example, sensitivity 0.5 gives a threshold of 1.5 + 2 × 0.5 = 2.5 g.
                showWheel();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first; preference posts queued on the main looper run only after onCreate returns,
        // so they see a fully built service.
        running = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The controller must exist before addTrigger, because a touch on the trigger can open the
        // wheel.
        wheelController = new WheelController(this);
        addTrigger();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"settings.action.RESCAN_DATA", "settings.action.RESUMED",
                "settings.action.PAUSED", "settings.action.ZERO_DELAY", "settings.action.SET_ICON",
                "settings.action.UPDATE_CURRENT_LIST", "settings.action.RESTORE",
                "settings.action.UPDATE_ICONS", "com.veltazo.wheellauncher.EXIT", "APP_HIDE", "APP_SHOW",
                "settings.action.ACCESSIBILITY_CONNECTED"}) {
            filter.addAction(action);
        }
        // Registered without a package restriction, so the package check in onReceive is what
        // drops broadcasts from other packages.
        registerReceiver(settingsReceiver, filter);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);
        // The app-list update comes through the in-process local broadcast manager, not through
        // the system.
        LocalBroadcastManager.getInstance(this).registerReceiver(appListReceiver, new IntentFilter("action.update.appList"));
        // Registers the accelerometer listener only when shakeTrigger is on and the device has an
        // accelerometer.
        updateShake();
        watchRestrictedApps();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A launch from WheelActivity asks for the items to be read again.
        if (LauncherUtils.forceRefresh) {
            LauncherUtils.forceRefresh = false;
            reloadItems();
        }
        // Only a reminder launch with flag true clears appHidden, so it overrides an earlier
        // APP_HIDE. A wheel launch with flag true opens the wheel. Any other intent, including the
        // null intent of a sticky restart, only keeps the service running.
        if (intent != null && "reminder".equals(intent.getStringExtra("mode")) && intent.getBooleanExtra("flag", false)) {
            appHidden = false;
            updateTrigger();
        } else if (intent != null && "wheel".equals(intent.getStringExtra("mode")) && intent.getBooleanExtra("flag", false)) {
            showWheel();
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopping is set before hideWheel so that hideWheel skips updateTrigger on a trigger that
        // is about to be removed.
        stopping = true;
        hideWheel();
        try {
            // Removal fails when the trigger was never added, and that failure is only logged.
            windowManager.removeView(triggerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterReceiver(settingsReceiver);
        unregisterReceiver(packageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appListReceiver);
        sensorManager.unregisterListener(shakeListener);
        // Drops any pending settingsClosed and topAppCheck posts so that none of them runs on the
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        running = null;
        // There is no restart after EXIT or when the user closed the wheel in settings; in every
        // other case the service is brought back.
        if (!exiting && !WheelData.getInstance(this).closedByUser) {
            // From O on a background start of the service is refused, so the wheel comes back
            // through a reminder launch of WheelActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StartWheelJobService.schedule(this, new Intent());
            } else {
                sendBroadcast(new Intent(ACTION_RESTART).setPackage(getPackageName()));
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTrigger();
    }

    /**
     * From O on, overlays over other apps use TYPE_APPLICATION_OVERLAY; earlier releases use
     * TYPE_PHONE.
     */
    public static int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    private WindowManager.LayoutParams triggerParams() {
        float density = getResources().getDisplayMetrics().density;
        // A strip 16 dp wide and 96 dp tall that never takes focus, so key input keeps going to
        // the app below it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) (16 * density),
                (int) (96 * density), overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        boolean left = WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT;
        // TOP gravity makes y measure down from the top edge, on whichever side is chosen.
        params.gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        // "position" places the trigger on its side: 0 at the top, 100 at the bottom.
        params.y = (getResources().getDisplayMetrics().heightPixels - params.height)
                * WheelData.getInstance(this).position / 100;
        // Example: a 2000 px screen at density 3 gives a 288 px tall trigger, and position 50 puts
        // it at y = (2000 − 288) × 50 / 100 = 856.
        return params;
    }

    private void addTrigger() {
        triggerView = new View(this);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0x99ffffff);
        shape.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        triggerView.setBackground(shape);
        triggerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTriggerTouch(event);
            }
        });
        try {
            windowManager.addView(triggerView, triggerParams());
        } catch (Exception e) {
            // Without the overlay permission nothing can be shown.
            e.printStackTrace();
        }
        // Applies the visibility and alpha of the current state right away.
        updateTrigger();
    }

    private boolean isTriggerVisible() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The trigger hides while the wheel is open, a settings screen is in front or a restricted
        // app is in front, and in landscape when hideInLandscape is set.
        return !wheelShown && !settingsOpen && !appHidden
                && !(landscape && WheelData.getInstance(this).hideInLandscape);
    }

    private void updateTrigger() {
        triggerView.setVisibility(isTriggerVisible() ? View.VISIBLE : View.GONE);
        // The invisible trigger ("reminderType" "1") still takes touches but draws nothing.
        triggerView.getBackground().setAlpha("1".equals(WheelData.getInstance(this).reminderType) ? 0 : 255);
        try {
            // Running the layout again on every call picks up changes of side, position and screen
            // height; when the view was never added this only logs.
            windowManager.updateViewLayout(triggerView, triggerParams());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap opens the wheel when tapping is on; a swipe opens it when it is the launch gesture,
     * and opens the item that has that gesture otherwise.
     */
    boolean onTriggerTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every touch starts a new gesture path.
                GestureTracker.reset();
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Points are pixel offsets from the down position.
                GestureTracker.addPoint((int) (event.getRawX() - downX), (int) (event.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
                GestureTracker.addPoint((int) (event.getRawX() - downX), (int) (event.getRawY() - downY));
                // The minimum size passed to GestureTracker is 30 dp in pixels; a result of 0
                // means no gesture was recognised.
                int gesture = GestureTracker.resolveGesture(this, (int) (30 * getResources().getDisplayMetrics().density));
                GestureTracker.reset();
                // A tap is an up within the touch slop of the down point.
                boolean tap = Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
                        < ViewConfiguration.get(this).getScaledTouchSlop();
                // A gesture that comes back to its start (up then down) is not a tap.
                if (gesture != 0) {
                    onGesture(gesture);
                } else if (tap && WheelData.getInstance(this).tapEnabled) {
                    showWheel();
                }
                return true;
        }
        // Other actions, such as CANCEL, are not consumed.
        return false;
    }

    void onGesture(int gesture) {
        WheelData data = WheelData.getInstance(this);
        // The launch gesture always opens the wheel and never reaches the gesture items.
        if (gesture == data.launchGesture) {
            showWheel();
            return;
        }
        // Gesture items are loaded once and kept in WheelData until reloadItems or resetFolder
        // clears them.
        if (data.gestureItemList == null) data.gestureItemList = WrapperInfoFactory.loadGestureItems(this);
        for (WrapperInfo item : data.gestureItemList) {
            if (item.getGesture() == gesture) {
                // The item is fetched again by id so that the opened item has current data; when
                // it is gone the gesture does nothing.
                WrapperInfo info = WrapperInfoFactory.findById(this, item.getId());
                if (info == null) return;
                // For types 7, 9, 15 and 16 the wheel is shown before openItem; other types open
                // without it.
                if (info.getType() == 7 || info.getType() == 9 || info.getType() == 15 || info.getType() == 16) showWheel();
                wheelController.openItem(info);
                return;
            }
        }
    }

    /**
     * Opens the wheel with the saved items over the screen.
     */
    public void showWheel() {
        if (wheelShown || stopping) return;
        WheelData data = WheelData.getInstance(this);
        // resetFolder drops the loaded items so that the wheel starts again from the stored top
        // level.
        if (data.resetFolder) {
            data.wrapperList = null;
            data.gestureItemList = null;
            data.resetFolder = false;
        }
        // Full screen and dimmed to 0.4 behind. Unlike the trigger it has no FLAG_NOT_FOCUSABLE,
        // so the wheel view can take focus and keys.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                overlayType(), WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
        params.dimAmount = 0.4f;
        try {
            windowManager.addView(wheelController.getWheelView(), params);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure wheelShown stays false and the trigger is left as it was.
            return;
        }
        // wheelShown is set before updateTrigger so that the trigger hides while the wheel is up.
        wheelShown = true;
        wheelController.showTopLevel();
        wheelController.getWheelView().requestFocus();
        updateTrigger();
    }

    public void hideWheel() {
        if (!wheelShown) return;
        // Cleared first so that updateTrigger below sees the wheel gone and shows the trigger
        // again.
        wheelShown = false;
        // Reset before removal so that the next showWheel starts from a clean view.
        wheelController.getWheelView().reset();
        try {
            windowManager.removeView(wheelController.getWheelView());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!stopping) updateTrigger();
    }

    public boolean isWheelShown() {
        return wheelShown;
    }

    /**
     * Drops the loaded items and kept icons, so the next wheel reads them again; a shown wheel
     * reloads now.
     */
    private void reloadItems() {
        WheelData data = WheelData.getInstance(this);
        data.wrapperList = null;
        data.gestureItemList = null;
        data.iconCache.clear();
        // Only a shown wheel in "wheel" mode rebuilds now; otherwise the cleared lists are read
        // again when they are next needed.
        if (wheelShown && "wheel".equals(wheelController.mode)) wheelController.showTopLevel();
    }

    /**
     * Draws the shown items again (new icons, app labels) where the user is, in a folder too.
     */
    private void redrawItems() {
        // Notifying the adapter redraws the current page without reloading, so the user stays in
        // the open folder.
        if (wheelShown && "wheel".equals(wheelController.mode)) {
            ((BaseAdapter) wheelController.getWheelView().getAdapter()).notifyDataSetChanged();
        }
    }

    private void updateShake() {
        // Unregistering first keeps the listener from being registered twice when the shake
        // settings change.
        sensorManager.unregisterListener(shakeListener);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (WheelData.getInstance(this).shakeTrigger && sensor != null) {
            sensorManager.registerListener(shakeListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * With restricted apps chosen, the accessibility service watches the windows in blacklist mode,
     * and with usage access TopAppJobService checks the foreground app every second; both send
     * APP_HIDE and APP_SHOW.
     */
    void watchRestrictedApps() {
        boolean restricted = WheelData.getInstance(this).restrictedApps != null
                && !WheelData.getInstance(this).restrictedApps.isEmpty();
        // The accessibility service learns through a local broadcast whether a restricted list
        // exists.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(restricted ? "wheelLauncher.BLACKLIST" : "wheelLauncher.NO_BLACKLIST"));
        // Removing before posting keeps exactly one topAppCheck loop running, however often this
        // is called.
        handler.removeCallbacks(topAppCheck);
        if (restricted && LauncherScanner.hasUsageAccess(this)) {
            handler.post(topAppCheck);
        }
    }

    void applyPreference(String name) {
        if (name == null) return;
        switch (name) {
            case "closedByUser":
                // Only a change to true stops the service, and onDestroy then sees closedByUser
                // and schedules no restart.
                if (WheelData.getInstance(this).closedByUser) stopSelf();
                break;
            case "shakeTrigger":
            case "shakeSensitivity":
                updateShake();
                break;
            case "stickSide":
            case "hideInLandscape":
            case "position":
            case "reminderType":
                // The wheel is closed because the trigger's side, position or visibility changed
                // under it.
                hideWheel();
                updateTrigger();
                break;
            case "reloadRestrictedApps":
                watchRestrictedApps();
                break;
            default:
                // Any other name is taken as a setting that affects the items, and the loaded
                // items are dropped.
                reloadItems();
                break;
        }
    }
}
