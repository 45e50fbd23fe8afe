/*
 * Opens the wheel's edit menu from a long press and carries out what the user picks. showItemMenu
 * records the pressed item, its folder and the insert slot. showPanel then puts up the overlay
 * window, and PopupMenu fills the menu lists through setMenuAdapter and setSettingsListAdapter. A
 * tap goes to onMenuEntry, which writes through IconEditor at once, starts an editor screen, or
 * switches the panel to a list that AppPopupManager loads and hands back through onLoaded.
 * onListEntry and onOk turn taps and ticks in that list into items, and each write ends in
 * closeAndReload, which removes the panel and returns the wheel to the same folder.
 */
package com.veltazo.wheellauncher.popup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelActivity;
import com.veltazo.wheellauncher.WheelAccessibilityService;
import com.veltazo.wheellauncher.WheelController;
import com.veltazo.wheellauncher.activity.ContactListActivity;
import com.veltazo.wheellauncher.activity.GestureActivity;
import com.veltazo.wheellauncher.activity.IconBrowserActivity;
import com.veltazo.wheellauncher.activity.IconGalleryActivity;
import com.veltazo.wheellauncher.activity.InfoActivity;
import com.veltazo.wheellauncher.activity.SettingsActivity;
import com.veltazo.wheellauncher.contacts.ContactAdapter;
import com.veltazo.wheellauncher.contacts.ContactAppItem;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.job.IconLoadTask;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WheelView;
import com.veltazo.wheellauncher.wrapper.WrapperAdapter;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the wheel's editing popups in an overlay window: the item menu (PopupMenu) on a long
 * press, the lists AppPopupManager loads (apps, shortcut makers, settings screens, actions, icon
 * packs) and the address of a website. What the user picks is stored with IconEditor and the
 * wheel reloads; the editor screens are started for the pressed item. On a contact's apps the
 * menu hides an app (WheelData.removedContactApps) or shows the hidden ones again.
 */
public class WheelPopupHost implements PopupMenu.PopupListener, AppPopupManager.PopupListener {

    private final WheelController wheel;
    private final AppService service;
    private final PopupMenu popupMenu;
    private final AppPopupManager appPopupManager;

    private FrameLayout panel;
    private ListView menuList, settingsList, itemList;
    private EditText urlText;
    private View buttons;
    private Button okButton;

    /** The pressed item, null for empty space. */
    private WrapperInfo target;
    /** The pressed app of a contact's apps. */
    private ContactAppItem contactApp;
    /** The folder shown (-2 = top level) and the slot new items go to. */
    private long folderId = -2;
    private int insertPos;
    /** The menu entry whose list or address is shown, 0 while the menu is shown. */
    private int listKind;

    /** The menu entries that add one item, at once or through a screen. */
    private static final List<Integer> ADD_ONE = Arrays.asList(-8, 7, 15, 16, -41, -16, -37);

