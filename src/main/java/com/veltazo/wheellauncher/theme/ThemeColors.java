/*
 * Loads the three theme colours from the settings keys color1 to color3, using the same defaults
 * as the field initializers.
 */
package com.veltazo.wheellauncher.theme;

import android.content.Context;

import com.veltazo.wheellauncher.SettingsStore;

public class ThemeColors {

  public int primaryColor = 0xff2196f3;
  public int secondaryColor = 0xff212121;
  public int accentColor = 0xffffffff;

  public ThemeColors(Context context) {
    primaryColor = SettingsStore.getInstance(context).getInt("color1", 0xff2196f3);
    secondaryColor = SettingsStore.getInstance(context).getInt("color2", 0xff212121);
    accentColor = SettingsStore.getInstance(context).getInt("color3", 0xffffffff);
  }
}
