/*
 * Robolectric tests that drive AppService through WheelTestSupport. Each test starts the service
 * and finds the trigger as the first overlay view. It then feeds the trigger or wheel synthetic
 * touches, clicks, key events and broadcasts, and runs the main looper so posted work is done
 * before it asserts. setUp saves an app at position 3 and a folder at position 4 holding two apps,
 * after the three items the store seeds, so the top level shows five items. Launches are read back
 * from the shadow application's started-activity queue by package, which add sets to
 * com.example.<label> for apps.
 */
package com.veltazo.wheellauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.BaseItemView;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The wheel service: the trigger, the wheel of saved items and the broadcasts that reach it. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest extends WheelTestSupport {

    private Application app;
    /**
     * Ids kept so tests can attach gestures to the app and the folder.
     */
    private long appA;
    private long folder;

    /** Adds an item; an app opens com.example.label. */
    private long add(int type, int pos, long parent, String label) {
        IconEditor editor = new IconEditor(app);
        editor.open();
        // Only apps get a package, which is what launched() reads back; a folder gets a bare
        // ACTION_VIEW intent.
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(type == 6 ? "com.example." + label : null);
        long id = editor.save(type, pos, intent.toUri(0), null, parent, null, label);
        editor.close();
        return id;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // After the store's three first items: an app and a folder of two apps.
        appA = add(6, 3, -2, "a");
        folder = add(7, 4, -2, "Folder");
        add(6, 0, folder, "b");
        add(6, 1, folder, "c");
    }

    private AppService startService() {
        return WheelTestSupport.startWheel(null);
    }

    private View trigger() {
        return WheelTestSupport.overlays(app).get(0);
    }

    /** A touch through the given x, y pairs; one pair is a tap. */
    private static void touch(View view, float... p) {
        // Events are spaced by 8 ms per array index, so pairs are 16 ms apart. For three pairs,
        // the moves fall at t+16 and t+32 and the up at t+48, at the last pair's point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 2; i < p.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 8, MotionEvent.ACTION_MOVE, p[i], p[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + p.length * 8, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that are already due; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, String pkg) {
        // Receivers compare the "package" extra, as the broadcast from another package in
        // settingsScreensHideTheWheelAndBringItBack shows.
        app.sendBroadcast(new Intent(action).putExtra("package", pkg));
        idle();
    }

    private static String label(WheelView wheel, int i) {
        return ((BaseItemView) wheel.getChildAt(i)).labelView.getText().toString();
    }

    private String launched() {
        // Removes the intent from the queue, so each launch is read once and the next call sees
        // null when nothing else started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getPackage();
    }

    @Test
    public void aTapOpensTheWheelOfSavedItemsWhereATapLaunchesOrOpensAFolder() {
        WheelData data = WheelData.getInstance(app);
        // Set before the service starts so the wheel's item views are built with them.
        data.wheelTextColor = 0xff00ff00;
        data.wheelTextShadowColor = 0xff0000ff;
        data.itemScale = 1.5f;
        data.textLines = 2;
        AppService service = startService();
        touch(trigger(), 5, 40);
        WheelView wheel = service.wheelController.getWheelView();
        // Three seeded items plus the app and the folder.
        assertEquals(5, wheel.getChildCount());
        // Drawn with WheelData's label settings, scale, colour and shadow.
        BaseItemView item = (BaseItemView) wheel.getChildAt(3);
        assertEquals("a", label(wheel, 3));
        assertEquals(0xff00ff00, item.labelView.getCurrentTextColor());
        assertEquals(0xff0000ff, item.labelView.getShadowColor());
        assertEquals(2, item.labelView.getMaxLines());
        assertEquals(1.5f, item.getScaleX(), 0f);
        item.performClick();
        assertEquals("com.example.a", launched());
        assertFalse(service.isWheelShown());

        // A folder opens its items, a tap on empty space goes back up, Back closes the wheel.
        touch(trigger(), 5, 40);
        wheel.getChildAt(4).performClick();
        assertEquals("b", label(wheel, 0));
        // Laid out so that the tap at 5,5 falls on empty space of a sized wheel.
        wheel.layout(0, 0, 320, 470);
        touch(wheel, 5, 5);
        // Back at the top level after leaving the folder.
        assertEquals(5, wheel.getChildCount());
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(service.isWheelShown());
    }

    @Test
    public void swipesOnTheTriggerResolveToGestureCodesAndTheirOwners() {
        IconEditor editor = new IconEditor(app);
        editor.open();
        // Gesture codes as the swipes below name them: 1 for up on the folder, 2 for up and back
        // down on the app.
        editor.setGesture(folder, 1);
        editor.setGesture(appA, 2);
        editor.close();
        WheelData.getInstance(app).launchGesture = 4;
        AppService service = startService();
        // Taken before any swipe; the later checks rely on the service reusing this same
        // WheelView.
        WheelView wheel = service.wheelController.getWheelView();

        touch(trigger(), 5, 300, 5, 250, 5, 190); // up (1): the folder
        assertEquals("b", label(wheel, 0));
        service.hideWheel();
        touch(trigger(), 5, 100, 5, 150, 5, 210); // down (4), the launch gesture
        assertEquals(5, wheel.getChildCount());
        service.hideWheel();
        // A gesture owned by an item launches it without showing the wheel.
        touch(trigger(), 5, 300, 5, 190, 5, 310); // up and back down (2): not a tap
        assertFalse(service.isWheelShown());
        assertEquals("com.example.a", launched());
        touch(trigger(), 300, 40, 250, 40, 190, 40); // inward (7): nobody's
        assertNull(launched());
    }

    /** How many of the items from..to are on the arc (one off it has no size). */
    private static int shown(WheelView wheel, int from, int to) {
        int count = 0;
        for (int i = from; i <= to; i++) if (wheel.getChildAt(i).getWidth() > 0) count++;
        return count;
    }

    /** The ten items, 30 degrees apart, on a 320x470 screen, after a drag up the arc (160 degrees). */
    private WheelView dragTen(boolean infinite) {
        // Set before the service starts so the wheel reads it when built.
        WheelData.getInstance(app).infiniteScroll = infinite;
        AppService service = startService();
        service.showWheel();
        WheelView wheel = service.wheelController.getWheelView();
        // Measured and laid out by hand because no window does it here.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 320, 470);
        // Before the drag, six of the ten items are on the arc.
        assertEquals(6, shown(wheel, 0, 9));
        // A 296 px drag straight up near the right edge, from y 383 to 87.
        touch(wheel, 294, 383, 294, 330, 294, 280, 294, 235, 294, 190, 294, 140, 294, 87);
        // A second layout applies the turned angle to the children's bounds.
        wheel.layout(0, 0, 320, 470);
        return wheel;
    }

    @Test
    public void aDragTurnsTheWheelToItsEndOrWithInfiniteScrollAround() {
        // Five more apps make ten top-level items, 0 to 9.
        for (int i = 5; i < 10; i++) add(6, i, -2, "i" + i);
        // At the end the last four items are up and the first one gone; or it comes round again.
        WheelView wheel = dragTen(false);
        assertEquals(4, shown(wheel, 6, 9));
        assertEquals(0, shown(wheel, 0, 0));
        assertEquals(1, shown(dragTen(true), 0, 0));
    }

    @Test
    public void aSettingsChangeReachesWheelDataAndTheShownWheel() {
        AppService service = startService();
        service.showWheel();
        // "0" for stickSide selects STICK_LEFT; deliver hands the pending change to the running
        // service.
        SettingsStore.getInstance(app).putStringNotify("stickSide", "0", true);
        deliver(app);
        assertEquals(WheelData.getInstance(app).STICK_LEFT, WheelData.getInstance(app).stickSide);
        // A settings change hides a wheel that was showing.
        assertFalse(service.isWheelShown());
        int gravity = ((WindowManager.LayoutParams) trigger().getLayoutParams()).gravity;
        assertEquals(Gravity.LEFT, gravity & Gravity.HORIZONTAL_GRAVITY_MASK);

        // Switched off by the user: the wheel stops and does not come back.
        SettingsStore.getInstance(app).setClosedByUser(true, true);
        deliver(app);
        assertTrue(shadowOf(service).isStoppedBySelf());
        stopServices();
        // No job is left scheduled that could start the wheel again.
        assertTrue(WheelTestSupport.pendingJobIds(app).isEmpty());
    }

    @Test
    public void settingsScreensHideTheWheelAndBringItBack() {
        AppService service = startService();
        service.showWheel();
        AppService.onActivityResumed(app);
        idle();
        assertFalse(service.isWheelShown());
        assertEquals(View.GONE, trigger().getVisibility());
        // The trigger comes back after a delay in which another screen may resume.
        AppService.onSettingsPaused(app, false);
        idle();
        assertEquals(View.GONE, trigger().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, trigger().getVisibility());
        AppService.onActivityResumed(app);
        // true brings the trigger back at once, even after another resume.
        AppService.onSettingsPaused(app, true); // at once
        idle();
        assertEquals(View.VISIBLE, trigger().getVisibility());
        // Another package's screens are not this wheel's.
        broadcast("settings.action.RESUMED", "com.example.other");
        assertEquals(View.VISIBLE, trigger().getVisibility());
    }

    @Test
    public void itemBroadcastsReloadTheWheelHideShowTheTriggerAndExitStopsIt() {
        AppService service = startService();
        service.showWheel();
        // Saved straight to the store; the wheel shows it only after the reload broadcast below.
        add(6, 5, -2, "new");
        broadcast("settings.action.UPDATE_CURRENT_LIST", app.getPackageName());
        assertEquals(6, service.wheelController.getWheelView().getChildCount());
        service.hideWheel();
        broadcast("APP_HIDE", app.getPackageName());
        assertEquals(View.GONE, trigger().getVisibility());
        broadcast("APP_SHOW", app.getPackageName());
        assertEquals(View.VISIBLE, trigger().getVisibility());

        // The exit broadcast carries no package and still stops the service.
        broadcast("com.veltazo.wheellauncher.EXIT", null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
