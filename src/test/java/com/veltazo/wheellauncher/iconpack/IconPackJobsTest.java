/*
 * Runs the icon pack jobs against a TestIconPack pack and two apps with blue icons, and checks the
 * results on disk. Each built icon is a PNG under files/.thumbs named by
 * LauncherUtils.getIconFileName, decoded and sampled at chosen pixels. Because the AsyncTask
 * executor runs work inline, each test starts a job, idles the main looper to run what it posted,
 * then reads the files, the iconPackApplied setting and WheelData's icon map. The pixels follow
 * IconPackTest: red at 24,24 is the pack's mapped drawable, blue at 30,24 the app's own icon,
 * green at 44,24 the pack's back.
 */
package com.veltazo.wheellauncher.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.activity.SettingsActivity;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.job.AppScanTask;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * The icon pack jobs: picking a pack in the settings' icon pack dialog, going back to the default
 * pack, and the toggle and audio icon files. Background tasks run in place (direct executor).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackJobsTest extends WheelTestSupport {

    /**
     * Holds the sources and APKs that TestIconPack.build writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ComponentName mapped, other;
    private File thumbs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Background work of each AsyncTask runs on the calling thread. Its main-thread steps
        // still post to the looper, so idle() must follow each job.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both apps answer MAIN with the LAUNCHER category and have a blue icon; only mapped has
        // an entry in the pack's appfilter.
        mapped = TestIconPack.installApp(app, "com.test.mapped", Color.BLUE, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        other = TestIconPack.installApp(app, "com.test.other", Color.BLUE, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // The folder the jobs save built icons into; thumbPixel reads from here.
        thumbs = new File(app.getFilesDir(), ".thumbs");
    }

    /**
     * Runs everything posted to the main looper, including dialog updates and task results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Decoded from bytes: BitmapFactory.decodeFile needs java.io opened to Robolectric on Java 17. */
    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Throws if no icon was built for the component, since the PNG file is then missing.
     */
    private int thumbPixel(ComponentName component, int x, int y) throws Exception {
        return decode(new File(thumbs, LauncherUtils.getIconFileName(component) + ".png")).getPixel(x, y);
    }

    /** Opens the settings' icon pack dialog and taps the given row; returns the progress dialog. */
    private Dialog pickInIconPackDialog(SettingsActivity activity, int row, String expectedLabel) {
        ((SettingsActivity.SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_settings)).findPreference("iconPack").performClick();
        // Lets the preference's dialog show before it is looked up as the latest dialog.
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Measures and lays out the list at 320 by 400 so RecyclerView creates its row views;
        // without this, getChildAt finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 400);
        // Row 0 is the default pack; the only installed pack is row 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.default_pack), ((TextView) list.getChildAt(0).findViewById(R.id.item_description)).getText());
        assertEquals(expectedLabel, ((TextView) list.getChildAt(row).findViewById(R.id.item_description)).getText());

        // A tap replaces the picker with a progress dialog at once, before any work runs; idle
        // then runs the build and the dismissal.
        list.getChildAt(row).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(picker.isShowing());
        assertTrue(progress.isShowing());
        idle();
        return progress;
    }

    @Test
    public void pickingAPackBuildsEveryIconWithItAndTellsTheWheel() throws Exception {
        String pack = "com.test.settingspack";
        TestIconPack.install(app, pack, TestIconPack.build(tmp.getRoot(), pack, false, null));
        // A dialer, which the contact screens look up in the icon map.
        ComponentName dialer = TestIconPack.installApp(app, "com.test.dialer", Color.BLUE, Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT);
        IconEditor editor = new IconEditor(app);
        editor.open();
        // The saved item points at mapped's component; its returned id is used later to load the
        // item's icon.
        long itemId = editor.save(6, 0, new Intent(Intent.ACTION_MAIN).setComponent(mapped).toUri(0), mapped.toString(), -2, null, "Mapped");
        editor.close();
        // A wheel is running when the pack is applied.
        startWheel(null);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Dialog progress = pickInIconPackDialog(activity, 1, "Test Pack");

        assertEquals(pack, SettingsStore.getInstance(app).getString("iconPackApplied", ""));
        // Mapped gets the pack's red drawable; other is its own blue icon at half size inside the
        // green back.
        assertEquals(TestIconPack.RED, thumbPixel(mapped, 24, 24));
        assertEquals(Color.BLUE, thumbPixel(other, 30, 24));
        assertEquals(TestIconPack.GREEN, thumbPixel(other, 44, 24));
        // Progress filled the dialog, the dismiss closed it.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        assertFalse(progress.isShowing());
        // The icon map names the new icons, the dialer's too; the wheel's item shows the pack's icon.
        Map<String, String> icons = WheelData.getInstance(app).iconList;
        assertEquals(LauncherUtils.getIconFileName(mapped), icons.get(mapped.toString()));
        // The dialer, which answers ACTION_DIAL rather than the launcher category, still gets an
        // icon map entry and a built icon with the back.
        assertEquals(LauncherUtils.getIconFileName(dialer), icons.get(dialer.toString()));
        assertEquals(TestIconPack.GREEN, thumbPixel(dialer, 44, 24));
        // The item's icon now comes from a bitmap file instead of the app's ColorDrawable.
        assertTrue(WrapperInfoFactory.findById(app, itemId).loadIcon(app) instanceof BitmapDrawable);
    }

    @Test
    public void theDefaultPackGivesBackTheAppsOwnIcons() throws Exception {
        String pack = "com.test.resetpack";
        TestIconPack.install(app, pack, TestIconPack.build(tmp.getRoot(), pack, false, null));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pickInIconPackDialog(activity, 1, "Test Pack");
        assertEquals(TestIconPack.RED, thumbPixel(mapped, 24, 24));

        // Row 0 applies the default pack.
        pickInIconPackDialog(activity, 0, app.getString(R.string.default_pack));

        // The default "x" tells an empty stored value apart from a missing key.
        assertEquals("", SettingsStore.getInstance(app).getString("iconPackApplied", "x"));
        // Both icons are rebuilt from the apps' own blue. With no back, blue also fills 44,24.
        assertEquals(Color.BLUE, thumbPixel(mapped, 24, 24));
        assertEquals(Color.BLUE, thumbPixel(other, 44, 24));
        // The icon map keeps the same file names; only the file contents changed.
        assertEquals(LauncherUtils.getIconFileName(mapped), WheelData.getInstance(app).iconList.get(mapped.toString()));
    }

    @Test
    public void loadIconPackForIdRebuildsOnlyThatItemsIcon() throws Exception {
        String pack = "com.test.itempack";
        TestIconPack.install(app, pack, TestIconPack.build(tmp.getRoot(), pack, false, null));
        // The pack is marked as applied directly in settings, without the dialog, so the per-item
        // load has a pack to use.
        SettingsStore.getInstance(app).putString("iconPackApplied", pack);
        IconEditor editor = new IconEditor(app);
        editor.open();
        long itemId = editor.save(6, 0, new Intent(Intent.ACTION_MAIN).setComponent(mapped).toUri(0), mapped.toString(), -2, null, "Mapped");
        editor.close();

        // Builds the icon of one item only; other's file must not appear.
        new IconPackManager(app).loadIconPackForId(itemId);
        idle();

        assertEquals(TestIconPack.RED, thumbPixel(mapped, 24, 24));
        assertFalse(new File(thumbs, LauncherUtils.getIconFileName(other) + ".png").exists());
        assertEquals(LauncherUtils.getIconFileName(mapped), WheelData.getInstance(app).iconList.get(mapped.toString()));
    }

    @Test
    public void aScanWritesTheToggleAndAudioIconsWhereTheIconScreensReadThem() throws Exception {
        // An icon already built stays as it is.
        IconStorage.saveBitmap(thumbs, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), LauncherUtils.getIconFileName(other));

        // The scan the launcher entry (WheelActivity) starts.
        new AppScanTask(app).execute();
        // Runs the scan's posted steps.
        idle();

        // Each name in TOGGLE_ICONS and AUDIO_ICONS must exist as a PNG in .toggles and .audio;
        // the assertion message names any missing one.
        for (String name : IconStorage.TOGGLE_ICONS) {
            assertTrue(name, new File(app.getFilesDir(), ".toggles/" + name + ".png").isFile());
        }
        for (String name : IconStorage.AUDIO_ICONS) {
            assertTrue(name, new File(app.getFilesDir(), ".audio/" + name + ".png").isFile());
        }
        // The scan also built the apps' icons that were missing, and only those.
        assertEquals(Color.BLUE, thumbPixel(mapped, 24, 24));
        // The pre-saved icon of other is still 1 pixel wide, so the scan did not rebuild it.
        assertEquals(1, decode(new File(thumbs, LauncherUtils.getIconFileName(other) + ".png")).getWidth());

        // A custom icon as IconRecyclerFragment saves, resets and clears it.
        File custom = new File(app.getFilesDir(), ".togglesCustom");
        // A 48-pixel width shows that the decoded file is the bitmap saved here.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        IconStorage.saveBitmap(custom, bitmap, "toggle_wifi");
        IconStorage.saveBitmap(custom, bitmap, "toggle_data");
        assertEquals(48, decode(new File(custom, "toggle_wifi.png")).getWidth());
        // deleteFile takes the file name with its extension, unlike saveBitmap, and removes only
        // that file.
        IconStorage.deleteFile(custom, "toggle_wifi.png");
        assertFalse(new File(custom, "toggle_wifi.png").exists());
        assertTrue(new File(custom, "toggle_data.png").exists());
        // clearDirectory empties the folder but keeps the folder itself.
        IconStorage.clearDirectory(custom);
        assertTrue(custom.isDirectory());
        assertEquals(0, custom.list().length);
    }
}
