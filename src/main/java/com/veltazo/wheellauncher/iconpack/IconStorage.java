/*
 * Builds the icon files in the background and updates WheelData.iconList. doInBackground writes
 * the built-in icons and picks the components for the mode. It builds each bitmap through
 * IconPack, saves it with saveBitmap and collects a map from ComponentName.toString() to file
 * name. onPostExecute then merges that map into WheelData on the main thread, so iconList is
 * changed only there. setDelay, setItemId and setCallback take effect only when called before
 * execute, because doInBackground and onPostExecute read the fields later.
 */
package com.veltazo.wheellauncher.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the app icons, with the given pack or (pack null) from the apps' own icons, into
 * files/.thumbs/<name>.png and records them in WheelData.iconList (ComponentName.toString() to
 * name). Modes: 1 rebuilds every icon and reports progress through the ICON_SAVE_PROGRESS
 * broadcasts; 3 builds only the icons that have no file yet; 4 only writes the built-in toggle
 * and audio icons again; 5 rebuilds the icon of one wheel item (setItemId). Every mode first writes
 * any missing toggle and audio icon to files/.toggles and files/.audio. The callback runs on the
 * main thread once the icon list is updated.
 */
public class IconStorage extends AsyncTask<Void, Void, Map<String, String>> {

    /**
     * Both broadcasts carry this app's package under "package"; ACTION_PROGRESS also carries a
     * fraction from 0 to 1 under "progress".
     */
    public static final String ACTION_PROGRESS = "veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS";
    public static final String ACTION_PROGRESS_DISMISS = "veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS_DISMISS";

    /** Built-in toggle icons: drawables of this app, saved as files/.toggles/<name>.png. */
    public static final String[] TOGGLE_ICONS = {"toggle_wifi", "toggle_bluetooth", "toggle_data",
            "toggle_flashlight", "toggle_rotation", "toggle_sound", "toggle_airplane", "toggle_location"};

    /** Built-in music icons: drawables of this app, saved as files/.audio/<name>.png. */
    public static final String[] AUDIO_ICONS = {"audio_previous", "audio_play", "audio_pause", "audio_next"};

    public interface Callback {
        void onComplete();
    }

    private final Context context;
    private final IconPack iconPack;
    private final int mode;
    private long delay = 0;
    /**
     * -1 until setItemId is called; only mode 5 reads it.
     */
    private long itemId = -1;
    private Callback callback;

