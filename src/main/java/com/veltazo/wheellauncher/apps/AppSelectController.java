/*
 * Loads the device's launchable apps into a checkbox list so the user can pick packages.
 * startLoading queries launcher activities on an AsyncTask, and queryApps sorts them by display
 * name, drops Settings, this app's own packages and any detected home launchers, and pre-checks
 * packages found in WheelData.restrictedApps. onPostExecute then hands the new adapter to the
 * listener on the main thread. Checkbox changes are written back into the shared AppChoice
 * objects, which getSelectedPackages reads later.
 */
package com.veltazo.wheellauncher.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppImageLoader;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.util.LauncherScanner;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSelectController {
    private OnAppsLoadedListener listener;
    /**
     * Replaced on each queryApps call. The adapter built in the same call holds this same list, so
     * checks made in the UI are what getSelectedPackages reports.
     */
    private List<AppChoice> items;
    /**
     * Stays null until queryApps has run once; onPostExecute passes whatever is stored here to the
     * listener.
     */
    private AppSelectAdapter adapter = null;
    private Context context;

    public AppSelectController(Context context) {
        this.context = context;
    }

    public void startLoading() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The second argument 0 makes doInBackground query with no flags; only a value of 2
        // switches to MATCH_DEFAULT_ONLY.
        new LoadAppsTask().execute(mainIntent, 0);
    }

    private class LoadAppsTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            Intent intent = (Intent) objects[0];

            // The boxed Integer is unboxed here. A value of 2 limits results to activities that
            // accept the default category; any other value passes no flags.
            if ((int) objects[1] == 2) {
                queryApps(intent, PackageManager.MATCH_DEFAULT_ONLY);
            } else {
                queryApps(intent, 0);
            }

            // The result is always false and is ignored; the listener is called whatever the
            // outcome.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the main thread after doInBackground, so the listener may touch views. An
            // exception thrown by the listener is printed rather than crashing the app.
            try {
                if (listener != null)
                    listener.onAppsLoaded(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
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
     * Builds items as a new list, so an adapter already shown keeps its own. It normally runs on
     * the LoadAppsTask background thread, but it can also be called directly.
     */
    public void queryApps(Intent intent, int flags) {
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> appList = pm.queryIntentActivities(intent, flags);
        // Sorting loads each activity's label through the PackageManager, so rows appear in the
        // order the user reads them.
        Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));

        List<AppChoice> newApps = new ArrayList<>();
        boolean isLauncherFound;

        // The launcher package list is cached in WheelData and is rescanned only when it is
        // missing, empty or flagged. The flag is cleared before the scan, so later calls reuse the
        // cached array.
        if (WheelData.getInstance(context).launchers == null || WheelData.getInstance(context).launchers.length == 0 || WheelData.getInstance(context).shouldScanLaunchers) {
            WheelData.getInstance(context).shouldScanLaunchers = false;
            WheelData.getInstance(context).launchers = LauncherScanner.getLauncherPackages(context);
        }

        for (ResolveInfo resolveInfo : appList) {

            boolean checked = false;
            // With no restricted apps every row starts unchecked; otherwise a row starts checked
            // when its package is in the set.
            if (WheelData.getInstance(context).restrictedApps != null && WheelData.getInstance(context).restrictedApps.size() > 0) {
                checked = WheelData.getInstance(context).restrictedApps.contains(resolveInfo.activityInfo.packageName);
            }

            isLauncherFound = false;

            // These four package names are always excluded without consulting the scanned launcher
            // list.
            if (resolveInfo.activityInfo.packageName.equals("com.android.settings") ||
                    resolveInfo.activityInfo.packageName.equals("com.veltazo.wheellauncherfull") ||
                    resolveInfo.activityInfo.packageName.equals("com.veltazo.wheellauncher") ||
                    resolveInfo.activityInfo.packageName.equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
                isLauncherFound = true;
            } else {
                // Linear scan of the cached launcher packages; a match keeps the app out of the
                // picker.
                for (String launcher : WheelData.getInstance(context).launchers) {
                    if (launcher.equals(resolveInfo.activityInfo.packageName)) {
                        isLauncherFound = true;
                        break;
                    }
                }
            }

            if (!isLauncherFound) {
                newApps.add(new AppChoice(resolveInfo, checked));
            }
        }
        // New rows are collected first and take the place of the old list in one step.
        items = newApps;
        // A fresh adapter is built on each call and shares the list just assigned, so the adapter,
        // items and getSelectedPackages all see the same AppChoice objects.
        adapter = new AppSelectAdapter(pm, items);
    }

    /**
     * One row: the resolved activity plus the user's check state, which the view holder changes in
     * place.
     */
    private class AppChoice {
        public ResolveInfo info;
        public boolean checked = false;

        public AppChoice(ResolveInfo info, boolean checked) {
            this.info = info;
            this.checked = checked;
        }
    }

    /**
     * Binds AppChoice rows to item_app_select views and loads each icon from a PNG thumbnail in
     * the .thumbs folder under the files dir.
     */
    public class AppSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private PackageManager packageManager = null;
        private List<AppChoice> items;
        private final File thumbsDir;

        public AppSelectAdapter(PackageManager packageManager, List<AppChoice> applist) {
            this.packageManager = packageManager;
            this.items = applist;
            thumbsDir = new File(context.getFilesDir(), ".thumbs");
            // mkdir creates only this last folder and its result is ignored; if .thumbs already
            // exists nothing changes.
            thumbsDir.mkdir();
            new DisplayImageOptions.Builder().build();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String className = "";
            try {
                // A label that fails to load throws here. The exception is caught and the row text
                // stays empty.
                className = items.get(position).info.activityInfo.loadLabel(packageManager).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppSelectViewHolder vh = (AppSelectViewHolder) holder;
            vh.label.setText(className);
            vh.packageName = items.get(position).info.activityInfo.packageName;
            final ComponentName componentName = new ComponentName(items.get(position).info.activityInfo.packageName, items.get(position).info.activityInfo.name);
            // The thumbnail file name comes from WheelData.iconList, keyed by the component's
            // toString form, with .png appended.
            String path = WheelData.getInstance(context).iconList.get(componentName.toString()) + ".png";

            // The shared ImageLoader is initialized with a default configuration the first time
            // any row binds.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                        .build();
                ImageLoader.getInstance().init(configuration);
            }

            // position must be set before setChecked below, because setChecked can fire the change
            // listener, which writes into items at this position. In the reverse order a recycled
            // holder would write the new row's check state into the row it showed before.
            vh.position = position;

            vh.checkBox.setChecked(items.get(position).checked);

            // The icon is loaded from a file URI built from the thumbs folder path and the name
            // looked up above.
            AppImageLoader.with(context.getApplicationContext())
                    .load("file://" + thumbsDir.getPath() + "/" + path)
                    .into(vh.icon);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View contactView = inflater.inflate(R.layout.item_app_select, parent, false);
            return new AppSelectViewHolder(contactView);
        }

        public class AppSelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView label;
            public ImageView icon;
            public int position = 0;
            public AppCompatCheckBox checkBox;

            public String packageName;

            public AppSelectViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                label = (TextView) itemView.findViewById(R.id.item_description);
                icon = (ImageView) itemView.findViewById(R.id.item_icon);
                checkBox = itemView.findViewById(R.id.checkBox);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Depends on onBindViewHolder having stored the current row's position
                        // first.
                        items.get(position).checked = checked;
                    }
                });
            }

            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row toggles the box. The change listener already stores
                // the new value, and the next line stores it again.
                checkBox.setChecked(!checkBox.isChecked());
                items.get(position).checked = checkBox.isChecked();
            }

        }
    }

    /**
     * Returns the package names of checked rows in display-name order. The list is empty before
     * the first load, since items is still null then.
     */
    public List<String> getSelectedPackages() {
        List<String> selectedPackages = new ArrayList<>();

        if (items != null) {
            for (AppChoice choice : items) {
                if (choice.checked) {
                    selectedPackages.add(choice.info.activityInfo.packageName);
                }
            }
        }

        return selectedPackages;
    }

    public void setListener(OnAppsLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the main thread with the adapter that the last queryApps call built.
     */
    public interface OnAppsLoadedListener {
        void onAppsLoaded(AppSelectAdapter adapter);
    }
}
