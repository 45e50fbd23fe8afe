/*
 * Runs off the main thread to create a time-stamped zip in a user-picked document tree and fill it
 * through BackupData.write, then reports on the main thread. doInBackground resolves the tree,
 * creates the file and opens its output stream. If any of these steps fails, or a
 * SecurityException is thrown, it sets the access error flag; any other exception fails without
 * the flag. onPostExecute then calls the listener and passes filepath, which holds the folder uri
 * until the new file exists and the file's uri after that.
 */
package com.veltazo.wheellauncher.backup;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.veltazo.wheellauncher.SettingsStore;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a backup of the app's data (see BackupData) as a new zip file into the folder tree the
 * user picked. When the folder cannot be reached or written, "errorAutoBackupAccessFolder" is set,
 * which the backup screen shows.
 */
public class BackupTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Both callbacks run on the main thread from onPostExecute; when no listener is set, the
     * result is dropped.
     */
    public interface BackupListener {
        void onSuccess();

        void onFailure(String filepath);
    }

    /**
     * The application context when there is one, so a running task does not hold on to an
     * activity.
     */
    private final Context context;
    private final Uri folderUri;
    private BackupListener listener;
    /**
     * onFailure receives this, so a failure before createFile reports the folder and a later
     * failure reports the new file.
     */
    private String filepath;

    public BackupTask(Context context, Uri folderUri) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.folderUri = folderUri;
        this.filepath = folderUri.toString();
    }

    public void setListener(BackupListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            DocumentFile folder = DocumentFile.fromTreeUri(context, folderUri);
            if (folder == null || !folder.canWrite()) {
                SettingsStore.getInstance(context).putBoolean("errorAutoBackupAccessFolder", true);
                return false;
            }
            // Locale.US keeps the timestamp in ASCII digits whatever the device locale; the name
            // has no extension, so only the MIME type marks it as a zip.
            String name = "wheellauncher_backup_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            DocumentFile file = folder.createFile("application/zip", name);
            if (file == null) {
                SettingsStore.getInstance(context).putBoolean("errorAutoBackupAccessFolder", true);
                return false;
            }
            filepath = file.getUri().toString();
            OutputStream out = context.getContentResolver().openOutputStream(file.getUri());
            if (out == null) {
                SettingsStore.getInstance(context).putBoolean("errorAutoBackupAccessFolder", true);
                return false;
            }
            BackupData.write(context, out);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            SettingsStore.getInstance(context).putBoolean("errorAutoBackupAccessFolder", true);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener == null) return;
        if (success) {
            listener.onSuccess();
        } else {
            listener.onFailure(filepath);
        }
    }
}
