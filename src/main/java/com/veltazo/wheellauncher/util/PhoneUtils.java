/*
 * Keeps call history in the private "call_stats" preferences: the contact id or number last
 * called, one shared "lastCallTime", and a counter per contact. registerCall and recordCall both
 * write "lastCallTime", so whichever ran last sets it. Neither method clears the other's key, so
 * "lastCallContact" and "lastCallNumber" may come from different calls.
 */
package com.veltazo.wheellauncher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltazo.wheellauncher.contacts.Contact;

/**
 * Records calls made from the contacts wheel.
 */
public class PhoneUtils {

    /**
     * Keeps the contact last called and when.
     */
    public static void registerCall(Context context, Contact contact) {
        getPrefs(context).edit()
                .putString("lastCallContact", contact.id)
                .putLong("lastCallTime", System.currentTimeMillis())
                .apply();
    }

    /**
     * Counts the calls of each contact.
     */
    public static void updateCallStats(Context context, Contact contact) {
        SharedPreferences prefs = getPrefs(context);
        // The key is "calls_" plus the contact id and starts from 0, so a first call stores 1.
        // apply updates the in-memory value at once, so a later read in the same process sees the
        // new count.
        prefs.edit().putInt("calls_" + contact.id, prefs.getInt("calls_" + contact.id, 0) + 1).apply();
    }

    /**
     * Keeps the number last called and when.
     */
    public static void recordCall(Context context, String phone) {
        getPrefs(context).edit()
                .putString("lastCallNumber", phone)
                .putLong("lastCallTime", System.currentTimeMillis())
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("call_stats", Context.MODE_PRIVATE);
    }
}