    public IconStorage(Context context, IconPack iconPack, int mode) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.iconPack = iconPack;
        this.mode = mode;
    }

    /** Milliseconds to wait before the work starts. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /** The wheel item whose icon mode 5 rebuilds. */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted wait gives null, which onPostExecute takes as nothing built:
                // iconList stays as it was, but mode 1 still sends the dismiss broadcast and the
                // callback still runs.
                return null;
            }
        }
        // 48 dp in pixels: density 2.0 gives 96 and density 1.5 gives 72; any fraction is
        // truncated.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);

        // The built-in icons are written in every mode, but only mode 4 overwrites files that
        // already exist.
        saveDefaultIcons(new File(context.getFilesDir(), ".toggles"), TOGGLE_ICONS, size, mode == 4);
        saveDefaultIcons(new File(context.getFilesDir(), ".audio"), AUDIO_ICONS, size, mode == 4);

        Map<String, String> built = new HashMap<>();
        // Mode 4 gives an empty map, so iconList is left unchanged.
        if (mode == 4) return built;

        PackageManager pm = context.getPackageManager();
        Map<ComponentName, ActivityInfo> components = new LinkedHashMap<>();
        if (mode == 5) {
            WrapperInfo info = WrapperInfoFactory.findById(context, itemId);
            // Mode 5 handles only items whose intent names a component; for any other item nothing
            // is built and iconList stays.
            if (info == null || info.getIntent() == null || info.getIntent().getComponent() == null) {
                return built;
            }
            ComponentName component = info.getIntent().getComponent();
            try {
                components.put(component, pm.getActivityInfo(component, 0));
            } catch (PackageManager.NameNotFoundException e) {
                return built;
            }
        } else {
            components = getIconComponents(pm);
        }

        File thumbsDir = new File(context.getFilesDir(), ".thumbs");
        thumbsDir.mkdirs();
        int count = 0;
        for (Map.Entry<ComponentName, ActivityInfo> entry : components.entrySet()) {
            // Cancelling stops between apps; a cancelled AsyncTask hands its result to onCancelled
            // instead of onPostExecute, so partial results are not merged.
            if (isCancelled()) break;
            ComponentName component = entry.getKey();
            String name = LauncherUtils.getIconFileName(component);
            // Mode 3 skips building when the PNG already exists but still records it, so existing
            // icons keep their entries.
            if (mode != 3 || !new File(thumbsDir, name + ".png").exists()) {
                try {
                    Drawable appIcon = entry.getValue().loadIcon(pm);
                    // Without a pack, the app's own icon is only resized.
                    Bitmap bitmap = iconPack != null ? iconPack.buildIcon(component, appIcon, size)
                            : IconPack.toBitmap(appIcon, size);
                    saveBitmap(thumbsDir, bitmap, name);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            built.put(component.toString(), name);
            count++;
            if (mode == 1) {
                Intent progress = new Intent(ACTION_PROGRESS);
                progress.putExtra("package", context.getPackageName());
                // Example: the 3rd of 60 components reports 0.05.
                progress.putExtra("progress", count / (float) components.size());
                context.sendBroadcast(progress);
            }
        }
        return built;
    }

    @Override
    protected void onPostExecute(Map<String, String> built) {
        if (built != null) {
            WheelData data = WheelData.getInstance(context);
            if (data.iconList == null) {
                data.iconList = new HashMap<>();
            }
            if (mode == 1) {
                // Mode 1 replaces the whole list, so apps that are gone lose their entries; the
                // other modes only add or overwrite entries.
                data.iconList.clear();
            }
            data.iconList.putAll(built);
        }
        // The dismiss broadcast goes out even when the build was interrupted, so the progress
        // display always closes.
        if (mode == 1) {
            Intent dismiss = new Intent(ACTION_PROGRESS_DISMISS);
            dismiss.putExtra("package", context.getPackageName());
            context.sendBroadcast(dismiss);
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * The activities whose icons are built: the launchable apps, and the phone and messaging apps
     * that the contact screens offer (ContactAppsLoader's dial and "sms:" intents), which
     * ContactAdapter looks up in WheelData.iconList.
     */
    public static Map<ComponentName, ActivityInfo> getIconComponents(PackageManager pm) {
        Map<ComponentName, ActivityInfo> components = new LinkedHashMap<>();
        // The queries run in the order launcher, dial, sms. The LinkedHashMap keeps the order in
        // which activities were first seen and merges an activity found by more than one query
        // into one entry.
        addComponents(pm, components, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        addComponents(pm, components, new Intent(Intent.ACTION_DIAL));
        addComponents(pm, components, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
        return components;
    }

    private static void addComponents(PackageManager pm, Map<ComponentName, ActivityInfo> components, Intent intent) {
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            if (info.activityInfo == null) continue;
            components.put(new ComponentName(info.activityInfo.packageName, info.activityInfo.name), info.activityInfo);
        }
    }

    /**
     * Writes this app's drawable of each name as <dir>/<name>.png; an existing file is kept unless
     * overwrite is set.
     */
    private void saveDefaultIcons(File dir, String[] names, int size, boolean overwrite) {
        dir.mkdirs();
        for (String name : names) {
            // A file already present is kept unless overwrite is set.
            if (!overwrite && new File(dir, name + ".png").exists()) continue;
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            // A name that this app has no drawable for is skipped.
            if (id == 0) continue;
            try {
                Drawable drawable = context.getResources().getDrawable(id, null);
                saveBitmap(dir, IconPack.toBitmap(drawable, size), name);
            } catch (Exception e) {
                // A failure on one icon does not stop the others.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as <dir>/<name>.png.
     */
    public static void saveBitmap(File dir, Bitmap bitmap, String name) {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write failure only prints the stack trace; the caller is not told.
            e.printStackTrace();
        }
    }

    public static void deleteFile(File dir, String fileName) {
        new File(dir, fileName).delete();
    }

    /**
     * Deletes every file in the directory; the directory itself stays.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory is missing or is not a directory, and then
        // nothing is deleted.
        if (files == null) return;
        for (File file : files) {
            // Subdirectories and their contents are left in place.
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
