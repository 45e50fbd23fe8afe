/*
 * Builds the wheel of ways to reach one contact: dialers and SMS apps for each of its numbers,
 * WhatsApp and Viber when they are installed, and an email entry. A contact arrives either by
 * stored position or as a WrapperInfo. loadContactInfo copies the contact's id, number, email and
 * direct-dial flag from the intent extras. showContact then places a call straight away, reuses
 * the cached adapter, or runs ContactAppsTask to rebuild the item list. The item list and the
 * shouldScanContactApps flag live in the shared WheelData instance, so setting that flag before
 * showContact runs is what forces a rescan.
 */
package com.veltazo.wheellauncher.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelController;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import java.util.ArrayList;
import java.util.List;

public class ContactAppsLoader {

    private final PackageManager packageManager;
    /**
     * The contact shown last. refresh shows it again, so refresh needs an earlier setContact or
     * setContactPosition.
     */
    private WrapperInfo wrapperInfo;

    /**
     * Adapter built by the last scan. showContact reuses it instead of scanning when the shared
     * list exists and no rescan is flagged.
     */
    private ContactAdapter adapter = null;
    /**
     * Stored position of the shown contact; -1 when the contact came through setContact.
     */
    public long position = -1;
    private String contactId = null;

    /**
     * May hold several numbers joined with ",".
     */
    private String phoneNumber = null;
    private String email = null;

    private WheelController activity;

    public ContactAppsLoader(WheelController wheelController) {
        this.activity = wheelController;
        packageManager = activity.context.getPackageManager();
    }

    /**
     * Adds at most one Viber item (type 4): the first launcher activity of that package, carrying
     * the given number.
     */
    private void addViberApp(PackageManager packageManager, String number) {

        final Intent viberIntent = new Intent(Intent.ACTION_MAIN);
        viberIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        viberIntent.setPackage("com.viber.voip");
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(viberIntent, 0);
        if (apps.size() > 0) {
            WheelData.getInstance(activity.context).contactAppsList.add(new ContactAppItem(apps.get(0), 4, contactId, number, email, (String) apps.get(0).loadLabel(packageManager)));
        }
    }

    /**
     * Adds at most one WhatsApp item (type 3): the first launcher activity of that package,
     * carrying the given number.
     */
    private void addWhatsAppApp(PackageManager packageManager, String number) {

        final Intent waIntent = new Intent(Intent.ACTION_MAIN);
        waIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        waIntent.setPackage("com.whatsapp");
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(waIntent, 0);
        if (apps.size() > 0) {
            WheelData.getInstance(activity.context).contactAppsList.add(new ContactAppItem(apps.get(0), 3, contactId, number, email, (String) apps.get(0).loadLabel(packageManager)));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes false here.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
    }

    // Removes the apps the user has hidden; returns whether the email entry is hidden too
    private boolean removeHiddenContactApps() {

        if (WheelData.getInstance(activity.context).removedContactApps != null) {
            for (String packageName : WheelData.getInstance(activity.context).removedContactApps) {
                for (int x = 0; x < WheelData.getInstance(activity.context).contactAppsList.size(); x++) {
                    if (WheelData.getInstance(activity.context).contactAppsList.get(x).getResolveInfo() != null && WheelData.getInstance(activity.context).contactAppsList.get(x).getResolveInfo().activityInfo != null && WheelData.getInstance(activity.context).contactAppsList.get(x).getResolveInfo().activityInfo.packageName.equals(packageName)) {
                        WheelData.getInstance(activity.context).contactAppsList.remove(x);
                        // Steps back so the element that the removal shifted into slot x is
                        // checked too.
                        x--;
                    }

                }
            }
        }

        // The email entry is hidden under the key "email" rather than a package name, so the
        // caller skips adding it instead of removing it here.
        return WheelData.getInstance(activity.context).removedContactApps != null
                && WheelData.getInstance(activity.context).removedContactApps.contains("email");

    }

    /**
     * Writes the current contact's full phone string and email into every cached item, so a reused
     * list reaches the contact now shown.
     */
    private void applyContactInfo() {
        for (ContactAppItem app : WheelData.getInstance(activity.context).contactAppsList) {
            app.setPhone(phoneNumber);
            app.setEmail(email);
        }
    }

    /**
     * Adds one item tagged with newType for every activity that handles the intent as a default
     * action, for this number. Nothing is added when none match.
     */
    public void addAppsForIntent(Context context, Intent intent, int newType, String number) {

        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : apps) {
            WheelData.getInstance(activity.context).contactAppsList.add(new ContactAppItem(resolveInfo, newType, contactId, number, email, (String) resolveInfo.loadLabel(packageManager)));
        }
    }

