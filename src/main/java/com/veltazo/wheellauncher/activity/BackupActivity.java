/*
 * Runs the backup and restore settings screen. Its preference fragment uses the storage picker to
 * choose a backup folder (request 66), which it saves and backs up to at once, or a backup file
 * (request 67), which it restores and then announces with a broadcast. While resumed, the activity
 * turns icon progress broadcasts into a progress dialog. When the dismiss broadcast arrives,
 * checkPermissions opens the notification listener prompt and then the accessibility prompt, one
 * per call, and onActivityResult links them. The leaving and resultReceived flags decide whether a
 * pause tells AppService that settings were closed.
 */
package com.veltazo.wheellauncher.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.backup.BackupTask;
import com.veltazo.wheellauncher.backup.RestoreTask;
import com.veltazo.wheellauncher.apps.PackageListJson;
import com.veltazo.wheellauncher.analytics.AnalyticsTracker;
import com.veltazo.wheellauncher.iconpack.IconStorage;
import com.veltazo.wheellauncher.util.AccessibilityUtil;
import com.veltazo.wheellauncher.util.LauncherScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class BackupActivity extends AppCompatActivity {

    /**
     * True when the next pause means the user is leaving settings, so onPause calls
     * AppService.onSettingsPaused. Cleared before this screen opens a system screen or picker of
     * its own, and on the back key.
     */
    private boolean leaving;
    /**
     * Each prompt flag stops its prompt from opening more than once in the same activity instance;
     * it is set only after the prompt is actually opened.
     */
    private boolean accessibilityPromptShown;
    private boolean badgesPromptShown;

    /**
     * Built lazily by updateProgress and reused for later progress, so only one dialog exists.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Non-null only while registered, which is from onResume to the next onPause.
     */
    private BroadcastReceiver progressReceiver;
    private boolean resultReceived = false;

    /**
     * The null check prevents a second registration of the same receiver; one filter takes both
     * the progress and the dismiss action.
     */
    private void registerProgressReceiver() {
        if (progressReceiver == null) {
            IntentFilter filter = new IntentFilter(IconStorage.ACTION_PROGRESS);
            filter.addAction(IconStorage.ACTION_PROGRESS_DISMISS);
            progressReceiver = new ProgressReceiver();
            registerReceiver(progressReceiver, filter);
        }
    }

    /**
     * A value of -1 closes the dialog and moves on to the permission prompts, and -2 only builds
     * the dialog. Any other value is a fraction scaled to a percent and capped: 0.456 gives (int)
     * 45.6 = 45, and 1.2 gives 120, shown as 100.
     */
    private void updateProgress(float progress) {
        if (progress == -1) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            checkPermissions();
            return;
        }
        if (progressDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_icon_progress, null);
            builder.setView(view);
            progressDialog = builder.create();

            TextView textView = view.findViewById(R.id.textView);
            progressBar = view.findViewById(R.id.progressBar);
            textView.setText(getResources().getString(R.string.icon_saver));

        }

        // -2 only prepares the dialog without showing it
        if (progress == -2) return;

        if (!progressDialog.isShowing()) {
            progressDialog.show();
            // Clears the window background so only the inflated layout is drawn; this runs every
            // time the dialog is shown again.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        if (progressBar != null) {
            progressBar.setProgress(Math.min((int) (progress * 100), 100));
        }
    }

    /**
     * Clearing leaving stops the pause caused by the system screen from reporting settings closed.
     * The result comes back to onActivityResult under request code 130, and OverlayService is
     * started with window 2 over the settings screen.
     */
    private void openNotificationListenerSettings() {
        leaving = false;
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        startActivityForResult(intent, 130);
        startOverlayWindow(2);
    }

    /**
     * Same pattern as the badges prompt, with request code 64 and overlay window 5.
     */
    private void openAccessibilitySettings() {
        leaving = false;
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivityForResult(intent, 64);
        startOverlayWindow(5);
    }

    /**
     * Opens at most one prompt per call. The badges prompt comes first, on API 26 and up, when the
     * showBadges setting (default true) is on and the notification listener is off. Returning
     * right after it makes the accessibility check wait until the badges result calls this method
     * again.
     */
    public void checkPermissions() {
        if (!badgesPromptShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (SettingsStore.getInstance(this).getBoolean("showBadges", true) && !LauncherScanner.isNotificationListenerEnabled(this)) {
                //show badges prompt
                openNotificationListenerSettings();
                badgesPromptShown = true;
                return;

            }
        }

        // The accessibility prompt is needed only when the restricted apps list has entries, and
        // only on API 23 and up with the service disabled.
        if (!accessibilityPromptShown && hasRestrictedApps(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AccessibilityUtil.isAccessibilityServiceEnabled(this)) {
                //show accessibility settings
                openAccessibilitySettings();
                accessibilityPromptShown = true;
            }
        }
    }

    /**
     * Returns false when the file is missing, cannot be read, or holds no package names. It
     * returns true only for a non-empty list.
     */
    public boolean hasRestrictedApps(Context context) {
        File file = new File(context.getFilesDir(), "restricted_apps2.json");
        List<String> packages = null;
        try {
            if (file.exists()) {
                packages = PackageListJson.readPackageNames(new FileInputStream(file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return packages != null && packages.size() > 0;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Passes the given number to OverlayService as the "window" extra.
     */
    public void startOverlayWindow(int window) {
        Intent service = new Intent(this, OverlayService.class);
        service.putExtra("window", window);
        this.startService(service);
    }


    /**
     * Codes 130 and 64 are the two permission prompts opened above. Any other code clears
     * resultReceived, so the next onResume sets leaving again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 130:  // BADGES PROMPT
                // Back in settings, unless checkPermissions opens the next prompt and clears it.
                leaving = true;
                checkPermissions();
                // Keeps the following onResume from setting leaving back to true after
                // checkPermissions has opened the next prompt.
                resultReceived = true;
                break;

            case 64:    // ACCESSIBILITY PROMPT
                leaving = true;
                checkPermissions();
                resultReceived = true;
                break;

            default:
                resultReceived = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.backup_restore));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clearing leaving before finishing keeps the pause that follows from calling
     * onSettingsPaused.
     */
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                leaving = false;
                finish();
                return true;
        }
        return super.onKeyUp(keycode, e);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports settings closed only when nothing in this screen cleared leaving since the last
        // resume.
        if (leaving) AppService.onSettingsPaused(this, true);
        // unregisterReceiver throws if the receiver is not registered, so any failure here is only
        // logged.
        try {
            if (progressReceiver != null) {
                unregisterReceiver(progressReceiver);
                progressReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume that is not the return from a permission prompt marks settings as open again,
        // so the next pause reports them closed. The return from a prompt skips only this resume.
        if (!resultReceived)
            leaving = true;
        // Reset every time, so the skip applies to a single resume only.
        resultReceived = false;

        try {
            // A failure in AppService is logged and does not stop the receiver from being
            // registered below.
            AppService.onActivityResumed(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        registerProgressReceiver();
    }

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

        @Override
        protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
            // Supplies the adapter that turns off row dividers.
            return new SettingsAdapter(preferenceScreen);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            addPreferencesFromResource(R.xml.backup);

            final Preference selectFolder = findPreference("select_folder");

            // Opens the folder picker with request code 66. The SHOW_ADVANCED extra asks the
            // picker to list device storage, and the persistable flag lets the grant be kept
            // later. If no picker can be started, the error is logged and a toast is shown.
            // Returning false leaves the click unhandled by the preference framework.
            selectFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        ((BackupActivity) getActivity()).leaving = false;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        startActivityForResult(intent, 66);
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance(getActivity()).logException(e);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.title_no_saf), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
            // Checks the saved folder only when a URI is stored and auto backup is on. A recorded
            // access error, a folder with no name, or an unreadable folder clears all three
            // settings and shows the failure summary. For example, an unreadable folder leaves the
            // switch unchecked and disabled below.
            String backupUriString = SettingsStore.getInstance(getActivity()).getString("backupUri", "");
            boolean auto = SettingsStore.getInstance(getActivity()).getBoolean("autoBackup", false);
            final SwitchPreferenceCompat autoBackup = (SwitchPreferenceCompat) findPreference("auto_backup");
            if (!backupUriString.equals("")) {
                if (auto) {
                    Uri folderUri = Uri.parse(backupUriString);
                    DocumentFile folder = DocumentFile.fromTreeUri(getActivity(), folderUri);
                    if (folder != null) {
                        if (SettingsStore.getInstance(getActivity()).getBoolean("errorAutoBackupAccessFolder", false) || folder.getName() == null || !folder.canRead()) {
                            selectFolder.setSummary(getActivity().getString(R.string.backup_fail));
                            auto = false;
                            SettingsStore.getInstance(getActivity()).putBoolean("autoBackup", false);
                            SettingsStore.getInstance(getActivity()).putBoolean("errorAutoBackupAccessFolder", false);
                            SettingsStore.getInstance(getActivity()).putString("backupUri", "");
                            backupUriString = "";
                        } else {
                            // Shows the folder name with a leading backslash.
                            selectFolder.setSummary("\\" + folder.getName());
                        }
                    }
                }
            }

            autoBackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stores the new value and notifies listeners, then sets the switch by hand,
                    // since false is returned below.
                    SettingsStore.getInstance(getActivity()).putBooleanNotify("autoBackup", (Boolean) newValue, true);
                    autoBackup.setChecked((boolean) newValue);
                    // Returning false stops the preference framework from applying and storing the
                    // change; the value is kept in SettingsStore instead.
                    return false;
                }
            });
            autoBackup.setChecked(auto);

            // The switch stays disabled until a backup folder is stored.
            autoBackup.setEnabled(!backupUriString.equals(""));
            final Preference selectFile = findPreference("select_file");
            // Opens the file picker for any openable file, under request code 67; failures are
            // logged only.
            selectFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((BackupActivity) getActivity()).leaving = false;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, 67);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsTracker.getInstance(getActivity()).logException(e);
                    }
                    return false;
                }
            });

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            super.onActivityResult(requestCode, resultCode, resultData);

            Context ctx = getActivity();
            // Returns early once the fragment is detached or the activity is finishing, since
            // every step below needs the activity.
            if (ctx == null || getActivity().isFinishing())
                return;

            // For a chosen folder, the stale access error is cleared and read and write access is
            // kept across restarts. A failure to keep access is only logged, and the URI is saved
            // anyway.
            if (requestCode == 66 && resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                if (treeUri != null) {

                    SettingsStore.getInstance(getActivity()).putBoolean("errorAutoBackupAccessFolder", false);

                    try {
                        getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Preference autoBackup = findPreference("auto_backup");
                    autoBackup.setEnabled(true);

                    SettingsStore.getInstance(getActivity()).putStringNotify("backupUri", treeUri.toString(), true);
                    // A chosen folder turns auto backup on.
                    ((SwitchPreferenceCompat) autoBackup).setChecked(true);
                    SettingsStore.getInstance(getActivity()).putBooleanNotify("autoBackup", true, true);
                    // DocumentFile.fromTreeUri can return null, in which case the summary is left
                    // as it was.
                    DocumentFile folder = DocumentFile.fromTreeUri(getActivity(), treeUri);
                    if (folder != null) {
                        findPreference("select_folder").setSummary("\\" + folder.getName());
                    }
                    // Runs a first backup into the new folder right away.
                    startBackup(ctx, treeUri);
                }
            } else if (requestCode == 67 && resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                if (treeUri != null) {
                    startRestore(getActivity(), treeUri);
                }
            }
        }

        /**
         * Runs a BackupTask into the given folder. The success dialog is shown only while the
         * fragment is attached, and the failure toast is wrapped in try because getActivity may be
         * null by then.
         */
        public void startBackup(final Context context, Uri location) {
            BackupTask backupTask = new BackupTask(context, location);
            backupTask.setListener(new BackupTask.BackupListener() {
                @Override
                public void onSuccess() {
                    // Skipped once the fragment is detached, as the dialog needs the activity.
                    if (getActivity() != null) showBackupSuccessDialog();
                }

                @Override
                public void onFailure(String filepath) {
                    try {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.backup_fail), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            backupTask.execute();
        }

        /**
         * Runs a RestoreTask on the given file. On success it broadcasts settings.action.RESTORE
         * with this package name, using the application context, which does not depend on the
         * fragment. The progress dialog is then shown at 0 on the UI thread and stays open until a
         * dismiss broadcast reaches ProgressReceiver.
         */
        public void startRestore(final Context context, Uri location) {
            RestoreTask restoreTask = new RestoreTask(context, location);
            restoreTask.setListener(new RestoreTask.RestoreListener() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    Intent intent = new Intent("settings.action.RESTORE");
                    intent.putExtra("package", context.getPackageName());
                    context.getApplicationContext().sendBroadcast(intent);
                }
            });
            // Starting the task comes before the dialog is shown, and a detached fragment skips
            // the dialog entirely.
            restoreTask.execute();

            if (getActivity() != null) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BackupActivity) getActivity()).updateProgress(0F);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Both branches turn off the divider above and below, so every row, category or not, is
         * drawn without dividers.
         */
        @SuppressLint("RestrictedApi")
        static class SettingsAdapter extends PreferenceGroupAdapter {
            public SettingsAdapter(PreferenceGroup preferenceGroup) {
                super(preferenceGroup);
            }

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int i) {
                super.onBindViewHolder(holder, i);
                Preference preference = getItem(i);

                if (i != 0 && preference instanceof PreferenceCategory) {
                    holder.setDividerAllowedAbove(false);
                    holder.setDividerAllowedBelow(false);
                } else {
                    holder.setDividerAllowedAbove(false);
                    holder.setDividerAllowedBelow(false);
                }
            }
        }

        /**
         * Builds a dialog from its own layout, whose OK button dismisses it. The window background
         * is made transparent after show, as in updateProgress.
         */
        private void showBackupSuccessDialog() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getLayoutInflater().inflate(R.layout.dialog_backup_success, null);
            builder.setView(view);
            final AlertDialog dialog = builder.create();

            Button ok = view.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    /**
     * Inner class, so it calls the activity's updateProgress directly.
     */
    public class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;  // ignore invalid intents
            // Ignores broadcasts whose "package" extra is not this app's package name.
            if (!getPackageName().equals(intent.getStringExtra("package"))) return;

            try {
                switch (intent.getAction()) {
                    case IconStorage.ACTION_PROGRESS:
                        // A missing progress extra defaults to -1 and is dropped. As a result,
                        // only the dismiss action reaches the -1 path that closes the dialog and
                        // starts the permission prompts.
                        float progress = intent.getFloatExtra("progress", -1);
                        if (progress == -1) return;  // invalid progress
                        updateProgress(progress);
                        break;

                    case IconStorage.ACTION_PROGRESS_DISMISS:
                        updateProgress(-1);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
