/*
 * Collects static helpers that the service and the settings screens share, most of them reading or
 * writing the WheelData singleton. initDefaults fills WheelData from storage, applies the theme,
 * loads the icon map and opens the item store. The setPreference overloads copy one changed
 * setting into WheelData by name, with side effects for backup scheduling, restricted apps and
 * icons. The other groups query launchable apps, give labels and drawable names for system and
 * accessibility items, resolve theme packages and colours, and write item trees through
 * IconEditor.
 */
package com.veltazo.wheellauncher;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.content.res.AppCompatResources;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.iconpack.IconPack;
import com.veltazo.wheellauncher.iconpack.IconPackLoader;
import com.veltazo.wheellauncher.iconpack.IconStorage;
import com.veltazo.wheellauncher.job.AutoBackupJobService;
import com.veltazo.wheellauncher.model.AppItem;
import com.veltazo.wheellauncher.theme.ThemeColorData;
import com.veltazo.wheellauncher.theme.ThemeWriter;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared static functions: start-up defaults, settings changes reaching WheelData, app lists and
 * icon maps, labels and icon names for the popups, themes, window set-up of the editor screens and
 * storage of wheel items.
 */
public class LauncherUtils {

    /** Set before the wheel starts so it rebuilds its views. */
    public static boolean forceRefresh = false;
    /** Package of the theme in use, "" for the built-in theme. Never null. */
    public static String currentThemePackage = "";

    /** WheelData.appSort values. */
    public static final int SORT_NAME = 0;
    /**
     * Both time sorts put the newest first; see getInstalledApps.
     */
    public static final int SORT_INSTALLED = 1;
    public static final int SORT_UPDATED = 2;

    /** Default of the setting "reminderType". */
    public static final String REMINDER_DEFAULT = "0";

    // ---- start-up and settings ----

    /**
     * Gives the wheel its default trigger ("reminderType") and stores it, with a RESCAN_DATA
     * broadcast when notify is true.
     */
    public static void setReminderDefault(Context context, boolean notify) {
        // WheelData is set directly so this process sees the value at once, and the store write
        // keeps it for later loads.
        WheelData.getInstance(context).reminderType = REMINDER_DEFAULT;
        SettingsStore.getInstance(context).putStringNotify("reminderType", REMINDER_DEFAULT, notify);
    }

    /**
     * Loads this process's state: the stored settings, the theme, the icon map and the item store.
     */
    public static void initDefaults(Context context) {
        WheelData data = WheelData.getInstance(context);
        data.load(context);
        reloadTheme(context);
        // An icon map already loaded in this process is kept, so a second call does not check the
        // icon files again.
        if (data.iconList == null) {
            data.iconList = loadIconMap(context);
        }
        WrapperInfoFactory.initialize(context);
    }

    /**
     * varClass is not read here: the name alone picks the field, and names not listed are ignored.
     * The same holds for the other overloads.
     */
    public static void setPreference(Context context, String name, String varClass, boolean value) {
        if (name == null) return;
        WheelData data = WheelData.getInstance(context);
        switch (name) {
            case "closedByUser":
                data.closedByUser = value;
                break;
            case "tapEnabled":
                data.tapEnabled = value;
                break;
            case "autoBackup":
                data.autoBackup = value;
                // Turning backup on schedules the periodic job, and turning it off cancels it.
                if (value) AutoBackupJobService.schedule(context);
                else AutoBackupJobService.cancelScheduled(context);
                break;
            case "showBadges":
                data.showBadges = value;
                break;
            case "showDots":
                data.showDots = value;
                break;
            case "iconCaching":
                data.iconCaching = value;
                break;
            case "hideInLandscape":
                data.hideInLandscape = value;
                break;
            case "shakeTrigger":
                data.shakeTrigger = value;
                break;
            case "reloadRestrictedApps":
                // The list is read again from storage; the boolean passed in is not used for this
                // name.
                data.restrictedApps = WheelData.readRestrictedApps(context);
                break;
            case "reloadIconList":
                data.iconList = loadIconMap(context);
                // Nothing built yet: build the icons, which fill the map when done.
                if (data.iconList.isEmpty()) {
                    buildIcons(context);
                }
                break;
        }
    }

