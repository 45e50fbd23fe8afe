package com.veltazo.wheellauncher.contacts;

/**
 * One e-mail address of a contact.
 */
public class EmailAddress {

    public String address;

    public EmailAddress(String address) {
        this.address = address;
    }
}
