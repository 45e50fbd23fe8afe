/*
 * Wraps the name-sorted list that ContactLoader.load fills in place.
 */
package com.veltazo.wheellauncher.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts read by ContactLoader, sorted by name.
 */
public class ContactList {

    public List<Contact> contacts = new ArrayList<>();
}
