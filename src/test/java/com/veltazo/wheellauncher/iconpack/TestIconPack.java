/*
 * Builds the icon pack APK used by both icon pack tests and installs it, along with plain apps,
 * into Robolectric's ShadowPackageManager. build writes the manifest, appfilter, drawable list,
 * optional shader and one colour drawable per name, then runs aapt over them. install needs that
 * APK so its Resources can be registered for the package name. installApp needs no APK, only an
 * icon colour and an intent filter. Tests call build then install, and the pack is then read
 * through the app's usual lookups.
 */
package com.veltazo.wheellauncher.iconpack;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small icon pack installed into Robolectric's package manager. A second APK cannot be linked
 * into this build, so the pack's sources are written here and packed with aapt (as the build packs
 * the app), and its Resources (an AssetManager over that APK) are registered in
 * ShadowPackageManager.resources, which getResourcesForApplication answers from. The pack then
 * reads as on a device: res/xml/appfilter (or assets/appfilter.xml), drawable, shader, drawables.
 * Drawables are plain colours: mapped red, calendar cal_N, back green, mask the left half, upon an
 * 8 dp square at the top left.
 */
final class TestIconPack {

    /**
     * Namespace declaration spliced into each root element that uses android: attributes.
     */
    static final String ANDROID = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";
    /**
     * ARGB colours of the mapped, back and upon drawables, which the tests compare pixels against.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

    private TestIconPack() {
    }

    /** The appfilter of the test pack: one item, one calendar, back, mask, upon, scale 0.5. */
    static String appfilter() {
        return "<resources>\n"
                + "<iconback img1=\"back\"/><iconmask img1=\"mask\"/><iconupon img1=\"upon\"/>\n"
                + "<scale factor=\"0.5\"/>\n"
                + "<item component=\"ComponentInfo{com.test.mapped/com.test.mapped.Main}\" drawable=\"mapped\"/>\n"
                + "<calendar component=\"ComponentInfo{com.test.calendar/com.test.calendar.Main}\" prefix=\"cal_\"/>\n"
                + "</resources>";
    }

    /**
     * Writes and packs the pack; with inAssets its appfilter is assets/appfilter.xml instead of
     * res/xml/appfilter.xml; shader is the res/xml/shader body, or null for none.
     */
    static File build(File dir, String packageName, boolean inAssets, String shader) throws Exception {
        // Each package gets its own source folder under dir, so several packs can be built in one
        // temporary folder.
        File src = new File(dir, packageName);
        write(new File(src, "AndroidManifest.xml"), "<manifest " + ANDROID + " package=\"" + packageName + "\"/>");
        write(new File(src, inAssets ? "assets/appfilter.xml" : "res/xml/appfilter.xml"), appfilter());
        // mapped appears twice; IconPackTest expects it once in getIconNames.
        write(new File(src, "res/xml/drawable.xml"), "<resources><item drawable=\"mapped\"/><item drawable=\"back\"/>"
                + "<item drawable=\"mapped\"/></resources>");
        if (shader != null) write(new File(src, "res/xml/shader.xml"), shader);
        shape(src, "mapped", RED, "");
        shape(src, "back", GREEN, "");
        // On a 48dp icon, a 24dp right inset leaves the mask x 0 to 24, and 40dp right and bottom
        // insets leave upon an 8dp square at the origin.
        shape(src, "mask", 0xFF000000, " android:right=\"24dp\"");
        shape(src, "upon", WHITE, " android:right=\"40dp\" android:bottom=\"40dp\"");
        // One drawable per possible day, 1 to 31, so cal_ plus today's day always resolves; each
        // is black with the day as its blue channel.
        for (int day = 1; day <= 31; day++) {
            shape(src, "cal_" + day, 0xFF000000 | day, "");
        }
        // Created in every case so the -A argument always names an existing directory.
        new File(src, "assets").mkdirs();
        File apk = new File(dir, packageName + ".apk");
        // -I links against the framework resources at that path so android: attributes resolve,
        // and -f overwrites an APK left by an earlier build.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(src, "AndroidManifest.xml").getPath(),
                "-S", new File(src, "res").getPath(), "-A", new File(src, "assets").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall aapt; errors
        // are merged into it for the exception message.
        String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IOException("aapt: " + out);
        return apk;
    }

    /**
     * Installs the pack as an app with a MAIN activity of category com.anddoes.launcher.THEME,
     * which the settings' icon pack dialog lists.
     */
    static void install(Context context, String packageName, File apk) {
        // The picker row shows this label, and sourceDir points the app at the built APK.
        ActivityInfo activity = activity(packageName, "Main");
        activity.nonLocalizedLabel = "Test Pack";
        activity.applicationInfo.sourceDir = activity.applicationInfo.publicSourceDir = apk.getPath();
        installApp(context, activity, new IntentFilter(Intent.ACTION_MAIN), "com.anddoes.launcher.THEME");

        // The pack's Resources read the APK through their own AssetManager, using the app's
        // display metrics and configuration so dp sizes resolve as in the app.
        // ShadowPackageManager.resources answers getResourcesForApplication for this package name.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Resources own = context.getResources();
        ShadowPackageManager.resources.put(packageName, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }

    /** Installs an app whose activity answers the action and category, its own icon the given colour. */
    static ComponentName installApp(Context context, String packageName, int iconColor, String action, String category) {
        ActivityInfo activity = activity(packageName, "Main");
        // Activity and application share one icon resource id, and addDrawableResolution answers
        // that id for this package with a ColorDrawable of the given colour.
        activity.icon = activity.applicationInfo.icon = 0x7f010001;
        shadowOf(context.getPackageManager()).addDrawableResolution(packageName, activity.icon, new ColorDrawable(iconColor));
        installApp(context, activity, new IntentFilter(action), category);
        return new ComponentName(packageName, activity.name);
    }

    /**
     * Builds an exported activity named <package>.<name> with a fresh ApplicationInfo of the same
     * package.
     */
    private static ActivityInfo activity(String packageName, String name) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + "." + name;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        activity.exported = true;
        return activity;
    }

    /**
     * Installs the package, adds its activity, and registers the filter with the category added in
     * place, so intent queries for that action and category resolve to this activity.
     */
    private static void installApp(Context context, ActivityInfo activity, IntentFilter filter, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.packageName;
        info.applicationInfo = activity.applicationInfo;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(new ComponentName(activity.packageName, activity.name), filter);
    }

    /**
     * Writes res/drawable/<name>.xml as a layer-list with one solid item carrying the inset
     * attributes; the colour is formatted as #AARRGGBB, so RED becomes #FFFF0000.
     */
    private static void shape(File src, String name, int color, String inset) throws IOException {
        write(new File(src, "res/drawable/" + name + ".xml"), "<layer-list " + ANDROID + "><item" + inset + ">"
                + "<shape><solid android:color=\"" + String.format("#%08X", color) + "\"/></shape></item></layer-list>");
    }

    /**
     * Creates the parent folders and prefixes the UTF-8 XML declaration, so the bodies passed in,
     * the shader included, need none.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
    }
}
