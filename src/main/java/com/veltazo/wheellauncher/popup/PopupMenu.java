/*
 * Builds two popup lists, a menu and a settings list, from integer item types, and hands each
 * list's adapter to a registered listener. setMenuItems and setSettingsItems turn each int into a
 * PopupItem and fill a list that is created once and then reused. On first use each setter creates
 * one PopupItemAdapter for its list, and it passes that adapter to the listener if one is set. The
 * adapter inflates wrapper_popup_item rows and caches their child views in an ItemViewHolder.
 * bindItem maps each type to a label string and an icon tinted with popupTextColor from WheelData,
 * and it draws type -12 as a title row that has no icon and cannot be clicked.
 */
package com.veltazo.wheellauncher.popup;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.LauncherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the AppService that serves as the Context for every resource lookup, inflation and
 * WheelData read here, plus one item list and one adapter for each of the two popups (menu and
 * settings).
 */
public class PopupMenu {
    private AppService appService;
    /**
     * Both lists stay null until their setter gets a non-empty array. After that each keeps the
     * same List instance, because its adapter was built over that instance.
     */
    private List<PopupItem> menuItems;
    private List<PopupItem> settingsItems;

    /**
     * May be null. The setters check it and skip the hand-off, so a listener set later is not told
     * about adapters that already exist until the next setter call.
     */
    private PopupListener listener;

    /**
     * Created lazily on the first non-empty setter call and then reused. A later call refills the
     * list this adapter already wraps instead of building a new adapter.
     */
    private PopupItemAdapter menuAdapter = null;
    private PopupItemAdapter settingsAdapter = null;
    /**
     * Caches a row's child views on the row itself through setTag, so recycled rows in getView
     * skip the findViewById lookups.
     */
    static class ItemViewHolder {
        LinearLayout container;
        TextView description;
        ImageView icon;

        /**
         * bindItem toggles these two views: the icon frame is hidden and the divider shown only
         * for the section-title type -12.
         */
        FrameLayout iconFrame;
        View divider;
    }

    /**
     * Receives the built adapters. Each method may be called more than once, with the same adapter
     * instance every time its items are reset.
     */
    public interface PopupListener {
        /**
         * Called from setMenuItems for the menu list, and setSettingsListAdapter from
         * setSettingsItems for the settings list.
         */
        void setMenuAdapter(ArrayAdapter<PopupItem> adapter);
        void setSettingsListAdapter(ArrayAdapter<PopupItem> adapter);
    }

    /**
     * Only stores the service. No list or adapter exists until setMenuItems or setSettingsItems
     * runs with a non-empty array.
     */
    public PopupMenu(AppService appService) {
        this.appService = appService;
    }

    /**
     * Sets an SRC_IN colour filter on the drawable passed in and returns that same object. Every
     * visible pixel of the icon takes popupTextColor while its alpha shape is kept. The argument
     * must be non-null.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable) {
        // The colour is read from WheelData at call time, so each bind picks up the current
        // popupTextColor.
        drawable.setColorFilter(WheelData.getInstance(context).popupTextColor, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Replaces the settings rows with one PopupItem per int, in array order, and duplicates give
     * duplicate rows. An empty array changes nothing and notifies nobody. A null array throws
     * NullPointerException at items.length.
     */
    public void setSettingsItems(int[] items) {
        if (items.length > 0) {
            if (settingsItems == null) {
                settingsItems = new ArrayList<>();
            } else {
                // Clearing, rather than allocating a new list, keeps the list object that
                // settingsAdapter was built with. The adapter's own items field refers to this
                // same list, so it sees the new contents.
                settingsItems.clear();
            }
            // For example, {-6, -7} gives two rows, which bindItem labels with item_settings_title
            // and then item_help_title.
            for (int i = 0; i < items.length; i++) {
                PopupItem item = new PopupItem();
                item.setType(items[i]);
                settingsItems.add(item);
            }
            // The adapter is built only once. On later calls this check skips construction and the
            // existing adapter is passed on again.
            if (settingsAdapter == null) {
                settingsAdapter = new PopupItemAdapter(settingsItems);
            }
            // The listener gets the adapter on every non-empty call, not only the first. No
            // notifyDataSetChanged is issued here; attaching or refreshing is left to the
            // listener.
            if (listener != null) {
                listener.setSettingsListAdapter(settingsAdapter);
            }
        }
    }

