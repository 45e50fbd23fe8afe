/*
 * Robolectric tests of the extra settings screen. Each test opens the screen's fragment through
 * SettingsScreens and changes a badge, icon-caching, shake or boot option. It lets the change
 * travel with deliver, then checks the stored settings, WheelData and the items drawn by a running
 * wheel service. The badge tests first set notification access through the secure setting that
 * lists enabled listeners, since the badge dialog starts on a different option with and without
 * it. Helpers find the dialog's radio rows and the palette's swatches, and read wheel items only
 * after idling the main looper so that posted work has run.
 */
package com.veltazo.wheellauncher.activity;

import static com.veltazo.wheellauncher.activity.SettingsScreens.click;
import static com.veltazo.wheellauncher.activity.SettingsScreens.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.NotificationBadgeService;
import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.BaseItemView;
import com.veltazo.wheellauncher.wrapper.IconEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingsActivityTest extends WheelTestSupport {

    /**
     * Set fresh in setUp by SettingsScreens.setUp, so every test works against the same
     * application's settings and services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = SettingsScreens.setUp();
    }

    private static RadioButton radio(Dialog dialog, int row) {
        // Each badge row is a layout holding its own radio button under a shared id, so the row is
        // found first; a row without that child would throw a NullPointerException here.
        return dialog.findViewById(row).findViewById(R.id.radioButton);
    }

    /** The palette's colour swatches, in order. */
    private static List<View> colorItems(View view, List<View> found) {
        // Matched by simple class name because the swatch type is not referenced here; the walk is
        // depth first, so the list keeps the palette's order and get(2) is the third swatch.
        if (view.getClass().getSimpleName().equals("ColorItem")) found.add(view);
        // Leaves end the recursion because the instanceof check fails before any child is read.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            colorItems(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Access given or not to the listener that the manifest declares, as the system lists it. */
    private void setNotificationAccess(boolean given) {
        // Takes the first service in this package that answers the listener interface; with none
        // declared, get(0) throws and the test fails here.
        ServiceInfo listener = app.getPackageManager().queryIntentServices(new Intent(
                NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo;
        // Checks that the found service is the one the system binds as a listener, so the string
        // written next names a real listener.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listener.permission);
        // The flattened component name marks access as given; an empty value clears it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                given ? new ComponentName(listener.packageName, listener.name).flattenToString() : "");
    }

    private static BaseItemView item(AppService wheel, int i) {
        // Runs posted layout and bind work so the child read next reflects the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseItemView) wheel.wheelController.getWheelView().getChildAt(i);
    }

    /** The item once the wheel has closed and opened again. */
    private static BaseItemView reopened(AppService wheel, int i) {
        // Hiding then showing builds the items again, which lets the icon test compare drawables
        // across two showings.
        wheel.hideWheel();
        wheel.showWheel();
        return item(wheel, i);
    }

    @Test
    public void aChosenBadgeShowsTheAppsNotificationsOnTheWheel() {
        IconEditor editor = new IconEditor(app);
        editor.open();
        // Adds an app item for the package that later posts notifications; the badge assertions
        // read it as the wheel's child at index 3.
        editor.save(6, 3, new Intent().setPackage("com.example.a").toUri(0), null, -2, null, "a");
        editor.close();
        setNotificationAccess(true);
        AppService wheel = startWheel(null);
        // Clicking the badges row shows the dialog that the rest of the test drives.
        click(open(MoreSettingsActivity.class), "badges");
        Dialog dialog = ShadowDialog.getLatestDialog();
        wheel.showWheel();
        // Built through the support class's service helper so the listener has a shadow that can
        // hold active notifications.
        NotificationBadgeService listener = service(NotificationBadgeService.class, null).create().get();
        shadowOf(listener).addActiveNotification("com.example.a", 1, new Notification());
        // A group of two and its summary: three messages in all.
        for (int id = 2; id <= 4; id++) {
            // Ids 2 to 4 share group g and only id 4 is the summary; together with the plain id 1
            // that is four notifications, yet the expected badge is 3, so the summary is not
            // counted.
            shadowOf(listener).addActiveNotification("com.example.a", id,
                    new Notification.Builder(app, "chat").setGroup("g").setGroupSummary(id == 4).build());
        }
        // A single posted event is enough for the badge to cover every active notification, as the
        // next assertion expects.
        listener.onNotificationPosted(listener.getActiveNotifications()[3]);
        // Access given and nothing stored: count badges, in the first colour.
        assertEquals("3", item(wheel, 3).infoText.getText().toString());
        assertEquals(0xFFF44336, item(wheel, 3).infoText.getBackgroundTintList().getDefaultColor());
        // Count mode writes on the text view and keeps the dot image hidden.
        assertEquals(View.GONE, item(wheel, 3).infoBackground.getVisibility());

        // Switches to dots and then picks the third swatch; deliver carries both changes to the
        // wheel before it is read again.
        radio(dialog, R.id.badge_dot).performClick();
        colorItems(dialog.findViewById(R.id.palette), new ArrayList<>()).get(2).performClick();
        deliver(app);
        // Dot mode is the reverse of count mode: the image shows with the chosen tint and the
        // count text is hidden.
        assertEquals(View.VISIBLE, item(wheel, 3).infoBackground.getVisibility());
        assertEquals(0xFF4CAF50, item(wheel, 3).infoBackground.getImageTintList().getDefaultColor());
        assertEquals(View.GONE, item(wheel, 3).infoText.getVisibility());
        // The other items have no notifications.
        assertEquals(View.GONE, item(wheel, 0).infoBackground.getVisibility());

        // None hides the badge even though the notifications are still active.
        radio(dialog, R.id.badge_none).performClick();
        deliver(app);
        assertEquals(View.GONE, item(wheel, 3).infoBackground.getVisibility());
        radio(dialog, R.id.badge_count).performClick();
        // Clearing every notification and then signalling a removal leaves a count of zero, which
        // shows no text at all rather than a 0.
        listener.cancelAllNotifications();
        listener.onNotificationRemoved(null);
        deliver(app);
        assertEquals(View.GONE, item(wheel, 3).infoText.getVisibility());
    }

    @Test
    public void keptIconsComeBackUntilTheIconsChange() {
        AppService wheel = startWheel(null);
        MoreSettingsActivity.SettingsFragment more = open(MoreSettingsActivity.class);
        // Turns caching on; deliver lets WheelData see the change before the wheel is reopened.
        click(more, "iconCaching");
        deliver(app);
        Drawable icon = reopened(wheel, 0).iconView.getDrawable();
        // With caching on, a second showing returns the very same drawable object, which
        // assertSame checks by identity.
        assertSame(icon, reopened(wheel, 0).iconView.getDrawable());

        // An icon-update broadcast for this package replaces the kept icon without a reopen, and
        // the new drawable is then kept across the next showing.
        app.sendBroadcast(new Intent("settings.action.UPDATE_ICONS").putExtra("package", app.getPackageName()));
        Drawable updated = item(wheel, 0).iconView.getDrawable();
        assertNotSame(icon, updated);
        assertSame(updated, reopened(wheel, 0).iconView.getDrawable());
        // A set-icon broadcast for the package also replaces the kept drawable.
        app.sendBroadcast(new Intent("settings.action.SET_ICON").putExtra("package", app.getPackageName()));
        assertNotSame(updated, item(wheel, 0).iconView.getDrawable());

        // Off: loaded each time the wheel shows.
        click(more, "iconCaching");
        deliver(app);
        // Both reopenings run before the comparison, so with caching off the two fresh loads give
        // two different objects.
        assertNotSame(reopened(wheel, 0).iconView.getDrawable(), reopened(wheel, 0).iconView.getDrawable());
    }

    @Test
    public void switchesAndTheSensitivityReachTheWheel() {
        startWheel(null);
        MoreSettingsActivity.SettingsFragment more = open(MoreSettingsActivity.class);
        // The sensitivity bar starts disabled and is enabled once the shake trigger is switched
        // on.
        assertFalse(more.findPreference("shakeSensitivityInt").isEnabled());
        click(more, "iconCaching");
        click(more, "hideInLandscape");
        click(more, "shakeTrigger");
        click(more, "bootStart");
        assertTrue(more.findPreference("shakeSensitivityInt").isEnabled());
        ((SeekBarPreference) more.findPreference("shakeSensitivityInt")).callChangeListener(37);
        deliver(app);

        WheelData data = WheelData.getInstance(app);
        assertTrue(data.iconCaching && data.hideInLandscape && data.shakeTrigger);
        // The bar's hundredths are stored as a fraction.
        assertEquals(0.37f, SettingsStore.getInstance(app).getFloat("shakeSensitivity", 0f), 0.0001f);
        assertEquals(0.37f, data.shakeSensitivity, 0.0001f);
        // bootStart is read from the default shared preferences, not SettingsStore; with a default
        // of true, reading false shows the value was stored as false after the click.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bootStart", true));
        // A fresh screen turns the stored fraction back into 37 on the bar.
        assertEquals(37, ((SeekBarPreference) open(MoreSettingsActivity.class).findPreference("shakeSensitivityInt")).getValue());
    }

    @Test
    public void badgeOptionsExcludeEachOther() {
        setNotificationAccess(true);
        startWheel(null);
        click(open(MoreSettingsActivity.class), "badges");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Access given and nothing stored: count badges.
        assertTrue(radio(dialog, R.id.badge_count).isChecked());

        radio(dialog, R.id.badge_dot).performClick();
        deliver(app);
        assertTrue(radio(dialog, R.id.badge_dot).isChecked());
        // Exactly one of the three rows stays checked.
        assertFalse(radio(dialog, R.id.badge_count).isChecked() || radio(dialog, R.id.badge_none).isChecked());
        // Dots are kept as badges on plus the dot flag, so both are true.
        assertTrue(WheelData.getInstance(app).showBadges && WheelData.getInstance(app).showDots);

        colorItems(dialog.findViewById(R.id.palette), new ArrayList<>()).get(2).performClick();
        deliver(app);
        // The chosen swatch's colour is written both to the store and to WheelData.
        assertEquals(0xFF4CAF50, SettingsStore.getInstance(app).getInt("badgeColor", 0));
        assertEquals(0xFF4CAF50, WheelData.getInstance(app).badgeColor);

        radio(dialog, R.id.badge_none).performClick();
        deliver(app);
        assertFalse(radio(dialog, R.id.badge_count).isChecked() || radio(dialog, R.id.badge_dot).isChecked());
        // None turns badges off in WheelData.
        assertFalse(WheelData.getInstance(app).showBadges);
    }

    @Test
    public void badgesWithoutNotificationAccessAskForItAndApplyOnReturn() {
        // Without access the dialog opens on none.
        setNotificationAccess(false);
        MoreSettingsActivity.SettingsFragment more = open(MoreSettingsActivity.class);
        click(more, "badges");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(radio(dialog, R.id.badge_none).isChecked());

        // Choosing counts without access leaves none checked and nothing stored; instead it starts
        // the system's listener settings and an OverlayService intent with a window extra of 2.
        radio(dialog, R.id.badge_count).performClick();
        assertTrue(radio(dialog, R.id.badge_none).isChecked());
        // Read with a default of true, so false here means the value is stored as false.
        assertFalse(SettingsStore.getInstance(app).getBoolean("showBadges", true));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        Intent guide = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), guide.getComponent().getClassName());
        assertEquals(2, guide.getIntExtra("window", 0));

        setNotificationAccess(true);
        // A result handed to the fragment, as on coming back from the system screen with access
        // now given, applies the pending count choice: count checked and stored, dots off.
        more.onActivityResult(130, 0, null);
        assertTrue(radio(dialog, R.id.badge_count).isChecked());
        assertFalse(radio(dialog, R.id.badge_none).isChecked());
        assertTrue(SettingsStore.getInstance(app).getBoolean("showBadges", false));
        assertFalse(SettingsStore.getInstance(app).getBoolean("showDots", true));
    }
}
