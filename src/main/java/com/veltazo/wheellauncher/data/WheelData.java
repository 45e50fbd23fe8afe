/*
 * Holds one object per process with settings copied from SettingsStore, display values, and cached
 * lists for the wheel. getInstance builds it from the application context. The constructor reads
 * the display density and then calls load, which fills the mirrored settings, the restricted apps
 * from a file, and the hidden contact apps from a comma-separated setting. Fields are public and
 * mutable, so other classes update them directly. The shouldScan flags start true, so every list
 * counts as stale until something clears its flag.
 */
package com.veltazo.wheellauncher.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.ThemeItem;
import com.veltazo.wheellauncher.apps.PackageListJson;
import com.veltazo.wheellauncher.contacts.ContactAppItem;
import com.veltazo.wheellauncher.model.AppItem;
import com.veltazo.wheellauncher.theme.ThemeColorData;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The wheel's state in memory, one instance per process. Settings are mirrored from SettingsStore
 * when the instance is made and kept current by LauncherUtils.setPreference; the lists are caches
 * that the shouldScan flags mark stale.
 */
public class WheelData {

    /**
     * Assigned only inside the synchronized getInstance; the instance's own fields have no
     * locking.
     */
    private static WheelData instance;

    /** Values of the String setting "stickSide". */
    public final int STICK_LEFT = 0;
    /**
     * These are instance constants, not static, so they are read through an instance.
     */
    public final int STICK_RIGHT = 1;

    // Settings mirrored from SettingsStore
    public int stickSide = STICK_RIGHT;
    public int launchGesture = 0;
    public boolean tapEnabled = true;
    public boolean closedByUser = false;
    public boolean autoBackup = false;
    public String backupUri = "";
    public boolean showBadges = true;
    public boolean showDots = false;
    /**
     * load passes the current value as its default, so this stays in place when badgeColor is
     * unset.
     */
    public int badgeColor = 0xfff44336;
    public boolean iconCaching = false;
    public boolean hideInLandscape = false;
    public boolean shakeTrigger = false;
    public float shakeSensitivity = 0.5f;
    public String themePackage = "";
    public String iconPackApplied = "";
    /**
     * Defaults to null, while the other String settings default to "".
     */
    public String reminderType;
    /** The trigger's place on its side, "position": 0 (top) to 100 (bottom). */
    public int position = 50;

    // Look of the wheel
    public float density = 1f;
    public float angle = 30f;
    public float wheelScale = 1f;
    public float itemScale = 1f;
    public float iconTextSize = 12f;
    public int textLines = 1;
    public boolean hideLabels = false;
    public boolean fastScroll = false;
    public boolean infiniteScroll = false;
    public boolean movable = false;
    public int haptic = 0;
    public int wheelTextColor = 0xffffffff;
    public int wheelTextShadowColor = 0xff000000;
    public int popupTextColor = 0xff212121;
    public ThemeColorData themeColorData;
    public List<ThemeItem> themeList;

    // Caches
    public List<AppItem> appList;
    public int appSort = 0;
    public List<AppItem> iconPackList;
    public List<AppItem> shortcutAppList;
    public Map<String, String> iconList;
    public String[] launchers;
    public List<String> restrictedApps = new ArrayList<>();
    public List<ContactAppItem> contactAppsList;
    public List<String> removedContactApps = new ArrayList<>();
    public List<WrapperInfo> wrapperList;
    public List<WrapperInfo> gestureItemList;
    public long resumeID = -2;
    public boolean resetFolder = false;
    /** Active notifications by package, kept by NotificationBadgeService. */
    public Map<String, Integer> badgeCounts = new HashMap<>();
    /** The wheel items' loaded icons by item id, kept while "iconCaching" is on. */
    public Map<Long, Drawable> iconCache = new HashMap<>();

    /**
     * All four start true, so each cache is treated as stale until the code that fills it clears
     * the flag.
     */
    public boolean shouldScanLaunchers = true;
    public boolean shouldScanShortcuts = true;
    public boolean shouldScanIconPacks = true;
    public boolean shouldScanContactApps = true;

    /**
     * The application context this instance was built with; getInstance compares it by identity to
     * detect a new one.
     */
    private final Context appContext;

    private WheelData(Context context) {
        appContext = context;
        density = context.getResources().getDisplayMetrics().density;
        load(context);
    }

    /**
     * The instance of this process (made again only when the application context changes, as
     * between test runs).
     */
    public static synchronized WheelData getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: a different application context object always produces a new
        // instance.
        if (instance == null || instance.appContext != app) {
            instance = new WheelData(app);
        }
        return instance;
    }

    /**
     * Reads the mirrored settings, the restricted apps and the hidden contact apps from storage.
     */
    public void load(Context context) {
        SettingsStore store = SettingsStore.getInstance(context);
        // Stored as a String; the default "1" gives STICK_RIGHT.
        stickSide = stickSideOf(store.getString("stickSide", "1"));
        launchGesture = store.getInt("launchGesture", 0);
        tapEnabled = store.getBoolean("tapEnabled", true);
        // Read through its own store method rather than a key lookup.
        closedByUser = store.isClosedByUser();
        autoBackup = store.getBoolean("autoBackup", false);
        backupUri = store.getString("backupUri", "");
        showBadges = store.getBoolean("showBadges", true);
        showDots = store.getBoolean("showDots", false);
        badgeColor = store.getInt("badgeColor", badgeColor);
        iconCaching = store.getBoolean("iconCaching", false);
        hideInLandscape = store.getBoolean("hideInLandscape", false);
        shakeTrigger = store.getBoolean("shakeTrigger", false);
        shakeSensitivity = store.getFloat("shakeSensitivity", 0.5f);
        themePackage = store.getString("themePackage", "");
        iconPackApplied = store.getString("iconPackApplied", "");
        reminderType = store.getString("reminderType", null);
        position = store.getInt("position", 50);
        // A new list replaces the old one, so references held to the previous list do not see the
        // reload.
        restrictedApps = readRestrictedApps(context);
        // For example, "a,b" gives [a, b]; the copy into a new ArrayList makes the result
        // modifiable, since Arrays.asList is fixed-size.
        removedContactApps = new ArrayList<>(Arrays.asList(TextUtils.split(store.getString("removedContactApps", ""), ",")));
    }

    /**
     * Maps a "stickSide" setting value onto STICK_LEFT or STICK_RIGHT: "0" is left, anything else
     * right.
     */
    public int stickSideOf(String value) {
        // null also maps to right, because "0".equals(null) is false.
        return "0".equals(value) ? STICK_LEFT : STICK_RIGHT;
    }

    /**
     * Reads files/restricted_apps2.json, which SettingsActivity writes; empty when there is none.
     */
    public static List<String> readRestrictedApps(Context context) {
        File file = new File(context.getFilesDir(), "restricted_apps2.json");
        if (file.exists()) {
            try {
                return PackageListJson.readPackageNames(new FileInputStream(file));
            } catch (Exception e) {
                // A read or parse failure falls through to an empty list, the same result as a
                // missing file.
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }
}
