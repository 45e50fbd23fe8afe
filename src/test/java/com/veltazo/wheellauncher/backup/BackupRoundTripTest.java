/*
 * Round-trips a backup. It fills the settings store, the default preferences, the wrapper
 * database, an icon file and the restricted-apps list, and writes a backup into a temp folder
 * served by FolderDocumentsProvider. It then changes all of that state and restores from the
 * written zip. Background tasks wait on a PausedExecutorService, and run() alternates between the
 * main looper and that executor until both are empty. The final checks compare every snapshot
 * taken before the backup, except backupUri, which keeps the value set after it.
 */
package com.veltazo.wheellauncher.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.apps.PackageListJson;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A backup written into a folder and restored from its file gives back the same settings, items
 * and icons; the settings of this device's backup folder stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRoundTripTest extends WheelTestSupport {

    /**
     * The temp folder is the provider's base, so document ids like "Backups/x.zip" are paths
     * inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PausedExecutorService executor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FolderDocumentsProvider.register(tmp.getRoot());
        // Background work is held until runAll, so nothing runs before run() drives it.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /**
     * execute() only queues work. Each pass idles the main looper, which runs onPreExecute,
     * onPostExecute and posts, then runs the queued background tasks. The loop ends on the first
     * pass in which runAll ran nothing, so work queued by a finished task is also completed.
     */
    private void run(AsyncTask<Void, Void, Boolean> task) {
        task.execute();
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    private List<ContentValues> rows() {
        List<ContentValues> rows = new ArrayList<>();
        // Rows come back ordered by COL_ID, so the list comparison does not depend on storage
        // order.
        try (Cursor cursor = WrapperDatabase.getInstance(app).getReadableDatabase()
                .query(WrapperDatabase.TABLE, null, null, null, null, null, WrapperDatabase.COL_ID)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void restoredItemsSettingsAndIconsEqualTheSavedOnes() throws Exception {
        SettingsStore store = SettingsStore.getInstance(app);
        store.putBoolean("showBadges", false);
        store.putInt("badgeColor", 0xff00ff00);
        store.putFloat("shakeSensitivity", 0.7f);
        store.putString("themePackage", "com.example.theme");
        store.putString("backupUri", "content://old/tree");
        SharedPreferences storePrefs = app.getSharedPreferences("settings_store", Context.MODE_PRIVATE);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        defaults.edit().putLong("installTime", 1234567890123L)
                .putStringSet("hiddenApps", new HashSet<>(Arrays.asList("com.example.a", "com.example.b"))).commit();
        IconEditor editor = new IconEditor(app);
        editor.open();
        // A folder item and an item whose parent is that folder's id, so the backup must keep the
        // parent link as well as the rows.
        long folderId = editor.save(7, 3, new Intent().toUri(0), "ic_folder_bg", -2, null, "Folder");
        long inside = editor.save(6, 0, new Intent().setPackage("com.example.a").toUri(0), null, folderId, null, "Inside");
        editor.setGesture(inside, 2);
        // Item icons live under files/.database named by item id.
        File icon = new File(app.getFilesDir(), ".database/" + inside + ".png");
        icon.getParentFile().mkdirs();
        Files.write(icon.toPath(), new byte[]{7, 8, 9});
        File restricted = new File(app.getFilesDir(), "restricted_apps2.json");
        PackageListJson.writePackageNames(new FileOutputStream(restricted), Arrays.asList("com.example.a"));
        // Copied into new maps so the later edits to the preferences cannot change the snapshots.
        Map<String, Object> savedStore = new HashMap<>(storePrefs.getAll());
        Map<String, Object> savedDefaults = new HashMap<>(defaults.getAll());
        List<ContentValues> savedRows = rows();

        File folder = tmp.newFolder("Backups");
        run(new BackupTask(app, FolderDocumentsProvider.treeUri("Backups")));
        // The backup task wrote a single file into the folder; its name is whatever the task
        // chose.
        String file = folder.list()[0];

        // Everything after this point differs from the backup: changed and new keys, cleared
        // defaults, a deleted and a new row, and a missing icon and list. A stray icon file is
        // added too, so a restore that only adds files would fail.
        store.putBoolean("showBadges", true);
        store.putString("themePackage", "");
        store.putInt("later", 5);
        store.putString("backupUri", "content://new/tree");
        defaults.edit().clear().putString("other", "x").commit();
        editor.delete(folderId);
        editor.save(6, 0, new Intent().toUri(0), null, -2, null, "New");
        editor.close();
        icon.delete();
        restricted.delete();
        File stray = new File(icon.getParentFile(), "99.png");
        Files.write(stray.toPath(), new byte[]{1});

        // A one-element array lets the anonymous listener record success for the assertion.
        final boolean[] restored = new boolean[1];
        RestoreTask restore = new RestoreTask(app, FolderDocumentsProvider.documentUri("Backups/" + file));
        restore.setListener(new RestoreTask.RestoreListener() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
                restored[0] = true;
            }
        });
        run(restore);

        assertTrue(restored[0]);
        // backupUri is expected to keep this device's value after the restore, not the backed-up
        // one.
        savedStore.put("backupUri", "content://new/tree");
        assertEquals(savedStore, storePrefs.getAll());
        assertEquals(savedDefaults, defaults.getAll());
        assertEquals(savedRows, rows());
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(icon.toPath()));
        assertEquals(Arrays.asList("com.example.a"), WheelData.getInstance(app).restrictedApps);
        // The stray icon is gone, so a restore replaces the icon folder's contents rather than
        // merging with them.
        assertFalse(stray.exists());
    }
}
