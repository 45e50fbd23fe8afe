/*
 * Tests the icon screens end to end on one stored item, files, the third top-level item loaded for
 * the launcher. AsyncTask work runs inline by default so that picking and filtering finish
 * synchronously; one test swaps in a paused executor to watch the hand-off to the main thread.
 * open passes the app's own package as the icon pack. assertOwnIcon checks three signs of an own
 * icon: source FINAL, an icon file on disk and a SET_ICON broadcast for the item. Other tests
 * cover resetting one icon, resetting all, cropping a picked image and the shape grid.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;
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
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.apps.ShapeAdapter;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The icon screens: a pack's icon or a cropped image becomes the icon; reset brings defaults back. */
@RunWith(RobolectricTestRunner.class)
public class IconScreensTest extends WheelTestSupport {

    private Application app;
    /**
     * Id of the item every screen edits; its default icon name is ic_file_manager, as the reset
     * tests show.
     */
    private long files;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runnable::run executes each AsyncTask's background work on the calling thread instead of
        // a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Index 2 of the top-level list, parent -2, is the item that reset later brings back to
        // ic_file_manager.
        files = WrapperInfoFactory.loadWrappers(app, -2, false).get(2).getId();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // The id and type 16 tell the screen which item it edits; packageName is the app's own
        // package.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("packageName", app.getPackageName())
                .putExtra("id", files).putExtra("type", 16)).setup().get();
    }

    private void assertOwnIcon() {
        WrapperInfo info = WrapperInfoFactory.findById(app, files);
        assertEquals(WrapperInfo.SOURCE_FINAL, info.getIconSource());
        assertTrue(info.getIconFile(app).exists());
        // The last broadcast sent must be the SET_ICON notice carrying this item's id.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("settings.action.SET_ICON", sent.getAction());
        assertEquals(files, sent.getLongExtra("itemId", 0));
    }

    /** Picks a pack's icon in the filtered grid. The app itself stands in for the pack. */
    private IconBrowserActivity pickPackIcon() {
        IconBrowserActivity activity = open(IconBrowserActivity.class);
        IconBrowserFragment browser = (IconBrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_browser);
        // With these three names, the query "ic_m" below matches only ic_music, so the grid must
        // show one entry.
        browser.iconNames = new ArrayList<>(Arrays.asList("ic_apps", "ic_music", "ic_folder_bg"));
        ((EditText) activity.findViewById(R.id.searchText)).setText("ic_m");
        // Idling lets the filtered result reach the grid before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.themeGridView);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking position 0 picks ic_music as the item's icon.
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void typingLeavesTheShownIconsAloneUntilTheGridIsTold() {
        PausedExecutorService executor = new PausedExecutorService();
        // A paused executor holds each background task until runAll, so the filtering and its
        // delivery can be checked apart.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        IconBrowserActivity activity = open(IconBrowserActivity.class);
        ((IconBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_browser))
                .iconNames = new ArrayList<>(Arrays.asList("ic_apps", "ic_music", "ic_folder_bg"));
        // Runs the first load of all three names.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.themeGridView);
        assertEquals(3, grid.getCount());
        EditText search = activity.findViewById(R.id.searchText);
        search.setText("ic_m");
        executor.runAll();
        // The refilter has run, but the grid is not told until the main thread takes the result.
        assertEquals(3, grid.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void theGalleryOpenedWithoutExtrasJustCloses() {
        // Without the item extras the gallery finishes during create.
        assertTrue(Robolectric.buildActivity(IconGalleryActivity.class).create().get().isFinishing());
    }

    @Test
    public void aPackIconPickedInTheFilteredGridBecomesTheIconAndResetUndoesIt() {
        IconBrowserActivity activity = pickPackIcon();
        assertOwnIcon();

        // Reset must bring back the default icon name and source and delete the own icon file.
        activity.findViewById(R.id.bt_reset).performClick();
        WrapperInfo info = WrapperInfoFactory.findById(app, files);
        assertEquals("ic_file_manager", info.getIconName());
        assertEquals(WrapperInfo.SOURCE_DEFAULT, info.getIconSource());
        assertFalse(info.getIconFile(app).exists());
    }

    @Test
    public void resetAllAfterAnIconChangeInTheSameScreenResetsIt() {
        // The wheel drops its loaded items on each icon change.
        startWheel(null);
        // Reset all is pressed in the same screen right after the pick; idling lets the posted
        // work finish before the source is read.
        pickPackIcon().findViewById(R.id.bt_reset_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WrapperInfo.SOURCE_DEFAULT, WrapperInfoFactory.findById(app, files).getIconSource());
    }

    @Test
    public void aPickedAndCroppedImageBecomesTheIcon() throws Exception {
        File image = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 200 by 100 PNG written to the cache dir is returned later as the picked image.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IconGalleryActivity activity = open(IconGalleryActivity.class);
        ShadowActivity gallery = shadowOf(activity);
        activity.findViewById(R.id.bt_gallery).performClick();
        // The gallery button asks for an image for a result; answering with the file's uri makes
        // the screen start the cropper next.
        ShadowActivity.IntentForResult picker = gallery.getNextStartedActivityForResult();
        gallery.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent crop = gallery.getNextStartedActivityForResult().intent;
        // The cropper is only created, and whatever result it set is handed back unchanged to the
        // gallery screen.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop).create().get());
        gallery.receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertOwnIcon();
    }

    @Test
    public void theDefaultShapeShowsAnIcon() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(screen);
        grid.setLayoutManager(new GridLayoutManager(screen, 4));
        // A single "default" shape is enough to check that the first cell gets a drawable.
        grid.setAdapter(new ShapeAdapter(screen, 12, Arrays.asList("default")));
        screen.setContentView(grid);
        // Idling lets the grid lay out, so its first child exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void resetAllRestoresEachTypesDefaultButKeepsContactsAndShortcuts() {
        ComponentName app6 = new ComponentName(app, "com.veltazo.wheellauncher.WheelActivity");
        IconEditor editor = new IconEditor(app);
        editor.open();
        // Builds a folder plus one item of each kind that reset all treats differently; ids 1 and
        // 2 are rows already in storage, since findById reads them back below.
        long folder = editor.save(7, 3, "", null, -2, null, "Folder");
        long[] ids = {1, 2, folder,
                editor.save(6, 4, Intent.makeMainActivity(app6).toUri(0), null, -2, null, "App"),
                editor.save(11, 5, new Intent().putExtra("systemShortcutType", Settings.ACTION_LOCALE_SETTINGS).toUri(0), null, -2, null, "S"),
                editor.save(13, 6, new Intent().putExtra("accessibilityType", 2).toUri(0), null, -2, null, "A"),
                editor.save(16, 0, "", null, folder, null, "In folder"),
                editor.save(9, 7, new Intent().toUri(0), null, -2, null, "Contact"),
                editor.save(6, 8, new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.b")).toUri(0), null, -2, null, "Site")};
        // Every item first gets an 8 by 8 bitmap as its own icon, so a reset shows up as a change
        // back to SOURCE_DEFAULT.
        for (long id : ids) editor.saveIconBitmap(id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        editor.close();

        open(IconGalleryActivity.class).findViewById(R.id.bt_reset_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read by index against ids: ids 1 and 2 get ic_apps and ic_all_contacts, the folder gets
        // ic_folder_bg and the app its component string. The settings and accessibility items get
        // the names LauncherUtils derives, and the item in the folder gets ic_file_manager. null
        // marks the contact and the web-page item, which keep their own icons.
        String[] expected = {"ic_apps", "ic_all_contacts", "ic_folder_bg", app6.toString(),
                LauncherUtils.getSettingsIconName(Settings.ACTION_LOCALE_SETTINGS), LauncherUtils.getActionIconName(2),
                "ic_file_manager", null, null};
        for (int i = 0; i < ids.length; i++) {
            WrapperInfo info = WrapperInfoFactory.findById(app, ids[i]);
            // The label is the failure message, so a failing row names its item.
            assertEquals(info.getLabel(), expected[i] == null ? WrapperInfo.SOURCE_FINAL : WrapperInfo.SOURCE_DEFAULT, info.getIconSource());
            if (expected[i] != null) assertEquals(expected[i], info.getIconName());
        }
    }
}
