package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The icon screens: an icon of a pack or a cropped image becomes the item's icon; reset and reset
 * all bring back each type's default.
 */
@RunWith(RobolectricTestRunner.class)
public class IconScreensTest {

    private Application app;
    private long files;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        files = WrapperInfoFactory.loadWrappers(app, -2, false).get(2).getId();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private Intent editorIntent(Class<?> screen, long id) {
        return new Intent(app, screen).putExtra("packageName", app.getPackageName())
                .putExtra("id", id).putExtra("type", 16);
    }

    private boolean setIconSent(long id) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("settings.action.SET_ICON".equals(intent.getAction()) && intent.getLongExtra("itemId", 0) == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPackIconPickedInTheFilteredGridBecomesTheItemIcon() {
        // The app itself stands in for the pack: its drawables are the pack's icons.
        IconBrowserActivity activity = Robolectric.buildActivity(IconBrowserActivity.class,
                editorIntent(IconBrowserActivity.class, files)).setup().get();
        IconBrowserFragment browser = (IconBrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_browser);
        browser.iconNames = new java.util.ArrayList<>(Arrays.asList("ic_apps", "ic_music", "ic_folder_bg"));
        ((EditText) browser.getView().findViewById(R.id.searchText)).setText("ic_m");
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = browser.getView().findViewById(R.id.themeGridView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("ic_music", grid.getAdapter().getItem(0));

        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WrapperInfo info = WrapperInfoFactory.findById(app, files);
        assertEquals(WrapperInfo.SOURCE_FINAL, info.getIconSource());
        assertTrue(info.getIconFile(app).exists());
        assertTrue(setIconSent(files));

        // Reset gives the file manager its own icon back.
        activity.findViewById(R.id.bt_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        info = WrapperInfoFactory.findById(app, files);
        assertEquals(WrapperInfo.SOURCE_DEFAULT, info.getIconSource());
        assertEquals("ic_file_manager", info.getIconName());
        assertFalse(info.getIconFile(app).exists());
    }

    @Test
    public void aPickedAndCroppedImageBecomesTheItemIcon() throws Exception {
        File image = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IconGalleryActivity activity = Robolectric.buildActivity(IconGalleryActivity.class,
                editorIntent(IconGalleryActivity.class, files)).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.bt_gallery).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        WrapperInfo info = WrapperInfoFactory.findById(app, files);
        assertEquals(WrapperInfo.SOURCE_FINAL, info.getIconSource());
        assertTrue(info.getIconFile(app).exists());
        assertTrue(setIconSent(files));
    }

    @Test
    public void resetAllRestoresEachTypesDefaultAndKeepsContactsAndShortcuts() {
        ComponentName component = new ComponentName("com.example.alpha", "com.example.alpha.Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        IconEditor editor = new IconEditor(app);
        editor.open();
        long folder = editor.save(7, 3, new Intent().toUri(0), "ic_folder_bg", -2, null, "Folder");
        long[] ids = {
                editor.save(6, 4, Intent.makeMainActivity(component).toUri(0), null, -2, null, "App"),
                editor.save(11, 5, new Intent(Settings.ACTION_WIFI_SETTINGS)
                        .putExtra("systemShortcutType", Settings.ACTION_LOCALE_SETTINGS).toUri(0), null, -2, null, "Locale"),
                editor.save(13, 6, new Intent().putExtra("accessibilityType", 2).toUri(0), null, -2, null, "Home"),
                editor.save(16, 0, new Intent().toUri(0), null, folder, null, "In folder"),
                editor.save(9, 7, new Intent().putExtra("number", "1").toUri(0), null, -2, null, "Contact"),
                editor.save(6, 8, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")).toUri(0), null, -2, null, "Site"),
                folder};
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (long id : ids) editor.saveIconBitmap(id, icon);
        for (long id : new long[]{1, 2}) editor.saveIconBitmap(id, icon);
        editor.close();

        IconGalleryActivity activity = Robolectric.buildActivity(IconGalleryActivity.class,
                editorIntent(IconGalleryActivity.class, files)).setup().get();
        activity.findViewById(R.id.bt_reset_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] expected = {component.toString(), LauncherUtils.getSettingsIconName(Settings.ACTION_LOCALE_SETTINGS),
                LauncherUtils.getActionIconName(2), "ic_file_manager", null, null, "ic_folder_bg"};
        for (int i = 0; i < ids.length; i++) {
            WrapperInfo info = WrapperInfoFactory.findById(app, ids[i]);
            boolean kept = expected[i] == null;
            assertEquals(info.getLabel(), kept ? WrapperInfo.SOURCE_FINAL : WrapperInfo.SOURCE_DEFAULT, info.getIconSource());
            if (!kept) assertEquals(info.getLabel(), expected[i], info.getIconName());
        }
        assertEquals("ic_apps", WrapperInfoFactory.findById(app, 1).getIconName());
        assertEquals("ic_all_contacts", WrapperInfoFactory.findById(app, 2).getIconName());
        assertEquals(WrapperInfo.SOURCE_DEFAULT, WrapperInfoFactory.findById(app, 2).getIconSource());
    }
}
