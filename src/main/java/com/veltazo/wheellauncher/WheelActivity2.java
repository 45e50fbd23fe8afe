package com.veltazo.wheellauncher;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Adapter;
import android.widget.Toast;

import com.veltazo.wheellauncher.contacts.AppItemView;
import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.contacts.ContactAppItem;
import com.veltazo.wheellauncher.contacts.ContactAppsLoader;
import com.veltazo.wheellauncher.contacts.ContactItemView;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.popup.WheelPopupHost;
import com.veltazo.wheellauncher.wrapper.WheelView;
import com.veltazo.wheellauncher.wrapper.WrapperAdapter;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controls the wheel that AppService shows: which items it holds (the saved items, a folder's
 * items or a contact's apps), and what a tap on them starts.
 */
public class WheelActivity2 {

    public AppService context;
    public boolean itemsReady = false;
    public boolean interrupted = false;
    /** "wheel" for the saved items and folders, "contact" for a contact's apps. */
    public String mode = "wheel";

    private final WheelView wheelView;
    private final ContactAppsLoader contactAppsLoader;
    /** The item menu and the lists that edit the wheel, opened by a long press. */
    public final WheelPopupHost popupHost;
    /** The levels opened so far: the top level first, the folder shown last. */
    private final List<List<WrapperInfo>> levels = new ArrayList<>();

    public WheelActivity2(AppService context) {
        this.context = context;
        wheelView = new WheelView(context);
        wheelView.setOnItemClickListener(new WheelView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onItemTapped(view, position);
            }
        });
        wheelView.setCloseListener(new Runnable() {
            @Override
            public void run() {
                back();
            }
        });
        contactAppsLoader = new ContactAppsLoader(this);
        popupHost = new WheelPopupHost(this);
    }

    public WheelView getWheelView() {
        return wheelView;
    }

    /**
     * Applies WheelData's wheel settings to the view.
     */
    public void prepareWheel() {
        WheelData data = WheelData.getInstance(context);
        wheelView.setStickSide(data.stickSide);
        wheelView.setFastScrollEnabled(data.fastScroll);
        wheelView.setInfiniteScroll(data.infiniteScroll && !data.fastScroll);
        wheelView.setMinimumAngle(data.angle);
    }

    public void updateWheel() {
        wheelView.requestLayout();
        wheelView.invalidate();
    }

    /**
     * Shows the saved items from the top level, loading the item tree when it is not loaded.
     */
    public void showTopLevel() {
        WheelData data = WheelData.getInstance(context);
        if (data.wrapperList == null) {
            data.wrapperList = Collections.synchronizedList(WrapperInfoFactory.loadWrappers(context, -2, false));
        }
        levels.clear();
        showLevel(data.wrapperList);
    }

    private void showLevel(List<WrapperInfo> items) {
        mode = "wheel";
        contactAppsLoader.stopAdapter();
        levels.add(items);
        wheelView.reset();
        prepareWheel();
        wheelView.setAdapter(new WrapperAdapter(context, items));
        itemsReady = true;
        updateWheel();
    }

    /**
     * Goes up one level: from a contact's apps or a folder back to where it was opened, from the
     * top level out of the wheel.
     */
    public void back() {
        if ("contact".equals(mode) && !levels.isEmpty()) {
            showLevel(levels.remove(levels.size() - 1));
        } else if (levels.size() > 1) {
            levels.remove(levels.size() - 1);
            showLevel(levels.remove(levels.size() - 1));
        } else {
            context.hideWheel();
        }
    }

    private void onItemTapped(View view, int position) {
        Adapter adapter = wheelView.getAdapter();
        if (view instanceof AppItemView) {
            ((AppItemView) view).launchItem((ContactAppItem) adapter.getItem(position));
        } else if (view instanceof ContactItemView) {
            ((ContactItemView) view).openContact((Contact) adapter.getItem(position));
        } else {
            openItem((WrapperInfo) adapter.getItem(position));
        }
    }

    /**
     * A folder opens its items, a contact its apps; any other item starts its intent.
     */
    public void openItem(WrapperInfo info) {
        interrupted = false;
        if (popupHost.runAction(info)) return;

        if (info.getType() == 7) {
            showLevel(info.getChildren());
        } else if (info.getType() == 9) {
            mode = "contact";
            itemsReady = false;
            contactAppsLoader.setContactPosition(info.getId());
        } else {
            Intent intent = info.getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent(intent);
        }
    }

    /**
     * A service cannot ask for a permission, so the app's settings page is opened instead.
     */
    public void requestCallPermission() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent(intent);
    }

    /**
     * Starts the chosen activity and closes the wheel; a failure is shown and marks the wheel
     * interrupted.
     */
    public void launchIntent(Intent intent) {
        try {
            context.startActivity(intent);
            context.hideWheel();
        } catch (Exception e) {
            e.printStackTrace();
            interrupted = true;
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the contact in the contacts app.
     */
    public void openContact(Contact contact) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent(intent);
    }
}
