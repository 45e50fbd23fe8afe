/*
 * Drives the wheel's editing popup from a running AppService. Long presses on wheel children open
 * the item menu, and picks on its entries, found by type, open tick lists or fields; OK then
 * writes the changes to WheelData and the wheel. Two launcher apps, Alpha and Beta, are installed
 * with install times 300 and 100. AsyncTasks run inline so that loaded lists are ready as soon as
 * a pick returns, except in the one test that queues them. Some helpers call performLongClick or
 * performItemClick directly, while touchMenu, touchRow and press send touches, to check what a
 * finger can reach. Local HttpServers on free ports serve the pages for the website entry.
 */
package com.veltazo.wheellauncher.popup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelActivity;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WheelView;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Editing the wheel from its item menu: adding apps and other items, the item's own entries. */
@RunWith(RobolectricTestRunner.class)
public class WheelPopupHostTest extends WheelTestSupport {

    private static final int MENU = R.id.popup_menu_list;
    private Application app;
    private AppService service;
    private WheelPopupHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With AsyncTask work run on the calling thread, each pick or tick leaves its list already
        // loaded.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        addApp("com.example.alpha", "Alpha", 300);
        addApp("com.example.beta", "Beta", 100);
        service = startWheel(null);
        service.showWheel();
        // The popup host is taken from the wheel controller only after showWheel.
        host = service.wheelController.popupHost;
    }

    /**
     * The install times set the order under the last-installed-first sort: Alpha (300) is listed
     * above Beta (100), and Gamma (200), added later in one test, falls between them.
     */
    private void addApp(String pkg, String label, long installed) {
        addApp(pkg, label, installed, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Installs the package with its install time and registers a row for the given intent, so a
     * query for that intent resolves to the activity pkg + ".Main". The intent decides which list
     * shows the app: launcher apps, shortcut makers (ACTION_CREATE_SHORTCUT) or the theme
     * category.
     */
    private void addApp(String pkg, String label, long installed, Intent intent) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = installed;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.nonLocalizedLabel = label;
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolve);
    }

    private WheelView wheel() {
        return service.wheelController.getWheelView();
    }

    private List<WrapperInfo> top() {
        return WheelData.getInstance(app).wrapperList;
    }

    /** The editing overlay: the last window, above the trigger and the wheel. */
    private View panel() {
        List<View> windows = overlays(service);
        return windows.get(windows.size() - 1);
    }

    private ListView list(int id) {
        return panel().findViewById(id);
    }

    /**
     * Reads each row's PopupItem type, so tests find entries by type rather than by a position
     * that changes with the menu.
     */
    private List<Integer> types(int listId) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list(listId).getAdapter().getCount(); i++) {
            types.add(((PopupItem) list(listId).getAdapter().getItem(i)).getType());
        }
        return types;
    }

    private void pick(int item, int type) {
        pick(item, MENU, type);
    }

    private void pick(int item, int listId, int type) {
        // A negative item skips the long press and picks from the list already open, as in
        // pick(-1, -33) right after a menu.
        if (item >= 0) wheel().getChildAt(item).performLongClick();
        list(listId).performItemClick(null, types(listId).indexOf(type), 0);
        // Idling delivers the posted UI updates before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the row with its real view from getView and returns its index, so callers can compare
     * row order; each call clicks again, so calling it twice ticks twice.
     */
    private int tick(String label) {
        ListView list = list(R.id.popup_item_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppEntry) list.getAdapter().getItem(i)).label.equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private void ok() {
        panel().findViewById(R.id.popup_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Opening an item hides the wheel (the icon-pack test checks this), so it is shown again
        // to let the next pick find wheel children; getNextStartedActivity removes the intent it
        // returns.
        service.showWheel();
        return shadowOf(app).getNextStartedActivity();
    }

    /** A long press on wheel item i and a tap on the menu's entry of type, with a finger. */
    private void touchMenu(int item, int type) {
        // Held 100 ms past the long-press timeout, the touch counts as a long press and opens the
        // menu.
        press(wheel().getChildAt(item), ViewConfiguration.getLongPressTimeout() + 100);
        ListView menu = list(MENU);
        int row = types(MENU).indexOf(type);
        // The finger scrolls a row below the shown ones into view first.
        if (row > menu.getLastVisiblePosition()) menu.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        // Child views exist only for visible rows and are indexed from the first visible one; for
        // example, row 12 with first visible position 9 is child 3.
        press(menu.getChildAt(row - menu.getFirstVisiblePosition()), 50);
    }

    /** A tap on the shown row of the loaded list with this label. */
    private void touchRow(String label) {
        ListView list = list(R.id.popup_item_list);
        int i = 0;
        while (!((AppEntry) list.getItemAtPosition(i)).label.equals(label)) i++;
        // As in touchMenu, the index is made relative to the first visible row.
        press(list.getChildAt(i - list.getFirstVisiblePosition()), 50);
    }

    private String label(int item) {
        return top().get(item).getLabel();
    }

    @Test
    public void addEntryAddsTheTickedAppsUpToTheFreeEditionsLimit() {
        IconEditor editor = new IconEditor(app);
        editor.open();
        ComponentName alpha = new ComponentName("com.example.alpha", "com.example.alpha.Main");
        // The wheel starts with three items. One Alpha item and 15 more saves bring it to 19,
        // which Beta then fills to the limit of 20.
        editor.save(6, 3, Intent.makeMainActivity(alpha).toUri(0), null, -2, null, "Alpha");
        for (int i = 0; i < 15; i++) editor.save(16, 4, "", "ic_file_manager", -2, null, "F");
        editor.close();
        // The saves went straight through IconEditor, so the host reloads the top list (-2) to see
        // them.
        host.reload(-2);

        pick(0, -4);
        View ok = panel().findViewById(R.id.popup_ok);
        // OK stays disabled until a row is ticked.
        assertFalse(ok.isEnabled());
        // The -33 entry sets appSort to 1, which lists the apps last installed first.
        pick(-1, -33);
        assertEquals(1, WheelData.getInstance(app).appSort);
        ListView list = list(R.id.popup_item_list);
        // Last installed first; the app already on the wheel is dimmed.
        int beta = tick("Beta");
        assertTrue(tick("Alpha") < beta);
        // This second tick on Alpha is refused like the first, so Alpha never joins the ticked
        // set; its row is dimmed to 0.4 because Alpha is already on the wheel, while Beta stays at
        // 1.
        assertEquals(0.4f, list.getAdapter().getView(tick("Alpha"), null, list).findViewById(R.id.item_description).getAlpha(), 0f);
        assertEquals(1f, list.getAdapter().getView(beta, null, list).findViewById(R.id.item_description).getAlpha(), 0f);
        // 19 items and Beta make 20; Alpha would be the 21st.
        assertEquals(app.getString(R.string.max_wrappers), ShadowToast.getTextOfLatestToast());
        assertTrue(ok.isEnabled());
        ok();

        // After OK only two overlays remain, so the editing panel has closed.
        assertEquals(2, overlays(service).size());
        assertEquals(20, wheel().getChildCount());
        assertEquals("Beta", label(1));
        // The added item launches the activity registered for Beta and is stored as an app, not a
        // shortcut.
        assertEquals("com.example.beta.Main", top().get(1).getIntent().getComponent().getClassName());
        assertFalse(top().get(1).isShortcut());
    }

    @Test
    public void atTheFreeEditionsLimitEveryAddEntryIsRefused() {
        IconEditor editor = new IconEditor(app);
        editor.open();
        // With the three starting items, 17 saves reach the limit of 20.
        for (int i = 0; i < 17; i++) editor.save(16, 3, "", "ic_file_manager", -2, null, "F");
        editor.close();
        host.reload(-2);
        // Shortcut, folder, contacts, file manager, website, contact slot, direct dial: each tells why.
        int toasts = 0;
        // Each entry must add exactly one toast, so every one of them refuses, not just the first.
        for (int type : new int[]{-8, 7, 15, 16, -41, -16, -37}) {
            pick(0, type);
            assertEquals(++toasts, ShadowToast.shownToastCount());
        }
        assertEquals(app.getString(R.string.max_wrappers), ShadowToast.getTextOfLatestToast());
        // The list on disk stays at 20, and no picker activity was started.
        assertEquals(20, WrapperInfoFactory.loadWrappers(app, -2, false).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherItemsComeFromTheirListsAndOpen() throws Exception {
        // Type 7 adds a folder right after the pressed item 0, so it lands at index 1; clicking it
        // then shows its empty contents.
        pick(0, 7);
        long folder = top().get(1).getId();
        wheel().getChildAt(1).performClick();
        // A long press on the empty folder opens the menu and leaves the wheel open.
        wheel().layout(0, 0, 320, 470);
        long t = SystemClock.uptimeMillis();
        wheel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        wheel().dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(service.isWheelShown());
        pick(-1, -27);
        tick(app.getString(R.string.launcher_setting_wifi));
        ok();
        // showItemMenu(-1) reopens the menu with no item under the finger, which is the same state
        // as the long press on empty space.
        host.showItemMenu(-1);
        pick(-1, -35);
        tick(app.getString(R.string.launcher_action_home));
        ok();
        assertEquals(2, wheel().getChildCount());
        // Both ticked items went into the folder, so its own list, not the top list, holds the
        // action at index 1.
        WrapperInfo action = WrapperInfoFactory.loadWrappers(app, folder, false).get(1);
        assertEquals(2, action.getIntent().getIntExtra("accessibilityType", 0));
        wheel().getChildAt(0).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        // Without the accessibility service the action sends the user to turn it on.
        service.wheelController.openItem(action);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());

        // A website takes its page's title and icon, and opens the address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // An icon the page holds itself: no address to download, so the letter icon.
            exchange.getResponseBody().write("<title>Example Page</title><link rel=\"icon\" href=\"data:,\">".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The item added from item 2 lands right after it, at index 3. With AsyncTask work inline,
        // the page is fetched during ok(), so the server can stop right after.
        pick(2, -41);
        ((TextView) panel().findViewById(R.id.popup_url)).setText(url.substring(7));
        ok();
        server.stop(0);
        assertEquals("Example Page", label(3));
        assertEquals(WrapperInfo.SOURCE_FINAL, top().get(3).getIconSource());
        wheel().getChildAt(3).performClick();
        assertEquals(url, started().getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWebsiteWhoseIconOrPageCannotBeFetchedGetsTheLetterIcon() throws Exception {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /i.png serves the red PNG, /a serves a page whose icon links to it, and any other path
        // serves a page whose icon is a data: reference.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(path.equals("/i.png") ? png.toByteArray()
                    : ("<link rel=\"icon\" href=\"" + (path.equals("/a") ? "/i.png" : "data:,") + "\">").getBytes());
            exchange.close();
        });
        server.start();
        String site = "127.0.0.1:" + server.getAddress().getPort();
        // A red icon; then a page whose icon is no address to download; then a mistyped address.
        for (String url : new String[]{site + "/a", site + "/b", "my site"}) {
            touchMenu(2, -41);
            ((TextView) panel().findViewById(R.id.popup_url)).setText(url);
            press(panel().findViewById(R.id.popup_ok), 50);
            assertEquals("http://" + url, label(3));
            Bitmap icon = BitmapFactory.decodeFile(top().get(3).getIconFile(app).getPath());
            assertEquals(url, url.endsWith("a"), icon.getPixel(4, 4) == Color.RED);
        }
        server.stop(0);
    }

    @Test
    public void itemMenuRemovesMovesAndStartsTheEditors() {
        String apps = label(0);
        wheel().getChildAt(0).performLongClick();
        // Item 0 offers -10 but not -9, while item 2 starts with -3, -9, -11. Using -10 on item 0
        // moves the first item to index 1, and -9 on item 2 then swaps it below, to index 2.
        assertEquals(Arrays.asList(-3, -10, -11, -17, -4, -8, 7, 15, 16, -27, -35, -41, -16, -37), types(MENU));
        assertEquals(Arrays.asList(-12, -17, -6, -5), types(R.id.popup_settings_list));
        pick(-1, -10);
        assertEquals(apps, label(1));
        wheel().getChildAt(2).performLongClick();
        assertEquals(Arrays.asList(-3, -9, -11), types(MENU).subList(0, 3));
        pick(-1, -9);
        assertEquals(apps, label(2));

        long files = top().get(1).getId();
        pick(1, -17);
        assertEquals(files, started().getLongExtra("id", 0));
        // The same type -17 from the settings list opens the editor for the top list (-2) instead
        // of for the pressed item.
        pick(1, R.id.popup_settings_list, -17);
        assertEquals(-2L, started().getLongExtra("id", 0));
        pick(1, -37);
        Intent intent = started();
        assertTrue(intent.getComponent().getClassName().endsWith("ContactListActivity"));
        assertEquals(2, intent.getIntExtra("pos", 0));
        assertEquals(-2L, intent.getLongExtra("resumeID", 0));
        assertTrue(intent.getBooleanExtra("directDialNew", false));
        // The theme category makes Pack appear in the -11 list, and ticking it opens
        // IconBrowserActivity for its package.
        addApp("com.example.pack", "Pack", 0, new Intent(Intent.ACTION_MAIN).addCategory("com.anddoes.launcher.THEME"));
        pick(1, -11);
        tick("Pack");
        intent = started();
        assertTrue(intent.getComponent().getClassName().endsWith("IconBrowserActivity"));
        assertEquals("com.example.pack", intent.getStringExtra("packageName"));
        pick(1, -11);
        tick(app.getString(R.string.select_from_gallery));
        intent = started();
        assertTrue(intent.getComponent().getClassName().endsWith("IconGalleryActivity"));
        assertEquals(files, intent.getLongExtra("id", 0));
        assertEquals(16, intent.getIntExtra("type", 0));

        // Removing item 1 also deletes its stored record, so findById returns null.
        pick(1, -3);
        assertEquals(2, wheel().getChildCount());
        assertNull(WrapperInfoFactory.findById(app, files));
    }

    @Test
    public void getIconPacksOpensTheStoresSearchOrSaysNoAppCanOpenIt() {
        touchMenu(1, -11);
        touchRow(app.getString(R.string.download_market));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=icon+pack", store.getDataString());
        assertFalse(service.isWheelShown());
        service.showWheel();
        // checkActivities(true) makes Robolectric refuse to start an intent that no activity
        // resolves, so the second tap has to fall back to the toast.
        shadowOf(app).checkActivities(true);
        touchMenu(1, -11);
        touchRow(app.getString(R.string.download_market));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_browser_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutEntryAsksTheChosenMakerAndTheShortcutOpensFromTheWheel() {
        addApp("com.example.maker", "Maker", 0, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        touchMenu(0, -8);
        touchRow("Maker");
        // Picking the maker opens WheelActivity, which asks the maker's activity for a result. The
        // reply carries the shortcut's intent, name and bitmap in the legacy shortcut extras.
        Activity entry = Robolectric.buildActivity(WheelActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent ask = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName("com.example.maker", "com.example.maker.Main"), ask.getComponent());
        Intent doc = new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/1"));
        shadowOf(entry).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, doc)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Doc")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        assertEquals("Doc", label(1));
        assertTrue(top().get(1).isShortcut());
        assertEquals(WrapperInfo.SOURCE_FINAL, top().get(1).getIconSource());
        press(wheel().getChildAt(1), 50);
        assertEquals(doc.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aSortLoadingInTheBackgroundLeavesTheShownListWhole() {
        touchMenu(0, -4);
        addApp("com.example.gamma", "Gamma", 200);
        List<Runnable> work = new ArrayList<>();
        // From here AsyncTask work is only queued. Running the queued runnable does the loading
        // off the main looper, but its result waits on that looper, which stays un-idled until
        // after the drag below.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        press(list(MENU).getChildAt(types(MENU).indexOf(-33)), 50);
        work.get(0).run();
        // Before the new list is handed over, a frame lays the shown one out and a finger drags it.
        ListView list = list(R.id.popup_item_list);
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        long t = SystemClock.uptimeMillis();
        // A drag from y 130 to 0 scrolls the old list before the idle hands over the re-sorted
        // one, which must still include Gamma.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 130, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        touchRow("Gamma");
        press(panel().findViewById(R.id.popup_ok), 50);
        assertEquals("Gamma", label(1));
    }

    @Test
    public void aTickListLeavesItsOkOnTheScreenForAFingerToTap() {
        touchMenu(0, -4);
        // A finger on the row's name ticks it.
        touchRow("Beta");
        View ok = panel().findViewById(R.id.popup_ok);
        int[] at = new int[2];
        ok.getLocationInWindow(at);
        // The bottom edge of OK must lie within the display height, or a finger could not reach
        // it.
        assertTrue(at[1] + ok.getHeight() <= app.getResources().getDisplayMetrics().heightPixels);
        press(ok, 80);
        assertEquals("Beta", label(1));
    }
}