    public static void setPreference(Context context, String name, String varClass, String value) {
        if (name == null) return;
        WheelData data = WheelData.getInstance(context);
        switch (name) {
            case "stickSide":
                data.stickSide = data.stickSideOf(value);
                break;
            case "backupUri":
                // A null value becomes "", so later reads need no null check.
                data.backupUri = value == null ? "" : value;
                break;
            case "themePackage":
                // The value is not used, because reloadTheme reads themePackage from
                // SettingsStore; the store must already hold the new value when this runs.
                reloadTheme(context);
                break;
            case "iconPackApplied":
                data.iconPackApplied = value == null ? "" : value;
                break;
            case "reminderType":
                // Unlike backupUri and iconPackApplied, a null value is stored as it is.
                data.reminderType = value;
                break;
        }
    }

    public static void setPreference(Context context, String name, String varClass, int value) {
        if (name == null) return;
        WheelData data = WheelData.getInstance(context);
        switch (name) {
            case "launchGesture":
                data.launchGesture = value;
                break;
            case "badgeColor":
                data.badgeColor = value;
                break;
            case "position":
                // position is a percentage along the trigger's side; AppService.triggerParams
                // turns it into pixels.
                data.position = value;
                break;
        }
    }

    /**
     * Only shakeSensitivity is handled; every other name is ignored.
     */
    public static void setPreference(Context context, String name, String varClass, float value) {
        if (name == null) return;
        if ("shakeSensitivity".equals(name)) {
            WheelData.getInstance(context).shakeSensitivity = value;
        }
    }

    // ---- apps and icons ----

    /**
     * Builds the wheel's app icons with the applied icon pack (or the apps' own icons) in the
     * background; when done (IconStorage has filled the icon map) "settings.action.UPDATE_ICONS" is sent.
     */
    public static void buildIcons(final Context context) {
        // The pack name is read from SettingsStore rather than WheelData, so a newly stored pack
        // applies even before WheelData has it.
        String applied = SettingsStore.getInstance(context).getString("iconPackApplied", "");
        IconPack iconPack = IconPackLoader.get(context, applied);
        final IconStorage iconStorage = new IconStorage(context, iconPack, 1);
        iconStorage.setDelay(0);
        iconStorage.setCallback(new IconStorage.Callback() {
            @Override
            public void onComplete() {
                // The callback is cleared before broadcasting, so the storage no longer refers to
                // it once it has finished.
                iconStorage.setCallback(null);
                Intent i = new Intent("settings.action.UPDATE_ICONS");
                i.putExtra("package", context.getPackageName());
                // The package extra lets the broadcast pass AppService's package check.
                context.sendBroadcast(i);
            }
        });
        iconStorage.execute();
    }

