package com.veltazo.wheellauncher.contacts;

/**
 * One phone number of a contact.
 */
public class PhoneNumber {

    public String number;

    public PhoneNumber(String number) {
        this.number = number;
    }
}
