/*
 * Holds one row of a popup app list, which is one of three kinds: an app backed by a ResolveInfo
 * and an optional launch Intent, a section row identified by a key, or a header row identified by
 * a position. The isSection and isHeader flags tell the kinds apart. The nested LabelComparator
 * orders app rows by their loaded labels while ignoring case and accents.
 */
package com.veltazo.wheellauncher.popup;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.veltazo.wheellauncher.model.AppItem;

import java.text.Collator;
import java.util.Comparator;

public class AppEntry {

    private boolean hidden = false;

    private ResolveInfo resolveInfo;

    public String label = "";

    public String subtitle = "";

    public boolean isHeader;
    public boolean isSection;
    /**
     * Stays -1 unless the entry is built as a header.
     */
    public int position = -1;

    /**
     * Empty unless the entry is built as a section.
     */
    public String key = "";

    public Intent intent;

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public AppEntry() {
        resolveInfo = null;
        label = "";
    }

    public AppEntry(Intent intent, ResolveInfo resolveInfo, String label) {
        this.label = label;
        this.resolveInfo = resolveInfo;
        this.intent = intent;
    }

    /**
     * Copies only the ResolveInfo and the label, so intent stays null for this entry.
     */
    public AppEntry(AppItem appItem) {
        setResolveInfo(appItem.resolveInfo);
        label = appItem.label;
    }

    public AppEntry(String key, String label) {
        this.label = label;
        this.key = key;
        resolveInfo = null;
        isSection = true;
    }

    public AppEntry(int position, String label) {
        this.label = label;
        this.position = position;
        resolveInfo = null;
        isHeader = true;
    }

    /**
     * Both entries must carry a ResolveInfo, since section and header rows, which are built with a
     * null ResolveInfo, would throw here.
     */
    public static class LabelComparator
            implements Comparator<AppEntry> {
        private final Collator collator;
        private PackageManager packageManager = null;

        public LabelComparator(PackageManager packageManager) {
            collator = Collator.getInstance();
            this.packageManager = packageManager;
            // PRIMARY strength ignores case and accents, so "app" and "App" compare as equal.
            collator.setStrength(Collator.PRIMARY);
        }

        @Override
        public final int compare(AppEntry first,
                                 AppEntry second) {
            // Labels are loaded again on every comparison, and a null label falls back to the
            // activity class name.
            CharSequence cs1 = first.resolveInfo.loadLabel(packageManager);
            if (cs1 == null) cs1 = first.resolveInfo.activityInfo.name;
            CharSequence cs2 = second.resolveInfo.loadLabel(packageManager);
            if (cs2 == null) cs2 = second.resolveInfo.activityInfo.name;
            return collator.compare(cs1.toString(),
                    cs2.toString());
        }
    }
}
