/*
 * Builds the rows of a popup list of launch targets (apps, shortcut creators, settings screens,
 * numbered actions, contact actions, icon packs and themes) and hands a ready adapter to a
 * PopupListener. Each public load method sets pickMode and queues a LoadItemsTask with an intent
 * and a category code. In the background the task calls the matching fill or load method, which
 * rebuilds the shared items list and replaces the adapter field; onPostExecute then passes that
 * adapter to onLoaded on the UI thread. PopupItemAdapter draws rows, picking icons from cached
 * thumbnails, drawable resources or PackageManager, and turns checkbox ticks into bounded
 * selections.
 */
package com.veltazo.wheellauncher.popup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.model.AppItem;
import com.veltazo.wheellauncher.utils.ContactUtils;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPopupManager {
    /**
     * Context behind every lookup here: PackageManager, strings, toasts, the files directory and
     * the WheelData singleton.
     */
    private AppService service;
    /**
     * Working list shared by every fill method. Each one creates it on first use or clears it in
     * place and refills it. addContactActions and expandPackages only append, so they must run
     * after that clear.
     */
    private List<AppEntry> items;
    /**
     * Replaced by each fill method and passed unchanged to onLoaded. A task whose category matches
     * no branch leaves it as it was, which is null if no load has finished yet.
     */
    private PopupItemAdapter adapter = null;
    private PopupListener listener;
    /**
     * When false, app rows whose package is in disabledPackages are drawn faded. Each
     * LoadItemsTask run resets it to true, and only category 0 sets it false. That path runs
     * fillAppItems, so disabledPackages is filled whenever dimming is on.
     */
    private boolean dimmingOff = true;
    /**
     * Set by each public load method before the task is queued, and read by loadActivities when
     * the task actually runs. Only loadGallery sets it true. Because it is read at run time, a
     * later load call can change it before an earlier queued task gets to it.
     */
    private boolean pickMode;
    /**
     * Cached at construction and used by the contact, launcher-activity and icon-loading code. The
     * other methods fetch a fresh one from service.
     */
    private PackageManager packageManager;
    /**
     * Raised by loadIconPacks when the full edition finds no icon packs. onPostExecute shows a
     * toast for it and lowers it again.
     */
    private boolean showIconPackError;
    /**
     * Packages that already have wrappers, refreshed by fillAppItems and checked in getView only
     * while dimming is on.
     */
    private List<String> disabledPackages;

    public AppPopupManager(AppService service) {
        this.service = service;
        packageManager = service.getPackageManager();
    }

    /**
     * Recolours the drawable in place with the popup text color and returns the same object.
     * SRC_IN keeps the drawable's alpha shape and replaces its colours, so a black vector icon
     * becomes a solid silhouette in that color.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable) {
        drawable.setColorFilter(WheelData.getInstance(context).popupTextColor,
                PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Category 2 goes through loadActivities with pickMode false, so the dial handlers themselves
     * become the rows.
     */
    public void loadDialer() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        pickMode = false;
        new LoadItemsTask().execute(intent, 2);
    }

    public void loadShortcuts() {
        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        pickMode = false;
        new LoadItemsTask().execute(mainIntent, 1);
    }

    /**
     * Runs on the task thread. The resolved list is cached on WheelData and rescanned only when
     * nothing is cached or shouldScanShortcuts is raised. The flag is lowered afterwards, so later
     * popups reuse the sorted list until something raises it again.
     */
    public void loadShortcutItems(Intent intent) {
        PackageManager manager = service.getPackageManager();

        if (WheelData.getInstance(service).shortcutAppList == null
                || WheelData.getInstance(service).shouldScanShortcuts) {

            List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
            // Sorting happens before caching, so the cached list keeps display-name order for
            // every later reuse.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

            WheelData.getInstance(service).shortcutAppList = AppItem.fromResolveInfos(manager, apps);
            WheelData.getInstance(service).shouldScanShortcuts = false;
        }

        if (items == null) items = new ArrayList<>();
        else items.clear();

        items.addAll(toPopupItems(WheelData.getInstance(service).shortcutAppList));

        // Shortcut rows are plain launch targets, so no checkboxes are shown.
        adapter = new PopupItemAdapter(manager, items);
        adapter.loadIconNames(0);
        adapter.setSelectable(false);
    }

    /**
     * Settings rows need no intent; category 7 alone selects fillSettingsItems.
     */
    public void loadSettings() {
        pickMode = false;
        new LoadItemsTask().execute(null, 7);
    }

    /**
     * Each row is keyed by a Settings action string, and its label comes from
     * LauncherUtils.getSettingsLabel for that key. loadIconNames(7) later derives the icon name
     * from the same key. Rows are selectable, so several screens can be ticked at once.
     */
    public void fillSettingsItems() {
        PackageManager manager = service.getPackageManager();

        if (items == null) items = new ArrayList<>();
        else items.clear();

        items.add(new AppEntry(Settings.ACTION_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_APPLICATION_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_APPLICATION_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_DATE_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_DATE_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_LOCALE_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_LOCALE_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_SECURITY_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_SECURITY_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_DISPLAY_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_DISPLAY_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_SOUND_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_SOUND_SETTINGS)));

        // SDK-gated rows appear only where the platform defines the action. On API 21, for
        // example, print (19), dream (18) and home (21) are added, but battery saver (22),
        // fingerprint enrolment (28) and notification listener (22) further down are not.
        if (Build.VERSION.SDK_INT >= 19) {
            items.add(new AppEntry(Settings.ACTION_PRINT_SETTINGS,
                    LauncherUtils.getSettingsLabel(service, Settings.ACTION_PRINT_SETTINGS)));
        }
        if (Build.VERSION.SDK_INT >= 18) {
            items.add(new AppEntry(Settings.ACTION_DREAM_SETTINGS,
                    LauncherUtils.getSettingsLabel(service, Settings.ACTION_DREAM_SETTINGS)));
        }
        if (Build.VERSION.SDK_INT >= 21) {
            items.add(new AppEntry(Settings.ACTION_HOME_SETTINGS,
                    LauncherUtils.getSettingsLabel(service, Settings.ACTION_HOME_SETTINGS)));
        }

        items.add(new AppEntry(Settings.ACTION_ADD_ACCOUNT,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_ADD_ACCOUNT)));
        items.add(new AppEntry(Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_AIRPLANE_MODE_SETTINGS)));

        items.add(new AppEntry(Settings.ACTION_WIRELESS_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_WIRELESS_SETTINGS)));
        // This key is not a platform Settings action, yet it goes through the same label and icon
        // lookups as the others.
        items.add(new AppEntry("settings.MOBILE_DATA",
                LauncherUtils.getSettingsLabel(service, "settings.MOBILE_DATA")));
        items.add(new AppEntry(Settings.ACTION_WIFI_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_WIFI_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_BLUETOOTH_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_BLUETOOTH_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_NFC_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_NFC_SETTINGS)));

        items.add(new AppEntry(Settings.ACTION_INPUT_METHOD_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_INPUT_METHOD_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_INTERNAL_STORAGE_SETTINGS)));
        items.add(new AppEntry(Settings.ACTION_MEMORY_CARD_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_MEMORY_CARD_SETTINGS)));

        if (Build.VERSION.SDK_INT >= 22) {
            items.add(new AppEntry(Settings.ACTION_BATTERY_SAVER_SETTINGS,
                    LauncherUtils.getSettingsLabel(service, Settings.ACTION_BATTERY_SAVER_SETTINGS)));
        }
        if (Build.VERSION.SDK_INT >= 28) {
            items.add(new AppEntry(Settings.ACTION_FINGERPRINT_ENROLL,
                    LauncherUtils.getSettingsLabel(service, Settings.ACTION_FINGERPRINT_ENROLL)));
        }
        if (Build.VERSION.SDK_INT >= 22) {
            items.add(new AppEntry(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                    LauncherUtils.getSettingsLabel(service, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        }

        items.add(new AppEntry(Settings.ACTION_PRIVACY_SETTINGS,
                LauncherUtils.getSettingsLabel(service, Settings.ACTION_PRIVACY_SETTINGS)));

        // The constructor already computed category-0 icon names. This call replaces them with
        // names looked up by settings key.
        adapter = new PopupItemAdapter(manager, items);
        adapter.loadIconNames(7);
        adapter.setSelectable(true);
    }

    /**
     * Both notify methods are invoked from the checkbox handler and do nothing while no listener
     * is set.
     */
    public void notifyNoneSelected() {
        if (listener != null) listener.onNoneSelected();
    }

    public void notifySomeSelected() {
        if (listener != null) listener.onSomeSelected();
    }

    /**
     * Empties the working list and the adapter's row list. ArrayAdapter.clear by default also
     * notifies observers, so a bound list shows zero rows. Checkboxes are switched off in case the
     * same adapter is drawn again.
     */
    public void clearItems() {
        PackageManager manager = service.getPackageManager();

        if (items == null) items = new ArrayList<>();
        else items.clear();

        if (adapter != null) {
            adapter.setSelectable(false);
            adapter.clear();
        }
    }

    /**
     * Wraps each AppItem in an AppEntry, in the same order. A null list gives an empty result
     * rather than an exception.
     */
    public List<AppEntry> toPopupItems(List<AppItem> items) {
        List<AppEntry> popupItems = new ArrayList<>();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                AppItem item = items.get(i);

                popupItems.add(new AppEntry(item));
            }
        }

        return popupItems;
    }

    /**
     * Compares against a single package name. overLimit treats that name and one other as the
     * large edition.
     */
    protected boolean isFullVersion() {
        String packageName = service.getPackageName();
        return packageName.equals("com.mobiroo.n.c2inc.wheellauncherfull");
    }

    /**
     * Whether adding count items to the wrappers already there passes the edition's limit; if so
     * the user is told. For example, with 15 existing wrappers and six more in the smaller
     * edition, 15 + 6 = 21 > 20. The larger limit applies to two package names.
     */
    public boolean overLimit(int count) {
        int limit;
        if (service.getPackageName().equals("com.veltazo.wheellauncherfull") ||
                service.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
            limit = 200;
        } else {
            limit = 20;
        }

        // Counts wrappers already stored in WheelData plus the requested number. The toast appears
        // on every call that goes over, including each checkbox tick that gets undone.
        if (WheelData.getInstance(service).wrapperList.size() + count > limit) {
            String toastText = service.getString(R.string.max_wrappers);
            Toast.makeText(service, toastText, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * onLoaded and the selection callbacks are simply dropped while this is null, so set it before
     * queuing a load to receive the result.
     */
    public void setPopupListener(PopupListener listener) {
        this.listener = listener;
    }

    public void loadActions() {
        pickMode = false;
        new LoadItemsTask().execute(null, 8);
    }

    /**
     * Rows are built from numeric action codes, each labelled by LauncherUtils.getActionLabel.
     * Codes 3, 2, 1 and 4 are always listed in that order. Then come the gated ones: 8 and 9 from
     * API 28, 7 from 24, 6 from 21 and 5 from 17. loadIconNames(8) picks icons from each entry's
     * position, and rows are selectable.
     */
    public void fillActions() {
        PackageManager manager = service.getPackageManager();

        if (items == null) items = new ArrayList<>();
        else items.clear();

        items.add(new AppEntry(3,
                LauncherUtils.getActionLabel(service, 3)));
        items.add(new AppEntry(2,
                LauncherUtils.getActionLabel(service, 2)));
        items.add(new AppEntry(1,
                LauncherUtils.getActionLabel(service, 1)));

        items.add(new AppEntry(4,
                LauncherUtils.getActionLabel(service, 4)));

        if (Build.VERSION.SDK_INT >= 28) {
            items.add(new AppEntry(8,
                    LauncherUtils.getActionLabel(service, 8)));
            items.add(new AppEntry(9,
                    LauncherUtils.getActionLabel(service, 9)));
        }

        if (Build.VERSION.SDK_INT >= 24) {
            items.add(new AppEntry(7,
                    LauncherUtils.getActionLabel(service, 7)));
        }

        if (Build.VERSION.SDK_INT >= 21) {
            items.add(new AppEntry(6,
                    LauncherUtils.getActionLabel(service, 6)));
        }

        if (Build.VERSION.SDK_INT >= 17) {
            items.add(new AppEntry(5,
                    LauncherUtils.getActionLabel(service, 5)));
        }

        adapter = new PopupItemAdapter(manager, items);
        adapter.loadIconNames(8);
        adapter.setSelectable(true);
    }

    /**
     * Category 0 fills installed apps with checkboxes and switches dimming of already wrapped
     * packages on.
     */
    public void loadApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        pickMode = false;
        new LoadItemsTask().execute(intent, 0);
    }

    // type: 1 = call, 2 = SMS, 3 = e-mail
    public void addContactActions(Context context, Intent intent, int type, String id, String detail) {
        // Appends to items, so the caller must already have created and cleared it. Each activity
        // resolving the caller's query intent with the default category becomes one row, labelled
        // with the app label and the detail in parentheses, e.g. "AppLabel (5550100)". Type values
        // other than 1 to 3 add nothing.
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : apps) {
            switch (type) {
                case 1:
                    // The stored intent is ACTION_CALL with a tel: URI, while the handler list
                    // came from the caller's query intent. Uri.fromParts encodes the number as the
                    // scheme-specific part, so characters such as spaces or '#' survive intact.
                    Intent contactIntent = new Intent(Intent.ACTION_CALL);
                    contactIntent.setData(Uri.fromParts("tel", detail, null));

                    items.add(new AppEntry(contactIntent, resolveInfo,
                            (String) resolveInfo.loadLabel(packageManager)
                                    + " (" + detail + ")"));
                    break;
                case 2:
                    // The SMS URI is parsed from the raw detail text, so no encoding is applied
                    // here.
                    contactIntent = new Intent(Intent.ACTION_VIEW);
                    contactIntent.setData(Uri.parse("sms:" + detail));

                    items.add(new AppEntry(contactIntent, resolveInfo,
                            (String) resolveInfo.loadLabel(packageManager)
                                    + " (" + detail + ")"));
                    break;
                case 3:
                    // E-mail rows name the resolved activity explicitly, so launching goes
                    // straight to that app instead of a chooser. The address is passed in
                    // EXTRA_EMAIL as a one-element array.
                    String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                    String className = resolveInfo.activityInfo.name;

                    ComponentName component = new ComponentName(packageName, className);

                    contactIntent = new Intent(Intent.ACTION_SENDTO);
                    contactIntent.setComponent(component);
                    contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{detail});

                    items.add(new AppEntry(contactIntent, resolveInfo,
                            (String) resolveInfo.loadLabel(packageManager)
                                    + " (" + detail + ")"));
                    break;
            }
        }
    }

    /**
     * Used for categories 2 and 6. Without pickMode, every activity matching the intent becomes a
     * row, sorted by label, with icons picked by type. With pickMode, the matches only identify
     * packages, and expandPackages lists those packages' launcher activities instead.
     */
    public void loadActivities(Intent intent, int type) {
        PackageManager manager = service.getPackageManager();

        if (items == null) items = new ArrayList<>();
        else items.clear();

        final List<ResolveInfo> apps = manager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        List<AppEntry> popupItems = toPopupItems(AppItem.fromResolveInfos(manager, apps));

        if (!pickMode) {
            items.addAll(popupItems);

            // Sorted after adding, so rows appear in label order whatever order the query
            // returned.
            Collections.sort(items, new AppEntry.LabelComparator(manager));

            adapter = new PopupItemAdapter(manager, items);
            adapter.loadIconNames(type);
            adapter.setSelectable(false);
        } else {
            // items was cleared above; expandPackages appends to that field and builds its own
            // adapter.
            expandPackages(popupItems);
        }
    }

    /**
     * Camera capture handlers go through category 2, listed directly as rows.
     */
    public void loadCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        pickMode = false;
        new LoadItemsTask().execute(intent, 2);
    }

    /**
     * Numbers and e-mails are loaded on the calling thread before the task is queued, then carried
     * as extras of an intent that is never launched. fillContactItems reads number and email back
     * as strings and splits them on commas.
     */
    public void loadContact(Contact contact) {
        ContactUtils.loadNumbers(service, contact);
        ContactUtils.loadEmails(service, contact);

        Intent intent = new Intent();
        intent.putExtra("name", contact.name);
        intent.putExtra("id", contact.id);
        intent.putExtra("number", contact.getNumbers());
        intent.putExtra("email", contact.getEmails());

        pickMode = false;
        new LoadItemsTask().execute(intent, 9);
    }

    /**
     * Builds one contact's rows from loadContact's extras. Each number gets its dial and SMS
     * handlers, plus one row for each of three messaging packages that is installed and yields an
     * intent. Each address gets its mailto handlers.
     */
    public void fillContactItems(Intent contactIntent) {
        if (items == null) items = new ArrayList<>();
        else items.clear();

        String id = null;
        String[] number = null;
        String[] email = null;

        if (contactIntent.getExtras() != null) {
            id = contactIntent.getExtras().getString("id");

            // If an extra is missing, getString returns null and split throws. The exception is
            // printed and that array stays null, so its section is skipped. For example,
            // "5550100,,5550101" splits into three parts, and the empty middle part is skipped
            // below.
            try {
                number = contactIntent.getExtras().getString("number").split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                email = contactIntent.getExtras().getString("email").split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (number != null && number.length > 0) {
            for (String n : number) {
                if (!n.equals("")) {
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    addContactActions(service, phoneIntent, 1, id, n);

                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setData(Uri.parse("sms:"));
                    addContactActions(service, smsIntent, 2, id, n);

                    if (ContactUtils.isAppInstalled("com.skype.raider", service)) {
                        Intent intentSkype = ContactUtils.getSkypeIntent(n, false);
                        if (intentSkype != null) {
                            // The flags are set before the query, so the stored intent carries
                            // them when launched. The first resolving activity supplies the row's
                            // icon and label.
                            intentSkype.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            List<ResolveInfo> infoList = packageManager.queryIntentActivities(intentSkype, 0);
                            if (infoList.size() > 0) {
                                items.add(new AppEntry(intentSkype, infoList.get(0),
                                        (String) infoList.get(0).loadLabel(packageManager)
                                                + " (" + n + ")"));
                            }
                        }
                    }

                    if (ContactUtils.isAppInstalled("com.whatsapp", service)) {
                        Intent intentWhatsApp = ContactUtils.getWhatsAppIntent(service, n);
                        if (intentWhatsApp != null) {
                            intentWhatsApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            List<ResolveInfo> infoList = packageManager.queryIntentActivities(intentWhatsApp, 0);
                            if (infoList.size() > 0) {
                                items.add(new AppEntry(intentWhatsApp, infoList.get(0),
                                        (String) infoList.get(0).loadLabel(packageManager)
                                                + " (" + n + ")"));
                            }
                        }
                    }

                    if (ContactUtils.isAppInstalled("com.viber.voip", service)) {
                        Intent intentViber = ContactUtils.getViberIntent(service, n);
                        if (intentViber != null) {
                            intentViber.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            List<ResolveInfo> infoList = packageManager.queryIntentActivities(intentViber, 0);
                            if (infoList.size() > 0) {
                                items.add(new AppEntry(intentViber, infoList.get(0),
                                        (String) infoList.get(0).loadLabel(packageManager)
                                                + " (" + n + ")"));
                            }
                        }
                    }
                }
            }
        }

        // Each non-empty address adds one row per app that handles a mailto: SENDTO, through type
        // 3 of addContactActions.
        if (email != null && email.length > 0) {
            for (String n : email) {
                if (!n.equals("")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    addContactActions(service, emailIntent, 3, id, n);
                }
            }
        }

        // Contact rows use category-0 icon names and have no checkboxes.
        adapter = new PopupItemAdapter(packageManager, items);
        adapter.loadIconNames(0);
        adapter.setSelectable(false);
    }

    /**
     * Category 6 goes to loadActivities, whose loadIconNames(6) looks up each row's icon through
     * its package's launcher activity. Every row therefore needs resolve info.
     */
    public void loadEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        pickMode = false;
        new LoadItemsTask().execute(intent, 6);
    }

    /**
     * pickMode true makes the image-picker handlers stand in for their packages, whose launcher
     * activities become the rows.
     */
    public void loadGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        pickMode = true;
        new LoadItemsTask().execute(intent, 2);
    }

    /**
     * For each entry, queries the MAIN/LAUNCHER activities of its package and appends them to the
     * items field; the parameter shadows the field, hence this.items. A package without a launcher
     * activity adds nothing, and a package listed twice in the entries adds its activities twice.
     */
    public void expandPackages(List<AppEntry> items) {
        PackageManager manager = service.getPackageManager();

        for (AppEntry item : items) {
            ActivityInfo info = item.getResolveInfo().activityInfo;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(info.packageName);

            final List<ResolveInfo> apps = manager.queryIntentActivities(intent,
                    PackageManager.GET_SIGNATURES);
            List<AppEntry> popupItems = toPopupItems(AppItem.fromResolveInfos(manager, apps));
            this.items.addAll(popupItems);
        }

        Collections.sort(this.items, new AppEntry.LabelComparator(manager));

        // Only the constructor computes icon names here, so these rows use category 0.
        adapter = new PopupItemAdapter(manager, this.items);
        adapter.setSelectable(false);
    }

    public void loadIconPacks(Intent intent, boolean ignoreMissing) {
        // Lowered first, so only this run decides whether the icon-pack toast appears.
        showIconPackError = false;
        PackageManager manager = service.getPackageManager();

        // Cached on WheelData like the shortcut list: rescanned only when absent or when
        // shouldScanIconPacks is raised, which is then lowered.
        if (WheelData.getInstance(service).iconPackList == null
                || WheelData.getInstance(service).shouldScanIconPacks) {

            List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

            WheelData.getInstance(service).iconPackList = AppItem.fromResolveInfos(manager, apps);
            WheelData.getInstance(service).shouldScanIconPacks = false;
        }

        if (items == null) items = new ArrayList<>();
        else items.clear();

        // Row order is: an optional default-icon row (category 5), then either the installed packs
        // or, when there are none, a market row (smaller edition) or nothing plus the error flag
        // (full edition), and finally the gallery row. The subtitles default, market and gallery
        // drive getItemViewType.
        if (ignoreMissing) {
            AppEntry defItem = new AppEntry();
            defItem.label = service.getResources().getString(R.string.default_icon);
            defItem.subtitle = "default";
            items.add(defItem);
        }

        if (WheelData.getInstance(service).iconPackList == null
                || WheelData.getInstance(service).iconPackList.size() == 0) {

            if (isFullVersion()) {
                showIconPackError = true;
            } else {
                AppEntry marketItem = new AppEntry();
                marketItem.label = service.getResources().getString(R.string.download_market);
                marketItem.subtitle = "market";
                items.add(marketItem);
            }
        } else {
            items.addAll(toPopupItems(WheelData.getInstance(service).iconPackList));
        }

        // The gallery row is added in every case, so this list is never empty.
        AppEntry galleryItem = new AppEntry();
        galleryItem.label = service.getResources().getString(R.string.select_from_gallery);
        galleryItem.subtitle = "gallery";
        items.add(galleryItem);

        adapter = new PopupItemAdapter(manager, items);
        adapter.loadIconNames(0);
        adapter.setSelectable(false);
    }

    /**
     * addGallery selects category 5, which adds the default-icon row. The gallery row is added in
     * both cases. With true and no packs in the smaller edition, the rows are default, market and
     * gallery.
     */
    public void loadThemes(boolean addGallery) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory("com.anddoes.launcher.THEME");

        pickMode = false;
        new LoadItemsTask().execute(intent, (addGallery ? 5 : 3));
    }

    /**
     * Messaging handlers are matched by MIME type and listed directly through category 2.
     */
    public void loadMessaging() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setType("vnd.android-dir/mms-sms");

        pickMode = false;
        new LoadItemsTask().execute(intent, 2);
    }

    /**
     * Category 4 fills the same app list as loadApps, but without checkboxes and without dimming.
     */
    public void loadLauncherApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        pickMode = false;
        new LoadItemsTask().execute(intent, 4);
    }

    /**
     * The WheelData appList is reused only when it exists and appSort is 0. Any other sort value
     * rescans installed apps through LauncherUtils.getInstalledApps. isForPopup decides whether
     * rows are checkable, and disabledPackages is refreshed with the packages already wrapped.
     */
    public void fillAppItems(Intent intent, boolean isForPopup) {
        PackageManager manager = service.getPackageManager();

        if (items == null) items = new ArrayList<>();
        else items.clear();

        if (WheelData.getInstance(service).appList == null ||
                WheelData.getInstance(service).appSort != 0) {

            List<AppItem> apps = LauncherUtils.getInstalledApps(service, manager, true);
            items.addAll(toPopupItems(apps));
        } else {
            items.addAll(toPopupItems(WheelData.getInstance(service).appList));
        }

        adapter = new PopupItemAdapter(manager, items);
        adapter.loadIconNames(0);
        adapter.setSelectable(isForPopup);

        disabledPackages = WrapperInfoFactory.getWrappedPackages(service);
    }

    /**
     * onLoaded runs on the UI thread with the adapter field and the task's result. The selection
     * callbacks fire after every checkbox change: onSomeSelected while at least one row is ticked,
     * onNoneSelected otherwise.
     */
    public interface PopupListener {
        void onLoaded(ArrayAdapter<AppEntry> adapter, Boolean result);

        void onSomeSelected();

        void onNoneSelected();
    }

    /**
     * Per-row view references kept in the row view's tag. loadTask remembers the icon load in
     * flight, so a rebind can cancel it.
     */
    static class ItemViewHolder {
        RelativeLayout container;
        protected TextView description;
        protected ImageView icon;
        protected CheckBox checkBox;
        public AsyncTask<ResolveInfo, Void, Void> loadTask = null;
    }

    class PopupItemAdapter extends ArrayAdapter<AppEntry> {
        private final File thumbDir;
        private final DisplayImageOptions imageOptions;
        private List<AppEntry> items = new ArrayList<>();
        private List<String> iconNames = null;
        private boolean selectable;

        PopupItemAdapter(PackageManager manager, List<AppEntry> items) {
            super(service, R.layout.wrapper_popup_app_item, new ArrayList<>(items));
            // The adapter keeps its own copies of the entries, for its count too, so later changes
            // to the manager's list are not seen by getCount, getItem or getView until a new
            // adapter is built.
            this.items.addAll(items);

            thumbDir = new File(service.getFilesDir(), ".thumbs");
            thumbDir.mkdir();
            imageOptions = new DisplayImageOptions.Builder().build();

            // Callers that need icon names of another category call loadIconNames again after
            // construction.
            loadIconNames(0);
        }

        /**
         * Selection is held in each entry's hidden flag. This stops at the first ticked row;
         * countChecked visits them all.
         */
        private boolean hasChecked() {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isHidden()) return true;
            }
            return false;
        }

        /**
         * Returns the class name of the first launcher activity in the package, or an empty string
         * when it has none. loadIconNames builds the component string for its iconList lookup from
         * this name.
         */
        private String findLauncherActivity(PackageManager manager, String packageName) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setPackage(packageName);

            List<ResolveInfo> activityList = manager.queryIntentActivities(launcherIntent, 0);
            if (activityList.size() > 0) {
                return activityList.get(0).activityInfo.name;
            }
            return "";
        }

        private int countChecked() {
            int count = 0;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isHidden()) count++;
            }
            return count;
        }

        /**
         * Rows come from the adapter's own copy, while the row count comes from ArrayAdapter's
         * copy. Both have the same length when built.
         */
        @Override
        public AppEntry getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        /**
         * All four kinds inflate the same layout. Separate types make ListView recycle a row only
         * into a row of the same kind.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        // 0 = app, 1 = default icon, 2 = gallery, 3 = market
        @Override
        public int getItemViewType(int position) {
            // Every entry needs a non-null subtitle, because each row's type is decided by
            // comparing it.
            if (items.get(position).subtitle.equals("default")) return 1;
            else if (items.get(position).subtitle.equals("gallery")) return 2;
            else if (items.get(position).subtitle.equals("market")) return 3;
            else return 0;
        }

        /**
         * Inflates a row and its holder on first use, or reuses a recycled one. It then binds the
         * checkbox position, cancels any earlier icon load and fills the row by view type. App
         * rows load their icons asynchronously, while the other three kinds use fixed drawables.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) service.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.wrapper_popup_app_item, parent, false);

                holder = new ItemViewHolder();
                holder.container = convertView.findViewById(R.id.container);
                holder.icon = convertView.findViewById(R.id.item_icon);
                holder.description = convertView.findViewById(R.id.item_description);
                holder.checkBox = convertView.findViewById(R.id.item_cbox);
                holder.checkBox.setButtonDrawable(LauncherUtils.getThemeDrawable(service, "btn_check"));

                holder.container.setBackground(LauncherUtils.getThemeDrawable(service, "list_selector"));

                // One listener is attached per inflated row. It finds its entry through the
                // checkbox tag, which is rewritten on every bind, so a recycled row always updates
                // the entry it currently shows.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        int pos = (Integer) compoundButton.getTag();
                        items.get(pos).setHidden(compoundButton.isChecked());

                        // countChecked already includes the box just ticked, so a tick past the
                        // limit is undone.
                        if (overLimit(countChecked())) {
                            items.get(pos).setHidden(false);
                            compoundButton.setChecked(false);
                        }

                        if (hasChecked()) notifySomeSelected();
                        else notifyNoneSelected();
                    }
                });

                convertView.setTag(holder);

                convertView.setTag(R.id.item_description, holder.description);
                convertView.setTag(R.id.item_cbox, holder.checkBox);
                convertView.setTag(R.id.item_icon, holder.icon);

                // Text color is applied only when a row is inflated, so recycled rows keep the one
                // they already have.
                holder.description.setTextColor(WheelData.getInstance(service).popupTextColor);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // Set before setChecked further down, because setChecked fires the listener when the
            // state changes, and the listener reads this tag.
            holder.checkBox.setTag(position);
            if (!selectable) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            // Cancel any icon load still running for this recycled view.
            if (holder.loadTask != null) {
                holder.loadTask.cancel(true);
            }

            AppEntry item = getItem(position);

            if (getItemViewType(position) == 0) {
                // "null.png" is what loadIconNames produces when iconList has no entry (null +
                // ".png"). Such rows, and every row when no names were computed, get their icon
                // from PackageManager in LoadIconTask.
                if (iconNames == null || iconNames.get(position).equals("null.png")) {
                    holder.loadTask = new LoadIconTask(holder).execute(items.get(position)
                            .getResolveInfo());
                } else {
                    String uri = "file://" + thumbDir.getPath() + "/" + iconNames.get(position);

                    if (!item.isSection && !item.isHeader) {
                        // The image-loader singleton is set up lazily with a default configuration
                        // the first time a thumbnail is needed.
                        if (!ImageLoader.getInstance().isInited()) {
                            ImageLoaderConfiguration config = new ImageLoaderConfiguration
                                    .Builder(service).build();
                            ImageLoader.getInstance().init(config);
                        }

                        final ItemViewHolder finalHolder = holder;
                        ImageLoader.getInstance().displayImage(uri, holder.icon, imageOptions,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        // If the thumbnail file can't be loaded, for example
                                        // because it is absent, the icon falls back to
                                        // PackageManager.
                                        finalHolder.loadTask = new LoadIconTask(finalHolder)
                                                .execute(items.get(position).getResolveInfo());
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {

                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                    }
                                });
                    } else {
                        // For section or header entries, the stored name is resolved as a drawable
                        // resource of this package and tinted with the popup text color.
                        Drawable drawable;
                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            drawable = service.getResources().getDrawable(service.getResources()
                                    .getIdentifier(iconNames.get(position), "drawable",
                                            service.getPackageName()), null);
                        } else {
                            drawable = VectorDrawableCompat.create(service.getResources(),
                                    service.getResources().getIdentifier(iconNames.get(position),
                                            "drawable", service.getPackageName()), null);
                        }
                        if (drawable != null) {
                            holder.icon.setImageDrawable(drawable);
                            tintDrawable(service, drawable);
                        }
                    }
                }

                // Faded alpha marks packages that already have a wrapper. The alpha values are
                // written only while dimming is on.
                if (!dimmingOff && item.getResolveInfo().activityInfo != null) {
                    if (disabledPackages.contains(item.getResolveInfo().activityInfo.packageName)) {
                        holder.description.setAlpha(0.4f);
                        holder.icon.setAlpha(0.5f);
                    } else {
                        holder.description.setAlpha(1.0f);
                        holder.icon.setAlpha(1.0f);
                    }
                }

                holder.description.setText(getItem(position).label);
                // Restores the checkbox from the entry. The listener, if it fires, writes back the
                // same value for this position.
                holder.checkBox.setChecked(items.get(position).isHidden());
            } else if (getItemViewType(position) == 1) {
                holder.description.setText(getItem(position).label);
                // Default-icon row: a fixed "none" icon with no tint.
                holder.icon.setImageResource(R.drawable.ic_none);
            } else if (getItemViewType(position) == 2) {
                holder.description.setText(getItem(position).label);

                // Gallery and market rows load vector drawables, using VectorDrawableCompat below
                // API 21, and tint them like settings icons.
                Drawable drawable;
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    drawable = service.getResources().getDrawable(R.drawable.ic_gallery, null);
                } else {
                    drawable = VectorDrawableCompat.create(service.getResources(), R.drawable.ic_gallery, null);
                }
                if (drawable != null) {
                    holder.icon.setImageDrawable(drawable);
                    tintDrawable(service, drawable);
                }
            } else if (getItemViewType(position) == 3) {
                holder.description.setText(getItem(position).label);

                Drawable drawable;
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    drawable = service.getResources().getDrawable(R.drawable.ic_play_store, null);
                } else {
                    drawable = VectorDrawableCompat.create(service.getResources(), R.drawable.ic_play_store, null);
                }
                if (drawable != null) {
                    holder.icon.setImageDrawable(drawable);
                    tintDrawable(service, drawable);
                }
            }

            return convertView;
        }

        /**
         * Read by getView at the next bind, so call it before the list draws.
         */
        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        // category: 6 = theme icons, 7 = settings, 8 = actions, otherwise app icons
        public void loadIconNames(int category) {
            // Builds exactly one name per entry, in the same order, so iconNames.get(position)
            // matches the row. An empty list leaves earlier names in place.
            if (items.size() > 0) {
                iconNames = new ArrayList<>();

                for (AppEntry item : items) {
                    String iconName;

                    if (item != null) {
                        if (category == 6) {
                            String componentName = new ComponentName(
                                    item.getResolveInfo().activityInfo.packageName,
                                    findLauncherActivity(packageManager,
                                            item.getResolveInfo().activityInfo.packageName))
                                    .toString();
                            // When iconList has no key for the component, get returns null and the
                            // concatenation gives "null.png", which getView treats as having no
                            // thumbnail.
                            iconName = WheelData.getInstance(service).iconList
                                    .get(componentName) + ".png";
                        } else if (category == 7) {
                            iconName = LauncherUtils.getSettingsIconName(item.key);
                        } else if (category == 8) {
                            // Action rows are found by their position value, not by a component.
                            iconName = LauncherUtils.getActionIconName(item.position);
                        } else if (item.getResolveInfo() != null && item.getResolveInfo().activityInfo != null) {
                            String componentName = new ComponentName(
                                    item.getResolveInfo().activityInfo.packageName,
                                    findLauncherActivity(packageManager,
                                            item.getResolveInfo().activityInfo.packageName)).toString();
                            iconName = WheelData.getInstance(service).iconList.get(componentName) + ".png";
                        } else {
                            iconName = "null.png";
                        }
                    } else {
                        iconName = "null.png";
                    }

                    iconNames.add(iconName);
                }
            }
        }
    }

    /**
     * Loads one app icon from PackageManager off the UI thread and places it in the row that
     * requested it.
     */
    private class LoadIconTask extends AsyncTask<ResolveInfo, Void, Void> {
        private Drawable icon;
        /**
         * A weak reference, so a pending load doesn't keep a discarded row holder alive.
         */
        private final WeakReference<ItemViewHolder> viewHolderRef;

        public LoadIconTask(ItemViewHolder holder) {
            this.viewHolderRef = new WeakReference<>(holder);
        }

        @Override
        protected Void doInBackground(ResolveInfo... params) {
            ResolveInfo resolveInfo = params[0];

            if (resolveInfo != null) {
                // A null ResolveInfo leaves icon null, so onPostExecute clears the row's image.
                icon = resolveInfo.loadIcon(packageManager);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ItemViewHolder viewHolder = viewHolderRef.get();

            // Cancelled tasks belong to rows that were rebound, so their icon is dropped instead
            // of overwriting the newer one.
            if (!isCancelled() && viewHolder != null) {
                viewHolder.icon.setImageDrawable(icon);
            }
        }
    }

    /**
     * Runs one fill method off the UI thread and then reports its adapter to the listener.
     */
    private class LoadItemsTask extends AsyncTask<Object, Void, Boolean> {

        // params: intent (may be null), category code
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;

            Intent intent = (Intent) params[0];
            Integer category = (Integer) params[1];
            // Reset on every run; only the category-0 branch below turns dimming on.
            dimmingOff = true;

            // Every branch returns true except category 2 and unmatched codes, which return false.
            // Unmatched codes also leave items and adapter untouched.
            if (category == 9) {
                fillContactItems(intent);
                result = true;
            } else if (category == 6) {
                loadActivities(intent, category);
                result = true;
            } else if (category == 2) {
                loadActivities(intent, category);
            } else if (category == 4) {
                fillAppItems(intent, false);
                result = true;
            } else if (category == 0) {
                dimmingOff = false;
                fillAppItems(intent, true);
                result = true;
            } else if (category == 1) {
                loadShortcutItems(intent);
                result = true;
            } else if (category == 3) {
                loadIconPacks(intent, false);
                result = true;
            } else if (category == 5) {
                loadIconPacks(intent, true);
                result = true;
            } else if (category == 7) {
                fillSettingsItems();
                result = true;
            } else if (category == 8) {
                fillActions();
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Exceptions from the listener or the toast are printed and not rethrown.
                if (listener != null) listener.onLoaded(adapter, result);

                if (showIconPackError) {
                    Toast.makeText(service, R.string.toast_iconpack_error, Toast.LENGTH_LONG)
                            .show();
                    showIconPackError = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

        /**
         * The remaining overrides only delegate to AsyncTask.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
