/*
 * Hooks every settings screen into AppService, reporting resume through onActivityResumed and
 * pause through onSettingsPaused with false, and makes the toolbar's up arrow end the screen by
 * finishing it.
 */
package com.veltazo.wheellauncher.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.veltazo.wheellauncher.AppService;

/**
 * Base of the toolbar screens that settings opens: the wheel hides while one is in front, and
 * the toolbar's up button closes it.
 */
public class SettingsScreenActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppService.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppService.onSettingsPaused(this, false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