    /**
     * A change of position flags a rescan. Showing the same position again keeps the cached list
     * and adapter when they exist.
     */
    public void setContactPosition(long position) {

        if (this.position != position) {
            WheelData.getInstance(activity.context).shouldScanContactApps = true;
        }
        this.position = position;
        showContact(WrapperInfoFactory.getWrapperInfo(activity.context, position));
    }

    /**
     * Shows the apps of a contact of the contacts wheel. It is no stored item, so info carries the
     * contact's id, numbers and addresses the way a stored contact item does, and the list is
     * always scanned again.
     */
    public void setContact(WrapperInfo info) {
        WheelData.getInstance(activity.context).shouldScanContactApps = true;
        position = -1;
        showContact(info);
    }

    /**
     * Resets and configures the wheel, then reads the contact. The branch that follows depends on
     * loadContactInfo having set phoneNumber and the direct-dial flag.
     */
    private void showContact(WrapperInfo info) {
        activity.getWheelView().reset();
        activity.prepareWheel();
        activity.getWheelView().setRadiusScale(0.7f);
        activity.getWheelView().setFastScrollEnabled(false);
        // Infinite scroll is on only when the setting is on and fast scroll is off.
        activity.getWheelView().setInfiniteScroll(WheelData.getInstance(activity.context).infiniteScroll && !WheelData.getInstance(activity.context).fastScroll);
        activity.getWheelView().setMinimumAngle(WheelData.getInstance(activity.context).angle);
        loadContactInfo(info);
        if (wrapperInfo != null) {
            if (wrapperInfo.isDirectDial()) {
                // Without CALL_PHONE on API 23 and up, the permission is requested, yet the call
                // attempt below still runs. Any exception that attempt throws is caught and marks
                // the items ready.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity.context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        activity.itemsReady = true;
                        activity.requestCallPermission();
                    }
                }
                try {

                    final Intent i = new Intent(Intent.ACTION_CALL);
                    i.setData(Uri.fromParts("tel", phoneNumber, null));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    WheelController wheelController = activity.context.wheelController;
                    wheelController.launchIntent(i);
                }catch (Exception e){
                    activity.itemsReady = true;
                    e.printStackTrace();
                }
            } else {
                // Reuses the cached adapter only when the list exists and no rescan is flagged.
                // Otherwise the task rebuilds both off the main thread.
                if (adapter != null && WheelData.getInstance(activity.context).contactAppsList != null && !WheelData.getInstance(activity.context).shouldScanContactApps) {

                    applyContactInfo();
                    activity.getWheelView().setAdapter(adapter);

                    activity.itemsReady = true;
                } else {
                    new ContactAppsTask().execute();
                }
            }
        }
    }

    /**
     * Shows the current contact's apps again, scanned anew (after the hidden apps changed).
     */
    public void refresh() {
        WheelData.getInstance(activity.context).shouldScanContactApps = true;
        showContact(wrapperInfo);
    }

    private class ContactAppsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Rebuilds when there is no list yet or a rescan is flagged. The items come in this
            // order: each number's dialers (type 1) and SMS apps (type 2), then WhatsApp, then
            // Viber, then email. For "111,222" with two dialers and one SMS app, that makes six
            // items before WhatsApp.
            if (WheelData.getInstance(activity.context).contactAppsList == null || WheelData.getInstance(activity.context).shouldScanContactApps) {
                if (WheelData.getInstance(activity.context).contactAppsList == null) {
                    WheelData.getInstance(activity.context).contactAppsList = new ArrayList<>();
                } else {
                    WheelData.getInstance(activity.context).contactAppsList.clear();
                }
                Intent dialer = new Intent(Intent.ACTION_DIAL);
                // Phone-based apps are added only for a non-empty number. A contact with only an
                // email gets just the email entry. "number" may hold several numbers joined with
                // ",": each gets its dialers and SMS apps, WhatsApp and Viber take the first.
                if (phoneNumber != null && !phoneNumber.equals("")) {
                    String[] numbers = phoneNumber.split(",");

                    for (String number : numbers) {
                        addAppsForIntent(activity.context, dialer, 1, number);

                        Intent sms = new Intent(Intent.ACTION_VIEW);
                        sms.setData(Uri.parse("sms:"));
                        addAppsForIntent(activity.context, sms, 2, number);
                    }
                    if (isPackageInstalled("com.whatsapp", packageManager)) {
                        addWhatsAppApp(packageManager, numbers[0]);
                    }
                    if (isPackageInstalled("com.viber.voip", packageManager)) {
                        addViberApp(packageManager, numbers[0]);
                    }
                }


                // removeHiddenContactApps is the first operand, so hidden apps are removed on
                // every scan, even for a contact without email. The email entry is added after
                // that removal and is left out only by the "email" key.
                if (!removeHiddenContactApps() && email != null && !email.equals("")) {
                    Intent emailIntent = LauncherUtils.getEmailIntent(activity.context);
                    if (emailIntent != null) {
                        final List<ResolveInfo> emailApps = packageManager.queryIntentActivities(emailIntent, 0);
                        if (emailApps.size() > 0) {
                            // The type 6 email entry is the first app that handles the email
                            // intent. When no app matches, or there is no intent, the entry has no
                            // ResolveInfo and takes the item_email_title string as its title.
                            // Either way it carries the full phone string.
                            WheelData.getInstance(activity.context).contactAppsList.add(new ContactAppItem(emailApps.get(0), 6, contactId, phoneNumber, email, (String) emailApps.get(0).loadLabel(packageManager)));
                        } else {
                            WheelData.getInstance(activity.context).contactAppsList.add(new ContactAppItem(null, 6, contactId, phoneNumber, email, activity.context.getResources().getString(R.string.item_email_title)));
                        }
                    } else {
                        WheelData.getInstance(activity.context).contactAppsList.add(new ContactAppItem(null, 6, contactId, phoneNumber, email, activity.context.getResources().getString(R.string.item_email_title)));
                    }
                }
                // Cleared here so that the next showContact for the same contact reuses the list
                // and adapter.
                WheelData.getInstance(activity.context).shouldScanContactApps = false;
            } else {
                // A fresh scan already holds each entry's own number.
                applyContactInfo();
            }

            // The icon map is loaded by the launcher screen; a wheel started without it (after a
            // boot) loads it here.
            if (WheelData.getInstance(activity.context).iconList == null) {
                WheelData.getInstance(activity.context).iconList = LauncherUtils.loadIconMap(activity.context);
            }
            // Built off the main thread; onPostExecute hands it to the wheel.
            adapter = new ContactAdapter(activity.context, R.layout.item_wheel_app, WheelData.getInstance(activity.context).contactAppsList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The wheel may have left contact mode during the scan. In that case the adapter
                // is only kept for later reuse.
                if (activity.mode.equals("contact")) {
                    activity.getWheelView().setAdapter(adapter);
                    activity.itemsReady = true;
                    activity.updateWheel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Without extras, the id, number and email of the previous contact stay in place. The
     * direct-dial flag is set on info from the extras and is false when the extra is absent.
     */
    public void loadContactInfo(WrapperInfo info) {
        wrapperInfo = info;
        if (wrapperInfo.getIntent().getExtras() != null) {
            contactId = wrapperInfo.getIntent().getExtras().getString("id");
            phoneNumber = wrapperInfo.getIntent().getExtras().getString("number");
            email = wrapperInfo.getIntent().getExtras().getString("email");
            wrapperInfo.setDirectDial(wrapperInfo.getIntent().getExtras().getBoolean("directDial", false));
        }
    }

    /**
     * Does nothing until a scan has built an adapter.
     */
    public void stopAdapter() {
        if (adapter != null)
            adapter.stop();
    }
}
