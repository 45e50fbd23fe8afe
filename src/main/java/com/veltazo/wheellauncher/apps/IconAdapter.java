/*
 * Displays the wheel items as icons and keeps one item marked by its id, not its position, so the
 * mark follows the item. The constructor looks up the marked item and reports it at once. Each tap
 * goes through onClick, which updates selectedItemId, redraws every row and then calls the
 * listener.
 */
package com.veltazo.wheellauncher.apps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;

import java.util.List;

/**
 * Strip of the wheel's items for the icon editor. The item with selectedItemId is marked and
 * reported through onItemSelected when the adapter is made. A tap reports onItemClick, then, for
 * an item that is not a folder (7), toggles (10) or music (12) entry, onItemSelected.
 */
public class IconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<WrapperInfo> items;
    /**
     * Id of the marked item, or -1 after a tap on a type that cannot be marked.
     */
    private long selectedItemId;
    private final ItemListener listener;

    public IconAdapter(Context context, List<WrapperInfo> items, long selectedItemId, ItemListener listener) {
        this.context = context;
        this.items = items;
        this.selectedItemId = selectedItemId;
        this.listener = listener;
        // The listener is called from inside the constructor, before the adapter is attached to
        // any list, so it must not rely on the adapter being set up yet.
        int position = getSelectedPosition();
        if (position != -1 && listener != null) {
            listener.onItemSelected(position, items.get(position));
        }
    }

    /**
     * Swaps the list without notifying and keeps selectedItemId, so at the next bind the mark
     * falls on whichever new item has that id.
     */
    public void setItems(List<WrapperInfo> items) {
        this.items = items;
    }

    /**
     * Position of the selected item, or -1.
     */
    public int getSelectedPosition() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == selectedItemId) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon_strip, parent, false);
        return new IconViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WrapperInfo info = items.get(position);
        IconViewHolder iconHolder = (IconViewHolder) holder;
        iconHolder.icon.setImageDrawable(info.loadIcon(context));
        iconHolder.icon.setContentDescription(info.getLabel(context));
        // A white background marks the selected item.
        iconHolder.itemView.setBackgroundColor(info.getId() == selectedItemId ? Color.WHITE : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onClick(int position) {
        // getAdapterPosition gives NO_POSITION when the row is no longer bound to a valid
        // position, such as during a removal, and the tap is then ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        WrapperInfo info = items.get(position);
        int type = info.getType();
        // Example: tapping a type 10 item sets selectedItemId to -1, so no row is marked and only
        // onItemClick fires; tapping an ordinary item marks it and fires both calls.
        selectedItemId = type == 7 || type == 10 || type == 12 ? -1 : info.getId();
        // A full refresh is needed because both the old and the new marked row change background.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemClick(position, info);
            if (selectedItemId != -1) {
                listener.onItemSelected(position, info);
            }
        }
    }

    class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        IconViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(v -> onClick(getAdapterPosition()));
        }
    }

    public interface ItemListener {
        void onItemClick(int position, WrapperInfo info);

        void onItemSelected(int position, WrapperInfo info);
    }
}
