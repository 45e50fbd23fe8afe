/*
 * Reads every contact with a non-empty display name from the contacts provider on a background
 * thread and sorts them. When they differ from the caller's list, it writes them into that list in
 * place and rebuilds the first-letter sections. onPostExecute then reports to the listener:
 * onLoadSucceeded with those same lists after a change, and onLoadFailed when nothing changed, the
 * context was gone, or loading threw. Afterwards the task drops its listener, lists and context,
 * so each instance delivers at most once.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.iconpack.IconPackManager;
import com.veltazo.wheellauncher.util.LetterUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsLoadTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<Context> contextRef;
    private int colorCounter = 0;

    private List<Contact> contacts;
    private List<ContactSection> sections;
    private Map<String, Contact> contactMap;

    private ContactsListener listener;

    public ContactsLoadTask(Context context, List<Contact> contacts, List<ContactSection> sections) {
        contextRef = new WeakReference<>(context);
        this.contacts = contacts;
        this.sections = sections;
    }

    /**
     * Order matters: the same contacts in another order count as changed. A null list also counts
     * as changed, and elements are compared with Contact.equals.
     */
    private static boolean hasChanged(List<Contact> a, List<Contact> b) {
        if (a == null || b == null) {
            return true;
        }
        if (a.size() != b.size()) {
            return true;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects contacts sorted by name, so that each letter forms one run. Example: "Anna", "Alex",
     * "Bob" gives a section at 0 and one at 2. Opening the second section sets the first one's
     * count to 2 - 0 = 2, and after the loop the last gets 3 - 2 = 1. Null entries open no section
     * but fall inside the current section's count.
     */
    private static void buildSections(List<Contact> contacts, List<ContactSection> sections) {
        try {
            int count = contacts.size();

            ContactSection currentSection = null;
            String currentLetter = " ";
            sections.clear();
            for (int i = 0; i < count; i++) {
                Contact c = contacts.get(i);
                // "?" is the letter for a missing name, though loadContacts keeps only non-empty
                // names.
                String targetLetter = "?";
                if (c != null) {
                    if (c.name != null && c.name.length() > 0) {
                        targetLetter = String.valueOf(Character.toUpperCase(c.name.charAt(0)));
                        targetLetter = LetterUtils.normalizeLetter(targetLetter);
                    }
                    if (!targetLetter.equals(currentLetter)) {
                        ContactSection newSection = new ContactSection(targetLetter, i);
                        sections.add(newSection);
                        if (sections.size() != 0) {
                            if (currentSection != null) {
                                currentSection.sectionCount = i - currentSection.startIndex;
                            }
                            currentSection = newSection;
                        }
                        currentLetter = targetLetter;
                    }
                }
            }
            // set the count of the last section
            if (currentSection != null) {
                currentSection.sectionCount = count - currentSection.startIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if the context has been collected or loading threw.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        if (contextRef.get() != null) {
            try {
                return loadContacts(contextRef.get(), contacts, sections);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if (listener != null) {
                if (success) {
                    listener.onLoadSucceeded(contacts, sections);
                } else {
                    listener.onLoadFailed();
                }
            }

            // Dropping these references lets the lists, listener and context be collected even
            // while the task object is still reachable.
            listener = null;
            contacts = null;
            sections = null;

            contextRef.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(success);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public boolean loadContacts(Context context, List<Contact> contactsList, List<ContactSection> sectionsList) {
        ContentResolver cr = contextRef.get().getContentResolver();
        ArrayList<Contact> mContacts = new ArrayList<>();

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
        };

        // The query sorts by display name, and the list is sorted again with ContactNameComparator
        // below.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);

        if (cursor != null) {
            contactMap = new HashMap<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int avatarUriColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
                do {
                    String id = cursor.getString(idColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    String uri = cursor.getString(avatarUriColumnIndex);
                    // Rows without a name are skipped and do not advance the color counter.
                    if (name != null && !name.equals("")) {
                        Contact c = new Contact(id, name, uri);
                        // Colors cycle through twelve indexes in load order: the 13th kept contact
                        // gets 12 % 12 = 0. The counter is a field, so a second call on the same
                        // task continues from where the first stopped.
                        c.colorIndex = colorCounter++ % 12;
                        contactMap.put(id, c);
                        mContacts.add(c);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            Collections.sort(mContacts, new Contact.ContactNameComparator());
        }
        // The new contacts replace the caller's list in place, so the listener receives the
        // caller's own list objects.
        if (hasChanged(mContacts, contactsList)) {
            contactsList.clear();
            contactsList.addAll(mContacts);
            buildSections(contactsList, sectionsList);

            IconPackManager iconPackManager = new IconPackManager(context.getApplicationContext());
            iconPackManager.migrateOldToggle();

            return true;
        } else {
            mContacts.clear();
            return false;
        }
    }

    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    public interface ContactsListener {
        void onLoadFailed();

        void onLoadSucceeded(List<Contact> contacts, List<ContactSection> sections);
    }
}
