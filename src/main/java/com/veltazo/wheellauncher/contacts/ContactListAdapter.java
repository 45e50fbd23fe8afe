/*
 * Supplies ContactItemView rows for a list of contacts, optionally led by a quick-search
 * placeholder. The constructor copies the given contacts into items and makes the icon folders.
 * getView then shows, for each row, either the search icon, the contact's photo, or an initial
 * over a colour background, loaded into the row's icon view. filter and setContacts rebuild items
 * from contacts, the source list kept separately, so an empty query always undoes a filter.
 */
package com.veltazo.wheellauncher.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.veltazo.wheellauncher.AppImageLoader;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.utils.LetterAvatar;
import com.veltazo.wheellauncher.wrapper.ImageAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for the contact wheel. When showSearch is set, position 0 holds a placeholder contact
 * with id "___search_", and the real contacts follow it.
 */
public class ContactListAdapter extends ImageAdapter {

    /**
     * Fixed at construction; setContacts reads it to decide whether to put the search entry back.
     */
    private boolean showSearch;
    /**
     * The last non-null text passed to filter; matching lowercases it again for each word it
     * checks.
     */
    private String query = "";
    /**
     * One request setup for every icon: center-cropped, the contact background drawable as
     * placeholder and error image, memory cache skipped and all disk caching on.
     */
    private final RequestOptions glideOptions;
    private final File thumbsDir, otherDir, contactBgDir;
    private Context context;
    /**
     * The unfiltered source; filter matches against it and never modifies it.
     */
    private List<Contact> contacts;
    private final Drawable defaultIcon;

    public ContactListAdapter(Context context, int textViewResourceId, List<Contact> objects, boolean showSearch) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.showSearch = showSearch;
        this.contacts = objects;
        // items is a new list, so adding the search entry or filtering never changes the caller's
        // list. contacts keeps that list so filter can restore it.
        items = new ArrayList<>();

        if (showSearch) {
            items.add(new Contact("___search_", context.getString(R.string.item_quick_search), null));
        }

        items.addAll(objects);

        thumbsDir = new File(context.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();
        otherDir = new File(context.getFilesDir(), ".other");
        otherDir.mkdirs();
        contactBgDir = new File(context.getFilesDir(), ".contactBg");
        contactBgDir.mkdirs();
        // The quick-search icon and the letter backgrounds are drawn once, when missing.
        LetterAvatar.writeContactImages(context, otherDir, contactBgDir);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // Shown while an icon loads and when a load fails.
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.ic_contact_bg);
        glideOptions = RequestOptions.centerCropTransform()
                .placeholder(defaultIcon)
                .error(defaultIcon)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public void clearImageCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();
    }

    @Override
    public Contact getItem(int position) {
        // Positions past the end return null. Negative positions are not checked.
        return items != null && position < getCount() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a contact's id changes when filtering shifts the rows.
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled views are cast without a check, so the list must only hand back views this
        // adapter created.
        ContactItemView view = (ContactItemView) convertView;

        if (convertView == null) {
            // Create a new view if needed.
            view = new ContactItemView(context, 0);
        }

        // Cancels the pending load of the row this recycled view showed before, so it cannot
        // finish into the new row.
        if (view.loadTask != null) view.loadTask.cancel(true);
        Contact contact = items.get(position);


        // The search entry is recognised by both its position and its id, so after a non-empty
        // filter (which drops the entry) position 0 shows a real contact.
        if (position == 0 && contact.id.equals("___search_")) {
            // The quick-search icon that LetterAvatar.writeContactImages placed in otherDir.
            String bgPath = otherDir.getPath() + "/" + "ic_quick_app" + ".png";
            AppImageLoader.with(context.getApplicationContext()).load(bgPath)
                    .apply(glideOptions)
                    .into(view.iconView);
            view.letterView.setVisibility(View.GONE);
        } else {
            // A photo takes precedence over the letter: the letter is hidden and the photo loads
            // into the icon view.
            if (contact.photoUri != null) {
                AppImageLoader.with(context.getApplicationContext()).load(contact.photoUri)
                        .apply(glideOptions)
                        .into(view.iconView);
                view.letterView.setVisibility(View.GONE);
            } else {
                view.letterView.setVisibility(View.VISIBLE);
                // The letter fallback uses the first character of the name, so name must be
                // non-empty here.
                view.letterView.setText(String.valueOf(contact.name.charAt(0)).toUpperCase());

                // For example, colorIndex 3 maps to .contactBg/contact_bg_3.png.
                String bgFileName = "contact_bg_" + contact.colorIndex + ".png";
                // Used only for the signature; the load itself reads the same path as a string.
                File bgFile = new File(contactBgDir.getPath() + "/" + bgFileName);
                // The file's modification time is part of the signature so a changed background is reloaded.
                AppImageLoader.with(context.getApplicationContext()).load(contactBgDir.getPath() + "/" + bgFileName)
                        .signature(new ObjectKey(bgFile.getPath() + bgFile.lastModified()))
                        .apply(glideOptions)
                        .into(view.iconView);
            }

        }

        // The label comes from items at the same position, so the search entry shows the
        // quick-search text.
        view.labelView.setText(items.get(position).name);

        return view;
    }

    /**
     * A null query is ignored. An empty query restores the full list, search entry included, and
     * notifies. A non-empty query leaves out the search entry and does not notify, so the caller
     * must call notifyDataSetChanged.
     */
    public void filter(CharSequence s) {
        if (s == null) return;
        query = String.valueOf(s);
        List<Contact> filtered = new ArrayList<>();
        // An empty query is handled before matching because startsWith("") would match every
        // contact but drop the search entry; restoring the list keeps that entry.
        if (s.length() == 0) {
            setContacts(contacts);
            notifyDataSetChanged();
            return;
        }
        // A contact matches when any word of its name starts with the query.
        for (Contact contact : contacts) {
            // Case-insensitive word-prefix match. "mary-ann smith" splits into mary, ann and
            // smith, so the query "An" matches.
            Matcher m = Pattern.compile("\\w+").matcher(contact.name.toLowerCase());
            while (m.find()) {
                // For example, the query "Jo" matches "John Doe" through "john" and "Mary Jones"
                // through "jones", but not "Bojo", because each match starts at the beginning of a
                // word.
                if (m.group().startsWith(query.toLowerCase())) {
                    filtered.add(contact);
                    break;
                }
            }
        }

        // Items are replaced in place without the search entry, so each position maps directly to
        // a matching contact.
        items.clear();
        items.addAll(filtered);
    }

    /**
     * Replaces the source list and rebuilds items, with the search entry first when enabled. This
     * does not notify.
     */
    public void setContacts(List<Contact> contacts) {
        // The caller's list becomes the filter source, so later changes the caller makes to it
        // show up after the next filter or setContacts.
        this.contacts = contacts;
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }
        if (showSearch) {
            // The entry is added to the just-cleared list before the contacts, so it lands at
            // position 0.
            items.add(0, new Contact("___search_", context.getString(R.string.item_quick_search), null));
        }
        items.addAll(contacts);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
