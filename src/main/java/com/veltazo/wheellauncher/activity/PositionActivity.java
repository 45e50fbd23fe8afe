/*
 * Shows one seek bar for the wheel's "position" setting, starting at the stored value or at
 * POSITION_DEFAULT when none is stored, and writes the bar's value back once the user lifts their
 * finger.
 */
package com.veltazo.wheellauncher.activity;

import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;

/**
 * Sets the trigger's place on its side: the setting "position", 0 (top) to 100 (bottom), default
 * 50 (centre). Each change is stored with a RESCAN_DATA broadcast, so the wheel follows.
 */
public class PositionActivity extends SettingsScreenActivity {

    /**
     * Value assumed when no "position" is stored; 50 is halfway along the 0 to 100 bar.
     */
    public static final int POSITION_DEFAULT = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.pref_position);

        SeekBar seekBar = findViewById(R.id.seek_position);
        seekBar.setProgress(SettingsStore.getInstance(this).getInt("position", POSITION_DEFAULT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Storing only on release means a drag causes a single store and broadcast with the
            // final value, not one per step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsStore.getInstance(PositionActivity.this).putIntNotify("position", seekBar.getProgress(), true);
            }
        });
    }
}
