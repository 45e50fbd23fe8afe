/*
 * Holds one contact's id, name, photo uri and colour index, plus the numbers and addresses that
 * ContactLoader attaches after construction. getNumbers and getEmails flatten those lists into
 * comma-joined strings. Equality and hashing ignore them, and ContactNameComparator gives the
 * order used when sorting.
 */
package com.veltazo.wheellauncher.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * One device contact. colorIndex (0 to 11) picks the letter background contact_bg_<n>.png.
 */
public class Contact {

    public String id;
    public String name;
    public String photoUri;
    /**
     * The constructor does not set it, so it stays 0 unless it is assigned after creation.
     */
    public int colorIndex;
    /**
     * Both lists start empty and are filled after construction; a contact without numbers keeps an
     * empty list, never null.
     */
    public List<PhoneNumber> phoneNumbers = new ArrayList<>();
    public List<EmailAddress> emailAddresses = new ArrayList<>();

    public Contact(String id, String name, String photoUri) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
    }

    /**
     * The numbers joined with ",".
     */
    public String getNumbers() {
        List<String> numbers = new ArrayList<>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            numbers.add(phoneNumber.number);
        }
        // For example, the numbers 123 and 456 give "123,456".
        return TextUtils.join(",", numbers);
    }

    /**
     * The e-mail addresses joined with ",".
     */
    public String getEmails() {
        List<String> emails = new ArrayList<>();
        for (EmailAddress emailAddress : emailAddresses) {
            emails.add(emailAddress.address);
        }
        return TextUtils.join(",", emails);
    }

    /**
     * Equal when id, name, photo and colour index are; the numbers and addresses, which are loaded
     * separately, are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        Contact c = (Contact) o;
        return colorIndex == c.colorIndex && Objects.equals(id, c.id) && Objects.equals(name, c.name)
                && Objects.equals(photoUri, c.photoUri);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so contacts that are equal hash alike even when
        // their number lists differ.
        return Objects.hash(id, name, photoUri, colorIndex);
    }

    /**
     * Case-insensitive order by name, so names with the same initial are adjacent.
     */
    public static class ContactNameComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact a, Contact b) {
            // ContactLoader builds contacts only from non-empty names, so contacts it loads never
            // pass a null name here.
            return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
        }
    }
}
