/*
 * Drives the icon pack chooser and the rebuilding of stored icons for the applied pack. Public
 * calls either record a choice in SettingsStore (applyIconPack, resetIcons) or start an
 * IconPackTask. That task's background step queries theme activities or loads the applied pack
 * through IconPackLoader. Its main-thread step then moves the activities into the adapter's list
 * or hands the pack to an IconStorage run in a given mode. The applied pack is read back from the
 * "iconPackApplied" setting, so it is written before the task that reloads it starts.
 */
package com.veltazo.wheellauncher.iconpack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.util.AccessibilityUtil;
import com.veltazo.wheellauncher.analytics.AnalyticsTracker;
import com.veltazo.wheellauncher.model.AppItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IconPackManager {

    /**
     * Static, so it serialises task submission across all instances; it covers only the starting
     * of tasks, not their background work.
     */
    private static final Object lock = new Object();
    public List<AppItem> appList = null;
    private Context context;
    private Listener listener;
    private IconPack iconPack;
    private List<ResolveInfo> apps;
    private List<ResolveInfo> queriedApps;
    private AppAdapter adapter = null;
    private Map<String, String> iconMap = null;
    /**
     * True when the process name ends in :launcher. In that process the constructor takes the icon
     * map and app list from WheelData, so clearing iconMap in resetIcons clears the map WheelData
     * holds.
     */
    private boolean isLauncherProcess;

    public IconPackManager(Context context) {

        this.context = context;

        isLauncherProcess = AccessibilityUtil.getProcessName(context).endsWith(":launcher");
        if (isLauncherProcess) {
            iconMap = WheelData.getInstance(context).iconList;
            appList = WheelData.getInstance(context).appList;
        }
    }

    /**
     * Action 2 queries activities declaring the theme category off the main thread; onPostExecute
     * then moves them into the adapter's list and calls onAppsLoaded.
     */
    public void loadThemes() {
        synchronized (lock) {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory("com.anddoes.launcher.THEME");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            new IconPackTask().execute(launchIntent, 2);
        }
    }

    /**
     * mode, delay and itemId (the item mode 5 rebuilds, -1 for none) go straight to IconStorage.
     * When it finishes, other processes are told by broadcast and the local listener is told
     * directly.
     */
    private void startLoadTask(int mode, long delay, long itemId) {
        IconStorage iconStorage = new IconStorage(context, iconPack, mode);
        iconStorage.setDelay(delay);
        iconStorage.setItemId(itemId);
        iconStorage.setCallback(new IconStorage.Callback() {
            @Override
            public void onComplete() {
                iconStorage.setCallback(null);
                Intent i = new Intent();
                i.setAction("settings.action.UPDATE_ICONS");
                i.putExtra("package", context.getPackageName());
                context.sendBroadcast(i);

                if (listener != null) {
                    listener.onIconsUpdated();
                }
            }
        });
        iconStorage.execute();
    }

    public void onIconPackChanged(Context context, String iconPackPackage) {
        // An empty package name comes from the default-pack row and means reset. The choice is
        // saved before notifyListener starts the reload that reads it.
        boolean isReset = iconPackPackage.equals("");
        if (isReset) resetIcons();
        else applyIconPack(iconPackPackage);

        notifyListener();
    }

    private void queryActivities(Intent intent, int flags) {
        PackageManager pm = context.getPackageManager();
        if (apps == null)
            apps = new ArrayList<>();
        // Filled off the main thread; onPostExecute moves it into the shown list.
        queriedApps = new ArrayList<>();

        // The leading null becomes the first row, the default pack that resets icons when picked.
        queriedApps.add(null);
        List<ResolveInfo> queryApps = pm.queryIntentActivities(intent, flags);

        queriedApps.addAll(queryApps);

        // The adapter is built once and keeps the apps list, so later queries refill it in place
        // on the main thread.
        if (adapter == null) {
            adapter = new AppAdapter(pm, apps);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void resetIcons() {
        // Stores an empty applied pack, for which IconPackLoader.get returns null, then flags the
        // icon list for reload.
        SettingsStore.getInstance(context).putStringNotify("iconPackApplied", "", true);

        if (iconMap != null) {
            iconMap.clear();
        }
        SettingsStore.getInstance(context).putBooleanNotify("reloadIconList", true, true);

        // Outside the launcher process the WheelData icon list is rebuilt here directly; inside
        // it, the shared map was already cleared above.
        if (!isLauncherProcess) {
            reloadWheelIcons(context);
        }
    }

    private void reloadWheelIcons(Context context) {
        WheelData.getInstance(context).iconList = null;
        WheelData.getInstance(context).iconList = LauncherUtils.loadIconMap(context);
    }

    private void applyIconPack(String iconPackPackage) {
        SettingsStore.getInstance(context).putStringNotify("iconPackApplied", iconPackPackage, true);

        Bundle bundle = new Bundle();
        bundle.putString("package", iconPackPackage);
        AnalyticsTracker.getInstance(context).logEvent("Icon pack", bundle);
    }

    /**
     * Does nothing without a listener. Otherwise it starts action 3, which loads the applied pack
     * and rebuilds icons in IconStorage mode 1, and calls onRefresh at once, before that work
     * finishes.
     */
    private void notifyListener() {
        if (listener != null) {
            new IconPackTask().execute(null, 3);
            listener.onRefresh();
        }
    }

    /**
     * Action 6 loads the applied pack and then rebuilds only the item with this id through
     * IconStorage mode 5.
     */
    public void loadIconPackForId(long id) {
        synchronized (lock) {
            new IconPackTask().execute(null, 6, id);
        }
    }

    public interface Listener {
        void onAppsLoaded(AppAdapter adapter);

        void onAppsSparse();

        void onIconsUpdated();

        void onRefresh();
    }

    /**
     * oldToggleIcons defaults to true, so the mode 4 IconStorage run with no pack happens only
     * until the flag is stored as false. Action 5 runs on every call and rebuilds icons in mode 3.
     */
    public void migrateOldToggle() {
        synchronized (lock) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.getBoolean("oldToggleIcons", true)) {
                IconStorage iconStorage = new IconStorage(context, null, 4);
                iconStorage.execute();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("oldToggleIcons", false);
                editor.apply();
            }
            new IconPackTask().execute(null, 5);
        }
    }

    /**
     * args are the query Intent (null unless action 2), the action code, and for action 6 the item
     * id as a long. action and id are kept in fields for onPostExecute on the main thread. Codes
     * other than 2, 3, 5 and 6 do nothing in either step.
     */
    private class IconPackTask extends AsyncTask<Object, Void, Boolean> {
        Integer action;
        long id;

        @Override
        protected Boolean doInBackground(Object... args) {

            Intent launchIntent = (Intent) args[0];
            action = (Integer) args[1];

            if (action == 2) {
                queryActivities(launchIntent, 0);
            } else if (action == 3) {
                if (appList == null)
                    appList = LauncherUtils.getAppList(context, context.getPackageManager());
                String applied = SettingsStore.getInstance(context).getString("iconPackApplied", "");
                iconPack = IconPackLoader.get(context, applied);
            } else if (action == 5) {
                String applied = SettingsStore.getInstance(context).getString("iconPackApplied", "");
                iconPack = IconPackLoader.get(context, applied);
            } else if (action == 6) {
                // The id is kept here and later passed to startLoadTask as the item to rebuild.
                id = (long) args[2];
                String applied = SettingsStore.getInstance(context).getString("iconPackApplied", "");
                iconPack = IconPackLoader.get(context, applied);
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Runs on the main thread, so the adapter's backing list is only changed here;
                // exceptions from any branch are printed and otherwise ignored.
                if (action == 2) {
                    apps.clear();
                    apps.addAll(queriedApps);
                    if (listener != null) {
                        listener.onAppsLoaded(adapter);
                        // Because queryActivities always puts the null default row first, a count
                        // below 2 means no icon pack activity was found.
                        if (adapter.getItemCount() < 2)
                            listener.onAppsSparse();
                    }
                } else if (action == 3) {
                    startLoadTask(1, 0, -1);
                } else if (action == 5) {
                    startLoadTask(3, 0, -1);
                } else if (action == 6) {
                    startLoadTask(5, 0, id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Holds the manager's apps list itself, so refills done in onPostExecute show in the rows.
     */
    public class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ResolveInfo> apps;
        private PackageManager pm = null;

        public AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            this.pm = pm;
            this.apps = apps;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            return new AppViewHolder(inflater.inflate(R.layout.item_app_select, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // A null entry is the default-pack row: it gets the default_pack string, the ic_none
            // image and a null activityInfo, which onClick reads as a reset.
            String appName = "";
            if (apps.get(i) != null) {
                try {
                    // A label that fails to load is caught and leaves the row label empty.
                    appName = apps.get(i).activityInfo.loadLabel(pm).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                appName = context.getResources().getString(R.string.default_pack);
            AppAdapter.AppViewHolder holder = (AppAdapter.AppViewHolder) viewHolder;
            holder.label.setText(appName);
            if (apps.get(i) != null) {
                holder.icon.setImageDrawable(apps.get(i).activityInfo.loadIcon(pm));
                holder.activityInfo = apps.get(i).activityInfo;
            } else {
                holder.icon.setImageResource(R.drawable.ic_none);
                holder.activityInfo = null;
            }
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView label;
            public ImageView icon;
            public ActivityInfo activityInfo;

            public AppViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                label = itemView.findViewById(R.id.item_description);
                icon = itemView.findViewById(R.id.item_icon);
                // The row layout's checkbox is hidden for this chooser.
                itemView.findViewById(R.id.checkBox).setVisibility(View.GONE);
            }

            @Override
            public void onClick(View v) {
                // Acts only while a listener is set. A null activityInfo resets icons, otherwise
                // the row's package is applied. The list is then emptied and redrawn before
                // notifyListener starts the reload.
                if (listener != null) {

                    String pack;
                    if (activityInfo == null) {
                        resetIcons();
                    } else {
                        pack = activityInfo.packageName;
                        applyIconPack(pack);
                    }
                    apps.clear();
                    adapter.notifyDataSetChanged();

                    notifyListener();
                }
            }
        }
    }
}
