/*
 * Loads the device's launchable apps into a read-only list of icons and names. startLoading runs
 * an AsyncTask whose background step calls queryApps, which sorts launcher activities by display
 * name and drops Settings, this app's own packages and any detected home launchers. onPostExecute
 * then gives the new adapter to the listener on the main thread. The launcher package list is
 * cached in the shared WheelData object and is rescanned only when empty or flagged.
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
import android.widget.ImageView;
import android.widget.TextView;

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

public class WheelAppController {
    private OnWheelAppsLoadedListener listener;
    /**
     * Replaced on each queryApps call and shared with the adapter built in that same call.
     */
    private List<WheelAppItem> items;
    /**
     * Null until queryApps has run; onPostExecute hands whatever is stored here to the listener.
     */
    private WheelAppAdapter adapter = null;
    private Context context;

    public WheelAppController(Context context) {
        this.context = context;
    }

    public void startLoading() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Passing 0 makes the background query use no flags; only 2 would select
        // MATCH_DEFAULT_ONLY.
        new LoadWheelAppsTask().execute(mainIntent, 0);
    }

    private class LoadWheelAppsTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            Intent intent = (Intent) objects[0];

            // A value of 2 limits the query to activities that accept the default category;
            // anything else passes no flags.
            if ((int) objects[1] == 2) {
                queryApps(intent, PackageManager.MATCH_DEFAULT_ONLY);
            } else {
                queryApps(intent, 0);
            }

            // Always false and ignored by onPostExecute.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the main thread; an exception thrown by the listener is printed instead of
            // propagating.
            try {
                if (listener != null)
                    listener.onWheelAppsLoaded(adapter);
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
     * Builds items as a new list, which the new adapter shares; an adapter already shown keeps its
     * own.
     */
    public void queryApps(Intent intent, int flags) {
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> appList = pm.queryIntentActivities(intent, flags);
        // Sorting loads every activity's label, so the list is in the order the user sees names.
        Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));

        List<WheelAppItem> newApps = new ArrayList<>();
        boolean isLauncherFound;

        // Rescans launcher packages only when the cache is null, empty or flagged, and clears the
        // flag first so later calls reuse the cache.
        if (WheelData.getInstance(context).launchers == null || WheelData.getInstance(context).launchers.length == 0 || WheelData.getInstance(context).shouldScanLaunchers) {
            WheelData.getInstance(context).shouldScanLaunchers = false;
            WheelData.getInstance(context).launchers = LauncherScanner.getLauncherPackages(context);
        }

        for (ResolveInfo resolveInfo : appList) {

            boolean checked = false;
            if (WheelData.getInstance(context).restrictedApps != null && WheelData.getInstance(context).restrictedApps.size() > 0) {
                checked = WheelData.getInstance(context).restrictedApps.contains(resolveInfo.activityInfo.packageName);
            }

            isLauncherFound = false;

            // These four package names are always excluded, whatever the scanned launcher list
            // holds.
            if (resolveInfo.activityInfo.packageName.equals("com.android.settings") ||
                    resolveInfo.activityInfo.packageName.equals("com.veltazo.wheellauncherfull") ||
                    resolveInfo.activityInfo.packageName.equals("com.veltazo.wheellauncher") ||
                    resolveInfo.activityInfo.packageName.equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
                isLauncherFound = true;
            } else {
                // A package that matches any cached launcher is left out of the list.
                for (String launcher : WheelData.getInstance(context).launchers) {
                    if (launcher.equals(resolveInfo.activityInfo.packageName)) {
                        isLauncherFound = true;
                        break;
                    }
                }
            }

            if (!isLauncherFound) {
                newApps.add(new WheelAppItem(resolveInfo, checked));
            }
        }
        items = newApps;
        adapter = new WheelAppAdapter(pm, items);
    }

    /**
     * Wraps only the resolved activity; the rows have no selection state.
     */
    private class WheelAppItem {
        public ResolveInfo info;

        public WheelAppItem(ResolveInfo info, boolean checked) {
            this.info = info;
        }
    }

    /**
     * Binds WheelAppItem rows to item_wheel_app views, with icons loaded from PNG thumbnails in
     * the .thumbs folder.
     */
    public class WheelAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private PackageManager packageManager = null;
        private List<WheelAppItem> items;
        private final File thumbsDir;

        public WheelAppAdapter(PackageManager packageManager, List<WheelAppItem> applist) {
            this.packageManager = packageManager;
            this.items = applist;
            thumbsDir = new File(context.getFilesDir(), ".thumbs");
            // mkdir's result is ignored; an existing .thumbs folder is left as it is.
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
                // A label that fails to load is caught and leaves the name empty.
                className = items.get(position).info.activityInfo.loadLabel(packageManager).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            WheelAppViewHolder vh = (WheelAppViewHolder) holder;
            vh.name.setText(className);
            final ComponentName componentName = new ComponentName(items.get(position).info.activityInfo.packageName, items.get(position).info.activityInfo.name);
            // The thumbnail name comes from WheelData.iconList, keyed by the component's toString
            // form, with .png appended.
            String path = WheelData.getInstance(context).iconList.get(componentName.toString()) + ".png";

            // Initializes the shared ImageLoader with default settings the first time any row
            // binds.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                        .build();
                ImageLoader.getInstance().init(configuration);
            }

            // Loads the thumbnail through a file URI built from the thumbs folder path and the
            // looked-up name.
            AppImageLoader.with(context.getApplicationContext())
                    .load("file://" + thumbsDir.getPath() + "/" + path)
                    .into(vh.icon);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View contactView = inflater.inflate(R.layout.item_wheel_app, parent, false);
            return new WheelAppViewHolder(contactView);
        }

        /**
         * Holds the name and icon views found in the inflated row layout.
         */
        public class WheelAppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView name;
            public ImageView icon;

            public WheelAppViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                name = (TextView) itemView.findViewById(R.id.app_name);
                icon = (ImageView) itemView.findViewById(R.id.app_icon);
            }

            @Override
            public void onClick(View view) {

            }

        }
    }

    public void setListener(OnWheelAppsLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the main thread with the adapter that queryApps has just built.
     */
    public interface OnWheelAppsLoadedListener {
        void onWheelAppsLoaded(WheelAppAdapter adapter);
    }
}
