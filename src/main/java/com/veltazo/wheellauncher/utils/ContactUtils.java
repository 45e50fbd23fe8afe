/*
 * Refreshes a Contact's phone numbers and e-mail addresses from the contacts provider, and builds
 * intents bound to specific messaging apps. Each loader clears the contact's list, then fills it
 * from a cursor filtered by the contact's id, so calling it again replaces entries instead of
 * appending. The intent builders set only the data and the package. isAppInstalled reports whether
 * a package is present, since an intent bound to an absent package resolves to no activity.
 */
package com.veltazo.wheellauncher.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.contacts.EmailAddress;
import com.veltazo.wheellauncher.contacts.PhoneNumber;

/**
 * Reads a contact's numbers and addresses, and builds the intents of the messaging apps.
 */
public class ContactUtils {

    /**
     * Replaces the contact's numbers with those in the contacts provider.
     */
    public static void loadNumbers(Context context, Contact contact) {
        // The list is cleared before the query, so a null cursor leaves the contact with no
        // numbers at all.
        contact.phoneNumbers.clear();
        // The id is passed as a "?" argument, and the projection holds only the number column,
        // read as index 0. Numbers are not de-duplicated, so a number stored twice appears twice.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact.id}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) != null) {
                        contact.phoneNumbers.add(new PhoneNumber(cursor.getString(0)));
                    }
                }
            } finally {
                // The finally block releases the cursor even when building a PhoneNumber throws.
                cursor.close();
            }
        }
    }

    /**
     * Replaces the contact's e-mail addresses with those in the contacts provider.
     */
    public static void loadEmails(Context context, Contact contact) {
        // The same clear-then-query order as loadNumbers applies, so a null cursor leaves no
        // addresses.
        contact.emailAddresses.clear();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contact.id}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) != null) {
                        contact.emailAddresses.add(new EmailAddress(cursor.getString(0)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flag 0 asks for minimal package info. Only NameNotFoundException is treated as not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A Skype call to the number, a video call when video is set.
     */
    public static Intent getSkypeIntent(String number, boolean video) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("skype:" + number + "?call" + (video ? "&video=true" : "")));
        intent.setPackage("com.skype.raider");
        return intent;
    }

    /**
     * A WhatsApp chat with the number.
     */
    public static Intent getWhatsAppIntent(Context context, String number) {
        // Uri.fromParts encodes the number as the scheme-specific part of an "smsto" URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.setPackage("com.whatsapp");
        return intent;
    }

    /**
     * A Viber chat with the number.
     */
    public static Intent getViberIntent(Context context, String number) {
        // Uri.encode escapes the number for the query, so a "+" is sent as "%2B".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("viber://chat?number=" + Uri.encode(number)));
        intent.setPackage("com.viber.voip");
        return intent;
    }
}
