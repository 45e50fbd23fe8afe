/*
 * Checks that the wheel's trigger window hides while a restricted package is in front. The tests
 * feed window-state events to WheelAccessibilityService, write the restricted list the way the
 * settings screen does, and read the trigger view's visibility. setUp registers a home activity
 * before each test because every test has a new application. A second test writes the list file by
 * hand and checks that each entry's package is read whatever other keys it has.
 */
package com.veltazo.wheellauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.veltazo.wheellauncher.apps.PackageListJson;
import com.veltazo.wheellauncher.data.WheelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Restricted apps: the wheel's trigger hides while one of them is in front and comes back when it
 * leaves, through the accessibility service in blacklist mode or the usage-stats check.
 */
@RunWith(RobolectricTestRunner.class)
public class RestrictedAppsTest extends WheelTestSupport {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered again in every test, because the package manager of the previous application
        // is gone.
        addHomeApp(app);
    }

    /** A home app, which the tests also put in the restricted list. */
    public static void addHomeApp(Application app) {
        // The resolve info answers the MAIN plus HOME intent, which is how the package manager
        // reports a home screen; the main test lists this package as restricted and still expects
        // the trigger to show in it.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** What the settings' app list does on Continue: the file, then the reload broadcast. */
    public static void chooseInSettings(Application app, String... packages) throws Exception {
        // The file name is the one readRestrictedApps parses in the second test; calling with no
        // packages writes an empty list.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "restricted_apps2.json"))) {
            PackageListJson.writePackageNames(out, Arrays.asList(packages));
        }
        // The flag goes out through putBooleanNotify, and deliver runs the
        // ChangePreferenceIntentService that this starts, so the running services have reread the
        // list before the method returns.
        SettingsStore.getInstance(app).putBooleanNotify("reloadRestrictedApps", true, true);
        deliver(app);
    }

    private static View trigger(AppService service) {
        return overlays(service).get(0);
    }

    private static void windowOf(WheelAccessibilityService service, String packageName) {
        // A window-state change is how the service learns which package is in front; the idle lets
        // any visibility change it posts reach the trigger before the caller's assertion.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAccessibilityServiceHidesTheTriggerInARestrictedApp() throws Exception {
        AppService wheel = startWheel(null);
        // The wheel starts first and the accessibility service connects afterwards; the idle
        // completes the messages the connection sends.
        WheelAccessibilityService accessibility = service(WheelAccessibilityService.class, null).create().get();
        accessibility.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        // No restricted apps yet: the service stays out of blacklist mode.
        windowOf(accessibility, "com.example.game");
        assertEquals(View.VISIBLE, trigger(wheel).getVisibility());

        chooseInSettings(app, "com.example.game", "com.example.home");
        windowOf(accessibility, "com.example.game");
        assertEquals(View.GONE, trigger(wheel).getVisibility());
        // The home app is on the list, yet bringing it to the front makes the trigger visible
        // again.
        windowOf(accessibility, "com.example.home");
        assertEquals(View.VISIBLE, trigger(wheel).getVisibility());
        windowOf(accessibility, "com.example.game");
        // An event with no package name also makes the trigger visible, even right after the
        // restricted game.
        windowOf(accessibility, null);
        assertEquals(View.VISIBLE, trigger(wheel).getVisibility());

        // A service that connects later is told the mode by the running wheel.
        WheelAccessibilityService reconnected = service(WheelAccessibilityService.class, null).create().get();
        reconnected.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        windowOf(reconnected, "com.example.game");
        assertEquals(View.GONE, trigger(wheel).getVisibility());

        // With the list emptied blacklist mode ends and events change nothing.
        windowOf(reconnected, "com.example.other");
        // Calling with no packages writes an empty list.
        chooseInSettings(app);
        windowOf(reconnected, "com.example.game");
        assertEquals(View.VISIBLE, trigger(wheel).getVisibility());
    }

    @Test
    public void entriesWithOtherKeysKeepTheirPackage() throws Exception {
        // One entry has a label before its package and the other has an extra key; both must give
        // their package names in file order.
        Files.write(new File(app.getFilesDir(), "restricted_apps2.json").toPath(),
                "[{\"label\":\"Game\",\"packageName\":\"com.example.game\"},{\"packageName\":\"com.example.home\",\"v\":2}]".getBytes());
        assertEquals(Arrays.asList("com.example.game", "com.example.home"), WheelData.readRestrictedApps(app));
    }
}
