/*
 * Drives one WheelView through four kinds of content, recorded in mode: saved items and folders,
 * one contact's apps, the contacts list and the file manager. Every show method follows the same
 * order: stop the contact-apps loader, set mode, reset the view, reapply settings, install a new
 * adapter, set itemsReady and request layout. Taps arrive in onItemTapped, which dispatches on the
 * tapped view's class and sends wheel items on to openItem. The close listener calls back, which
 * unwinds using mode, fileFolder, contactAdapter and the levels stack. Launches go through
 * launchIntent, which hides the wheel only when the launch succeeds.
 */
package com.veltazo.wheellauncher;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Toast;

import com.veltazo.wheellauncher.contacts.AppItemView;
import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.contacts.ContactAppItem;
import com.veltazo.wheellauncher.contacts.ContactListAdapter;
import com.veltazo.wheellauncher.contacts.ContactAppsLoader;
import com.veltazo.wheellauncher.contacts.ContactItemView;
import com.veltazo.wheellauncher.contacts.ContactsViewModel;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.files.FileAdapter;
import com.veltazo.wheellauncher.files.FileBrowser;
import com.veltazo.wheellauncher.files.FileItem;
import com.veltazo.wheellauncher.files.FileItemView;
import com.veltazo.wheellauncher.popup.WheelPopupHost;
import com.veltazo.wheellauncher.utils.ContactUtils;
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
public class WheelController {

    public AppService context;
    /**
     * Set true by showLevel, showContacts and showFiles once an adapter is installed; the two
     * paths that hand a contact to contactAppsLoader clear it.
     */
    public boolean itemsReady = false;
    /**
     * Cleared at the start of every openItem and set by launchFailed, so it tells whether the
     * latest open or launch failed and left the wheel up.
     */
    public boolean interrupted = false;
    /**
     * "wheel" for the saved items and folders, "contact" for a contact's apps, "contacts" for the
     * contacts wheel, "files" for the file manager wheel.
     */
    public String mode = "wheel";

    private final WheelView wheelView;
    public final ContactAppsLoader contactAppsLoader;
    /** The item menu and the lists that edit the wheel, opened by a long press. */
    public final WheelPopupHost popupHost;
    /** The levels opened so far: the top level first, the folder shown last. */
    private final List<List<WrapperInfo>> levels = new ArrayList<>();
    private ContactsViewModel contactsModel;
    /** The contacts wheel's adapter while that wheel or one of its contacts is shown. */
    private ContactListAdapter contactAdapter;
    /** The quick-search field over the contacts wheel, null when closed. */
    private EditText searchView;
    /** The folder or collection the file manager wheel shows, null for its roots. */
    private FileItem fileFolder;

