package com.veltazo.wheellauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WheelView;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The wheel service: trigger, wheel of saved items, folders, gestures, settings broadcasts,
 * EXIT, and the boot switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    private Application app;
    private long folderId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IconEditor editor = new IconEditor(app);
        editor.open();
        // The store starts with three default items; two more go on the top level.
        editor.save(6, 3, new Intent(Intent.ACTION_VIEW).setPackage("com.example.a").toUri(0), null, -2, null, "App A");
        folderId = editor.save(7, 4, new Intent().toUri(0), "ic_folder_bg", -2, null, "Folder");
        editor.save(6, 0, new Intent(Intent.ACTION_VIEW).setPackage("com.example.b").toUri(0), null, folderId, null, "App B");
        editor.save(6, 1, new Intent(Intent.ACTION_VIEW).setPackage("com.example.c").toUri(0), null, folderId, null, "App C");
        editor.close();
        WheelData.getInstance(app).wrapperList = null;
        WheelData.getInstance(app).gestureItemList = null;
    }

    private AppService startService() {
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class);
        return controller.create().startCommand(0, 1).get();
    }

    private static void touch(AppService service, float... points) {
        long t = SystemClock.uptimeMillis();
        service.onTriggerTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length - 2; i += 2) {
            service.onTriggerTouch(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        }
        int last = points.length - 2;
        service.onTriggerTouch(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, points[last], points[last + 1], 0));
    }

    @Test
    public void workerLooperExistsBeforeTheService() {
        assertNotNull(AppService.getWorkerLooper());
        assertTrue(AppService.getWorkerLooper() != Looper.getMainLooper());
    }

    @Test
    public void tapOpensTheWheelAndAnItemTapLaunchesIt() {
        AppService service = startService();
        touch(service, 300, 200, 300, 200);
        assertTrue(service.isWheelShown());
        WheelView wheel = service.wheelActivity.getWheelView();
        assertEquals(5, wheel.getChildCount());

        wheel.getChildAt(3).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.a", started.getPackage());
        assertFalse(service.isWheelShown());
    }

    @Test
    public void folderOpensItsItemsAndGoesBackUp() {
        AppService service = startService();
        service.showWheel();
        WheelView wheel = service.wheelActivity.getWheelView();
        wheel.getChildAt(4).performClick();
        assertEquals(2, wheel.getChildCount());

        // A tap on empty space goes up, a second one closes the wheel.
        wheel.layout(0, 0, 320, 470);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(5, wheel.getChildCount());
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(service.isWheelShown());
    }

    @Test
    public void swipeUpIsGestureOneAndOpensItsItem() {
        WheelData.getInstance(app).launchGesture = 0;
        IconEditor editor = new IconEditor(app);
        editor.open();
        editor.setGesture(folderId, 1);
        editor.close();
        AppService service = startService();
        touch(service, 300, 300, 300, 250, 300, 190, 300, 120);
        assertTrue(service.isWheelShown());
        assertEquals(2, service.wheelActivity.getWheelView().getChildCount());
    }

    @Test
    public void settingsScreensHideTheWheelAndBringItBack() {
        AppService service = startService();
        service.showWheel();
        AppService.onActivityResumed(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isWheelShown());

        AppService.onSettingsPaused(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        touch(service, 300, 200, 300, 200);
        assertTrue(service.isWheelShown());
    }

    @Test
    public void exitStopsTheService() {
        AppService service = startService();
        app.sendBroadcast(new Intent("com.veltazo.wheellauncher.EXIT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootWithTheSwitchOffDoesNotStartTheWheel() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootStart", false).commit();
        new RestarterBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void preferenceChangeReachesWheelDataAndTheWheel() {
        AppService service = startService();
        service.showWheel();
        Intent intent = new Intent("settings.action.RESCAN_DATA");
        intent.putExtra("name", "stickSide");
        intent.putExtra("class", "String");
        intent.putExtra("value", "0");
        intent.putExtra("package", app.getPackageName());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = shadowOf(app).getNextStartedService();
        assertEquals("com.veltazo.wheellauncher.job.ChangePreferenceIntentService", change.getComponent().getClassName());
        Robolectric.buildIntentService(com.veltazo.wheellauncher.job.ChangePreferenceIntentService.class, change)
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WheelData.getInstance(app).STICK_LEFT, WheelData.getInstance(app).stickSide);
        assertFalse(service.isWheelShown());
    }
}