    /**
     * Follows the same steps as setSettingsItems, for the menu list and menuAdapter. An empty
     * array is ignored. Otherwise the list is cleared, refilled in order, and its single adapter
     * handed to setMenuAdapter.
     */
    public void setMenuItems(int[] menuItems) {
        if (menuItems.length > 0) {
            // The parameter shadows the field, so this.menuItems is the stored list and menuItems
            // is the incoming array.
            if (this.menuItems == null) {
                this.menuItems = new ArrayList<>();
            } else {
                this.menuItems.clear();
            }
            for (int i = 0; i < menuItems.length; i++) {
                PopupItem item = new PopupItem();
                item.setType(menuItems[i]);
                this.menuItems.add(item);
            }
            // As with the settings list, later calls reuse this adapter over the refilled list.
            if (menuAdapter == null) {
                menuAdapter = new PopupItemAdapter(this.menuItems);
            }
            if (listener != null) {
                listener.setMenuAdapter(menuAdapter);
            }
        }
    }

    /**
     * Only stores the reference. Call it before the item setters, because adapters that already
     * exist are not re-sent here.
     */
    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * A non-static inner class, so it can read appService from the enclosing PopupMenu for
     * inflation, strings, drawables and WheelData.
     */
    class PopupItemAdapter extends ArrayAdapter<PopupItem> {

        /**
         * The same List instance the enclosing setter fills, so clearing and refilling that list
         * changes what getItem and bindItem return.
         */
        private List<PopupItem> items;

        PopupItemAdapter(List<PopupItem> items) {
            // The layout id goes to ArrayAdapter, but getView below inflates and binds rows
            // itself, so the superclass's default text binding is never used.
            super(appService, R.layout.wrapper_popup_item, items);
            this.items = items;
        }

        private View inflateItemView(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) appService
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false: parent only supplies layout params, and whoever called
            // getView adds the returned row.
            return inflater.inflate(R.layout.wrapper_popup_item, parent, false);
        }

        @Override
        public PopupItem getItem(int position) {
            // Returns null instead of throwing when the list is null or the position is at or past
            // its size. For example, with 3 items, position 3 gives null. A negative position
            // still reaches List.get and throws.
            return (items != null && position < items.size()) ? items.get(position) : null;
        }

        /**
         * Standard recycling. A null convertView means a fresh row is inflated and its holder
         * built; otherwise the holder stored in the row's tag is reused. Either way bindItem then
         * fills it for this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemViewHolder holder;

            if (convertView == null) {
                v = inflateItemView(parent);
                holder = new ItemViewHolder();
                holder.container = v.findViewById(R.id.container);
                holder.iconFrame = v.findViewById(R.id.icon_frame);
                holder.divider = v.findViewById(R.id.divider_title);
                holder.description = v.findViewById(R.id.item_description);
                holder.icon = v.findViewById(R.id.item_icon);
                // Text colour and the selector background are applied only when a row is created.
                // A row reused later keeps the popupTextColor that was current when it was
                // inflated.
                holder.description.setTextColor(WheelData.getInstance(appService).popupTextColor);
                holder.container.setBackground(LauncherUtils.getDrawableByName(appService, "list_selector"));
                // The else branch casts getTag back to ItemViewHolder, so every convertView passed
                // in is expected to be a row inflated here.
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) v.getTag();
            }

            // Binding runs for new and recycled rows alike, so every per-item setting must be
            // written in bindItem rather than at inflation.
            bindItem(position, holder);
            return v;
        }

        /**
         * Fills the holder for one position. It resets per-row state, chooses the label and icon
         * by item type in the switch, then sets and tints the icon. It dereferences the item
         * without a null check, so the position must lie inside the list.
         */
        private void bindItem(int position, ItemViewHolder holder) {
            PopupItem item = getItem(position);
            Drawable icon = null;

            // These three resets undo what an earlier binding of a recycled row may have left
            // behind: mirroring from a gesture type on a left-stuck wheel, and the hidden icon
            // frame and visible divider from a -12 title row. Without them, a normal item could
            // show flipped or with no icon.
            holder.icon.setScaleX(1);
            holder.iconFrame.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.GONE);

