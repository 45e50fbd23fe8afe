/*
 * Checks the gesture assignment screen against items saved straight into storage. setUp saves two
 * items, a folder and an item inside that folder. It gives item B gesture 2, Child gesture 4 and
 * the launcher gesture 3. open builds the screen for one item id, and open(-2) builds it for the
 * launcher itself. row lays the list out so any of its nine rows can be read or tapped, labels
 * collects their owner texts, and gestureOf reads an item's gesture back from storage. The tests
 * check that a gesture always ends with whoever took it last, and that clearing it returns it to
 * 0.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelTestSupport;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gesture screen: the nine gestures with their owners, assigning, clearing, the swipe pad. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GestureActivityTest.PlainWallpaperManager.class)
public class GestureActivityTest extends WheelTestSupport {

    /** Robolectric's own shadow names a class SDK 35 lacks; the platform code runs instead. */
    @Implements(android.app.WallpaperManager.class)
    public static class PlainWallpaperManager {
    }

    private Application app;
    /**
     * Ids of the saved rows, kept so the tests can open the screen for them and read their
     * gestures back.
     */
    private long itemA, itemB, child;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IconEditor editor = new IconEditor(app);
        editor.open();
        itemA = editor.save(16, 3, "", null, -2, null, "Item A");
        itemB = editor.save(16, 4, "", null, -2, null, "Item B");
        long folder = editor.save(7, 5, "", null, -2, null, "Folder");
        // Child is saved under the folder's id where the others use -2, which gives one gesture an
        // owner inside a folder.
        child = editor.save(16, 0, "", null, folder, null, "Child");
        // Row i of the screen is gesture i + 1, so rows 1, 2 and 3 start out owned by item B, the
        // launcher and Child.
        editor.setGesture(itemB, 2);
        editor.setGesture(child, 4);
        editor.close();
        // WheelData is a shared instance, so its fields are set here for each test; launchGesture
        // 3 makes the launcher the owner of row 2.
        WheelData.getInstance(app).wrapperList = null;
        WheelData.getInstance(app).launchGesture = 3;
    }

    private GestureActivity open(long id) {
        return Robolectric.buildActivity(GestureActivity.class, new Intent(app, GestureActivity.class).putExtra("id", id)).setup().get();
    }

    private static View row(GestureActivity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // measure(0, 0) passes unspecified specs; the explicit 320 by 2000 layout is what creates
        // the holders, and findViewHolderForAdapterPosition returns null for a row left outside
        // it.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<String> labels(GestureActivity activity) {
        List<String> labels = new ArrayList<>();
        // Nine rows, one per gesture; each row call lays the list out again, so the labels reflect
        // any change just made.
        for (int i = 0; i < 9; i++) labels.add(((TextView) row(activity, i).findViewById(R.id.textView)).getText().toString());
        return labels;
    }

    private int gestureOf(long id) {
        return WrapperInfoFactory.findById(app, id).getGesture();
    }

    @Test
    public void rowsShowOwnersAndATapAssignsTheGestureAndASwipeHighlightsIt() {
        GestureActivity activity = open(itemA);
        String notSet = app.getString(R.string.not_set);
        // Traced from setUp: gesture 1 is free, 2 is item B, 3 the launcher, 4 Child and 5 free.
        assertEquals(Arrays.asList(notSet, "Item B", "Wheel Launcher", "Child", notSet), labels(activity).subList(0, 5));
        // With item A's screen open, tapping row 0 gives gesture 1 to item A.
        row(activity, 0).performClick();
        assertEquals("Item A", labels(activity).get(0));
        assertEquals(1, gestureOf(itemA));

        // A swipe up on the pad is gesture 1: its row lights up.
        View pad = activity.findViewById(R.id.reminder_icon_view);
        long t = SystemClock.uptimeMillis();
        // The swipe starts at y 400 and climbs 50 pixels per move to y 50, with event times from t
        // + 50 up to t + 350 and the lift at t + 400.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 350; y >= 50; y -= 50) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 50, 0));
        // Only the matched row gets a TransitionDrawable background; its neighbour must not.
        assertTrue(row(activity, 0).findViewById(R.id.base).getBackground() instanceof TransitionDrawable);
        assertFalse(row(activity, 1).findViewById(R.id.base).getBackground() instanceof TransitionDrawable);

        // The close icon frees it again.
        row(activity, 0).findViewById(R.id.icon_close).performClick();
        assertEquals(notSet, labels(activity).get(0));
        assertEquals(0, gestureOf(itemA));
    }

    @Test
    public void aGestureHasOneOwner() {
        GestureActivity activity = open(itemA);
        // Taken from another item, from an item in a folder, and from the launcher itself.
        activity.setGesture(2, itemA);
        assertEquals(0, gestureOf(itemB));
        activity.setGesture(4, itemA);
        assertEquals(0, gestureOf(child));
        activity.setGesture(3, itemA);
        assertEquals(3, gestureOf(itemA));
        assertEquals(0, WheelData.getInstance(app).launchGesture);

        // The launcher takes one from an item, and tapping is switched off.
        GestureActivity launcher = open(-2);
        // Row 2 is gesture 3, which item A now holds; taking it for the launcher also clears
        // tapEnabled.
        row(launcher, 2).performClick();
        assertEquals(3, WheelData.getInstance(app).launchGesture);
        assertFalse(WheelData.getInstance(app).tapEnabled);
        assertEquals(0, gestureOf(itemA));
        assertEquals("Wheel Launcher", labels(launcher).get(2));
        row(launcher, 2).findViewById(R.id.icon_close).performClick();
        assertEquals(0, WheelData.getInstance(app).launchGesture);
    }
}
