/*
 * Performs the same app rescan as the job service, but as an AsyncTask started with a Context. It
 * compares a fresh app list with the shared WheelData list. On a new day or a change it sets the
 * rescan flags, stores the day, replaces the list contents, broadcasts action.update.appList and
 * migrates the icon-pack toggle. It also requests an icon list reload whenever that list is
 * missing or empty. No result is handed back to the UI thread.
 */
package com.veltazo.wheellauncher.job;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.iconpack.IconPackManager;
import com.veltazo.wheellauncher.model.AppItem;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AppScanTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a pending task does not keep an activity or other context alive; once the
     * context has been collected, the scan is skipped.
     */
    private WeakReference<Context> contextRef;

    public AppScanTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * True for a null list on either side, a size difference, or the first index where type, id or
     * name disagree, so a reordering alone returns true.
     */
    private static boolean listsDiffer(List<AppItem> oldList, List<AppItem> newList) {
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

    private void scanApps(Context context) {
        List<AppItem> appItems = LauncherUtils.getAppList(context, context.getPackageManager());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int day = SettingsStore.getInstance(context).getInt("day", 1);

        if (appItems != null) {
            // With day 12 stored and today 12, the rescan still runs if the app lists differ; with
            // equal lists and today 13, it runs for the date alone.
            if (today != day || listsDiffer(appItems, WheelData.getInstance(context).appList)) {
                WheelData.getInstance(context).shouldScanLaunchers = true;
                WheelData.getInstance(context).shouldScanShortcuts = true;
                WheelData.getInstance(context).shouldScanIconPacks = true;
                WheelData.getInstance(context).shouldScanContactApps = true;
                SettingsStore.getInstance(context).putInt("day", today);
                if (WheelData.getInstance(context).appList == null) {
                    WheelData.getInstance(context).appList = Collections.synchronizedList(appItems);
                } else {
                    synchronized (WheelData.getInstance(context).appList) {
                        WheelData.getInstance(context).appList.clear();
                        WheelData.getInstance(context).appList.addAll(appItems);
                    }
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action.update.appList"));
                new IconPackManager(context.getApplicationContext()).migrateOldToggle();
            }
        }

        if (WheelData.getInstance(context).iconList == null || WheelData.getInstance(context).iconList.size() == 0) {
            SettingsStore.getInstance(context).putBooleanNotify("reloadIconList", true, true);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (contextRef.get() != null) {
            try {
                scanApps(contextRef.get());
            } catch (Exception e) {
                // Any exception from the scan is rethrown wrapped in an Error instead of being
                // logged, so a failure is not silently ignored.
                throw new Error(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
