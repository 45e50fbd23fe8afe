/*
 * Reads a backup zip from a content uri off the main thread and parses its settings and items
 * entries before restoring anything. It then applies settings, items and files in that order,
 * broadcasting progress between the steps. On the main thread, success drops the wheel's cached
 * item lists and queues the icon rebuild, and failure sends the dismiss broadcast so the progress
 * display closes.
 */
package com.veltazo.wheellauncher.backup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.JobIntentService;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.iconpack.IconStorage;
import com.veltazo.wheellauncher.job.BuildIconsJobService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Restores settings, wheel items and item icons from a backup file written by BackupTask. A file
 * that is not a complete backup changes nothing and fails. Progress goes out as ICON_SAVE_PROGRESS
 * broadcasts; after a restore BuildIconsJobService rebuilds the app icons with the restored icon
 * pack, and the end of that build sends ICON_SAVE_PROGRESS_DISMISS. A failed restore sends the dismiss at once.
 */
public class RestoreTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Called on the main thread from onPostExecute; on success, the icon job is queued before
     * onSuccess runs.
     */
    public interface RestoreListener {
        void onFailure();

        void onSuccess();
    }

    private final Context context;
    private final Uri backupUri;
    private RestoreListener listener;

    public RestoreTask(Context context, Uri backupUri) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.backupUri = backupUri;
    }

    public void setListener(RestoreListener listener) {
        this.listener = listener;
    }

    /**
     * Progress is a fraction from 0 to 1; this task sends 0.25, 0.5 and 0.75 and leaves the rest
     * to the icon build.
     */
    private void sendProgress(float progress) {
        Intent intent = new Intent(IconStorage.ACTION_PROGRESS);
        intent.putExtra("package", context.getPackageName());
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            InputStream in = context.getContentResolver().openInputStream(backupUri);
            // A null stream fails before any progress is sent, and onPostExecute still sends the
            // dismiss.
            if (in == null) return false;
            Map<String, byte[]> entries = BackupData.read(in);
            // A missing entry makes entries.get return null and the String constructor throw,
            // which the catch below turns into a failure before anything is changed.
            JSONObject settings = new JSONObject(new String(entries.get(BackupData.SETTINGS_ENTRY), StandardCharsets.UTF_8));
            JSONArray items = new JSONArray(new String(entries.get(BackupData.ITEMS_ENTRY), StandardCharsets.UTF_8));
            sendProgress(0.25f);

            // Once restoring has begun, a step that throws leaves the earlier steps applied, and
            // the task still reports failure.
            BackupData.restoreSettings(context, settings);
            sendProgress(0.5f);
            BackupData.restoreItems(context, items);
            sendProgress(0.75f);
            BackupData.restoreFiles(context, entries);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // The wheel reloads the settings and the theme on settings.action.RESTORE.
            WheelData data = WheelData.getInstance(context);
            // Dropping the cached lists keeps the wheel from showing the pre-restore items held in
            // memory.
            data.wrapperList = null;
            data.gestureItemList = null;

            // JobIntentService expects one job id for every enqueue of the same service class; the
            // intent carries no extras.
            JobIntentService.enqueueWork(context, BuildIconsJobService.class, 1005, new Intent());
            if (listener != null) listener.onSuccess();
        } else {
            // No rebuild job runs after a failure, so nothing else would send the dismiss.
            Intent dismiss = new Intent(IconStorage.ACTION_PROGRESS_DISMISS);
            dismiss.putExtra("package", context.getPackageName());
            context.sendBroadcast(dismiss);
            if (listener != null) listener.onFailure();
        }
    }
}
