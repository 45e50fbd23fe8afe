/*
 * Tests the theme browser against a real theme APK installed under the Dark package. setUp
 * installs the package and maps its resources, so getResourcesForApplication can serve them, and
 * makes background tasks inline. Each test opens ThemeBrowserActivity and reads its tab pages
 * through tab(), which idles the main looper so the pager's fragments exist. Picking a theme
 * stores themePackage and opens ColorPreviewActivity. The colour screen's edits are checked both
 * through ThemeWriter.load and through the wheel label colour an AppService draws once
 * deliver(app) has run.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.ThemeItem;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.theme.ColorListAdapter;
import com.veltazo.wheellauncher.theme.ThemeColorData;
import com.veltazo.wheellauncher.theme.ThemeWriter;
import com.veltazo.wheellauncher.wrapper.BaseItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * The theme browser and the colour screen, with the small theme package of src/test/theme
 * (target/test-classes/theme.apk) installed as the "Dark" theme of R.array.themes.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeBrowserTest extends WheelTestSupport {

    /**
     * Must equal the Dark entry's package in R.array.themes, or the store tab would offer it and
     * the installed tab would not match.
     */
    private static final String DARK = "com.veltazo.wheellauncher.theme.dark";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = DARK;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = DARK;
        // Loading resources through createPackageContext reads sourceDir, so it must point at the
        // built APK by absolute path.
        info.applicationInfo.sourceDir = new File("target/test-classes/theme.apk").getAbsolutePath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
        // createPackageContext loads the APK; getResourcesForApplication is served from this map.
        ShadowPackageManager.resources.put(DARK, app.createPackageContext(DARK, 0).getResources());
        // Theme loading tasks finish inside execute(), so adapters are filled before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Runs in every setUp. The third test calls it again after storing themePackage, so the
        // defaults are read as a restarted launcher would read them.
        LauncherUtils.initDefaults(app);
    }

    /**
     * Fragment order in the manager is taken as the tab order: 0 is installed themes, 1 is the
     * store.
     */
    private GridView tab(ThemeBrowserActivity browser, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = browser.getSupportFragmentManager().getFragments().get(position);
        return page.getView().findViewById(R.id.themeGridView);
    }

    /**
     * Follows the whole path: settings entry, browser list, tap, stored setting, colour screen,
     * and the wheel redrawn in the new theme.
     */
    @Test
    public void settingsEntryListsThemesAndATapAppliesOneToTheWheel() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_settings)).findPreference("theme").performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ThemeBrowserActivity.class.getName(), started.getComponent().getClassName());
        ThemeBrowserActivity browser = Robolectric.buildActivity(ThemeBrowserActivity.class, started).setup().get();
        // Creates the wheel service before the tap, so it is running when the theme change
        // arrives.
        AppService service = service(AppService.class, null).create().get();

        GridView installed = tab(browser, 0);
        assertEquals(2, installed.getAdapter().getCount());
        // The entry with an empty package name is listed ahead of Dark, which makes 2 rows with
        // one theme installed.
        assertEquals("", ((ThemeItem) installed.getAdapter().getItem(0)).packageName);
        assertEquals(DARK, ((ThemeItem) installed.getAdapter().getItem(1)).packageName);
        for (int i = 0; i < 2; i++) {
            ImageView preview = installed.getAdapter().getView(i, null, installed).findViewById(R.id.imageViewTheme);
            assertNotNull(preview.getDrawable());
        }

        // Position 1, id 1 selects Dark. A null view is enough because the click listener only
        // uses the position.
        installed.performItemClick(null, 1, 1);
        assertEquals(DARK, SettingsStore.getInstance(app).getString("themePackage", ""));
        assertEquals(ColorPreviewActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        // The theme package is only current in LauncherUtils after deliver(app). The assertion
        // below checks that.
        deliver(app);
        assertEquals(DARK, LauncherUtils.currentThemePackage);
        service.showWheel();
        BaseItemView item = (BaseItemView) service.wheelController.getWheelView().getChildAt(0);
        assertEquals(0xFFFFEE00, item.labelView.getCurrentTextColor());
    }

    /**
     * The store tab lists the R.array.themes entries that are not installed. Row 0 of the
     * installed tab has no remove button, and every other row has one.
     */
    @Test
    public void storeItemOpensItsPageAndRemoveUninstallsOnEveryRow() {
        ThemeBrowserActivity browser = Robolectric.buildActivity(ThemeBrowserActivity.class).setup().get();
        GridView store = tab(browser, 1);
        // Dark is installed, so only Light is offered.
        assertEquals(1, store.getAdapter().getCount());
        store.performItemClick(null, 0, 0);
        // A store item opens its market details page for its package.
        assertEquals("market://details?id=com.veltazo.wheellauncher.theme.light",
                shadowOf(browser).getNextStartedActivity().getDataString());

        GridView installed = tab(browser, 0);
        View row = installed.getAdapter().getView(0, null, installed);
        assertEquals(View.GONE, row.findViewById(R.id.remove).getVisibility());
        // The first row's view recycled for the second shows its remove button again.
        row = installed.getAdapter().getView(1, row, installed);
        assertEquals(View.VISIBLE, row.findViewById(R.id.remove).getVisibility());
        row.findViewById(R.id.remove).performClick();
        Intent uninstall = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        // Removing Dark asks the system to uninstall it with a package: uri rather than deleting
        // anything itself.
        assertEquals("package:" + DARK, uninstall.getDataString());
    }

    /**
     * Starts with Dark already stored, then edits two colours: one by typing hex, one through the
     * picker dialog. Saves and checks both the file and the wheel.
     */
    @Test
    public void currentThemeAfterARestartOpensItsColoursWhichAreEditedSavedAndDrawn() throws Exception {
        SettingsStore.getInstance(app).putStringNotify("themePackage", DARK, false);
        LauncherUtils.initDefaults(app);
        AppService service = service(AppService.class, null).create().get();
        ThemeBrowserActivity browser = Robolectric.buildActivity(ThemeBrowserActivity.class).setup().get();
        tab(browser, 0).performItemClick(null, 1, 1);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(ColorPreviewActivity.class.getName(), started.getComponent().getClassName());

        ColorPreviewActivity colors = Robolectric.buildActivity(ColorPreviewActivity.class, started).setup().get();
        RecyclerView list = colors.findViewById(R.id.color_preview_list);
        // Measure specs of 0 are UNSPECIFIED. The layout at 480x800 is what makes the RecyclerView
        // create the view holders fetched below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 0 edits wheelTextColor. Typed "#12ab" is expected to save as 0xFF12AB00: the four
        // digits fill the top of RRGGBB with 00 after them, and alpha is set opaque.
        ColorListAdapter.ColorViewHolder text = (ColorListAdapter.ColorViewHolder) list.findViewHolderForAdapterPosition(0);
        text.hexEdit.setText("#12ab");
        // Row 2 is popupTextColor. Its icon drawable shows the row is bound.
        ColorListAdapter.ColorViewHolder popup = (ColorListAdapter.ColorViewHolder) list.findViewHolderForAdapterPosition(2);
        assertNotNull(popup.icon.getDrawable());
        popup.colorView.performClick();
        // The top left of the saturation/brightness square is white.
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        // The dialog's decor view is laid out by hand so the square has a size before it gets a
        // touch.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // ACTION_DOWN at (0, 0) picks the white corner, which saves popupTextColor as 0xFFFFFFFF.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        picker.findViewById(R.id.accept).performClick();
        // Save writes the edited colours and Dark as their themePackage, which ThemeWriter.load
        // reads back below.
        colors.findViewById(R.id.color_preview_save).performClick();

        ThemeColorData saved = ThemeWriter.load(app);
        assertEquals(DARK, saved.themePackage);
        assertEquals(0xFF12AB00, saved.getColor("wheelTextColor", 0));
        assertEquals(0xFFFFFFFF, saved.getColor("popupTextColor", 0));
        deliver(app);
        service.showWheel();
        BaseItemView item = (BaseItemView) service.wheelController.getWheelView().getChildAt(0);
        assertEquals(0xFF12AB00, item.labelView.getCurrentTextColor());
    }
}
