package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

/**
 * The gesture screen: the nine gestures with their owners, assigning and clearing them, and the
 * pad that highlights the gesture swiped on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GestureActivityTest.PlainWallpaperManager.class)
public class GestureActivityTest {

    /**
     * Robolectric's own WallpaperManager shadow names a class that SDK 35 lacks; without it the
     * platform code runs (and finds no wallpaper service, which the screen allows for).
     */
    @Implements(android.app.WallpaperManager.class)
    public static class PlainWallpaperManager {
    }

    private Application app;
    private long itemA, itemB, child;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IconEditor editor = new IconEditor(app);
        editor.open();
        itemA = editor.save(16, 3, new Intent().toUri(0), "ic_file_manager", -2, null, "Item A");
        itemB = editor.save(16, 4, new Intent().toUri(0), "ic_file_manager", -2, null, "Item B");
        long folder = editor.save(7, 5, new Intent().toUri(0), "ic_folder_bg", -2, null, "Folder");
        child = editor.save(16, 0, new Intent().toUri(0), "ic_file_manager", folder, null, "Child");
        editor.setGesture(itemB, 2);
        editor.setGesture(child, 4);
        editor.close();
        WheelData data = WheelData.getInstance(app);
        data.wrapperList = null;
        data.gestureItemList = null;
        data.launchGesture = 3;
    }

    private GestureActivity open(long id) {
        return Robolectric.buildActivity(GestureActivity.class,
                new Intent(app, GestureActivity.class).putExtra("id", id)).setup().get();
    }

    private static View row(GestureActivity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String label(GestureActivity activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.textView)).getText().toString();
    }

    private int gestureOf(long id) {
        return WrapperInfoFactory.findById(app, id).getGesture();
    }

    @Test
    public void rowsShowOwnersAndATapAssignsTheGestureAndASwipeHighlightsIt() {
        GestureActivity activity = open(itemA);
        String notSet = app.getString(R.string.not_set);
        assertEquals(notSet, label(activity, 0));
        assertEquals("Item B", label(activity, 1));
        assertEquals("Wheel Launcher", label(activity, 2));
        assertEquals("Child", label(activity, 3));

        row(activity, 0).performClick();
        assertEquals("Item A", label(activity, 0));
        assertEquals(1, gestureOf(itemA));

        // A swipe up on the pad is gesture 1: its row lights up.
        View pad = activity.findViewById(R.id.reminder_icon_view);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 350; y >= 50; y -= 50) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 50, 0));
        assertTrue(row(activity, 0).findViewById(R.id.base).getBackground() instanceof TransitionDrawable);
        assertFalse(row(activity, 1).findViewById(R.id.base).getBackground() instanceof TransitionDrawable);

        // The close icon frees it again.
        row(activity, 0).findViewById(R.id.icon_close).performClick();
        assertEquals(notSet, label(activity, 0));
        assertEquals(0, gestureOf(itemA));
    }

    @Test
    public void aGestureHasOneOwner() {
        GestureActivity activity = open(itemA);
        // Taken from another item, from an item in a folder, and from the launcher itself.
        activity.setGesture(2, itemA);
        assertEquals(2, gestureOf(itemA));
        assertEquals(0, gestureOf(itemB));
        activity.setGesture(4, itemA);
        assertEquals(0, gestureOf(child));
        activity.setGesture(3, itemA);
        assertEquals(3, gestureOf(itemA));
        assertEquals(0, WheelData.getInstance(app).launchGesture);

        // The launcher takes one from an item, and tapping is switched off.
        GestureActivity launcher = open(-2);
        row(launcher, 2).performClick();
        assertEquals(3, WheelData.getInstance(app).launchGesture);
        assertFalse(WheelData.getInstance(app).tapEnabled);
        assertEquals(0, gestureOf(itemA));
        assertEquals("Wheel Launcher", label(launcher, 2));
        row(launcher, 2).findViewById(R.id.icon_close).performClick();
        assertEquals(0, WheelData.getInstance(app).launchGesture);
    }
}
