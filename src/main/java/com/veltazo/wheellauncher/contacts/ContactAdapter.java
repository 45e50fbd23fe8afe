/*
 * Adapter that feeds ContactAppItems to the wheel as AppItemViews. At construction it looks up a
 * thumbnail file name in WheelData.iconList for each item that has a resolveInfo and keeps the
 * names in iconNames. getView then asks the image loader for that file under the app's .thumbs
 * directory. When the thumbnail cannot be loaded, an IconLoadTask loads the icon and label from
 * the PackageManager off the main thread and writes them into the view if it is still wanted. Each
 * view's loadTask is cancelled before the view is rebound, so only the latest position's result is
 * shown.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.BaseAppAdapter;
import com.veltazo.wheellauncher.wrapper.ImageAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the wheel.
 *
 */
public class ContactAdapter extends BaseAppAdapter {

    /**
     * item data
     */
    private List<ContactAppItem> items = null;
    /**
     * Holds one thumbnail file name per item that has a resolveInfo, in item order. Items without
     * a resolveInfo add no entry.
     */
    private List<String> iconNames = null;

    /**
     * Set when buildIconNames finishes; getView uses thumbnails only after that.
     */
    private boolean loaded = false;
    private Context context;
    private PackageManager packageManager;
    private final File thumbsDir;


    public ContactAdapter(
            Context context,
            int textViewResourceId,
            List<ContactAppItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        packageManager = context.getPackageManager();
        // The .thumbs folder lives under the app's private files directory. mkdir has no effect if
        // the folder already exists, and its result is ignored.
        thumbsDir = new File(context.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();
        buildIconNames();
    }

    private String getLauncherActivity(PackageManager packageManager, String packageName) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setPackage(packageName);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(launchIntent, 0);
        // Takes the first launcher activity the package manager returns. If the package has none,
        // an empty class name is returned.
        if (apps.size() > 0) {
            ResolveInfo app = apps.get(0);

            return app.activityInfo.name;
        }

        return "";
    }


    @Override
    /**
     * Returns the item at the position "position" in the list.
     *
     * @param position
     * @return The item as a ContactAppItem.
     */
    public ContactAppItem getItem(int position) {
        // Returns null when there is no list or the position is at or past the end.
        return items != null && position < getCount() ? items.get(position) : null;
    }

    public void buildIconNames() {
        iconNames = new ArrayList<>();
        for (ContactAppItem currentItem : items) {
            if (currentItem.resolveInfo != null) {
                ComponentName componentName = new ComponentName(
                        currentItem.resolveInfo.activityInfo.packageName,
                        currentItem.resolveInfo.activityInfo.name);

                // E-mail items use the icon of the app's launcher activity.
                if (currentItem.getType() == 6) {
                    componentName = new ComponentName(
                            currentItem.resolveInfo.activityInfo.packageName,
                            getLauncherActivity(packageManager, currentItem.resolveInfo.activityInfo.packageName));
                }

                // iconList is keyed by ComponentName.toString(), which has the form
                // ComponentInfo{pkg/cls}. Appending '.png' to the stored base name gives the
                // thumbnail file name.
                String iconName = WheelData.getInstance(context).iconList.get(componentName.toString());
                iconName += ".png";

                iconNames.add(iconName);
            }
        }
        loaded = true;
    }

    @Override
    /**
     * Returns the amount of items in the list.
     *
     * @return The amount.
     */
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    /**
     * Replaces or creates a view in the list.
     *
     * @param position
     * @param convertView
     * @param parent
     * @return The view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        AppItemView view;

        if (convertView == null) {
            // Create a new view if needed.
            view = new AppItemView(context);
        } else {
            view = (AppItemView) convertView;
        }

        // When the view has an info overlay, the overlay and its background are hidden on every
        // bind, so a reused view does not keep one.
        if (view.infoText != null) {
            view.infoText.setVisibility(View.GONE);
            view.infoBackground.setVisibility(View.GONE);
        }

        // A task still running for the view's previous position is cancelled, so its icon cannot
        // overwrite the new one.
        if (view.loadTask != null) view.loadTask.cancel(true);

        if (loaded && iconNames != null && iconNames.size() > position) {
            final AppItemView holder = view;
            ImageLoader imageLoader = ImageAdapter.getImageLoader(context);
            imageLoader.displayImage("file://" + thumbsDir.getPath() + "/" + iconNames.get(position), view.iconView, ImageAdapter.imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // No cached thumbnail: load icon and label from the package manager.
                    try {
                        if (items.get(position).resolveInfo != null) {
                            // The task is stored on the view so that a later getView call can
                            // cancel it.
                            holder.loadTask = new IconLoadTask(holder).execute(items.get(position).resolveInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            // Without a thumbnail name, e-mail items get the built-in e-mail icon, and other types
            // leave the icon unchanged.
            if (items.get(position).getType() == 6) {
                view.iconView.setImageResource(R.drawable.ic_email);
            }
        }

        // The label is set right away. A completed IconLoadTask later replaces it with the package
        // manager's label.
        view.labelView.setText(items.get(position).label);

        return view;
    }

    /**
     * Carries the result from doInBackground to onPostExecute.
     */
    static class IconLabel {
        Drawable icon;
        CharSequence label;
    }

    private class IconLoadTask extends AsyncTask<ResolveInfo, Void, Object> {
        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<AppItemView> viewRef;

        public IconLoadTask(AppItemView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Object doInBackground(ResolveInfo... params) {
            final ResolveInfo resolveInfo = params[0];
            final IconLabel item = new IconLabel();
            // Runs off the main thread, because loading an icon and label reads package resources.
            item.icon = resolveInfo.loadIcon(packageManager);
            item.label = resolveInfo.loadLabel(packageManager);
            return item;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (viewRef == null) {
                return;
            }
            AppItemView itemView = viewRef.get();
            // cancel(true) in getView makes isCancelled true here, which drops results meant for
            // an earlier position.
            if (isCancelled() || itemView == null) {
                // Task cancelled or view itself is gone.
            } else {
                // Task not cancelled, view not dropped, finally populate the view.
                IconLabel item = (IconLabel) result;
                itemView.labelView.setText(item.label);
                itemView.iconView.setImageDrawable(item.icon);
            }
            if (itemView != null) {
                // Cleared whether or not the result was applied, so getView sees no pending task.
                itemView.loadTask = null;
            }
        }
    }
}
