/*
 * Writes one preference from an intent and then tells AppService which preference changed. The
 * class extra picks how the value extra is read, and the name extra names the preference.
 */
package com.veltazo.wheellauncher.job;

import android.app.IntentService;
import android.content.Intent;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.LauncherUtils;

public class ChangePreferenceIntentService extends IntentService {

    public ChangePreferenceIntentService() {
        super("MyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String varClass = intent.getStringExtra("class");

        // A missing or unrecognized class skips the write, but AppService is still notified with
        // the name.
        if(varClass!=null) {
            // Missing value extras fall back to false, 0 or 0f; a missing String value arrives as
            // null.
            switch (varClass) {
                case "boolean":
                    boolean bool = intent.getBooleanExtra("value", false);
                    LauncherUtils.setPreference(this, intent.getStringExtra("name"),varClass, bool);
                    break;
                case "String":
                    String string = intent.getStringExtra("value");
                    LauncherUtils.setPreference(this, intent.getStringExtra("name"),varClass, string);
                    break;
                case "int":
                    int integer = intent.getIntExtra("value", 0);
                    LauncherUtils.setPreference(this, intent.getStringExtra("name"),varClass, integer);
                    break;
                case "float":
                    float f = intent.getFloatExtra("value", 0f);
                    LauncherUtils.setPreference(this, intent.getStringExtra("name"), varClass, f);
                    break;
            }
        }
        // The shown wheel follows the change.
        AppService.onPreferenceChanged(intent.getStringExtra("name"));
    }

}
