/*
 * Rescans installed apps and pushes changes into the shared WheelData app list. On a new day of
 * month, or when the scan differs from the held list, it flags launchers, shortcuts, icon packs
 * and contact apps for rescanning, stores today and updates the list. It then broadcasts
 * action.update.appList and migrates the icon-pack toggle. Separately, it asks for an icon list
 * reload when none is loaded.
 */
package com.veltazo.wheellauncher.job;

import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.iconpack.IconPackManager;
import com.veltazo.wheellauncher.model.AppItem;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AppScanJobService extends JobIntentService {

    /**
     * Order matters: the same apps in a different order count as a change, as does a null list on
     * either side. Names are compared with equals on the old item, so each old item needs a
     * non-null name.
     */
    private static boolean hasAppListChanged(List<AppItem> oldList, List<AppItem> newList) {
        if (oldList == null || newList == null) {
            return true;
        }

        if (oldList.size() != newList.size()) {
            return true;
        }

        for (int i = 0; i < oldList.size(); i++) {
            if (oldList.get(i).type != newList.get(i).type ||
                    oldList.get(i).id != newList.get(i).id ||
                    !oldList.get(i).name.equals(newList.get(i).name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        List<AppItem> appList = LauncherUtils.getAppList(this, getPackageManager());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Only the day of month is kept, with 1 as the default when nothing is stored. A first run
        // on the 1st therefore does not count as a new day, and the 5th of one month equals the
        // 5th of the next.
        int day = SettingsStore.getInstance(this).getInt("day", 1);

        if (appList != null) {
            // Rescan on a new day or when the installed apps changed
            if (today != day || hasAppListChanged(appList, WheelData.getInstance(this).appList)) {
                WheelData.getInstance(this).shouldScanLaunchers = true;
                WheelData.getInstance(this).shouldScanShortcuts = true;
                WheelData.getInstance(this).shouldScanIconPacks = true;
                WheelData.getInstance(this).shouldScanContactApps = true;
                SettingsStore.getInstance(this).putInt("day", today);
                // The first scan becomes the shared list, wrapped for synchronization. Later scans
                // keep that same list object and swap its contents under its own lock, so anyone
                // holding the reference sees the new apps.
                if (WheelData.getInstance(this).appList == null) {
                    WheelData.getInstance(this).appList = Collections.synchronizedList(appList);
                } else {
                    synchronized (WheelData.getInstance(this).appList) {
                        WheelData.getInstance(this).appList.clear();
                        WheelData.getInstance(this).appList.addAll(appList);
                    }
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action.update.appList"));
                new IconPackManager(getApplicationContext()).migrateOldToggle();
            }
        }

        if (WheelData.getInstance(this).iconList == null || WheelData.getInstance(this).iconList.size() == 0) {
            SettingsStore.getInstance(this).putBooleanNotify("reloadIconList", true, true);
        }
    }
}
