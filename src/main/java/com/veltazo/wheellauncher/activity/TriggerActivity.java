/*
 * Builds the radio buttons for the trigger types at run time, checks the one matching WheelData's
 * current trigger, and listens for a new choice.
 */
package com.veltazo.wheellauncher.activity;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.data.WheelData;

/**
 * Sets the wheel's trigger ("reminderType", values R.array.trigger_type_values). The choice goes
 * to WheelData and is stored with a RESCAN_DATA broadcast, so the wheel follows.
 */
public class TriggerActivity extends SettingsScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.pref_reminder);

        // With no trigger in WheelData, LauncherUtils.setReminderDefault runs first, and the loop
        // below compares against reminderType as it is afterwards.
        if (WheelData.getInstance(this).reminderType == null) {
            LauncherUtils.setReminderDefault(this, true);
        }

        String[] entries = getResources().getStringArray(R.array.trigger_type_entries);
        final String[] values = getResources().getStringArray(R.array.trigger_type_values);
        RadioGroup group = findViewById(R.id.trigger_group);
        for (int i = 0; i < values.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1 and map back to values by checkedId - 1, and entries and values must
            // have the same length and order. Example: the third value gets id 3 and is read back
            // as values[2].
            button.setId(i + 1);
            button.setText(entries[i]);
            group.addView(button);
            if (values[i].equals(WheelData.getInstance(this).reminderType)) {
                // group.check runs before the listener is set, so marking the stored choice does
                // not store it again.
                group.check(i + 1);
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String value = values[checkedId - 1];
                WheelData.getInstance(TriggerActivity.this).reminderType = value;
                SettingsStore.getInstance(TriggerActivity.this).putStringNotify("reminderType", value, true);
            }
        });
    }
}
