/*
 * A plain holder with public fields that nothing here fills or checks.
 */
package com.veltazo.wheellauncher;

/**
 * One theme: its display name and package ("" for the built-in default theme).
 */
public class ThemeItem {
    public String name;
    public CharSequence packageName;
}
