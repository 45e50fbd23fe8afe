/*
 * A Robolectric test that the position and trigger screens move and restyle the wheel's trigger
 * overlay: it starts the wheel, drives the position seek bar and the trigger radio group, and
 * after deliver checks SettingsStore, WheelData and the overlay's window layout and background
 * alpha.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.data.WheelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PositionTriggerTest extends WheelTestSupport {

    private Application app;

    @Before
    public void setUp() {
        app = SettingsScreens.setUp();
    }

    @Test
    public void positionAndTriggerScreensPlaceAndDrawTheTrigger() {
        AppService wheel = startWheel(null);
        View trigger = overlays(wheel).get(0);
        // The overlay's y runs from 0 up to the screen height less the overlay's own height. With
        // a 1000 pixel screen and a 200 pixel trigger, position 50 gives y 400 and position 100
        // gives y 800.
        int height = app.getResources().getDisplayMetrics().heightPixels - trigger.getLayoutParams().height;
        assertEquals(height / 2, ((WindowManager.LayoutParams) trigger.getLayoutParams()).y);
        // An alpha of 255 is fully opaque: the default trigger is drawn.
        assertEquals(255, trigger.getBackground().getAlpha());

        SeekBar bar = Robolectric.buildActivity(PositionActivity.class).setup().get().findViewById(R.id.seek_position);
        assertEquals(50, bar.getProgress());
        bar.setProgress(100);
        // The stop-tracking call is made by hand, as a lifted finger would make it, since that is
        // when the test expects the value to be stored.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        deliver(app);
        assertEquals(100, SettingsStore.getInstance(app).getInt("position", -1));
        assertEquals(100, WheelData.getInstance(app).position);
        assertEquals(height, ((WindowManager.LayoutParams) trigger.getLayoutParams()).y);

        // Opening the screen with nothing chosen writes the default type before any click.
        ActivityController<TriggerActivity> controller = Robolectric.buildActivity(TriggerActivity.class).setup();
        RadioGroup group = controller.get().findViewById(R.id.trigger_group);
        // Nothing chosen yet: the default, a visible handle, is set and shown.
        assertEquals("0", SettingsStore.getInstance(app).getString("reminderType", null));
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        group.getChildAt(1).performClick();
        deliver(app);
        assertEquals("1", SettingsStore.getInstance(app).getString("reminderType", null));
        assertEquals("1", WheelData.getInstance(app).reminderType);
        // Back from the settings screens, the trigger is there again, drawing nothing.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, trigger.getVisibility());
        assertEquals(0, trigger.getBackground().getAlpha());
    }
}