    /**
     * The launchable apps sorted by label, or null when the query fails.
     */
    public static List<AppItem> getAppList(Context context, PackageManager manager) {
        // Any failure, including one from the package manager, gives null instead of a list.
        try {
            List<ResolveInfo> apps = queryLauncherActivities(manager);
            // DisplayNameComparator orders the activities by the label each one reports.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
            return AppItem.fromResolveInfos(manager, apps);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A fresh query of the launchable apps; sorted by WheelData.appSort (name, last installed,
     * last updated) when sorted is true.
     */
    public static List<AppItem> getInstalledApps(Context context, final PackageManager manager, boolean sorted) {
        List<ResolveInfo> apps = queryLauncherActivities(manager);
        int sort = WheelData.getInstance(context).appSort;
        // Name sorting is done on the ResolveInfo list before conversion; the two time sorts are
        // done on the AppItems after it.
        if (sorted && sort == SORT_NAME) {
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
        }
        List<AppItem> items = AppItem.fromResolveInfos(manager, apps);
        if (sorted && (sort == SORT_INSTALLED || sort == SORT_UPDATED)) {
            // Times are fetched once per package, since one package can have several launcher
            // activities.
            final Map<String, Long> times = new HashMap<>();
            for (AppItem item : items) {
                String pkg = item.resolveInfo.activityInfo.packageName;
                if (!times.containsKey(pkg)) {
                    // A package whose info cannot be read counts as time 0 and sorts last.
                    long time = 0;
                    try {
                        PackageInfo info = manager.getPackageInfo(pkg, 0);
                        time = sort == SORT_INSTALLED ? info.firstInstallTime : info.lastUpdateTime;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    times.put(pkg, time);
                }
            }
            Collections.sort(items, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem a, AppItem b) {
                    long ta = times.get(a.resolveInfo.activityInfo.packageName);
                    long tb = times.get(b.resolveInfo.activityInfo.packageName);
                    // Newer first: the larger time gives -1. Example: with times 200 and 100, the
                    // app at 200 comes first; Collections.sort is stable, so equal times keep
                    // their query order.
                    return ta == tb ? 0 : (ta > tb ? -1 : 1);
                }
            });
        }
        return items;
    }

    private static List<ResolveInfo> queryLauncherActivities(PackageManager manager) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Copied into a new list so that the sorts above work on a list this code owns.
        return new ArrayList<>(manager.queryIntentActivities(intent, 0));
    }

    /**
     * Base name of the icon file files/.thumbs/&lt;name&gt;.png of an app's activity. IconStorage
     * writes the icons under this name.
     */
    public static String getIconFileName(ComponentName component) {
        // Example: package a.b with class a.b.Main gives a.b_a.b.Main, stored as a.b_a.b.Main.png.
        return component.getPackageName() + "_" + component.getClassName();
    }

