/*
 * Holds one wheel item as a mutable record matching a WrapperDatabase row, plus the in-memory
 * children list that WrapperInfoFactory fills for folders. The intent is kept as a URI string and
 * parsed afresh on each getIntent call. getLabel, isShortcut, getPackageName and loadIcon all work
 * from that parsed intent. Label and icon resolution fall back in steps: stored values first, then
 * files under the app's files directory, then what the PackageManager reports for the activity the
 * intent resolves to.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.data.WheelData;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * One wheel item ("wrapper"), as stored by WrapperDatabase. Types: 4 app drawer, 6 app or
 * shortcut, 7 folder, 8 recent apps, 9 contact, 10 toggles, 11 system shortcut, 12 music,
 * 13 accessibility action, 15 all contacts, 16 file manager.
 */
public class WrapperInfo {

    /** Icon source of an item whose icon is the file files/.database/&lt;id&gt;.png. */
    public static final String SOURCE_FINAL = "final_icon";
    /** Icon source of an item drawn with its default icon name. */
    public static final String SOURCE_DEFAULT = "default";

    private long id;
    /**
     * -2 marks the top level, matching the column default.
     */
    private long parentId = -2;
    private int position;
    private int type;
    private String intentUri;
    private String label = "";
    private String iconName;
    private String iconSource = SOURCE_DEFAULT;
    /**
     * 0 means no gesture.
     */
    private int gesture;
    private boolean directDial;
    private boolean iconChanged;
    /**
     * Starts empty, and setChildren turns null into a new empty list, so this list is never null.
     */
    private List<WrapperInfo> children = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIntentUri() {
        return intentUri;
    }

    public void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    /**
     * The item's intent, never null (an empty intent when none is stored or it cannot be parsed).
     */
    public Intent getIntent() {
        if (intentUri != null) {
            try {
                // A new Intent is built on each call, so changes made to it are kept only if
                // passed back through setIntent.
                return Intent.parseUri(intentUri, 0);
            } catch (URISyntaxException e) {
                // A malformed stored URI is logged and treated like no intent at all.
                e.printStackTrace();
            }
        }
        return new Intent();
    }

    public void setIntent(Intent intent) {
        // toUri(0) pairs with the parseUri(…, 0) in getIntent; null clears the stored intent.
        intentUri = intent == null ? null : intent.toUri(0);
    }

    /**
     * The stored label; for an app without one, the label of the activity its intent resolves to.
     */
    public String getLabel(Context context) {
        // Only an app item with an empty label asks the PackageManager; every other item returns
        // its stored label as it is.
        if ((label == null || label.length() == 0) && type == 6) {
            try {
                PackageManager manager = context.getPackageManager();
                // Resolves the parsed intent with no flags; null when nothing handles it, in which
                // case the empty stored label is returned.
                ResolveInfo info = manager.resolveActivity(getIntent(), 0);
                if (info != null) {
                    return info.loadLabel(manager).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return label == null ? "" : label;
    }

    public String getLabel() {
        // No lookup here; toValues uses this form so that only the label the user stored is saved.
        return label == null ? "" : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getIconSource() {
        // Null reads as empty, which never equals SOURCE_FINAL.
        return iconSource == null ? "" : iconSource;
    }

    public void setIconSource(String iconSource) {
        this.iconSource = iconSource;
    }

    public int getGesture() {
        return gesture;
    }

    public void setGesture(int gesture) {
        this.gesture = gesture;
    }

    public boolean isDirectDial() {
        return directDial;
    }

    public void setDirectDial(boolean directDial) {
        this.directDial = directDial;
    }

    public void setIconChanged(boolean iconChanged) {
        this.iconChanged = iconChanged;
    }

    public List<WrapperInfo> getChildren() {
        return children;
    }

    public void setChildren(List<WrapperInfo> children) {
        this.children = children == null ? new ArrayList<WrapperInfo>() : children;
    }

    /**
     * A type 6 item whose intent is not an app's launcher entry (MAIN/LAUNCHER), such as one made
     * by a shortcut provider.
     */
    public boolean isShortcut() {
        if (type != 6) {
            return false;
        }
        Intent intent = getIntent();
        // For example, a drawer entry with ACTION_MAIN and CATEGORY_LAUNCHER gives false, while an
        // ACTION_VIEW intent with only a package, as the tests store, gives true.
        return !(Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The package the item's intent opens, or null.
     */
    public String getPackageName() {
        Intent intent = getIntent();
        // An explicit component's package wins over one set by setPackage; with neither, the
        // result is null.
        ComponentName component = intent.getComponent();
        if (component != null) {
            return component.getPackageName();
        }
        return intent.getPackage();
    }

    /** files/.database/&lt;id&gt;.png, the item's own icon. */
    public File getIconFile(Context context) {
        // Derived from the id alone; whether the file exists is checked by the caller.
        return new File(new File(context.getFilesDir(), ".database"), id + ".png");
    }

    /**
     * The icon to draw: the item's own icon file when its source is "final_icon" (or the file
     * exists without an icon name); for an app its files/.thumbs icon named through
     * WheelData.iconList, else the app's own icon; else the drawable named by the icon name.
     * May return null.
     */
    public Drawable loadIcon(Context context) {
        File own = getIconFile(context);
        // The own file wins when the source says so or when there is no icon name, but only if the
        // file exists; otherwise the steps below run.
        if ((SOURCE_FINAL.equals(iconSource) || iconName == null) && own.exists()) {
            return new BitmapDrawable(context.getResources(), own.getPath());
        }
        // Icon names in ComponentName's text form are mapped through WheelData.iconList to a
        // thumbnail name; the thumbnail is used only when the map has an entry and its file
        // exists.
        if (iconName != null && iconName.startsWith("ComponentInfo{")) {
            if (WheelData.getInstance(context).iconList != null) {
                String thumb = WheelData.getInstance(context).iconList.get(iconName);
                File file = new File(new File(context.getFilesDir(), ".thumbs"), thumb + ".png");
                if (thumb != null && file.exists()) {
                    return new BitmapDrawable(context.getResources(), file.getPath());
                }
            }
        }
        // For an app, reaching here means the activity's own icon or null; the named-drawable step
        // below is never tried for type 6.
        if (type == 6) {
            try {
                PackageManager manager = context.getPackageManager();
                ResolveInfo info = manager.resolveActivity(getIntent(), 0);
                if (info != null) {
                    return info.loadIcon(manager);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        if (iconName != null) {
            // For other types the icon name is a drawable name, such as the seeded "ic_apps".
            return LauncherUtils.getDrawableByName(context, iconName);
        }
        return null;
    }
}
