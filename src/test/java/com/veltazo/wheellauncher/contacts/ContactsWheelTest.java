/*
 * Tests the contacts wheel and contact items against a fake contacts provider and fake apps. setUp
 * registers the provider under the contacts authority, resolve entries for dial, SMS, e-mail and
 * WhatsApp, and an installed WhatsApp package, then starts and shows the wheel. Tests drive the
 * wheel with clicks, touches held past the long-press timeout, and popup menu taps, and read the
 * result from the labels of the wheel's children. Background tasks run inline and the main looper
 * is idled after each step, so labels are current when asserted.
 */
package com.veltazo.wheellauncher.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.veltazo.wheellauncher.QueryProvider;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.popup.PopupItem;
import com.veltazo.wheellauncher.wrapper.BaseItemView;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The contacts wheel (default item at position 1) and a contact's apps, with contacts in a
 * contacts provider: [id, name, numbers..., e-mail].
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsWheelTest extends WheelTestSupport {

    /**
     * After the id and the name, values containing "@" are e-mails and the rest are phone numbers.
     * Empty strings are never returned, so Alice has one number and no e-mail.
     */
    private static final String[][] CONTACTS = {
            {"1", "bob stone", "111", "222", "bob@example.com"},
            {"2", "Alice Mary-Ann", "333", ""},
    };

    /**
     * "/contacts" yields one row per contact: [id, name, null]. Any other path is filtered by
     * args[0] as the contact id: a path ending in "phones" yields that contact's numbers, and any
     * other path yields its e-mails. Row width must equal the projection's length, or
     * MatrixCursor.addRow throws.
     */
    public static class ContactsProvider extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] c : CONTACTS) {
                if (uri.getPath().equals("/contacts")) {
                    cursor.addRow(new Object[]{c[0], c[1], null});
                } else if (c[0].equals(args[0])) {
                    boolean phones = uri.getPath().endsWith("phones");
                    for (int i = 2; i < c.length; i++) {
                        if (phones != c[i].contains("@") && !c[i].isEmpty()) cursor.addRow(new Object[]{c[i]});
                    }
                }
            }
            return cursor;
        }
    }

    private Application app;
    private AppService service;
    private WheelView wheel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered under the contacts authority so the launcher's queries of it reach this
        // provider.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContactsProvider());
        addApp(new Intent(Intent.ACTION_DIAL), "com.example.phone", "Phone");
        addApp(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), "com.example.sms", "SMS");
        addApp(LauncherUtils.getEmailIntent(app), "com.example.mail", "Mail");
        addApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"), "com.whatsapp", "WhatsApp");
        // Installed as a package as well as resolvable, so lookups by package find WhatsApp.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        service = startWheel(null);
        service.showWheel();
        wheel = service.wheelController.getWheelView();
    }

    /**
     * nonLocalizedLabel gives each app its label without resources. These labels are what labels()
     * compares.
     */
    private void addApp(Intent intent, String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < wheel.getChildCount(); i++) {
            labels.add(String.valueOf(((BaseItemView) wheel.getChildAt(i)).labelView.getText()));
        }
        return labels;
    }

    /** A finger held on the child past the long-press time, then lifted. */
    private void longPress(int child) {
        wheel.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 320, 470);
        View item = wheel.getChildAt(child);
        float x = (item.getLeft() + item.getRight()) / 2f, y = (item.getTop() + item.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void openContactsWheel() {
        // Child 1 of the top level is the contacts item; idling lets the contact list load and
        // draw.
        wheel.getChildAt(1).performClick();
        idle();
    }

    /**
     * Saves a contact item whose intent extras carry the contact's data. Clearing wrapperList
     * makes showTopLevel read the items again, and the tests then find the new item as child 3.
     */
    private long saveContactItem(String number, String email, boolean directDial) {
        Intent data = new Intent().putExtra("id", "9").putExtra("number", number).putExtra("email", email)
                .putExtra("directDial", directDial);
        IconEditor editor = new IconEditor(app);
        editor.open();
        long id = editor.save(9, 3, data.toUri(0), "ic_contact_bg", -2, null, "Carl");
        editor.close();
        WheelData.getInstance(app).wrapperList = null;
        service.wheelController.showTopLevel();
        return id;
    }

    /**
     * Contacts come sorted by name after a Quick search entry. Search matches starts of words:
     * "an" matches "Ann" after the hyphen, "ST" matches "stone" regardless of case, and "one"
     * matches nothing because it only occurs inside "stone".
     */
    @Test
    public void contactsItemShowsSortedContactsAndQuickSearchFiltersByWordStart() {
        openContactsWheel();
        assertEquals("[Quick search, Alice Mary-Ann, bob stone]", labels().toString());
        ContactItemView alice = (ContactItemView) wheel.getChildAt(1);
        assertEquals(View.VISIBLE, alice.letterView.getVisibility());
        assertEquals("A", alice.letterView.getText().toString());
        assertTrue(new File(app.getFilesDir(), ".contactBg/contact_bg_11.png").exists());
        assertTrue(new File(app.getFilesDir(), ".other/ic_quick_app.png").exists());

        wheel.getChildAt(0).performClick();
        // The search box is one of the overlay windows the Quick search entry adds.
        EditText search = null;
        for (View view : overlays(service)) {
            if (view instanceof EditText) search = (EditText) view;
        }
        search.setText("an");
        assertEquals("[Alice Mary-Ann]", labels().toString());
        search.setText("ST");
        assertEquals("[bob stone]", labels().toString());
        search.setText("one");
        assertEquals("[]", labels().toString());
        search.setText("");
        assertEquals(3, wheel.getChildCount());
    }

    /**
     * bob is child 2 and his first number is 111. The call is counted per contact id ("calls_1"),
     * and that id is stored as the last contact called.
     */
    @Test
    public void tapCallsTheFirstNumberAndRecordsTheCall() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        openContactsWheel();
        wheel.getChildAt(2).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:111", call.getData().toString());
        assertEquals(1, app.getSharedPreferences("call_stats", Context.MODE_PRIVATE).getInt("calls_1", 0));
        assertEquals("1", app.getSharedPreferences("call_stats", Context.MODE_PRIVATE).getString("lastCallContact", null));
    }

    /**
     * Without CALL_PHONE, a tap opens the app's details settings, starts no call, and marks the
     * wheel controller as interrupted.
     */
    @Test
    public void callWithoutPermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        openContactsWheel();
        wheel.getChildAt(1).performClick();
        // Only the settings page opens; no call is started.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(service.wheelController.interrupted);
    }

    @Test
    public void longPressShowsTheAppsOfEachNumberAndBackReturnsToTheContacts() {
        openContactsWheel();
        longPress(2);
        assertEquals("[Phone, SMS, Phone, SMS, WhatsApp, Mail]", labels().toString());

        wheel.getChildAt(2).performClick();
        assertEquals("tel:222", shadowOf(app).getNextStartedActivity().getData().toString());
        service.showWheel();
        openContactsWheel();
        longPress(2);
        wheel.getChildAt(4).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("smsto:111", chat.getData().toString());

        service.showWheel();
        openContactsWheel();
        longPress(2);
        wheel.getChildAt(5).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", mail.getComponent().getPackageName());
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        service.showWheel();
        openContactsWheel();
        // Alice has one number and no e-mail, so no Mail entry.
        longPress(1);
        assertEquals("[Phone, SMS, WhatsApp]", labels().toString());
        service.wheelController.back();
        assertEquals("[Quick search, Alice Mary-Ann, bob stone]", labels().toString());
    }

    @Test
    public void contactItemShowsItsAppsAndATapRunsThem() {
        // With an empty e-mail the item's apps stop at WhatsApp, and child 1 (SMS) sends to 555
        // through the SMS app.
        saveContactItem("555", "", false);
        wheel.getChildAt(3).performClick();
        idle();
        assertEquals("[Phone, SMS, WhatsApp]", labels().toString());
        wheel.getChildAt(1).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("sms:555", sms.getData().toString());
        assertEquals("com.example.sms", sms.getComponent().getPackageName());
    }

    @Test
    public void directDialContactItemCallsAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With directDial set, opening the item starts the call at once instead of listing apps.
        saveContactItem("555", "", true);
        wheel.getChildAt(3).performClick();
        idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getData().toString());
    }

    /** A long press on the contact's app i and a tap on the menu's entry of type, with a finger. */
    private void touchMenu(int i, int type) {
        press(wheel.getChildAt(i), ViewConfiguration.getLongPressTimeout() + 100);
        List<View> windows = overlays(service);
        ListView menu = windows.get(windows.size() - 1).findViewById(R.id.popup_menu_list);
        for (int row = 0; row < menu.getChildCount(); row++) {
            if (((PopupItem) menu.getItemAtPosition(row)).getType() == type) press(menu.getChildAt(row), 50);
        }
    }

    @Test
    public void removeHidesAContactAppOrTheMailEntryForGoodAndRestoreShowsThemAgain() {
        saveContactItem("555", "carl@example.com", false);
        press(wheel.getChildAt(3), 50);
        assertEquals("[Phone, SMS, WhatsApp, Mail]", labels().toString());
        // Type -3 hides the app. After SMS (child 1) goes, Mail moves to child 2, so the second
        // call hides Mail.
        touchMenu(1, -3);
        touchMenu(2, -3);
        assertEquals("[Phone, WhatsApp]", labels().toString());
        // Kept with the settings: a new process reads them back.
        ReflectionHelpers.setStaticField(WheelData.class, "instance", null);
        assertEquals("[com.example.sms, email]", WheelData.getInstance(app).removedContactApps.toString());
        // Type -28 on any remaining app brings back every hidden one.
        touchMenu(0, -28);
        assertEquals("[Phone, SMS, WhatsApp, Mail]", labels().toString());
    }
}
