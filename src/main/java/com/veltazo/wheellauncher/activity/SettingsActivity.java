/*
 * Runs the app's main settings screen: an activity hosting a preference fragment whose entries
 * open sub-screens, store pages, tutorial videos, an icon-pack chooser and a restricted-app
 * picker, while switch and list changes are written through SettingsStore. The activity reports
 * its lifecycle by broadcasting resumed, paused and zero-delay actions tagged with its package
 * name. A shared sendPauseBroadcast flag, re-armed on each resume and cleared before a child
 * screen opens, suppresses the paused broadcast for those moves. Icon-saving progress arrives by
 * broadcast to a receiver registered between onResume and onPause, driving one reusable progress
 * dialog, and a battery-settings prompt queued on the shared handler waits while that dialog is
 * busy.
 */
package com.veltazo.wheellauncher.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AdManager;
import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.analytics.AnalyticsTracker;
import com.veltazo.wheellauncher.apps.AppSelectController;
import com.veltazo.wheellauncher.apps.PackageListJson;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.iconpack.IconPackManager;
import com.veltazo.wheellauncher.iconpack.IconStorage;
import com.veltazo.wheellauncher.util.AccessibilityUtil;
import com.veltazo.wheellauncher.util.BatteryIntents;
import com.veltazo.wheellauncher.util.LauncherScanner;
import com.veltazo.wheellauncher.view.ListDividerDecoration;
import com.veltazo.wheellauncher.view.RestrictedRecyclerView;
import com.veltazo.wheellauncher.view.preferences.IconListPreference;
import com.veltazo.wheellauncher.view.preferences.IconPreference;
import com.veltazo.wheellauncher.view.preferences.IconSwitchPreference;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * True only when the firstTimeSettings preference had not yet been written, so only the first
     * onCreate sees it; it gates the battery prompt in onResume and the exit broadcast in
     * onCreate.
     */
    private boolean firstTime;
    /**
     * Icon-pack chooser from showIconPackDialog, kept as a field so its onRefresh callback and
     * dismissDialogs can close it.
     */
    private androidx.appcompat.app.AlertDialog appSelectDialog;
    /**
     * One progress dialog, built lazily by updateIconSaveProgress and reused for every later
     * progress update.
     */
    private androidx.appcompat.app.AlertDialog iconSaveDialog;
    ProgressBar iconSaveProgress;
    private BroadcastReceiver progressReceiver;

    /**
     * Re-armed in each onResume; clicks that open another screen or an external page set it false
     * first, so onPause skips the paused broadcast for that move.
     */
    private boolean sendPauseBroadcast = true;
    /**
     * Set once the battery prompt runnable has actually run, so onResume and the request-66 result
     * do not queue it again in this activity instance.
     */
    private boolean accessPromptShown;

    /**
     * Shared by the battery-check and ad-init runnables; onDestroy clears all pending callbacks on
     * it.
     */
    Handler handler = new Handler();
    /**
     * Delay in milliseconds for scheduleAdsInit; at its initial 0 the ad setup runs on the next
     * pass of the main message loop after a resume.
     */
    int delayMillis = 0;

    /**
     * Re-entry guard for updateIconSaveProgress; a call arriving while it is set returns at once
     * and the update is lost.
     */
    boolean iconSaving = false;
    /**
     * Set when a progress update starts and cleared only by a dismiss (-1) or prepare-only (-2)
     * call, so it stays true while the progress dialog is on screen.
     */
    boolean progressDialogBusy = false;

    private AdManager adManager;

    /**
     * Queues the battery prompt with no delay; while the progress dialog is busy the runnable
     * reposts itself every 2000 ms, so a save that ends at 5 s is followed by the prompt on the
     * attempt at 6 s.
     */
    private void scheduleAccessCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!progressDialogBusy) {
                    accessPromptShown = true;
                    launchBatterySettings();
                } else {
                    // Here this is the anonymous Runnable itself, so the same check is retried
                    // instead of building a new one.
                    handler.postDelayed(this, 2000);
                }
            }
        }, 0);
    }

    /**
     * Closes whichever of the two dialogs is showing; either may be null if it was never opened.
     */
    private void dismissDialogs() {
        if (appSelectDialog != null && appSelectDialog.isShowing()) {
            appSelectDialog.dismiss();
        }
        if (iconSaveDialog != null && iconSaveDialog.isShowing()) {
            iconSaveDialog.dismiss();
        }
    }

    /**
     * The null check prevents a second registration; onPause unregisters and nulls the field, so
     * each resume starts with one fresh receiver.
     */
    private void registerProgressReceiver() {
        if (progressReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(IconStorage.ACTION_PROGRESS);
            intentFilter.addAction(IconStorage.ACTION_PROGRESS_DISMISS);
            progressReceiver = new IconSaveReceiver();
            registerReceiver(progressReceiver, intentFilter);
        }
    }

    private void initAnalytics() {
        FirebaseApp.initializeApp(getApplicationContext());
    }

    /**
     * Reaches back into the host by casting getActivity() to SettingsActivity to clear
     * sendPauseBroadcast or open activity dialogs, so it only works when hosted by that activity.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        private SwitchPreferenceCompat activateSwitch;
        private ListPreference stickSidePref;
        private PreferenceScreen preferenceScreen;
        private boolean linkConfirmed;


        /**
         * Called from the activity's onResume to bring the activate switch and side list back in
         * line with SettingsStore after returning from another screen.
         */
        private void refreshPreferences() {
            SettingsStore.getInstance(getActivity()).setClosedByUser(false, false);
            activateSwitch.setChecked(true);
            String stickSideValue = SettingsStore.getInstance(getActivity()).getString("stickSide", "1");
            stickSidePref.setValue(stickSideValue);
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
            preferenceScreen = getPreferenceScreen();
            Preference backupRestorePref = findPreference("backup_restore");
            // Backup and restore is offered only from Lollipop on; on older releases the entry is
            // removed from the screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                preferenceScreen.removePreference(backupRestorePref);
            } else {
                backupRestorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Drops a click that arrives after the activity began finishing; returning
                        // true still marks it handled.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return true;
                        }
                        ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                        Intent intent = new Intent(getActivity(), BackupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        return true;
                    }
                });
            }

            Preference proPref = findPreference("pro");
            // On either full-version package the upgrade entry is removed; otherwise it opens the
            // store page, and a short toast is shown if starting that activity throws.
            if (getActivity().getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull") || getActivity().getPackageName().equals("com.veltazo.wheellauncherfull")) {
                // Full Version
                preferenceScreen.removePreference(proPref);
            } else {
                // Free Version
                proPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltazo.wheellauncherfull"));
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_browser_error, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
            }

            Preference tutorialsPref = findPreference("tutorials");
            tutorialsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTutorialsDialog();
                    return false;
                }
            });

            Preference themePref = findPreference("theme");
            themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                    Intent intent = new Intent(getActivity(), ThemeBrowserActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return false;
                }
            });

            Preference positionPref = findPreference("position");
            positionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                    Intent intent = new Intent(getActivity(), PositionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return false;
                }
            });

            Preference iconPackPref = findPreference("iconPack");
            // On the single package matched by isMobirooPackage the entry gets a different summary
            // text.
            if (isMobirooPackage()) {
                iconPackPref.setSummary(getString(R.string.popup_title_iconpack_message));
            }

            iconPackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The icon-pack flow runs in the activity because its dialogs and progress
                    // state are activity fields.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return false;
                    }
                    ((SettingsActivity) getActivity()).showIconPackDialog();
                    return false;
                }
            });

            IconPreference moreSettingsPref = (IconPreference) findPreference("more_settings");
            moreSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                    Intent intent = new Intent(getActivity(), MoreSettingsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return false;
                }
            });

            // Before Android O the entry stays in the list but is marked inactive through
            // setActive(false).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                moreSettingsPref.setActive(false);
            }

            Preference hideAfterClickPref = findPreference("hideAfterClick");
            // Hide-after-click is removed below Android M, so the listener below only runs on M or
            // later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                preferenceScreen.removePreference(hideAfterClickPref);
            } else {
                hideAfterClickPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The M check repeats the outer guard. With the accessibility service off,
                        // the user is sent to system accessibility settings with request code 64
                        // and overlay window 5 is started; once it is on, the entry opens the
                        // restricted-apps picker instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AccessibilityUtil.isAccessibilityServiceEnabled(getActivity())) {

                            try {
                                ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                startActivityForResult(intent, 64);
                                ((SettingsActivity) getActivity()).showOverlayWindow(5);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failure to open the settings screen is shown as a long toast
                                // carrying the exception message.
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }


                        } else {
                            showRestrictedAppsDialog();
                        }
                        return false;
                    }
                });
            }

            Preference reminderTypePref = findPreference("reminderType");
            reminderTypePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                    Intent intent = new Intent(getActivity(), TriggerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return false;
                }
            });

            // The stored value is pushed into the list here and again in refreshPreferences, so
            // the list reflects SettingsStore rather than its own persisted key.
            stickSidePref = (ListPreference) findPreference("stickSide");
            String stickSideValue = SettingsStore.getInstance(getActivity()).getString("stickSide", "1");
            stickSidePref.setValue(stickSideValue);

            stickSidePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SettingsStore.getInstance(getActivity()).putStringNotify("stickSide", (String) newValue, true);
                    stickSidePref.setValue((String) newValue);
                    // Returning false stops the framework from persisting the change; the value
                    // was already saved through SettingsStore with notify and set on the list by
                    // hand.
                    return false;
                }
            });

            activateSwitch = (IconSwitchPreference) findPreference("activate");
            activateSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Switching off records closed-by-user and switching on clears it; returning
                    // false keeps the framework from writing the key itself.
                    SettingsStore.getInstance(getActivity()).setClosedByUser(!(Boolean) newValue, true);
                    // Switching off stopped the wheel service, so switching on starts it again.
                    if ((Boolean) newValue) {
                        AccessibilityUtil.startWheelService(getActivity());
                    }
                    activateSwitch.setChecked((Boolean) newValue);
                    return false;
                }
            });

            Preference panelsPref = (IconPreference) findPreference("panels");
            // The panels promotion is removed on full-version packages and on devices whose
            // lowercased manufacturer string contains either of two names; elsewhere it opens the
            // store page for the panels package.
            if (getActivity().getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull") || getActivity().getPackageName().equals("com.veltazo.wheellauncherfull") || Build.MANUFACTURER.toLowerCase().contains("huawei") || Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
                // Full version or Huawei/Xiaomi device
                preferenceScreen.removePreference(panelsPref);
            } else {
                // Free Version
                panelsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltazo.panels"));
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_browser_error, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
            }


            // Each creation clears the closed-by-user flag and shows the switch as on, before
            // icons are tinted.
            SettingsStore.getInstance(getActivity()).setClosedByUser(false, true);
            activateSwitch.setChecked(true);

            // Tint each preference icon with its colorMainIconN resource
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference p = preferenceScreen.getPreference(i);
                if (p instanceof IconListPreference) {
                    // Indexes count only the preferences left after the removals above, so the
                    // color follows position: the third remaining entry, i = 2, uses
                    // colorMainIcon3.
                    String identifier = "colorMainIcon" + (i + 1);
                    ((IconListPreference) p).setIconColor(getActivity().getResources().getColor(getActivity().getResources().getIdentifier(identifier, "color", getActivity().getPackageName())));
                } else if (p instanceof IconSwitchPreference) {
                    String identifier = "colorMainIcon" + (i + 1);
                    ((IconSwitchPreference) p).setIconColor(getActivity().getResources().getColor(getActivity().getResources().getIdentifier(identifier, "color", getActivity().getPackageName())));
                } else if (p instanceof IconPreference && !p.getKey().equals("panels")) {
                    String identifier = "colorMainIcon" + (i + 1);
                    ((IconPreference) p).setIconColor(getActivity().getResources().getColor(getActivity().getResources().getIdentifier(identifier, "color", getActivity().getPackageName())));
                }
            }
        }

        @Override
        public void setDividerHeight(int height) {
            // Any requested height is replaced by 0, so the list shows no dividers whatever the
            // theme asks for.
            super.setDividerHeight(0);
        }

        @Override
        public void setDivider(Drawable divider) {
            // Any divider drawable passed in is likewise swapped for a transparent one.
            super.setDivider(new ColorDrawable(Color.TRANSPARENT));
        }

        /**
         * Shows a loading dialog whose list fills in when AppSelectController reports its adapter;
         * Continue copies the selection into WheelData, writes it to disk, sets
         * reloadRestrictedApps with notify and closes the dialog.
         */
        private void showRestrictedAppsDialog() {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_app_select_loading, null);
            builder.setView(dialogView);
            final androidx.appcompat.app.AlertDialog dialog = builder.create();

            final RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            final Button continueButton = (Button) dialogView.findViewById(R.id.bt_continue);
            final TextView tvLoading = (TextView) dialogView.findViewById(R.id.tv_loading);

            final AppSelectController appSelectListController = new AppSelectController(getActivity());
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WheelData.getInstance(getActivity()).restrictedApps = appSelectListController.getSelectedPackages();
                    saveRestrictedApps();
                    SettingsStore.getInstance(getActivity()).putBooleanNotify("reloadRestrictedApps", true, true);
                    dialog.dismiss();
                }
            });
            appSelectListController.setListener(new AppSelectController.OnAppsLoadedListener() {
                @Override
                public void onAppsLoaded(AppSelectController.AppSelectAdapter adapter) {
                    // If the activity is gone or finishing when the list arrives, the result is
                    // dropped.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    tvLoading.setVisibility(View.GONE);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            });
            appSelectListController.startLoading();

            dialog.show();

            // The window is adjusted after show(), and its height becomes 80% of the display
            // height, for example 2000 px gives 1600.
            dialog.getWindow().
                    setBackgroundDrawable(new
                            ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.height = (int) (displayMetrics.heightPixels * 0.8);
            dialog.getWindow().setAttributes(layoutParams);
        }

        /**
         * Writes WheelData.restrictedApps as package names to restricted_apps2.json in the app
         * files directory, replacing any earlier file; errors are printed and otherwise ignored.
         */
        private void saveRestrictedApps() {
            if (getActivity() == null) {
                return;
            }
            File appListFile = new File(getActivity().getFilesDir(), "restricted_apps2.json");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(appListFile);
                PackageListJson.writePackageNames(fos, WheelData.getInstance(getActivity()).restrictedApps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void showTutorialsDialog() {
            List<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.gesture));
            items.add(getResources().getString(R.string.item_folder_title));
            items.add(getResources().getString(R.string.item_drawer_title));
            items.add(getResources().getString(R.string.contacts_title));
            // The hide-notification tutorial exists only from Android O, so the list has five
            // items there and four below; positions map to the switch cases below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                items.add(getResources().getString(R.string.hide_notification));
            }

            final CharSequence[] itemsArray = items.toArray(new String[items.size()]);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.tutorials_title));
            builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String link;
                    switch (which) {
                        // Default shares case 0, so an unexpected position opens the first
                        // tutorial.
                        default:
                        case 0:
                            link = "https://youtu.be/Yn7SzrEJ40U";
                            break;
                        case 1:
                            link = "https://youtu.be/ODOrjX8WVjk";
                            break;
                        case 2:
                            link = "https://youtu.be/mLO6MwuEyYs";
                            break;
                        case 3:
                            link = "https://youtu.be/UDiwkTqoey0";
                            break;
                        case 4:
                            link = "https://youtu.be/gwGZIJKj1GM";
                            break;

                    }
                    // On that package, links go through a yes/no confirmation until the user
                    // accepts once; after that linkConfirmed lets later links open directly for
                    // the life of this fragment.
                    if (isMobirooPackage() && !linkConfirmed) {
                        openExternalLink(link);
                        dialog.dismiss();
                    } else {
                        ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }


                }
            });
            Dialog dialog = builder.create();
            // The dialog background is applied on the created window and again in the show
            // listener.
            dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_dialog);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((androidx.appcompat.app.AlertDialog) dialog).getWindow().getDecorView().setBackgroundResource(R.drawable.bg_dialog);
                }
            });
            dialog.show();
        }

        /**
         * Asks before opening a page outside the app; Yes clears the paused broadcast, records the
         * confirmation and opens it, while No only closes the dialog.
         */
        private void openExternalLink(final String link) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.external_link_message)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SettingsActivity) getActivity()).sendPauseBroadcast = false;
                            linkConfirmed = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .create();

            dialog.show();

        }

        /**
         * True for one fixed package name, which is also one of the two treated as full version
         * above.
         */
        protected boolean isMobirooPackage() {
            return getActivity().getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 65 is handled here, on Android M and later, where LauncherScanner
            // processes the permission result.
            super.onActivityResult(requestCode, resultCode, data);


            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (requestCode == 65 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LauncherScanner.handlePermissionResult(getActivity());
            }
        }
    }

    /**
     * Posts ad setup on the shared handler after delayMillis; called from each onResume, so setup
     * is requested again on every return to the screen.
     */
    private void scheduleAdsInit() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adManager.initAds(SettingsActivity.this);
            }
        }, delayMillis);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-armed here because a child-screen click cleared it before this resume.
        sendPauseBroadcast = true;
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
        // The fragment is found by its layout id and refreshed so changes made on other screens
        // show up.
        settingsFragment.refreshPreferences();

        // The resumed broadcast carries the package name, as the paused and zero-delay broadcasts
        // do.
        Intent intent = new Intent();
        intent.setAction("settings.action.RESUMED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
        scheduleAdsInit();
        registerProgressReceiver();
        // The battery prompt is queued on first run only below Android M; on M and later it is
        // queued after the request-66 result instead.
        if (firstTime && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !accessPromptShown) {
            scheduleAccessCheck();
        }
    }

    /**
     * Rejects broadcasts whose package extra differs from this app's package, including a missing
     * extra. A progress value is forwarded unless it reads as the -1 default, and the dismiss
     * action forwards -1 to close the dialog.
     */
    public class IconSaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            String packageName = intent.getStringExtra("package");
            if (!SettingsActivity.this.getPackageName().equals(packageName)) {
                return;
            }
            // Exceptions from dialog handling are printed rather than thrown out of onReceive.
            try {
                switch (intent.getAction()) {
                    case IconStorage.ACTION_PROGRESS:
                        float progress = intent.getFloatExtra("progress", -1);
                        if (progress != -1) {
                            updateIconSaveProgress(progress);
                        }
                        break;
                    case IconStorage.ACTION_PROGRESS_DISMISS:
                        updateIconSaveProgress(-1);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // progress -1 dismisses the dialog, -2 only prepares it without showing
    private void updateIconSaveProgress(float progress) {


        // A call made while another is inside this method is dropped, not queued.
        if (iconSaving) {
            return;
        }

        // After a normal update progressDialogBusy stays set, so the battery prompt keeps waiting
        // until a dismiss call.
        progressDialogBusy = true;
        iconSaving = true;

        if (progress == -1) {
            if (iconSaveDialog != null && iconSaveDialog.isShowing()) {
                iconSaveDialog.dismiss();
            }

            iconSaving = false;
            progressDialogBusy = false;

            return;
        }

        // The dialog is built once; the first call here is the -2 made from onCreate.
        if (iconSaveDialog == null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_icon_progress, null);
            builder.setView(dialogView);
            iconSaveDialog = builder.create();

            TextView textView = (TextView) dialogView.findViewById(R.id.textView);
            iconSaveProgress = (ProgressBar) dialogView.findViewById(R.id.progressBar);
            textView.setText(getResources().getString(R.string.icon_saver));
        }

        if (progress == -2) {
            iconSaving = false;
            progressDialogBusy = false;
            return;
        }
        // Showing only when hidden lets repeated updates move the bar without reopening the
        // dialog.
        if (!iconSaveDialog.isShowing()) {
            iconSaveDialog.show();
            iconSaveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        if (iconSaveProgress != null) {
            // Progress is a fraction scaled to 0..100: 0.456 becomes 45 after truncation, and
            // values above 1 are capped, so 1.3 gives 100.
            iconSaveProgress.setProgress(Math.min((int) (progress * 100), 100));
        }

        // Only iconSaving is cleared here; progressDialogBusy stays true while the dialog shows.
        iconSaving = false;
    }


    /**
     * Builds a new chooser on each call and replaces the field. When IconPackManager calls
     * onRefresh, the chooser closes, the listener is detached and the progress dialog opens at 0;
     * later updates arrive through the progress broadcasts handled by IconSaveReceiver.
     */
    private void showIconPackDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_app_select, null);
        builder.setView(dialogView);
        appSelectDialog = builder.create();

        TextView textView = (TextView) dialogView.findViewById(R.id.textView);
        final RestrictedRecyclerView recyclerView = (RestrictedRecyclerView) dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        textView.setText(getResources().getString(R.string.popup_title_iconpack));
        final IconPackManager iconPackManager = new IconPackManager(getApplicationContext());
        iconPackManager.setListener(new IconPackManager.Listener() {
            @Override
            public void onAppsLoaded(final IconPackManager.AppAdapter appAdapter) {
                // Each callback skips its UI work once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                recyclerView.setAdapter(appAdapter);
                appAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAppsSparse() {
                if (isFinishing()) {
                    return;
                }
                try {
                    Toast.makeText(SettingsActivity.this, R.string.toast_iconpack_error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onIconsUpdated() {

            }

            @Override
            public void onRefresh() {
                if (isFinishing()) {
                    return;
                }
                try {
                    appSelectDialog.dismiss();
                    // Detaching before showing progress stops further callbacks from this manager
                    // reaching the closed chooser.
                    iconPackManager.setListener(null);
                    updateIconSaveProgress(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        iconPackManager.loadThemes();

        appSelectDialog.show();
        appSelectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * Starts OverlayService with an int extra named window selecting the overlay; the fragment
     * passes 5.
     */
    public void showOverlayWindow(int window) {
        Intent intent = new Intent(this, OverlayService.class);
        intent.putExtra("window", window);
        startService(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes on key release, going through finish() below with its ad teardown and
        // zero-delay broadcast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The paused broadcast is sent only if no child screen was opened since the last resume;
        // the receiver is then unregistered, with failures printed.
        if (sendPauseBroadcast) {
            Intent intent = new Intent();
            intent.setAction("settings.action.PAUSED");
            intent.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(intent);
        }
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // If the notification listener is enabled, showBadges, when already true or unset, is
        // rewritten as true with notify, and an analytics event records a second check as text;
        // then the battery prompt is queued if it has not run yet.
        if (requestCode == 66) {
            try {
                if (LauncherScanner.isNotificationListenerEnabled(this)) {
                    if (SettingsStore.getInstance(this).getBoolean("showBadges", true)) {
                        SettingsStore.getInstance(this).putBooleanNotify("showBadges", true, true);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("package", String.valueOf(LauncherScanner.isNotificationListenerEnabled(this)));
                    AnalyticsTracker.getInstance(this).logEvent("Notification Access", bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!accessPromptShown) {
                scheduleAccessCheck();
            }
        }

        // The base handler runs after this class's own handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The target intent is started from the dismiss listener, so OK or any other dismissal opens
     * it; sendPauseBroadcast is cleared first and restored if startActivity throws.
     */
    public void showBatteryDialog(final Context context, final Intent intent) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_battery_management, null);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        Button okButton = (Button) dialogView.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    sendPauseBroadcast = false;
                    context.startActivity(intent);
                } catch (Exception e) {
                    sendPauseBroadcast = true;
                    e.printStackTrace();
                }
            }
        });
        // Nothing is shown once the activity is finishing, and the transparent background is set
        // only after show().
        if (!isFinishing()) {
            dialog.show();

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics singleton is created before FirebaseApp is initialized.
        AnalyticsTracker.getInstance(this);
        initAnalytics();


        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getResources().getString(R.string.item_settings_title));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is read and then written false with commit(), which writes synchronously, so
        // only the very first onCreate sees true.
        firstTime = prefs.getBoolean("firstTimeSettings", true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstTimeSettings", false);
        editor.commit();

        adManager = new AdManager();
        // On the first run of the full-version package an exit action is broadcast through the
        // application context.
        if (firstTime && getPackageName().equals("com.veltazo.wheellauncherfull")) {
            Intent intent = new Intent();
            intent.setAction("com.veltazo.wheellauncher.EXIT");
            getApplicationContext().sendBroadcast(intent);
        }

        // A value of -2 builds the progress dialog without showing it, so later progress updates
        // only need to show it.
        updateIconSaveProgress(-2);

    }

    @Override
    public void onDestroy() {
        // Open dialogs are dismissed before destruction so their windows do not outlive the
        // activity, and a battery check still waiting on the busy dialog is dropped.
        dismissDialogs();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    private void launchBatterySettings() {
        // A null intent from BatteryIntents means no dialog is shown.
        Intent intent = BatteryIntents.getBatterySettingsIntent(this);
        if (intent != null) {
            showBatteryDialog(this, intent);
        }
    }


    @Override
    public void finish() {
        // Ads are disabled and destroyed and the zero-delay broadcast is sent before the activity
        // actually finishes.
        adManager.setAdsEnabled(false);
        adManager.destroyAds();
        Intent intent = new Intent();
        intent.setAction("settings.action.ZERO_DELAY");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);

        super.finish();
    }


}
