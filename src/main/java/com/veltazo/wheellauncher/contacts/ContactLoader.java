/*
 * Builds the contact list in three ContentResolver passes: contacts with names, then phone
 * numbers, then e-mail addresses. Numbers and addresses are attached through a map from contact id
 * to Contact, and a row is dropped when its contact was skipped or its value is null. The result
 * is sorted with the case-insensitive name comparator. recordClick and recordContact keep pick
 * statistics in the private "contact_stats" preferences and do not depend on load.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the device contacts with their numbers and e-mail addresses, and records which contact the
 * user picked.
 */
public class ContactLoader {

    /**
     * Kept as passed, not converted to the application context; it is used for queries and
     * preferences.
     */
    private final Context context;

    public ContactLoader(Context context) {
        this.context = context;
    }

    /**
     * Contacts without a display name are left out. The list is sorted by name.
     */
    public ContactList load() {
        ContactList contactList = new ContactList();
        ContentResolver cr = context.getContentResolver();
        // Lets the phone and e-mail passes find, by CONTACT_ID, the Contact made in the first
        // pass.
        Map<String, Contact> contactMap = new HashMap<>();

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
        };
        // The provider already orders rows by display name, but the final order comes from the
        // case-insensitive sort at the end.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                // Skipped contacts never enter the map, so their numbers and addresses are dropped
                // in the later passes.
                if (name != null && !name.equals("")) {
                    Contact contact = new Contact(id, name, photoUri);
                    contactMap.put(id, contact);
                    contactList.contacts.add(contact);
                }
            }
            cursor.close();
        }

        cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are read by index in projection order: 0 is the contact id, 1 is the
                // number.
                Contact contact = contactMap.get(cursor.getString(0));
                if (contact != null && cursor.getString(1) != null) {
                    // Each phone row adds one entry, so a number stored twice for a contact
                    // appears twice.
                    contact.phoneNumbers.add(new PhoneNumber(cursor.getString(1)));
                }
            }
            cursor.close();
        }

        cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Same lookup as the phone pass, with column 1 holding the address.
                Contact contact = contactMap.get(cursor.getString(0));
                if (contact != null && cursor.getString(1) != null) {
                    contact.emailAddresses.add(new EmailAddress(cursor.getString(1)));
                }
            }
            cursor.close();
        }

        // Collections.sort is stable, so names that differ only in case keep the order the
        // provider returned.
        Collections.sort(contactList.contacts, new Contact.ContactNameComparator());
        return contactList;
    }

    /**
     * Counts the picks of each contact.
     */
    public void recordClick(String contactId) {
        SharedPreferences prefs = getPrefs();
        // Read, add one, write: a contact with id 42 goes from "clicks_42" unset to 1, then to 2
        // on the next pick.
        prefs.edit().putInt("clicks_" + contactId, prefs.getInt("clicks_" + contactId, 0) + 1).apply();
    }

    /**
     * Keeps the last picked contact and when it was picked.
     */
    public void recordContact(String contactId) {
        // Each call overwrites the previous contact; the time is in milliseconds since the epoch.
        getPrefs().edit()
                .putString("lastContact", contactId)
                .putLong("lastContactTime", System.currentTimeMillis())
                .apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("contact_stats", Context.MODE_PRIVATE);
    }
}
