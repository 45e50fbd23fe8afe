/*
 * Holds a theme's named colours in a list that is searched by name from the front. getColor falls
 * back to a caller default when no entry matches. setColor updates the first matching entry or
 * appends a new one, so names stay unique only when entries are added through setColor.
 * ThemeWriter fills and serializes these public fields directly.
 */
package com.veltazo.wheellauncher.theme;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour data a theme carries (its structure.json): the named colours the wheel draws with,
 * and whether the user may edit them in ColorPreviewActivity.
 */
public class ThemeColorData {

    /** Package of the theme the colours belong to; "" for the default theme. */
    public String themePackage = "";
    public boolean customizable;
    public List<ThemeColor> colors = new ArrayList<>();

    public static class ThemeColor {
        public String name;
        public int color;

        public ThemeColor(String name, int color) {
            this.name = name;
            this.color = color;
        }
    }

    /**
     * Returns the colour stored under name, or def when the theme has no such colour.
     */
    public int getColor(String name, int def) {
        // The first match wins, so when read() has loaded two entries with the same name, the
        // earlier entry's colour is returned.
        for (ThemeColor c : colors) {
            if (c.name != null && c.name.equals(name)) {
                return c.color;
            }
        }
        return def;
    }

    /**
     * A null name never matches an existing entry, because entries with a null name are skipped
     * and equals(null) is false, so setColor(null, x) always appends a new entry.
     */
    public void setColor(String name, int color) {
        for (ThemeColor c : colors) {
            if (c.name != null && c.name.equals(name)) {
                c.color = color;
                return;
            }
        }
        colors.add(new ThemeColor(name, color));
    }
}
