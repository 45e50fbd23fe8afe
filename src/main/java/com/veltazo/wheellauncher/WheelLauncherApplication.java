/*
 * Sets up the application with multidex support and creates the analytics tracker and settings
 * store singletons when the process starts. A failure while creating the settings store is printed
 * and does not stop the app from starting.
 */
package com.veltazo.wheellauncher;

import androidx.multidex.MultiDexApplication;

import com.veltazo.wheellauncher.analytics.AnalyticsTracker;

import javax.security.auth.x500.X500Principal;

public class WheelLauncherApplication extends MultiDexApplication {

    public WheelLauncherApplication() {
        // Subject of the debug signing certificate; the value is not kept
        new X500Principal("CN=Android Debug,O=Android,C=US");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AnalyticsTracker.getInstance(this);
        try {
            SettingsStore.getInstance(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
