package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter of the saved wheel items of one level (the top level or a folder's children).
 */
public class WrapperAdapter extends BaseAdapter {

    private final Context context;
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
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // WheelView makes every item view anew (convertView is always null).
        BaseItemView view = new BaseItemView(context);
        view.setupView();
        WrapperInfo info = items.get(position);
        Drawable icon = info.loadIcon(context);
        if (icon != null) {
            view.iconView.setImageDrawable(icon);
        } else {
            view.iconView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        view.labelView.setText(info.getLabel(context));
        return view;
    }
}
