package com.veltazo.wheellauncher.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WheelView;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Editing the wheel from its item menu: adding apps and other items, and the item's own entries.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelPopupHostTest {

    private Application app;
    private AppService service;
    private WheelPopupHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        addApp("com.example.alpha", "Alpha", 300);
        addApp("com.example.beta", "Beta", 100);
        WheelData.getInstance(app).wrapperList = null;
        WheelData.getInstance(app).appSort = 0;
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1).get();
        service.showWheel();
        host = service.wheelActivity.popupHost;
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private void addApp(String pkg, String label, long installed) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        info.firstInstallTime = installed;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.nonLocalizedLabel = label;
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    private WheelView wheel() {
        return service.wheelActivity.getWheelView();
    }

    private ListView list(int id) {
        return host.getPanel().findViewById(id);
    }

    /** Taps the menu entry of this type. */
    private void pick(int listId, int type) {
        ListView list = list(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PopupItem) list.getAdapter().getItem(i)).getType() == type) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + type);
    }

    /** Taps the row of the loaded list whose label starts with label. */
    private void tick(String label) {
        ListView list = list(R.id.popup_item_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((AppEntry) adapter.getItem(i)).label.startsWith(label)) {
                list.performItemClick(adapter.getView(i, null, list), i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private String labelAt(int position) {
        return ((TextView) wheel().getChildAt(position).findViewById(R.id.wheel_item_label)).getText().toString();
    }

    private void ok() {
        host.getPanel().findViewById(R.id.popup_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addEntryAddsTheTickedAppsAfterThePressedItem() {
        wheel().getChildAt(0).performLongClick();
        pick(R.id.popup_menu_list, -4);
        assertFalse(host.getPanel().findViewById(R.id.popup_ok).isEnabled());
        tick("Beta");
        assertTrue(host.getPanel().findViewById(R.id.popup_ok).isEnabled());
        ok();

        assertNull(host.getPanel());
        assertEquals(4, wheel().getChildCount());
        WrapperInfo added = WheelData.getInstance(app).wrapperList.get(1);
        assertEquals(6, added.getType());
        assertEquals("Beta", added.getLabel());
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), added.getIntent().getComponent());
        assertFalse(added.isShortcut());
    }

    @Test
    public void appsOnTheWheelAreDimmedAndTheFreeEditionStopsAtTwentyItems() {
        IconEditor editor = new IconEditor(app);
        editor.open();
        editor.save(6, 3, Intent.makeMainActivity(new ComponentName("com.example.alpha", "com.example.alpha.Main")).toUri(0),
                null, -2, null, "Alpha");
        for (int i = 0; i < 15; i++) editor.save(16, 4, new Intent().toUri(0), "ic_file_manager", -2, null, "F" + i);
        editor.close();
        WheelData.getInstance(app).wrapperList = null;
        service.wheelActivity.showTopLevel();
        assertEquals(19, wheel().getChildCount());

        wheel().getChildAt(0).performLongClick();
        pick(R.id.popup_menu_list, -4);
        ListView list = list(R.id.popup_item_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppEntry entry = (AppEntry) list.getAdapter().getItem(i);
            float alpha = list.getAdapter().getView(i, null, list).findViewById(R.id.item_description).getAlpha();
            assertEquals(entry.label, entry.label.equals("Alpha") ? 0.4f : 1f, alpha, 0.01f);
        }
        tick("Alpha");
        tick("Beta");
        assertEquals(app.getString(R.string.max_wrappers), ShadowToast.getTextOfLatestToast());
        int ticked = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppEntry) list.getAdapter().getItem(i)).isHidden()) ticked++;
        }
        assertEquals(1, ticked);
    }

    @Test
    public void sortEntriesSetTheAppSortAndReorderTheList() {
        wheel().getChildAt(0).performLongClick();
        pick(R.id.popup_menu_list, -4);
        pick(R.id.popup_menu_list, -33);
        assertEquals(1, WheelData.getInstance(app).appSort);
        ListAdapter adapter = list(R.id.popup_item_list).getAdapter();
        int alpha = -1, beta = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String label = ((AppEntry) adapter.getItem(i)).label;
            if (label.equals("Alpha")) alpha = i;
            if (label.equals("Beta")) beta = i;
        }
        // Last installed first: Alpha (300) before Beta (100).
        assertTrue(alpha >= 0 && alpha < beta);
        pick(R.id.popup_menu_list, -32);
        assertEquals(0, WheelData.getInstance(app).appSort);
    }

    @Test
    public void otherItemsComeFromTheirListsAndOpen() throws Exception {
        // Empty space: a folder at the end, then inside it a settings screen and an action.
        wheel().getChildAt(0).performLongClick();
        pick(R.id.popup_menu_list, 7);
        assertEquals(4, wheel().getChildCount());
        WrapperInfo folder = WheelData.getInstance(app).wrapperList.get(1);
        assertEquals(7, folder.getType());
        wheel().getChildAt(1).performClick();
        assertEquals(0, wheel().getChildCount());

        // A long press on empty space opens the menu without closing the wheel.
        wheel().layout(0, 0, 320, 470);
        long t = SystemClock.uptimeMillis();
        wheel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        wheel().dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(service.isWheelShown());
        pick(R.id.popup_menu_list, -27);
        tick(app.getString(R.string.launcher_setting_wifi));
        ok();
        host.showItemMenu(-1);
        pick(R.id.popup_menu_list, -35);
        tick(app.getString(R.string.launcher_action_home));
        ok();
        // The wheel still shows the folder, with both items in it.
        assertEquals(2, wheel().getChildCount());
        List<WrapperInfo> children = WrapperInfoFactory.loadWrappers(app, folder.getId(), false);
        assertEquals(11, children.get(0).getType());
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, children.get(0).getIntent().getAction());
        assertEquals(13, children.get(1).getType());
        assertEquals(2, children.get(1).getIntent().getIntExtra("accessibilityType", 0));

        wheel().getChildAt(0).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Without the accessibility service the action sends the user to turn it on.
        service.showWheel();
        service.wheelActivity.openItem(children.get(1));
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The contacts wheel and the file manager.
        service.showWheel();
        wheel().getChildAt(2).performLongClick();
        pick(R.id.popup_menu_list, 15);
        wheel().getChildAt(2).performLongClick();
        pick(R.id.popup_menu_list, 16);
        assertEquals(16, WheelData.getInstance(app).wrapperList.get(3).getType());
        assertEquals(15, WheelData.getInstance(app).wrapperList.get(4).getType());

        // A website: its page's title and icon.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><head><title>Example Page</title></head></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "127.0.0.1:" + server.getAddress().getPort() + "/";
            host.showItemMenu(-1);
            pick(R.id.popup_menu_list, -41);
            ((TextView) host.getPanel().findViewById(R.id.popup_url)).setText(url);
            ok();
        } finally {
            server.stop(0);
        }
        List<WrapperInfo> top = WheelData.getInstance(app).wrapperList;
        WrapperInfo site = top.get(top.size() - 1);
        assertEquals("Example Page", site.getLabel());
        assertEquals(WrapperInfo.SOURCE_FINAL, site.getIconSource());
        site = WrapperInfoFactory.findById(app, site.getId());
        wheel().getChildAt(top.size() - 1).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://" + "127.0.0.1:" + server.getAddress().getPort() + "/", opened.getDataString());
    }

    @Test
    public void itemMenuRemovesMovesAndStartsTheEditors() {
        // Top level: Apps, Contacts, Files.
        wheel().getChildAt(0).performLongClick();
        assertFalse(hasEntry(-9));
        pick(R.id.popup_menu_list, -10);
        assertEquals(app.getString(R.string.launcher_item_contacts), labelAt(0));
        assertEquals(app.getString(R.string.launcher_item_apps), labelAt(1));
        wheel().getChildAt(2).performLongClick();
        assertFalse(hasEntry(-10));
        pick(R.id.popup_menu_list, -9);
        assertEquals(app.getString(R.string.launcher_item_files), labelAt(1));
        assertEquals(app.getString(R.string.launcher_item_apps), labelAt(2));

        WrapperInfo files = WheelData.getInstance(app).wrapperList.get(1);
        wheel().getChildAt(1).performLongClick();
        pick(R.id.popup_menu_list, -17);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.veltazo.wheellauncher.activity.GestureActivity", started.getComponent().getClassName());
        assertEquals(files.getId(), started.getLongExtra("id", 0));
        assertFalse(service.isWheelShown());

        service.showWheel();
        wheel().getChildAt(1).performLongClick();
        pick(R.id.popup_settings_list, -17);
        assertEquals(-2L, shadowOf(app).getNextStartedActivity().getLongExtra("id", 0));

        service.showWheel();
        wheel().getChildAt(1).performLongClick();
        pick(R.id.popup_menu_list, -16);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.veltazo.wheellauncher.activity.ContactListActivity", started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("pos", 0));
        assertEquals(-2L, started.getLongExtra("resumeID", 0));
        assertFalse(started.getBooleanExtra("directDialNew", true));

        service.showWheel();
        wheel().getChildAt(1).performLongClick();
        pick(R.id.popup_menu_list, -11);
        tick(app.getString(R.string.select_from_gallery));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.veltazo.wheellauncher.activity.IconGalleryActivity", started.getComponent().getClassName());
        assertEquals(files.getId(), started.getLongExtra("id", 0));
        assertEquals(16, started.getIntExtra("type", 0));

        service.showWheel();
        wheel().getChildAt(1).performLongClick();
        pick(R.id.popup_settings_list, -6);
        assertEquals("com.veltazo.wheellauncher.activity.SettingsActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        service.showWheel();
        wheel().getChildAt(1).performLongClick();
        pick(R.id.popup_menu_list, -3);
        assertEquals(2, wheel().getChildCount());
        assertEquals(null, WrapperInfoFactory.findById(app, files.getId()));
    }

    private boolean hasEntry(int type) {
        ListAdapter adapter = list(R.id.popup_menu_list).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((PopupItem) adapter.getItem(i)).getType() == type) return true;
        }
        return false;
    }
}
