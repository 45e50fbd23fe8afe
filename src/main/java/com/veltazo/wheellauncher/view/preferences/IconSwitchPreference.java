/*
 * A SwitchPreferenceCompat whose icon can be recoloured through IconPreference's shared tint
 * helper.
 */
package com.veltazo.wheellauncher.view.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

/**
 * Switch preference row with a tinted icon.
 */
public class IconSwitchPreference extends SwitchPreferenceCompat {

    public IconSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconColor(int color) {
        // Tints the icon already set, for example from XML; with no icon, nothing is drawn.
        setIcon(IconPreference.tint(getIcon(), color));
    }
}
