/*
 * Marks where one first-letter group of the sorted contacts starts and how many it holds.
 */
package com.veltazo.wheellauncher.contacts;

public class ContactSection {
    public int sectionCount;
    public int startIndex;

    public ContactSection(String targetLetter, int start) {
        this.startIndex = start;
    }
}