    /**
     * Maps ComponentName.toString() of each app whose icon IconStorage builds to the base name of
     * its icon file in files/.thumbs; apps whose icon has not been built are left out.
     */
    public static Map<String, String> loadIconMap(Context context) {
        Map<String, String> map = new HashMap<>();
        File thumbDir = new File(context.getFilesDir(), ".thumbs");
        try {
            // Only components listed by IconStorage are checked; an exception ends the walk, and
            // the entries found so far are returned.
            for (ComponentName component : IconStorage.getIconComponents(context.getPackageManager()).keySet()) {
                String fileName = getIconFileName(component);
                if (new File(thumbDir, fileName + ".png").exists()) {
                    map.put(component.toString(), fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * This app's drawable by name, or null when there is none.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        if (name == null) return null;
        // getIdentifier returns 0 when no drawable of that name exists in this app.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) return null;
        try {
            return AppCompatResources.getDrawable(context, id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The current theme's drawable by name; this app's own one when the theme has none.
     */
    public static Drawable getThemeDrawable(Context context, String name) {
        // The built-in theme is "", so another package is tried only when a theme is set.
        if (currentThemePackage.length() > 0) {
            Drawable drawable = getPackageDrawable(context, name, currentThemePackage);
            if (drawable != null) return drawable;
        }
        return getDrawableByName(context, name);
    }

    // ---- labels and icon names of the popups ----

    public static String getSettingsLabel(Context context, String action) {
        int id;
        // A null action and any action not listed both give the generic settings label.
        if (action == null) {
            id = R.string.launcher_setting_settings;
        } else switch (action) {
            case Settings.ACTION_APPLICATION_SETTINGS: id = R.string.launcher_setting_applications; break;
            case Settings.ACTION_DATE_SETTINGS: id = R.string.launcher_setting_date; break;
            case Settings.ACTION_LOCALE_SETTINGS: id = R.string.launcher_setting_locale; break;
            case Settings.ACTION_SECURITY_SETTINGS: id = R.string.launcher_setting_security; break;
            case Settings.ACTION_LOCATION_SOURCE_SETTINGS: id = R.string.launcher_setting_location; break;
            case Settings.ACTION_DISPLAY_SETTINGS: id = R.string.launcher_setting_display; break;
            case Settings.ACTION_SOUND_SETTINGS: id = R.string.launcher_setting_sound; break;
            case Settings.ACTION_PRINT_SETTINGS: id = R.string.launcher_setting_print; break;
            case Settings.ACTION_DREAM_SETTINGS: id = R.string.launcher_setting_dream; break;
            case Settings.ACTION_HOME_SETTINGS: id = R.string.launcher_setting_home; break;
            case Settings.ACTION_ADD_ACCOUNT: id = R.string.launcher_setting_account; break;
            case Settings.ACTION_AIRPLANE_MODE_SETTINGS: id = R.string.launcher_setting_airplane; break;
            case Settings.ACTION_WIRELESS_SETTINGS: id = R.string.launcher_setting_wireless; break;
            // A custom action string rather than a Settings constant, with its own label.
            case "settings.MOBILE_DATA": id = R.string.launcher_setting_mobile_data; break;
            case Settings.ACTION_WIFI_SETTINGS: id = R.string.launcher_setting_wifi; break;
            case Settings.ACTION_BLUETOOTH_SETTINGS: id = R.string.launcher_setting_bluetooth; break;
            case Settings.ACTION_NFC_SETTINGS: id = R.string.launcher_setting_nfc; break;
            case Settings.ACTION_INPUT_METHOD_SETTINGS: id = R.string.launcher_setting_input; break;
            case Settings.ACTION_INTERNAL_STORAGE_SETTINGS: id = R.string.launcher_setting_storage; break;
            case Settings.ACTION_MEMORY_CARD_SETTINGS: id = R.string.launcher_setting_memory_card; break;
            case Settings.ACTION_BATTERY_SAVER_SETTINGS: id = R.string.launcher_setting_battery_saver; break;
            case Settings.ACTION_FINGERPRINT_ENROLL: id = R.string.launcher_setting_fingerprint; break;
            case Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS: id = R.string.launcher_setting_notification_access; break;
            case Settings.ACTION_PRIVACY_SETTINGS: id = R.string.launcher_setting_privacy; break;
            default: id = R.string.launcher_setting_settings; break;
        }
        return context.getString(id);
    }

    /**
     * Label of an accessibility action; the codes are AccessibilityService.GLOBAL_ACTION_*.
     */
    public static String getActionLabel(Context context, int code) {
        int id;
        switch (code) {
            case AccessibilityService.GLOBAL_ACTION_BACK: id = R.string.launcher_action_back; break;
            case AccessibilityService.GLOBAL_ACTION_HOME: id = R.string.launcher_action_home; break;
            case AccessibilityService.GLOBAL_ACTION_RECENTS: id = R.string.launcher_action_recents; break;
            case AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS: id = R.string.launcher_action_notifications; break;
            case AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS: id = R.string.launcher_action_quick_settings; break;
            case AccessibilityService.GLOBAL_ACTION_POWER_DIALOG: id = R.string.launcher_action_power; break;
            case AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN: id = R.string.launcher_action_split_screen; break;
            case AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN: id = R.string.launcher_action_lock; break;
            case AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT: id = R.string.launcher_action_screenshot; break;
            // Codes not listed give "" rather than a generic label.
            default: return "";
        }
        return context.getString(id);
    }

    /**
     * Name of this app's drawable for a system-settings entry.
     */
    public static String getSettingsIconName(String action) {
        // Only the locale entry has its own drawable; every other settings action gets the generic
        // shortcut icon.
        if (Settings.ACTION_LOCALE_SETTINGS.equals(action)) {
            return "ic_locale";
        }
        return "ic_popup_system_shortcut";
    }

    /**
     * Name of this app's drawable for an accessibility action.
     */
    public static String getActionIconName(int code) {
        switch (code) {
            case AccessibilityService.GLOBAL_ACTION_BACK: return "ic_popup_up";
            case AccessibilityService.GLOBAL_ACTION_HOME: return "ic_popup_apps";
            case AccessibilityService.GLOBAL_ACTION_RECENTS: return "ic_recents";
            case AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS: return "ic_popup_info";
            case AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS: return "ic_popup_settings";
            case AccessibilityService.GLOBAL_ACTION_POWER_DIALOG:
            // The power dialog and the lock screen share one icon.
            case AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN: return "ic_popup_power";
            case AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN: return "ic_popup_tools";
            case AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT: return "ic_gallery";
            default: return "ic_popup_system_shortcut";
        }
    }

    /** Default icon of a system shortcut item (type 11), by its settings action. */
    public static String getSystemShortcutIconName(String systemShortcutType) {
        return getSettingsIconName(systemShortcutType);
    }

    /** Default icon of an accessibility action item (type 13), by its action code. */
    public static String getAccessibilityIconName(int accessibilityType) {
        return getActionIconName(accessibilityType);
    }

    /**
     * An intent that e-mail apps answer.
     */
    public static Intent getEmailIntent(Context context) {
        // A mailto: URI with no address leaves the recipient to the user; the context is not used.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    }

    // ---- themes ----

    /**
     * The built-in theme first, then each theme of R.array.themes that is installed.
     */
    public static List<ThemeItem> getInstalledThemes(Context context) {
        List<ThemeItem> themes = new ArrayList<>();
        ThemeItem def = new ThemeItem();
        def.name = context.getString(R.string.launcher_default_theme);
        def.packageName = "";
        themes.add(def);
        PackageManager manager = context.getPackageManager();
        TypedArray array = context.getResources().obtainTypedArray(R.array.themes);
        try {
            // R.array.themes is read in groups of three, with the name at i and the package at i +
            // 1; the third entry of each group is not read. Example: a length of 7 reads the
            // groups at 0 and 3 and stops at 6, because 7 < 7 is false.
            for (int i = 0; i + 1 < array.length(); i += 3) {
                CharSequence pkg = array.getText(i + 1);
                if (pkg == null) continue;
                try {
                    // Only installed theme packages are listed; NameNotFoundException skips the
                    // entry.
                    manager.getPackageInfo(pkg.toString(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                ThemeItem item = new ThemeItem();
                CharSequence name = array.getText(i);
                // A missing name falls back to the package name.
                item.name = name != null ? name.toString() : pkg.toString();
                item.packageName = pkg.toString();
                themes.add(item);
            }
        } finally {
            // The typed array is recycled even when a lookup throws.
            array.recycle();
        }
        return themes;
    }

    /**
     * Applies the stored "themePackage" and its colours: the ones saved in files/structure.json
     * when they belong to this theme (they hold the user's edits), else the theme's own. The wheel
     * draws with the colours named as WheelData's fields; one the theme lacks is the default.
     */
    public static void reloadTheme(Context context) {
        String pkg = SettingsStore.getInstance(context).getString("themePackage", "");
        // A null stored value is treated as the built-in theme.
        currentThemePackage = pkg == null ? "" : pkg;
        WheelData.getInstance(context).themePackage = currentThemePackage;
        ThemeColorData saved = ThemeWriter.load(context);
        // Saved colours are used only when they were saved for this theme; after a theme switch,
        // the new theme's own colours are loaded.
        if (saved != null && currentThemePackage.equals(saved.themePackage)) {
            WheelData.getInstance(context).themeColorData = saved;
        } else {
            loadThemeColors(context, currentThemePackage);
        }
        WheelData data = WheelData.getInstance(context);
        // With no colour data at all, an empty ThemeColorData is asked instead, with the defaults
        // given here.
        ThemeColorData colors = data.themeColorData != null ? data.themeColorData : new ThemeColorData();
        data.wheelTextColor = colors.getColor("wheelTextColor", 0xffffffff);
        data.wheelTextShadowColor = colors.getColor("wheelTextShadowColor", 0xff000000);
        data.popupTextColor = colors.getColor("popupTextColor", 0xff212121);
    }

    /**
     * Whether the theme package carries colour data (an asset "structure.json").
     */
    public static boolean hasThemeColors(Context context, String themePackage) {
        InputStream in = openThemeColors(context, themePackage);
        if (in == null) return false;
        try {
            in.close();
        } catch (Exception ignored) {
        }
        return true;
    }

    private static InputStream openThemeColors(Context context, String themePackage) {
        // The built-in theme, "", has no package to open.
        if (themePackage == null || themePackage.length() == 0) return null;
        try {
            // Any failure, such as a missing package or a missing asset, reads as no colour data.
            return context.createPackageContext(themePackage, 0).getAssets().open("structure.json");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the theme's assets/structure.json (ThemeWriter's format) into
     * WheelData.themeColorData; null when it has none or it cannot be read.
     */
    public static void loadThemeColors(Context context, String themePackage) {
        InputStream in = openThemeColors(context, themePackage);
        ThemeColorData data = null;
        if (in != null) {
            try {
                data = ThemeWriter.read(in);
                // Tagged with its package, the same field that reloadTheme compares on saved data.
                data.themePackage = themePackage;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed or missing read stores null, which clears the colours of the previous theme.
        WheelData.getInstance(context).themeColorData = data;
    }

    /**
     * A drawable by name from another package ("" = this app), or null.
     */
    public static Drawable getPackageDrawable(Context context, String drawableName, String packageName) {
        // A null or empty package falls back to this app's drawables by name.
        if (packageName == null || packageName.length() == 0) {
            return getDrawableByName(context, drawableName);
        }
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int id = res.getIdentifier(drawableName, "drawable", packageName);
            if (id == 0) return null;
            return res.getDrawable(id, null);
        } catch (Exception e) {
            // A missing package and a resource error both give null.
            return null;
        }
    }

    /** Called when the theme browser's pages are created; nothing in this program reads the state. */
    public static void setThemeSelectorOpen(Context context, boolean open) {
    }

    // ---- editor screens ----

    /**
     * Window set-up of the editor screens: with darkBars the status and navigation bars take the
     * screens' dark background colour.
     */
    public static void setupWindow(Activity activity, boolean darkBars) {
        // Bar colours need Lollipop; earlier releases keep their default bars.
        if (darkBars && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xFF212121);
            window.setNavigationBarColor(0xFF212121);
        }
    }

    // ---- wheel items ----

    /**
     * The items of folder folderId, taken from the loaded tree (or from the store when the tree
     * does not hold it); never null.
     */
    public static List<WrapperInfo> getFolderItems(Context context, List<WrapperInfo> items, long folderId) {
        if (items != null) {
            // findInTree searches the loaded tree; when items is null or the folder is not in it,
            // the store is read instead.
            WrapperInfo folder = WrapperInfoFactory.findInTree(items, folderId);
            if (folder != null) {
                return folder.getChildren();
            }
        }
        return WrapperInfoFactory.loadWrappers(context, folderId, false);
    }

    /**
     * Stores one item (all its columns, not its children).
     */
    public static void updateWrapper(Context context, WrapperInfo info) {
        IconEditor editor = new IconEditor(context);
        // Each call opens and closes its own editor.
        editor.open();
        editor.update(info);
        editor.close();
    }

    /**
     * Stores the whole tree: every item and every folder's items.
     */
    public static void updateWrappers(Context context, List<WrapperInfo> items) {
        if (items == null) return;
        IconEditor editor = new IconEditor(context);
        editor.open();
        storeTree(editor, items);
        editor.close();
    }

    private static void storeTree(IconEditor editor, List<WrapperInfo> items) {
        // Each list, including each folder's child list, is locked while it is written.
        synchronized (items) {
            for (WrapperInfo info : items) {
                editor.update(info);
                // Type 7 items hold children, which are written recursively after the item itself.
                if (info.getType() == 7) {
                    storeTree(editor, info.getChildren());
                }
            }
        }
    }
}