    public WheelPopupHost(WheelController wheel) {
        this.wheel = wheel;
        this.service = wheel.context;
        popupMenu = new PopupMenu(service);
        popupMenu.setListener(this);
        appPopupManager = new AppPopupManager(service);
        appPopupManager.setPopupListener(this);
        // Every long press on a wheel item goes to showItemMenu.
        wheel.getWheelView().setOnItemLongClickListener(new WheelView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                showItemMenu(position);
            }
        });
    }

    /**
     * The menu for the item at position of the level shown, or for empty space (-1): the item's
     * own entries, the entries that add an item after it (at the end for empty space), then the
     * preferences.
     */
    public void showItemMenu(int position) {
        if (wheel.getWheelView().getAdapter() instanceof ContactAdapter) {
            // A contact's apps: hide the pressed one, or show the hidden ones again.
            contactApp = position >= 0 ? ((ContactAdapter) wheel.getWheelView().getAdapter()).getItem(position) : null;
            showPanel(0);
            // -3 hides the pressed app and is offered only when an app was pressed; -28 brings
            // back the hidden ones.
            popupMenu.setMenuItems(contactApp != null ? new int[]{-3, -28} : new int[]{-28});
            return;
        }
        // Any other adapter gets no menu.
        if (!(wheel.getWheelView().getAdapter() instanceof WrapperAdapter)) return;
        List<WrapperInfo> level = ((WrapperAdapter) wheel.getWheelView().getAdapter()).getItems();
        // folderId is both where new items go and where the wheel returns after a change.
        folderId = folderOf(level);
        target = position >= 0 ? level.get(position) : null;
        // Example: pressing position 2 of 5 items inserts at 3; empty space (-1) appends at 5.
        insertPos = position >= 0 ? position + 1 : level.size();

        List<Integer> entries = new ArrayList<>();
        if (target != null) {
            entries.add(-3);
            // Moving earlier (-9) is offered only when the item is not first, and moving later
            // (-10) only when it is not last, so a lone item gets neither.
            if (position > 0) entries.add(-9);
            if (position < level.size() - 1) entries.add(-10);
            entries.add(-11);
            entries.add(-17);
        }
        // The add entries follow the item entries in every menu.
        for (int type : new int[]{-4, -8, 7, 15, 16, -27, -35, -41, -16, -37}) {
            entries.add(type);
        }
        int[] menu = new int[entries.size()];
        for (int i = 0; i < menu.length; i++) menu[i] = entries.get(i);

        showPanel(0);
        popupMenu.setMenuItems(menu);
        // The preferences start with the section title -12, then the gesture editor (-17),
        // SettingsActivity (-6) and InfoActivity (-5).
        popupMenu.setSettingsItems(new int[]{-12, -17, -6, -5});
    }

    /** The folder whose items the level is (-2 for the top level). */
    private long folderOf(List<WrapperInfo> level) {
        WheelData data = WheelData.getInstance(service);
        // Levels are matched by identity (==), not by content.
        if (level == data.wrapperList) return -2;
        WrapperInfo folder = findFolder(data.wrapperList, level);
        if (folder != null) return folder.getId();
        // Fallback: the parent id of the level's first item; an empty level that matches nothing
        // counts as the top level.
        return level.isEmpty() ? -2 : level.get(0).getParentId();
    }

    private static WrapperInfo findFolder(List<WrapperInfo> items, List<WrapperInfo> level) {
        if (items == null) return null;
        for (WrapperInfo info : items) {
            // Only folders (type 7) are searched, and nested folders are searched depth-first.
            if (info.getType() == 7) {
                if (info.getChildren() == level) return info;
                WrapperInfo inner = findFolder(info.getChildren(), level);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    @Override
    public void setMenuAdapter(ArrayAdapter<PopupItem> adapter) {
        menuList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setSettingsListAdapter(ArrayAdapter<PopupItem> adapter) {
        settingsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaded(ArrayAdapter<AppEntry> adapter, Boolean result) {
        // A load that finishes after the panel has closed, or after it has switched to the menu or
        // the address field, is dropped.
        if (panel != null && listKind != 0 && listKind != -41) itemList.setAdapter(adapter);
    }

    @Override
    public void onSomeSelected() {
        // OK is enabled only while at least one entry is ticked.
        if (okButton != null) okButton.setEnabled(true);
    }

    @Override
    public void onNoneSelected() {
        if (okButton != null) okButton.setEnabled(false);
    }

    private void onMenuEntry(int type, boolean preferences) {
        // An entry that adds one item is refused at the edition's limit, as a tick in the lists is.
        if (ADD_ONE.contains(type) && appPopupManager.overLimit(1)) return;
        // Each writing case opens the editor, writes and closes it before reloading.
        IconEditor editor = new IconEditor(service);
        switch (type) {
            case -3:
                // In contact mode -3 hides instead of deleting: an email entry (type 6) is hidden
                // under "email", and an app under its package name.
                if ("contact".equals(wheel.mode)) {
                    WheelData.getInstance(service).removedContactApps.add(contactApp.getType() == 6 ? "email"
                            : contactApp.getResolveInfo().activityInfo.packageName);
                    saveRemovedContactApps();
                    break;
                }
                editor.open();
                // target is set here, because -3 is offered in the wheel menu only with a pressed
                // item.
                editor.delete(target.getId());
                editor.close();
                closeAndReload();
                break;
            case -28:
                WheelData.getInstance(service).removedContactApps.clear();
                saveRemovedContactApps();
                break;
            case -9:
            case -10:
                editor.open();
                // Moves the item one slot earlier (-9) or later (-10).
                editor.setPosition(target.getId(), target.getPosition() + (type == -9 ? -1 : 1));
                editor.close();
                closeAndReload();
                break;
            case -11:
                showPanel(-11);
                // -11 lists the sources for the item's icon; onListEntry handles the tap.
                appPopupManager.loadThemes(false);
                break;
            case -17:
                startEditor(new Intent(service, GestureActivity.class)
                        .putExtra("id", preferences ? -2L : target.getId()));
                break;
            case -4:
                showPanel(-4);
                // The menu list stays visible for the apps list and shows the sort entries -32 to
                // -34 in place of the menu.
                popupMenu.setMenuItems(new int[]{-32, -33, -34});
                loadApps();
                break;
            case -8:
                showPanel(-8);
                appPopupManager.loadShortcuts();
                break;
            case 7:
                // Folder, contacts and files items are added at once, with an icon name from this
                // app and a label.
                addItem(7, "ic_folder_bg", service.getString(R.string.item_folder_title));
                break;
            case 15:
                addItem(15, "ic_all_contacts", service.getString(R.string.launcher_item_contacts));
                break;
            case 16:
                addItem(16, "ic_file_manager", service.getString(R.string.launcher_item_files));
                break;
            case -27:
                showPanel(-27);
                appPopupManager.loadSettings();
                break;
            case -35:
                showPanel(-35);
                appPopupManager.loadActions();
                break;
            case -41:
                showPanel(-41);
                // -41 only shows the address field; nothing is loaded.
                break;
            case -16:
            case -37:
                // The folder goes into WheelData.resumeID and also into the intent, together with
                // the insert slot; -37 also sets directDialNew.
                WheelData.getInstance(service).resumeID = folderId;
                startEditor(new Intent(service, ContactListActivity.class)
                        .putExtra("pos", insertPos)
                        .putExtra("resumeID", folderId)
                        .putExtra("directDialNew", type == -37));
                break;
            case -6:
                startEditor(new Intent(service, SettingsActivity.class));
                break;
            case -5:
                startEditor(new Intent(service, InfoActivity.class));
                break;
            case -32:
            case -33:
            case -34:
                // -32 sorts by name, -33 by install time and -34 by update time; the apps list
                // then loads again.
                WheelData.getInstance(service).appSort = type == -32 ? LauncherUtils.SORT_NAME
                        : type == -33 ? LauncherUtils.SORT_INSTALLED : LauncherUtils.SORT_UPDATED;
                loadApps();
                break;
        }
    }

    private void loadApps() {
        // OK stays off until the new list reports a tick.
        okButton.setEnabled(false);
        appPopupManager.loadApps();
    }

    /**
     * A tap on a row of the loaded list: a pack, the gallery or the store for the icon, a maker
     * asked for a shortcut by WheelActivity, else a tick.
     */
    private void onListEntry(View view, AppEntry entry) {
        if (listKind == -11) {
            // For -11, subtitle "market" opens a store search, "gallery" opens
            // IconGalleryActivity, and a row with a ResolveInfo is a pack that IconBrowserActivity
            // opens for this item.
            if ("market".equals(entry.subtitle)) {
                closePanel();
                try {
                    service.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=icon+pack"))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    service.hideWheel();
                } catch (Exception e) {
                    // When no app handles the market link, a toast is shown instead.
                    Toast.makeText(service, R.string.toast_browser_error, Toast.LENGTH_SHORT).show();
                }
            } else if ("gallery".equals(entry.subtitle)) {
                startEditor(new Intent(service, IconGalleryActivity.class)
                        .putExtra("id", target.getId()).putExtra("type", target.getType()));
            } else if (entry.getResolveInfo() != null) {
                startEditor(new Intent(service, IconBrowserActivity.class)
                        .putExtra("packageName", entry.getResolveInfo().activityInfo.packageName)
                        .putExtra("id", target.getId()).putExtra("type", target.getType()));
            }
        } else if (listKind == -8) {
            ActivityInfo maker = entry.getResolveInfo().activityInfo;
            WheelData.getInstance(service).resumeID = folderId;
            // The shortcut maker is handed to WheelActivity together with the insert slot and the
            // folder.
            startEditor(new Intent(service, WheelActivity.class).putExtra("pos", insertPos).putExtra("resumeID", folderId)
                    .putExtra("shortcut", new ComponentName(maker.packageName, maker.name)));
        } else {
            // A row keeps its checkbox as the tag item_cbox; a row whose checkbox is not visible
            // cannot be ticked.
            Object box = view.getTag(R.id.item_cbox);
            if (box instanceof CheckBox && ((CheckBox) box).getVisibility() == View.VISIBLE) {
                ((CheckBox) box).toggle();
            }
        }
    }

    /** OK: the ticked entries, or the website, become items from the slot on. */
    private void onOk() {
        if (listKind == -41) {
            // Copied into finals before closePanel because the page load finishes later, when a
            // new menu may already have changed folderId and insertPos.
            final long folder = folderId;
            final int pos = insertPos;
            String url = urlText.getText().toString();
            closePanel();
            // A blank address closes the panel and saves nothing.
            if (url.trim().length() == 0) return;
            new IconLoadTask(service, url, new IconLoadTask.IconLoadListener() {
                @Override
                public void onIconLoaded(String title, String url, Bitmap icon) {
                    IconEditor editor = new IconEditor(service);
                    editor.open();
                    // Saved as type 6 with a VIEW intent and the loaded icon; a missing or empty
                    // title falls back to the address.
                    editor.save(6, pos, new Intent(Intent.ACTION_VIEW, Uri.parse(url)).toUri(0), null, folder,
                            icon, title == null || title.length() == 0 ? url : title);
                    editor.close();
                    reload(folder);
                }
            }).execute();
            return;
        }
        ListView list = itemList;
        // With no list loaded yet, OK does nothing and the panel stays open.
        if (list.getAdapter() == null) return;
        IconEditor editor = new IconEditor(service);
        editor.open();
        int pos = insertPos;
        // Ticked entries go into consecutive slots in list order: with insertPos 3 and rows 1 and
        // 4 ticked, they are saved at 3 and 4.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppEntry entry = (AppEntry) list.getAdapter().getItem(i);
            // Only entries whose isHidden() is true are saved.
            if (!entry.isHidden()) continue;
            if (listKind == -4) {
                ActivityInfo activity = entry.getResolveInfo().activityInfo;
                ComponentName component = new ComponentName(activity.packageName, activity.name);
                // An app item (type 6) launches the main activity, and its component string names
                // the icon in iconList.
                Intent intent = Intent.makeMainActivity(component);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                editor.save(6, pos++, intent.toUri(0), component.toString(), folderId, null, entry.label);
            } else if (listKind == -27) {
                Intent intent = new Intent(settingsAction(entry.key));
                // A settings item (type 11) also carries its key as an extra.
                intent.putExtra("systemShortcutType", entry.key);
                editor.save(11, pos++, intent.toUri(0), LauncherUtils.getSettingsIconName(entry.key),
                        folderId, null, entry.label);
            } else if (listKind == -35) {
                Intent intent = new Intent();
                // An action item (type 13) stores its action number under accessibilityType, which
                // runAction reads back.
                intent.putExtra("accessibilityType", entry.position);
                editor.save(13, pos++, intent.toUri(0), LauncherUtils.getActionIconName(entry.position),
                        folderId, null, entry.label);
            }
        }
        editor.close();
        closeAndReload();
    }

    /** The settings screen of an entry key; mobile data is not a platform action of its own. */
    private static String settingsAction(String key) {
        return "settings.MOBILE_DATA".equals(key) ? Settings.ACTION_DATA_ROAMING_SETTINGS : key;
    }

    private void addItem(int type, String iconName, String label) {
        IconEditor editor = new IconEditor(service);
        editor.open();
        // These items store an empty intent and an icon name from this app.
        editor.save(type, insertPos, new Intent().toUri(0), iconName, folderId, null, label);
        editor.close();
        closeAndReload();
    }

    /**
     * An accessibility action item (type 13) runs its global action; without the accessibility
     * service the user is sent to turn it on, with its guide. False for any other item.
     */
    public boolean runAction(WrapperInfo info) {
        if (info.getType() != 13) return false;
        // The wheel is hidden first in every case, including when the action cannot run.
        service.hideWheel();
        int action = info.getIntent().getIntExtra("accessibilityType", 0);
        // When doGlobalAction reports false, the accessibility settings open and OverlayService
        // shows window 5 over them.
        if (!WheelAccessibilityService.doGlobalAction(action)) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            wheel.launchIntent(intent);
            service.startService(new Intent(service, OverlayService.class).putExtra("window", 5));
        }
        // True means the item was handled here, whether or not the action ran.
        return true;
    }

    private void startEditor(Intent intent) {
        // The panel is removed before the launch. setFlags replaces any flags already on the
        // intent with NEW_TASK, which a start from a service needs.
        closePanel();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wheel.launchIntent(intent);
    }

    /** Keeps the hidden contact apps with the settings and shows the contact's apps again. */
    private void saveRemovedContactApps() {
        // Stored as a comma-joined list of package names and "email".
        SettingsStore.getInstance(service).putString("removedContactApps",
                TextUtils.join(",", WheelData.getInstance(service).removedContactApps));
        closePanel();
        // The contact's apps load again, so hidden apps disappear or come back.
        wheel.contactAppsLoader.refresh();
    }

    private void closeAndReload() {
        closePanel();
        reload(folderId);
    }

    /** Reads the items again; a shown wheel shows them from the folder given (-2 = top level). */
    public void reload(long folder) {
        WheelData data = WheelData.getInstance(service);
        // Dropping the cached lists makes the next use read them again; this happens even when the
        // wheel is hidden.
        data.wrapperList = null;
        data.gestureItemList = null;
        if (!service.isWheelShown()) return;
        wheel.showTopLevel();
        List<Long> path = new ArrayList<>();
        // Walks the parents from the folder up to the top, inserting each at the front so the path
        // runs top down: folder 12 inside folder 5 gives [5, 12].
        for (long id = folder; id != -2; id = WrapperInfoFactory.getParentId(service, id)) {
            path.add(0, id);
        }
        for (long id : path) {
            WrapperInfo info = WrapperInfoFactory.findById(service, id);
            // Stops at an id that no longer exists or is not a folder, leaving the wheel in the
            // deepest folder still found.
            if (info == null || info.getType() != 7) break;
            wheel.openItem(info);
        }
    }

    /**
     * Shows the overlay for kind: 0 the menu and preferences, -41 the address, else a loaded list
     * (with the sort entries above the apps and OK for the lists with ticks).
     */
    private void showPanel(int kind) {
        // The overlay window is added once and reused until closePanel.
        if (panel == null) addPanel();
        listKind = kind;
        // The lists name their icons through iconList, which the app scan fills.
        WheelData data = WheelData.getInstance(service);
        // iconList is loaded from storage only when it is null.
        if (data.iconList == null) data.iconList = LauncherUtils.loadIconMap(service);
        menuList.setVisibility(kind == 0 || kind == -4 ? View.VISIBLE : View.GONE);
        // The menu takes the room the preferences leave, so they stay on screen.
        ((LinearLayout.LayoutParams) menuList.getLayoutParams()).weight = kind == 0 ? 1 : 0;
        settingsList.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        // The item list shows for every kind except the menu and the address field.
        itemList.setVisibility(kind != 0 && kind != -41 ? View.VISIBLE : View.GONE);
        // Cleared so a previous list is not shown before the new load arrives.
        itemList.setAdapter(null);
        urlText.setVisibility(kind == -41 ? View.VISIBLE : View.GONE);
        urlText.setText("");
        buttons.setVisibility(kind == 0 ? View.GONE : View.VISIBLE);
        // Icon sources (-11) and shortcut makers (-8) act on a tap, so they have no OK button.
        okButton.setVisibility(kind == -11 || kind == -8 ? View.GONE : View.VISIBLE);
        // The address can be confirmed at once; the lists wait for a tick through onSomeSelected.
        okButton.setEnabled(kind == -41);
    }

    private void addPanel() {
        panel = new FrameLayout(service) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back is consumed on both down and up but closes the panel only on up, so one
                // press closes it once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) closePanel();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        LayoutInflater.from(service).inflate(R.layout.popup_overlay, panel, true);
        // A tap on the panel's own area closes it.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel();
            }
        });
        menuList = panel.findViewById(R.id.popup_menu_list);
        settingsList = panel.findViewById(R.id.popup_settings_list);
        itemList = panel.findViewById(R.id.popup_item_list);
        urlText = panel.findViewById(R.id.popup_url);
        buttons = panel.findViewById(R.id.popup_buttons);
        okButton = panel.findViewById(R.id.popup_ok);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuEntry(((PopupItem) parent.getItemAtPosition(position)).getType(), false);
            }
        });
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuEntry(((PopupItem) parent.getItemAtPosition(position)).getType(), true);
            }
        });
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListEntry(view, (AppEntry) parent.getItemAtPosition(position));
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        panel.findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel();
            }
        });

        // A full-screen translucent window of the service's overlay type. Without
        // FLAG_NOT_FOCUSABLE the window takes key focus, which lets dispatchKeyEvent see Back and
        // the address field take typing.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                AppService.overlayType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        try {
            ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(panel, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closePanel() {
        if (panel == null) return;
        try {
            ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(panel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared so the next showPanel builds a new window and onLoaded drops late loads.
        panel = null;
    }
}