    /**
     * Wires the view's tap, close, child-added and detach listeners first, then builds the loader
     * and the popup host, both of which receive this controller.
     */
    public WheelController(AppService context) {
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
        // A long press on a contact of the contacts wheel opens it, a tap calls it.
        wheelView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Each ContactItemView gets the listener as it is added, and its child index is
                // used as the adapter position; the search entry ignores a long press but still
                // consumes it.
                if (child instanceof ContactItemView) child.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Contact contact = contactAdapter.getItem(wheelView.indexOfChild(v));
                        if (!"___search_".equals(contact.id)) ((ContactItemView) v).openContact(contact);
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        wheelView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Closing the field when the wheel leaves the window keeps the search overlay from
                // staying on screen by itself.
                closeSearch();
            }
        });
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
        // Infinite scroll is turned on only while fast scroll is off, so the two are never active
        // together.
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
        // The saved tree is loaded once and kept in WheelData; later calls reuse it.
        if (data.wrapperList == null) {
            data.wrapperList = Collections.synchronizedList(WrapperInfoFactory.loadWrappers(context, -2, false));
        }
        // Clearing first makes the top level the only entry, so back from it hides the wheel.
        levels.clear();
        showLevel(data.wrapperList);
    }

    private void showLevel(List<WrapperInfo> items) {
        mode = "wheel";
        // Leaving the contact views: the loader is stopped and contactAdapter dropped, so back no
        // longer returns to contacts and the contacts observer stops touching the wheel.
        contactAppsLoader.stopAdapter();
        contactAdapter = null;
        closeSearch();
        // Every shown level is pushed, including one that back re-shows after popping it, so in
        // wheel mode the last entry is always the level on screen.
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
        // A contact opened from the contacts wheel still has contactAdapter set, so back returns
        // to that wheel; one opened from a wheel item has none and falls through.
        if ("contact".equals(mode) && contactAdapter != null) {
            showContacts();
        } else if ("files".equals(mode) && fileFolder != null) {
            // Inside a folder back goes to its parent; a null parent lists the roots again.
            showFiles(fileFolder.parent);
        } else if (!"wheel".equals(mode) && !levels.isEmpty()) {
            // Leaving contacts, a contact's apps or the file roots: the last level is the one they
            // were opened over, popped here and pushed again by showLevel, so levels keeps its
            // size.
            showLevel(levels.remove(levels.size() - 1));
        } else if (levels.size() > 1) {
            // Example: top level T with folder F open gives [T, F]; this pops F, then pops T, and
            // showLevel pushes T again, leaving [T]; a further back finds one entry and hides the
            // wheel.
            levels.remove(levels.size() - 1);
            showLevel(levels.remove(levels.size() - 1));
        } else {
            context.hideWheel();
        }
    }

    private void onItemTapped(View view, int position) {
        // Each mode's adapter makes its own view and item classes, so the view's class tells how
        // to cast and handle the item.
        Adapter adapter = wheelView.getAdapter();
        if (view instanceof AppItemView) {
            ((AppItemView) view).launchItem((ContactAppItem) adapter.getItem(position));
        } else if (view instanceof ContactItemView) {
            Contact contact = (Contact) adapter.getItem(position);
            if ("___search_".equals(contact.id)) {
                showContactSearch();
            } else {
                // The numbers are loaded just before callContact receives the contact.
                ContactUtils.loadNumbers(context, contact);
                ((ContactItemView) view).callContact(contact);
            }
        } else if (view instanceof FileItemView) {
            FileItem item = (FileItem) adapter.getItem(position);
            // Type 30 items are opened with another app through FileBrowser.openIntent; every
            // other file type is listed in the wheel as a folder. An IllegalArgumentException is
            // shown like any failed launch and keeps the wheel up.
            if (item.type == 30) {
                try {
                    launchIntent(FileBrowser.openIntent(context, item));
                } catch (IllegalArgumentException e) {
                    launchFailed(e);
                }
            } else {
                showFiles(item);
            }
        } else {
            openItem((WrapperInfo) adapter.getItem(position));
        }
    }

    /**
     * A folder opens its items, a contact its apps; any other item starts its intent.
     */
    public void openItem(WrapperInfo info) {
        // Reset on each attempt so a failure from an earlier item does not linger.
        interrupted = false;
        // The popup host sees the item first; when it reports the item handled, nothing else
        // happens.
        if (popupHost.runAction(info)) return;

        if (info.getType() == 7) {
            // Type 7 items hold children, shown as a new level pushed onto levels.
            showLevel(info.getChildren());
        } else if (info.getType() == 9) {
            mode = "contact";
            itemsReady = false;
            // The view is not swapped here; contactAppsLoader is handed the contact by the item's
            // id.
            contactAppsLoader.setContactPosition(info.getId());
        } else if (info.getType() == 15) {
            showContacts();
        } else if (info.getType() == 16) {
            showFiles(null);
        } else {
            Intent intent = info.getIntent();
            // setFlags replaces whatever flags the stored intent had; NEW_TASK is required to
            // start an activity from a service context.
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
        // Required because the activity is started from a service, not from an activity.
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
            // Runs only after startActivity returns, so a thrown exception skips it and the wheel
            // stays up.
            context.hideWheel();
        } catch (Exception e) {
            // Catching Exception covers both a missing activity and a refused permission.
            launchFailed(e);
        }
    }

    /** Shows a failed launch, also a file that no uri can share, and keeps the wheel up. */
    private void launchFailed(Exception e) {
        e.printStackTrace();
        interrupted = true;
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the contact's apps. Its numbers and addresses go into a contact item's extras, packed
     * as AppPopupManager.loadContact packs them, which ContactAppsLoader reads.
     */
    public void openContact(Contact contact) {
        // Both lookups fill the contact before its numbers and emails are copied into the extras.
        ContactUtils.loadNumbers(context, contact);
        ContactUtils.loadEmails(context, contact);
        Intent intent = new Intent();
        intent.putExtra("id", contact.id);
        intent.putExtra("number", contact.getNumbers());
        intent.putExtra("email", contact.getEmails());
        WrapperInfo info = new WrapperInfo();
        info.setType(9);
        info.setIntent(intent);
        // Otherwise the search field would stay over the contact's apps.
        closeSearch();
        // contactAdapter is kept, so back from the apps returns to the contacts wheel.
        mode = "contact";
        itemsReady = false;
        contactAppsLoader.setContact(info);
    }

    /**
     * The contacts wheel: the quick-search entry, then the contacts sorted by name. The list is
     * loaded again each time the wheel opens; a changed list replaces the shown one.
     */
    private void showContacts() {
        // The model and its observer are created once per controller; the observer acts only while
        // contactAdapter is set, so changes that arrive after the contacts views are left are
        // dropped.
        if (contactsModel == null) {
            contactsModel = new ContactsViewModel(context.getApplication());
            contactsModel.initContacts();
            contactsModel.getContacts().observeForever(state -> {
                if (contactAdapter != null) {
                    contactAdapter.setContacts(state.contacts);
                    contactAdapter.notifyDataSetChanged();
                }
            });
        }
        // Coming back from a contact's apps, that loader is stopped before the contacts adapter
        // replaces its list.
        contactAppsLoader.stopAdapter();
        mode = "contacts";
        wheelView.reset();
        prepareWheel();
        // A new adapter starts from the model's current list and a refresh is requested, with the
        // result delivered through the observer; coming back from a contact reuses the adapter
        // without a refresh.
        if (contactAdapter == null) {
            contactAdapter = new ContactListAdapter(context, 0, contactsModel.getContacts().getValue().contacts, true);
            contactsModel.refreshContacts();
        }
        wheelView.setAdapter(contactAdapter);
        itemsReady = true;
        updateWheel();
    }

    /**
     * A text field over the wheel; each change filters the contacts by the start of a word.
     */
    private void showContactSearch() {
        // Only one field exists at a time; another tap on the search entry leaves the open field
        // as it is.
        if (searchView != null) return;
        searchView = new EditText(context);
        searchView.setHint(R.string.item_quick_search);
        searchView.setSingleLine(true);
        searchView.setBackgroundColor(0xFFFFFFFF);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without a contacts adapter there is no list to filter, so the text is ignored.
                if (contactAdapter == null) return;
                contactAdapter.filter(s);
                contactAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Flags are 0, so the window stays focusable and can take typed text;
        // AppService.overlayType() supplies the window type.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                AppService.overlayType(),
                0, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        // Asks for the soft keyboard as soon as the field has focus, which requestFocus then gives
        // it.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        ((WindowManager) context.getSystemService(AppService.WINDOW_SERVICE)).addView(searchView, params);
        searchView.requestFocus();
    }

    private void closeSearch() {
        if (searchView == null) return;
        // A failed removal is only logged; the field is dropped in either case so a new one can be
        // opened later.
        try {
            ((WindowManager) context.getSystemService(AppService.WINDOW_SERVICE)).removeView(searchView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchView = null;
    }

    /**
     * The file manager wheel: the roots for a null folder, else the folder's or collection's
     * items. Back goes up to the folder's parent, from the roots back to the wheel.
     */
    private void showFiles(FileItem folder) {
        contactAppsLoader.stopAdapter();
        mode = "files";
        // Remembered for back, which moves to this folder's parent.
        fileFolder = folder;
        wheelView.reset();
        prepareWheel();
        // Each call builds a new adapter from a new listing, so going back reads the parent folder
        // again.
        wheelView.setAdapter(new FileAdapter(context, 0, FileBrowser.list(context, folder)));
        itemsReady = true;
        updateWheel();
    }
}
