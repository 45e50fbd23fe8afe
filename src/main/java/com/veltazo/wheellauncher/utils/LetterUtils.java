/*
 * Checks whether a string is in an array, ignoring case. Entries must not be null, while a null
 * value simply never matches.
 */
package com.veltazo.wheellauncher.utils;

public class LetterUtils {

    /**
     * Whether the array holds the value, in any letter case.
     */
    public static boolean contains(String[] array, String value) {
        for (String entry : array) {
            if (entry.equalsIgnoreCase(value)) return true;
        }
        return false;
    }
}