            // Each case sets the description from a string resource and loads one drawable. A type
            // with no case sets neither, so the row keeps the text and icon from its previous
            // binding.
            switch (item.getType()) {
                case -35:
                    holder.description.setText(com.veltazo.wheellauncher.R.string.accessibility);
                    // The same version check repeats in every case. From Lollipop on,
                    // Resources.getDrawable(id, theme) is called with a null theme; older releases
                    // load the vector resource through VectorDrawableCompat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_power, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_power, null);
                    }
                    break;
                case 16:
                    holder.description.setText(R.string.item_file_manager);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_file_manager, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_file_manager, null);
                    }
                    break;
                case -42:
                    holder.description.setText(R.string.ucrop_label_edit_photo);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_edit_24dp, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_edit_24dp, null);
                    }
                    break;
                case -41:
                    holder.description.setText(R.string.website);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_locale, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_locale, null);
                    }
                    break;
                case -38:
                    holder.description.setText(R.string.item_tools_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_tools, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_tools, null);
                    }
                    break;
                // Same string and icon as case -13 below. The two cases are independent, so
                // editing one leaves the other unchanged.
                case -32:
                    holder.description.setText(R.string.sort_by_name);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_sortalphabet, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_sortalphabet, null);
                    }
                    break;
                case -33:
                    holder.description.setText(R.string.last_installed);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_sort_installed, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_sort_installed, null);
                    }
                    break;
                case -34:
                    holder.description.setText(R.string.last_updated);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_sort_updated, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_sort_updated, null);
                    }
                    break;
                case -30:
                    holder.description.setText(R.string.app_info);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_info, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_info, null);
                    }
                    break;
                // Has its own label and icon, separate from the info and delete cases around it.
                case -31:
                    holder.description.setText(R.string.play_store);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_play_store, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_play_store, null);
                    }
                    break;
                // Uses ic_popup_delete, the same icon as -3, but with a different label string.
                case -29:
                    holder.description.setText(R.string.uninstall);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_delete, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_delete, null);
                    }
                    break;
                // Uses ic_popup_contact, the same icon as -16, but with a different label.
                case 15:
                    holder.description.setText(R.string.contacts_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_contact, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_contact, null);
                    }
                    break;
                case -27:
                    holder.description.setText(R.string.system_shortcut);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_system_shortcut, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_system_shortcut, null);
                    }
                    break;
                // Cases -18 through -26 all use the gesture label and differ only in icon. Each
                // one mirrors the ImageView horizontally when WheelData's stickSide equals
                // STICK_LEFT, so the icon is drawn flipped. setScaleX flips the view, not the
                // drawable, which is why bindItem resets it to 1 first.
                case -18:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_up, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_up, null);
                    }
                    break;
                case -24:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_out, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_out, null);
                    }
                    break;
                case -21:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_down, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_down, null);
                    }
                    break;
                case -26:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_out_down, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_out_down, null);
                    }
                    break;
                case -19:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_up_down, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_up_down, null);
                    }
                    break;
                case -25:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_out_up, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_out_up, null);
                    }
                    break;
                case -22:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_down_up, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_down_up, null);
                    }
                    break;
                case -23:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_down_out, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_down_out, null);
                    }
                    break;
                case -20:
                    if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
                        holder.icon.setScaleX(-1);
                    }
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_gesture_up_out, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_gesture_up_out, null);
                    }
                    break;
                // The positive types (4, 7, 8, 10, 12, 15, 16) are handled by the same pattern as
                // the negative ones. Order in the switch has no effect.
                case 4:
                    holder.description.setText(R.string.item_drawer_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_apps, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_apps, null);
                    }
                    break;
                case 10:
                    holder.description.setText(R.string.item_toggle_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_toggle, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_toggle, null);
                    }
                    break;
                case 12:
                    holder.description.setText(R.string.item_music_controls);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_music, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_music, null);
                    }
                    break;
                case 7:
                    holder.description.setText(R.string.item_folder_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_folder, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_folder, null);
                    }
                    break;
                case -39:
                    holder.description.setText(R.string.item_cut_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_cut, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_cut, null);
                    }
                    break;
                case -40:
                    holder.description.setText(R.string.item_paste_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_paste, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_paste, null);
                    }
                    break;
                case -4:
                    holder.description.setText(R.string.item_select_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_application, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_application, null);
                    }
                    break;
                case 8:
                    holder.description.setText(R.string.item_switcher_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_recent, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_recent, null);
                    }
                    break;
                case -8:
                    holder.description.setText(R.string.item_shortcut_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_shortcut, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_shortcut, null);
                    }
                    break;
                // Identical label and icon to -32 above.
                case -13:
                    holder.description.setText(R.string.sort_by_name);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_sortalphabet, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_sortalphabet, null);
                    }
                    break;
                // Shares ic_popup_info with -30 but uses the item_info_title label.
                case -5:
                    holder.description.setText(R.string.item_info_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_info, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_info, null);
                    }
                    break;
                case -7:
                    holder.description.setText(R.string.item_help_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_help, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_help, null);
                    }
                    break;
                case -28:
                    holder.description.setText(R.string.restore);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_restore, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_restore, null);
                    }
                    break;
                case -6:
                    holder.description.setText(R.string.item_settings_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_settings, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_settings, null);
                    }
                    break;
                // Also uses the gesture label, but with its own icon, and unlike -18 to -26 it is
                // never mirrored.
                case -17:
                    holder.description.setText(R.string.gesture);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_gesture, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_gesture, null);
                    }
                    break;
                // Shares ic_popup_delete with -29, with the item_remove_title label.
                case -3:
                    holder.description.setText(R.string.item_remove_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_delete, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_delete, null);
                    }
                    break;
                case -11:
                    holder.description.setText(R.string.item_iconchange_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_icon, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_icon, null);
                    }
                    break;
                case -37:
                    holder.description.setText(R.string.direct_dial);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_phone, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_phone, null);
                    }
                    break;
                // Shares ic_popup_contact with type 15, with the item_contact_title label.
                case -16:
                    holder.description.setText(R.string.item_contact_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_contact, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_contact, null);
                    }
                    break;
                case -15:
                    holder.description.setText(R.string.item_rename_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_rename, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_rename, null);
                    }
                    break;
                case -14:
                    holder.description.setText(R.string.item_date_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_sortdate, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_sortdate, null);
                    }
                    break;
                // The title is uppercased with String.toUpperCase(), which follows the device's
                // default locale. No drawable is loaded, so icon stays null and the image view is
                // left alone.
                case -12:
                    // Section title: text only, shown with a divider line instead of an icon
                    holder.description.setText(appService.getResources()
                            .getString(com.veltazo.wheellauncher.R.string.popup_title_preferences)
                            .toUpperCase());
                    // Hiding the frame removes the icon's space, and the reset at the top of
                    // bindItem restores it when this row is reused for another type.
                    holder.iconFrame.setVisibility(View.GONE);
                    // The divider's colour is read at each bind, unlike the description's text
                    // colour, which was fixed when the row was inflated.
                    holder.divider.setBackgroundColor(WheelData.getInstance(appService).popupTextColor);
                    holder.divider.setVisibility(View.VISIBLE);
                    break;
                case -9:
                    holder.description.setText(R.string.item_up_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_up, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_up, null);
                    }
                    break;
                case -10:
                    holder.description.setText(R.string.item_down_title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = appService.getResources().getDrawable(R.drawable.ic_popup_down, null);
                    } else {
                        icon = VectorDrawableCompat.create(appService.getResources(), R.drawable.ic_popup_down, null);
                    }
                    break;
            }
            // Only types that loaded a drawable reach this block. For -12 or any unmatched type,
            // the ImageView keeps whatever it showed before.
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
                // Tinting after setImageDrawable still shows, because the colour filter is set on
                // the same drawable object the view now holds.
                tintDrawable(appService, icon);
            }

        }

        /**
         * Makes -12 title rows and out-of-range positions non-clickable. getItem's null return
         * covers the latter; for example, position 5 in a 5-item list gives false.
         */
        @Override
        public boolean isEnabled(int position) {
            PopupItem item = getItem(position);
            // The null check comes first, so an out-of-range position never reaches getType.
            return item != null && item.getType() != -12;
        }

        /**
         * Only delegates to ArrayAdapter, so a call has the stock effect of telling attached views
         * to refresh from the shared list.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
