/*
 * Runs the app's start path end to end without assertions, writing what it finds to standard
 * output. It resolves the manifest's launcher activity, runs it with overlay permission until it
 * finishes, starts the service that activity requested, and then taps the trigger. screenshot
 * paints every visible overlay window into a bitmap the size of the screen, so the trigger and the
 * opened wheel can be checked by eye as PNG files.
 */
package com.veltazo.wheellauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a user does, under Robolectric: the launcher entry of the manifest with the
 * overlay permission granted, then the wheel service it starts. Prints what came up and writes
 * target/start-trigger.png and, after a tap on the trigger, target/start-wheel.png.
 * Run: mvn -q test -Dtest=StartWheelLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWheelLauncher extends WheelTestSupport {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the entry activity starts the service instead of opening the
        // permission screen, which WheelActivityTest covers.
        ShadowSettings.setCanDrawOverlays(true);
        // The activity class comes from the launch intent and not from a fixed name, so a change
        // of launcher entry in the manifest is followed.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher entry: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> entry = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(entry, launch).setup().get();
        // The launch goes through AppService's worker looper and back to the main looper.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(entry.getSimpleName() + " finished: " + activity.isFinishing());

        // Robolectric only records service starts, so the requested intent is taken from the queue
        // and the service is started here with it.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + started.getComponent().getClassName());
        AppService service = WheelTestSupport.startWheel(started);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WheelTestSupport.overlays(service);
        System.out.println("Overlay windows attached: " + windows.size());
        // The trigger is always the first overlay window.
        View trigger = windows.get(0);
        System.out.println("Trigger: " + trigger.getWidth() + "x" + trigger.getHeight() + " px, shown: "
                + (trigger.getVisibility() == View.VISIBLE));
        screenshot(app, windows, new File("target/start-trigger.png"));

        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 40) in the trigger's own coordinates, 80 ms apart, make a short
        // tap; the idle after them runs what the tap posts, so the wheel window exists before
        // overlays is read again.
        trigger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 40, 0));
        trigger.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Wheel shown after a tap: " + service.isWheelShown() + ", items on it: "
                + service.wheelController.getWheelView().getChildCount());
        screenshot(app, WheelTestSupport.overlays(service), new File("target/start-wheel.png"));
    }

    /** Draws the shown overlay windows where their gravity puts them on a screen-sized picture. */
    private static void screenshot(Context context, List<View> windows, File file) throws Exception {
        // The bitmap has the display's size, and the flat colour fill gives the windows a
        // background to be seen against.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(96, 125, 139));
        for (View view : windows) {
            // Hidden windows are left out of the picture.
            if (view.getVisibility() != View.VISIBLE) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // A positive width or height is used as is; MATCH_PARENT (-1) and WRAP_CONTENT (-2)
            // are negative, so they fill the screen. For example, a trigger with width 60 and
            // height MATCH_PARENT on a 320 by 640 screen is drawn 60 by 640.
            int w = params.width > 0 ? params.width : width;
            int h = params.height > 0 ? params.height : height;
            // Exact measure specs force the chosen size, and layout at the origin gives the view
            // bounds, which a real window would otherwise have set.
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
            // Absolute gravity turns START and END into LEFT and RIGHT for a left-to-right layout.
            // Only RIGHT and CENTER_HORIZONTAL move the window: on a 320 px screen a 60 px window
            // goes to x 260 or 130, and any other gravity keeps it at 0.
            int horizontal = Gravity.getAbsoluteGravity(params.gravity, View.LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int x = horizontal == Gravity.RIGHT ? width - w : horizontal == Gravity.CENTER_HORIZONTAL ? (width - w) / 2 : 0;
            // Only CENTER_VERTICAL moves the window down, to (height - h) / 2; any other vertical
            // gravity draws from the top.
            int y = (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? (height - h) / 2 : 0;
            // A window that dims behind itself darkens everything drawn so far: dimAmount 0.5
            // gives black at alpha 127 over the background and the earlier windows.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            // params.x and params.y are offsets from the position the gravity gives; save and
            // restore keep one window's translation from carrying over to the next.
            canvas.save();
            canvas.translate(x + params.x, y + params.y);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
