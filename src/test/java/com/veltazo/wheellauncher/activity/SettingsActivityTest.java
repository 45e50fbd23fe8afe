/*
 * Robolectric tests of the main settings screen: rows open their screens or store-page intents,
 * the side setting moves the overlay and the wheel, and the activate switch stops and restarts the
 * wheel service. The restricted-apps dialog saves its choice to a file that WheelData reloads.
 * Further tests check that the wheel item's menu opens settings with every row on screen and that
 * menu tints leave wheel and settings icons alone. They also check that both app list controllers
 * keep a shown list consistent while a reload runs under a drag, and that the full edition or a
 * set manufacturer hides upgrade rows.
 */
package com.veltazo.wheellauncher.activity;

import static com.veltazo.wheellauncher.activity.SettingsScreens.click;
import static com.veltazo.wheellauncher.activity.SettingsScreens.install;
import static com.veltazo.wheellauncher.activity.SettingsScreens.layOut;
import static com.veltazo.wheellauncher.activity.SettingsScreens.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelAccessibilityService;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.apps.AppSelectController;
import com.veltazo.wheellauncher.apps.WheelAppController;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.popup.PopupItem;
import com.veltazo.wheellauncher.wrapper.BaseItemView;
import com.veltazo.wheellauncher.wrapper.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends WheelTestSupport {

    private Application app;

    @Before
    public void setUp() {
        app = SettingsScreens.setUp();
    }

    private static SettingsActivity.SettingsFragment open() {
        return SettingsScreens.open(SettingsActivity.class);
    }

    private String nextScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents with a component are named by class; implicit ones are described as action and
        // data joined by a space, the form the table below expects.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void settingsOpenTheirScreensAndTheSideMovesTheWheel() {
        AppService wheel = startWheel(null);
        SettingsActivity.SettingsFragment settings = open();
        deliver(app);

        ListPreference side = settings.findPreference("stickSide");
        tap(settings, "stickSide");
        ListView sides = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A short 50 ms press on the first entry picks value 0, the left side.
        press(sides.getChildAt(0), 50);
        deliver(app);
        assertEquals("0", side.getValue());
        assertEquals(WheelData.getInstance(app).STICK_LEFT, WheelData.getInstance(app).stickSide);
        // The horizontal part is masked out of the combined gravity, so any vertical gravity does
        // not affect the check.
        assertEquals(Gravity.LEFT, ((WindowManager.LayoutParams) overlays(wheel).get(0).getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        wheel.showWheel();
        shadowOf(Looper.getMainLooper()).idle();
        View item = wheel.wheelController.getWheelView().getChildAt(0);
        // An item's left plus right is twice its centre, so a sum below the wheel's width puts the
        // centre in the wheel's left half.
        assertTrue(item.getLeft() + item.getRight() < wheel.wheelController.getWheelView().getWidth());

        // Each row pairs a preference key with the class, or the action and data, that its click
        // must start.
        for (String[] row : new String[][]{{"theme", ThemeBrowserActivity.class.getName()},
                {"position", PositionActivity.class.getName()}, {"reminderType", TriggerActivity.class.getName()},
                {"more_settings", MoreSettingsActivity.class.getName()}, {"backup_restore", BackupActivity.class.getName()},
                {"pro", "android.intent.action.VIEW market://details?id=com.veltazo.wheellauncherfull"},
                {"panels", "android.intent.action.VIEW market://details?id=com.veltazo.panels"}}) {
            click(settings, row[0]);
            // The key is the failure message, naming the row that went wrong.
            assertEquals(row[0], row[1], nextScreen());
        }
        click(settings, "tutorials");
        // Tutorials shows a dialog instead of starting a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Each icon takes the colour of its row; panels keeps its own.
        assertEquals(app.getColor(R.color.colorMainIcon1), tint(settings, "activate"));
        assertEquals(app.getColor(R.color.colorMainIcon11), tint(settings, "pro"));
        assertEquals(0, tint(settings, "panels"));
    }

    private static int tint(SettingsActivity.SettingsFragment settings, String key) {
        // The tint is read by reflection from the drawable's constant state; an absent tint counts
        // as 0, which the panels row expects.
        ColorStateList tint = ReflectionHelpers.getField(settings.findPreference(key).getIcon().getConstantState(), "mTint");
        return tint == null ? 0 : tint.getDefaultColor();
    }

    /** Taps the entry of the given type in a list of the wheel's item menu. */
    private static void entry(AppService wheel, int list, int type) {
        // Overlay 2 holds the item menu; every entry of the given type is clicked, not only the
        // first.
        ListView entries = overlays(wheel).get(2).findViewById(list);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((PopupItem) entries.getAdapter().getItem(i)).getType() == type) entries.performItemClick(null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger's long press on the wheel's first item, then on Settings: the menu leaves every
     * preferences row whole on the screen.
     */
    private void touchSettings(AppService wheel) {
        // Held 100 ms past the long-press timeout so the menu opens.
        press(wheel.wheelController.getWheelView().getChildAt(0), ViewConfiguration.getLongPressTimeout() + 100);
        ListView rows = overlays(wheel).get(2).findViewById(R.id.popup_settings_list);
        // The child count equals the adapter count only when every row is laid out, so no row is
        // cut off by the list's height.
        assertEquals(rows.getAdapter().getCount(), rows.getChildCount());
        View last = rows.getChildAt(rows.getChildCount() - 1);
        int[] at = new int[2];
        last.getLocationOnScreen(at);
        // The last row must fit inside the list and, by its screen location, above the display's
        // bottom edge.
        assertTrue(last.getBottom() <= rows.getHeight());
        assertTrue(at[1] + last.getHeight() <= app.getResources().getDisplayMetrics().heightPixels);
        int settings = 0;
        while (((PopupItem) rows.getItemAtPosition(settings)).getType() != -6) settings++;
        press(rows.getChildAt(settings), 50);
    }

    @Test
    public void theWheelMenusTintLeavesSettingsAndWheelIconsAlone() {
        AppService wheel = startWheel(null);
        wheel.showWheel();
        WheelView items = wheel.wheelController.getWheelView();
        items.getChildAt(0).performLongClick();
        // Opens the menu entry of type -35, picks the second action and confirms with OK.
        entry(wheel, R.id.popup_menu_list, -35);
        ListView actions = overlays(wheel).get(2).findViewById(R.id.popup_item_list);
        actions.performItemClick(actions.getChildAt(1), 1, 0);
        overlays(wheel).get(2).findViewById(R.id.popup_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action Home, drawn in its own colour on the wheel.
        assertEquals(2, WheelData.getInstance(app).wrapperList.get(1).getIntent().getIntExtra("accessibilityType", 0));
        // No colour filter on the changed item's icon: the menu's tint did not reach it.
        assertNull(((BaseItemView) items.getChildAt(1)).iconView.getDrawable().getColorFilter());

        touchSettings(wheel);
        // The first run's started activity is dropped so the one read next comes from the second
        // run, made on a smaller screen configuration, where the rows must still fit.
        shadowOf(app).clearNextStartedActivities();
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        wheel.showWheel();
        touchSettings(wheel);
        // The screen is built from the intent the menu started, so it is opened the way the menu
        // opens it.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
        for (String key : new String[]{"activate", "theme", "reminderType", "hideAfterClick", "more_settings"}) {
            // The key is the message, naming any icon left tinted.
            assertNull(key, settings.findPreference(key).getIcon().getColorFilter());
        }
    }

    @Test
    public void theActivateSwitchStopsTheWheelAndStartsItAgain() {
        AppService wheel = startWheel(null);
        SettingsActivity.SettingsFragment settings = open();
        deliver(app);

        // The first click turns the switch off: the service is marked closedByUser and stops
        // itself.
        click(settings, "activate");
        deliver(app);
        assertTrue(WheelData.getInstance(app).closedByUser);
        assertTrue(shadowOf(wheel).isStoppedBySelf());

        click(settings, "activate");
        // The second click clears the flag, and the first intent delivered starts AppService
        // again.
        List<Intent> started = deliver(app);
        assertFalse(WheelData.getInstance(app).closedByUser);
        assertEquals(AppService.class.getName(), started.get(0).getComponent().getClassName());
    }

    @Test
    public void withAccessibilityOnRestrictedAppsSaveTheChosenApps() {
        LauncherUtils.initDefaults(app);
        startWheel(null);
        SettingsActivity.SettingsFragment settings = open();
        // Lists the wheel's accessibility service as enabled, the condition this test runs the
        // hideAfterClick row under.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, WheelAccessibilityService.class).flattenToString());
        // Two launcher apps are installed after the screen opened, and the list shows exactly
        // these two.
        install(app, "com.example.mail", Intent.CATEGORY_LAUNCHER);
        install(app, "com.example.maps", Intent.CATEGORY_LAUNCHER);
        click(settings, "hideAfterClick");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // The RecyclerView lays out children only once measured, so layOut runs before
        // getChildAt(1) can return the second app.
        layOut(list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Selects the second app, maps; continue then saves and closes the dialog.
        list.getChildAt(1).performClick();
        ((Button) dialog.findViewById(R.id.bt_continue)).performClick();
        deliver(app);

        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("com.example.maps"), WheelData.getInstance(app).restrictedApps);
        // The choice is saved to restricted_apps2.json; nulling the field and calling load shows
        // it is read back from that file.
        assertTrue(new File(app.getFilesDir(), "restricted_apps2.json").exists());
        WheelData.getInstance(app).restrictedApps = null;
        WheelData.getInstance(app).load(app);
        assertEquals(Arrays.asList("com.example.maps"), WheelData.getInstance(app).restrictedApps);
    }

    /**
     * 20 apps are listed on a screen; the next load, with 18 of them gone, has run in the
     * background when a finger drags the list up, before the result arrives.
     */
    private void dragWhileReloading(Function<RecyclerView, Runnable> loader) {
        LauncherUtils.initDefaults(app);
        // A plain activity hosts a bare RecyclerView, so only the controller's adapter is under
        // test.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        screen.setContentView(list);
        for (int i = 0; i < 20; i++) install(app, "com.example.a" + i, Intent.CATEGORY_LAUNCHER);
        // The first load runs and idling delivers its result, so 20 rows are listed.
        Runnable load = loader.apply(list);
        load.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Apps 2 to 19 are removed, leaving a0 and a1, before the second load; its result waits on
        // the main looper while the drag runs.
        for (int i = 2; i < 20; i++) shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.a" + i, "com.example.a" + i + ".Main"));
        load.run();
        long t = SystemClock.uptimeMillis();
        // From y 400 down to 0 in steps of 20: one down event, then 20 moves, all stamped with the
        // same time.
        for (int y = 400; y >= 0; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 400 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
        // Only now is the second result delivered, leaving 2 items.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theShownAppSelectListStaysWholeWhileItReloads() {
        dragWhileReloading(list -> {
            AppSelectController apps = new AppSelectController(app);
            // The controller hands each finished adapter to the list.
            apps.setListener(list::setAdapter);
            return apps::startLoading;
        });
    }

    @Test
    public void theShownWheelAppListStaysWholeWhileItReloads() {
        dragWhileReloading(list -> {
            WheelAppController apps = new WheelAppController(app);
            apps.setListener(list::setAdapter);
            return apps::startLoading;
        });
    }

    /** The full edition: the full package's name, its resources under it too. */
    public static class FullSettingsActivity extends SettingsActivity {
        /**
         * Built once and reused, so every call returns the same Resources object.
         */
        private Resources resources;

        @Override
        public String getPackageName() {
            return "com.veltazo.wheellauncherfull";
        }

        @Override
        public Resources getResources() {
            final Resources own = super.getResources();
            // Keeps the real assets, metrics and configuration, but name lookups ignore the asked
            // package and search the base package, so the renamed activity still finds its
            // resources.
            if (resources == null) resources = new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String type, String pkg) {
                    return own.getIdentifier(name, type, "com.veltazo.wheellauncher");
                }
            };
            return resources;
        }
    }

    @Test
    public void editionAndMakerChecksRemoveUpgradeAndPanels() {
        // Under the full package both store rows are gone and tutorials stays.
        SettingsActivity.SettingsFragment settings = SettingsScreens.open(FullSettingsActivity.class);
        assertNull(settings.findPreference("pro"));
        assertNull(settings.findPreference("panels"));
        assertNotNull(settings.findPreference("tutorials"));

        // With a manufacturer set, the base package keeps the upgrade row but still has no panels
        // row.
        ShadowBuild.setManufacturer("Xiaomi");
        settings = open();
        assertNotNull(settings.findPreference("pro"));
        assertNull(settings.findPreference("panels"));
    }
}
