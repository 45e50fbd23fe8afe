/*
 * Turns six hex digits into an opaque ARGB int; for example, "00FF00" becomes 0xFF00FF00.
 */
package com.veltazo.wheellauncher.util;

public class ColorParser {

    /**
     * "RRGGBB" as an opaque ARGB colour. Bad digits throw NumberFormatException.
     */
    public static int parseColor(String hex) {
        return 0xFF000000 | Integer.parseInt(hex, 16);
    }
}
