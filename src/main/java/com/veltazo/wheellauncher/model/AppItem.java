/*
 * Wraps a ResolveInfo from a launcher or shortcut query into the label, package-update stamp and
 * iconList key that the lists read, one item per ResolveInfo.
 */
package com.veltazo.wheellauncher.model;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One app or activity of the app lists and popups.
 */
public class AppItem {

    /** An activity found through a launcher or shortcut query. */
    public static final int TYPE_ACTIVITY = 0;

    public ResolveInfo resolveInfo;
    public String label = "";
    public int type = TYPE_ACTIVITY;
    /** Last update time of the app's package, so an updated app counts as changed. */
    public long id;
    /** ComponentName.toString() of the activity, the key of WheelData.iconList. */
    public String name = "";

    public AppItem() {
    }

    public AppItem(PackageManager manager, ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
        CharSequence text = resolveInfo.loadLabel(manager);
        // The label is empty when none can be loaded.
        label = text != null ? text.toString() : "";
        // Without activityInfo, name stays "" and id stays 0.
        if (resolveInfo.activityInfo != null) {
            name = new ComponentName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name).toString();
            try {
                id = manager.getPackageInfo(resolveInfo.activityInfo.packageName, 0).lastUpdateTime;
            } catch (Exception e) {
                // A package that cannot be read gives 0, the same as an item without activityInfo.
                id = 0;
            }
        }
    }

    /**
     * Keeps the order of the given list.
     */
    public static List<AppItem> fromResolveInfos(PackageManager manager, List<ResolveInfo> infos) {
        List<AppItem> items = new ArrayList<>();
        if (infos != null) {
            for (ResolveInfo info : infos) {
                items.add(new AppItem(manager, info));
            }
        }
        return items;
    }
}
