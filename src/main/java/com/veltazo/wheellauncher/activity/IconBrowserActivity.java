/*
 * Shows the icons of the icon pack named by the "packageName" launch extra, titled with that
 * pack's app label. The activity passes each icon chosen in the browser fragment to the recycler
 * fragment. Back finishes the activity on key-up, and pause and resume are reported to AppService.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;

public class IconBrowserActivity extends AppCompatActivity
{
    private void updateFragmentIcons(Resources r, String drawableName, String packageName)
    {
        // If the recycler fragment is not in the layout, the selection is dropped.
        IconRecyclerFragment fragment = (IconRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_recycler);
        if(fragment != null)
        {
            fragment.updateIcon(r, drawableName, packageName);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if(fragment instanceof IconBrowserFragment) {
            IconBrowserFragment f = (IconBrowserFragment) fragment;
            // The listener is attached as each browser fragment attaches, so selections are passed
            // on through updateFragmentIcons.
            f.setOnIconSelectedListener((r , drawableName, packageName) -> {
                updateFragmentIcons(r, drawableName, packageName);
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        if (launchIntent.getExtras() == null) {
            finish();
            return;
        }

        String iconPackPackageName = launchIntent.getExtras().getString("packageName");
        PackageManager pm = getApplicationContext().getPackageManager();
        // Default title, kept when the package cannot be found.
        String appName = getResources().getString(R.string.popup_title_iconpack);
        try {
            ApplicationInfo ai = pm.getApplicationInfo(iconPackPackageName, PackageManager.GET_META_DATA);
            appName = (String) pm.getApplicationLabel(ai);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_icon_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(appName);

        LauncherUtils.setupWindow(this, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up and closes the screen, so it never reaches the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppService.onSettingsPaused(this, false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            AppService.onActivityResumed(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
