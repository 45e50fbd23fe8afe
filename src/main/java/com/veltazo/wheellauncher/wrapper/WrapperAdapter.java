/*
 * Turns one level of saved wheel items into BaseItemView rows for the wheel. Each row gets its
 * icon, its label and, for apps, a notification badge. The icon comes from WheelData's icon cache
 * when caching is on; otherwise WrapperInfo.loadIcon loads it, and the platform's default app icon
 * stands in when there is none. The list passed in is kept as given, so getItems returns that same
 * list and later changes to it show on the next getView.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltazo.wheellauncher.data.WheelData;

import java.util.List;

/**
 * Adapter of the saved wheel items of one level (the top level or a folder's children).
 */
public class WrapperAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference and read on every getView; null is counted as empty by getCount.
     */
    private final List<WrapperInfo> items;

    public WrapperAdapter(Context context, List<WrapperInfo> items) {
        this.context = context;
        this.items = items;
    }

    /** The items of the level shown. */
    public List<WrapperInfo> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public WrapperInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The stored row id, which also keys WheelData.iconCache.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // WheelView makes every item view anew (convertView is always null).
        BaseItemView view = new BaseItemView(context);
        view.setupView();
        WrapperInfo info = items.get(position);
        WheelData data = WheelData.getInstance(context);
        // With "iconCaching" an icon loaded once is reused until the icons change.
        Drawable icon = data.iconCaching ? data.iconCache.get(info.getId()) : null;
        if (icon == null) {
            icon = info.loadIcon(context);
            // Only a non-null icon is cached, so an item without an icon calls loadIcon again on
            // every getView.
            if (data.iconCaching && icon != null) data.iconCache.put(info.getId(), icon);
        }
        if (icon != null) {
            view.iconView.setImageDrawable(icon);
        } else {
            // Fallback when loadIcon returned null, so a row never shows an empty icon.
            view.iconView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        view.labelView.setText(info.getLabel(context));
        // An app with active notifications shows their count or a dot, in the badge colour.
        Integer count = info.getType() == 6 ? data.badgeCounts.get(info.getPackageName()) : null;
        // A missing or zero count, or badges switched off, leaves both badge views as setupView
        // left them; showDots picks the plain coloured background over the numeric text.
        if (data.showBadges && count != null && count > 0) {
            if (data.showDots) {
                view.infoBackground.setBGColor(data.badgeColor);
                view.infoBackground.setVisibility(View.VISIBLE);
            } else {
                view.infoText.setCount(count);
                view.infoText.setBGColor(data.badgeColor);
                view.infoText.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
}
