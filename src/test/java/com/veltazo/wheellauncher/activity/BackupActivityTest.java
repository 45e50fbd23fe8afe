/*
 * Exercises the backup settings screen against a real temporary folder exposed through
 * FolderDocumentsProvider. Choosing a folder keeps it with a grant, turns auto backup on and
 * writes one backup; choosing a file restores the items and settings and queues the icon rebuild;
 * a damaged file or an unreachable folder fails and changes nothing. AsyncTasks wait on a paused
 * executor that settle drains together with the main looper and the started preference services,
 * so each step has finished before the assertions run. A receiver records the order of the
 * progress broadcasts.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.Settings;

import androidx.preference.SwitchPreferenceCompat;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.backup.FolderDocumentsProvider;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.iconpack.IconStorage;
import com.veltazo.wheellauncher.job.AutoBackupJobService;
import com.veltazo.wheellauncher.job.BuildIconsJobService;
import com.veltazo.wheellauncher.wrapper.BaseItemView;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WheelView;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The backup screen with a folder and a file picked through the document pickers, the wheel
 * service receiving the settings broadcasts, and the auto backup job.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest extends WheelTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File folder;
    private Uri tree;
    private PausedExecutorService executor;
    private AppService service;
    private final List<String> progress = new ArrayList<>();
    private ActivityController<BackupActivity> screen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        folder = tmp.newFolder("Backups");
        // The provider is rooted at the temporary folder and the tree uri names Backups inside it,
        // so whatever is written through the tree lands in folder.
        tree = FolderDocumentsProvider.treeUri("Backups");
        FolderDocumentsProvider.register(tmp.getRoot());
        // The paused executor holds AsyncTasks until runAll, so the test decides when backups and
        // restores run, for example only after the screen has been destroyed.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Created but never started: it only needs its receivers for the settings broadcasts, such
        // as RESTORE.
        service = service(AppService.class, null).create().get();
        IntentFilter filter = new IntentFilter(IconStorage.ACTION_PROGRESS);
        filter.addAction(IconStorage.ACTION_PROGRESS_DISMISS);
        // Registered on the application, so it records the progress actions whichever screen sends
        // them; tests clear the list just before the step they check.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs background tasks, the main looper and the started preference services until idle. */
    private void settle() {
        // Delivering and running tasks alternate because each can queue more of the other; runAll
        // returns how many tasks it ran, so the loop stops after the first round that runs none.
        do deliver(app); while (executor.runAll() > 0);
    }

    private BackupActivity.SettingsFragment open() {
        // The controller is kept in screen so that later steps can drive the lifecycle, for
        // example destroying the activity while tasks are still waiting.
        BackupActivity activity = (screen = Robolectric.buildActivity(BackupActivity.class).setup()).get();
        return (BackupActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    /** Taps the entry and answers the picker it starts with the uri. */
    private void pick(BackupActivity.SettingsFragment screen, String key, Uri result) {
        answer(screen, key, result);
        settle();
    }

    private void answer(BackupActivity.SettingsFragment screen, String key, Uri result) {
        // The click starts the document picker for a result, and the answer is RESULT_OK with the
        // uri as the intent's data, which is how a picker returns its choice; nothing runs in the
        // background until settle.
        screen.findPreference(key).performClick();
        ShadowActivity activity = shadowOf(screen.requireActivity());
        Intent request = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(result));
    }

    private long sent(String action) {
        // Counts every broadcast with that action sent on the application so far, across all steps
        // of the test.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private void runJob() {
        // The job service is built and onStartJob is called with null parameters, as if the
        // scheduler had started it; settle then runs the backup task it queued.
        Robolectric.buildService(AutoBackupJobService.class).create().get().onStartJob(null);
        settle();
    }

    private SettingsStore store() {
        return SettingsStore.getInstance(app);
    }

    @Test
    public void choosingAFolderKeepsItTurnsAutoBackupOnAndBacksUpAtOnce() {
        BackupActivity.SettingsFragment screen = open();
        pick(screen, "select_folder", tree);

        assertEquals(tree.toString(), store().getString("backupUri", ""));
        UriPermission grant = screen.requireActivity().getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(tree, grant.getUri());
        assertTrue(grant.isReadPermission() && grant.isWritePermission());
        assertTrue(store().getBoolean("autoBackup", false));
        assertTrue(WheelData.getInstance(app).autoBackup);
        assertTrue(((SwitchPreferenceCompat) screen.findPreference("auto_backup")).isChecked());
        assertEquals("\\Backups", screen.findPreference("select_folder").getSummary().toString());
        // Exactly one file: the backup written at once when the folder was chosen.
        assertEquals(1, folder.list().length);
        // The latest dialog, recognised by its ok button, is still showing after the backup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ok));
    }

    @Test
    public void restoringTheFileBringsBackTheItemsAndSettingsAndTheWheelShowsThem() throws IOException {
        IconEditor editor = new IconEditor(app);
        editor.open();
        // save returns the new item's id, which also names its icon file under .database in the
        // files folder.
        long saved = editor.save(6, 3, new Intent().setPackage("com.example.a").toUri(0), null, -2, null, "Saved");
        File icon = new File(app.getFilesDir(), ".database/" + saved + ".png");
        icon.getParentFile().mkdirs();
        // Three bytes are enough, because only the icon file's return is checked, not its content.
        Files.write(icon.toPath(), new byte[]{1, 2, 3});
        store().putString("stickSide", "0");
        BackupActivity.SettingsFragment screen = open();
        pick(screen, "select_folder", tree);
        // The folder holds only this backup, which includes the item, its icon and stickSide "0".
        String file = folder.list()[0];

        // Everything saved is now changed: the item is replaced by "Later", the icon is removed
        // and stickSide is switched, so each assertion below shows a value brought back by the
        // restore.
        editor.delete(saved);
        editor.save(6, 3, new Intent().setPackage("com.example.b").toUri(0), null, -2, null, "Later");
        editor.close();
        icon.delete();
        store().putString("stickSide", "1");
        // Cleared so that progress.get(0) is the first broadcast of the restore.
        progress.clear();
        pick(screen, "select_file", FolderDocumentsProvider.documentUri("Backups/" + file));
        // The restore queued the icon rebuild, whose end dismisses the progress.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Job 1005 is the icon rebuild the restore queued; onHandleWork is protected in
        // JobIntentService, so it is called through reflection with an empty intent.
        assertEquals(BuildIconsJobService.class.getName(), jobs.getPendingJob(1005).getService().getClassName());
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(BuildIconsJobService.class).create().get(),
                "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        settle();

        // The progress broadcasts ended with the dismiss, which closed the dialog.
        assertEquals(IconStorage.ACTION_PROGRESS, progress.get(0));
        assertEquals(IconStorage.ACTION_PROGRESS_DISMISS, progress.get(progress.size() - 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", store().getString("stickSide", ""));
        assertTrue(icon.exists());
        // RESTORE reached the wheel, and the backup job kept its id.
        assertEquals(AutoBackupJobService.class.getName(), jobs.getPendingJob(1004).getService().getClassName());
        // The restored "0" appears in the wheel's data as STICK_LEFT.
        assertEquals(WheelData.getInstance(app).STICK_LEFT, WheelData.getInstance(app).stickSide);
        service.showWheel();
        WheelView wheel = service.wheelController.getWheelView();
        // The child at index 3 carries the restored label and not "Later", so the wheel is built
        // from the restored items.
        assertEquals("Saved", ((BaseItemView) wheel.getChildAt(3)).labelView.getText().toString());
    }

    @Test
    public void aBackupAndARestoreEndingAfterTheScreenClosedStillFinish() {
        BackupActivity.SettingsFragment fragment = open();
        pick(fragment, "select_folder", tree);
        // A restore of the first backup and a second backup are both queued but stay on the paused
        // executor while the screen is destroyed; two files and one RESTORE broadcast show that
        // both still ran to the end.
        answer(fragment, "select_file", FolderDocumentsProvider.documentUri("Backups/" + folder.list()[0]));
        answer(fragment, "select_folder", tree);
        screen.pause().stop().destroy();
        settle();
        assertEquals(2, folder.list().length);
        assertEquals(1, sent("settings.action.RESTORE"));
    }

    @Test
    public void leavingAfterTheBadgesPromptReportsSettingsClosed() {
        // Badge access is off (an earlier test may have left it on in NotificationManagerCompat).
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        open();
        // A progress dismiss that names the app's own package lets the screen go on to start the
        // badges prompt for a result.
        app.sendBroadcast(new Intent(IconStorage.ACTION_PROGRESS_DISMISS).putExtra("package", app.getPackageName()));
        settle();
        ShadowActivity activity = shadowOf(screen.get());
        Intent prompt = activity.getNextStartedActivityForResult().intent;
        screen.pause().stop();
        // The prompt's answer arrives while the screen is stopped, as it does on returning from
        // another app.
        activity.receiveResult(prompt, Activity.RESULT_OK, null);
        screen.restart().resume();
        // The count is taken after the restart, so exactly one more PAUSED shows that leaving the
        // screen after the prompt still reports it.
        long paused = sent("settings.action.PAUSED");
        screen.pause();
        assertEquals(paused + 1, sent("settings.action.PAUSED"));
    }

    @Test
    public void autoBackupJobIsScheduledWritesABackupAndIsCancelledWhenTurnedOff() {
        BackupActivity.SettingsFragment screen = open();
        pick(screen, "select_folder", tree);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Job 1004 is the auto backup job scheduled when the folder was chosen, and it repeats
        // periodically.
        JobInfo job = jobs.getPendingJob(1004);
        assertEquals(AutoBackupJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        runJob();
        // The job's backup is the second file, next to the one written when the folder was chosen.
        assertEquals(2, folder.list().length);

        // Clicking the switch turns auto backup off, which cancels job 1004.
        screen.findPreference("auto_backup").performClick();
        settle();
        assertFalse(store().getBoolean("autoBackup", true));
        assertNull(jobs.getPendingJob(1004));
    }

    @Test
    public void unreachableFolderSetsTheErrorWhichTheScreenShows() throws IOException {
        pick(open(), "select_folder", tree);
        // The files are removed first because a folder must be empty to be deleted; after that the
        // job's write has nowhere to go.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        runJob();
        assertTrue(store().getBoolean("errorAutoBackupAccessFolder", false));

        // The folder is back, but the recorded error still makes the screen forget it.
        folder.mkdir();
        BackupActivity.SettingsFragment screen = open();
        assertEquals(app.getString(R.string.backup_fail), screen.findPreference("select_folder").getSummary().toString());
        SwitchPreferenceCompat autoBackup = screen.findPreference("auto_backup");
        assertFalse(autoBackup.isChecked());
        assertFalse(autoBackup.isEnabled());
        // Opening the screen cleared both the stored folder and the error flag.
        assertEquals("", store().getString("backupUri", null));
        assertFalse(store().getBoolean("errorAutoBackupAccessFolder", true));

        // A folder that cannot be written fails the backup with the toast.
        pick(screen, "select_folder", FolderDocumentsProvider.treeUri("Missing"));
        assertEquals(app.getString(R.string.backup_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void damagedBackupIsRejectedChangesNothingAndClosesTheDialog() throws IOException {
        BackupActivity.SettingsFragment screen = open();
        pick(screen, "select_folder", tree);
        File backup = folder.listFiles()[0];
        byte[] bytes = Files.readAllBytes(backup.toPath());
        // The first half of a real backup is copied into damaged.zip, so the file has a valid
        // start but is cut short.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "damaged.zip"))) {
            out.write(Arrays.copyOf(bytes, bytes.length / 2));
        }
        // A setting and an item written after the backup, which a successful restore would have
        // replaced.
        store().putString("stickSide", "0");
        IconEditor editor = new IconEditor(app);
        editor.open();
        editor.save(6, 0, new Intent().toUri(0), null, -2, null, "Kept");
        editor.close();
        progress.clear();

        pick(screen, "select_file", FolderDocumentsProvider.documentUri("Backups/damaged.zip"));
        // Only the dismiss is sent, so the restore fails before it reports any progress.
        assertEquals(Arrays.asList(IconStorage.ACTION_PROGRESS_DISMISS), progress);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", store().getString("stickSide", ""));
        assertEquals("Kept", WrapperInfoFactory.loadWrappers(app, -2, false).get(0).getLabel());
        // No icon rebuild job is queued after the failed restore.
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1005));
    }
}
