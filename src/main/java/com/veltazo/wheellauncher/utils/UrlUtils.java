/*
 * Cleans up web addresses typed by the user before they are loaded.
 */
package com.veltazo.wheellauncher.utils;

public class UrlUtils {

    /**
     * Trims the address and adds "http://" when it has no scheme, e.g. "example.com" becomes
     * "http://example.com".
     */
    public static String normalize(String url) {
        String result = url.trim();
        if (!result.contains("://")) {
            result = "http://" + result;
        }
        return result;
    }
}
