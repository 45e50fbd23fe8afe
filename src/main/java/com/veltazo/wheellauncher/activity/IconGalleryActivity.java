/*
 * Hosts the icon gallery screen and links its two layout fragments. A successful crop in
 * IconGalleryFragment makes IconRecyclerFragment refresh. The recycler's button-state changes
 * enable or disable the gallery button. On resume, and on pause unless sendPauseBroadcast is
 * false, the activity sends "settings.action" broadcasts that carry this app's package name.
 * IconGalleryFragment clears that flag while its picker or crop screen is open.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;

public class IconGalleryActivity extends AppCompatActivity {

    /**
     * Cleared by IconGalleryFragment before it opens the picker or the crop screen and set again
     * when their result arrives, so leaving for those screens sends no pause broadcasts.
     */
    public boolean sendPauseBroadcast = true;

    private void refreshRecycler() {
        IconRecyclerFragment fragment = (IconRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_recycler);
        if(fragment != null){
            // Called when a crop succeeds, so the recycler reloads its contents.
            fragment.updateGallery();
        }
    }

    private void broadcastZeroDelayAndPause() {
        Intent intent = new Intent();
        // Two separate intents go out in order, ZERO_DELAY then PAUSED, each tagged with this
        // app's package.
        intent.setAction("settings.action.ZERO_DELAY");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);

        intent = new Intent();
        intent.setAction("settings.action.PAUSED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Each listener looks up the other fragment by id when it fires instead of keeping a
        // reference, and does nothing if that fragment is not found.
        if (fragment instanceof IconGalleryFragment) {
            IconGalleryFragment galleryFragment;
            galleryFragment = (IconGalleryFragment) fragment;
            galleryFragment.setOnCropSuccessListener(this::refreshRecycler);
        } else if (fragment instanceof IconRecyclerFragment) {
            IconRecyclerFragment recyclerFragment;
            recyclerFragment = (IconRecyclerFragment) fragment;
            recyclerFragment.setButtonStateListener(new IconRecyclerFragment.ButtonStateListener() {
                @Override
                public void onEnabledChanged(boolean enabled) {
                    IconGalleryFragment fragment = (IconGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
                    if(fragment != null){
                        fragment.setButtonEnabled(enabled);
                    }
                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fragments of the layout read the extras, so without them nothing is set up.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_icon_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.select_from_gallery));

        LauncherUtils.setupWindow(this, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release by finishing directly, and the event counts as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (sendPauseBroadcast) {
            broadcastZeroDelayAndPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent();
        intent.setAction("settings.action.RESUMED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
}
