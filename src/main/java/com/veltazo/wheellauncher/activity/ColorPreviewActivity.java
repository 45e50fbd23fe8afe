/*
 * Shows one editable row per theme colour and writes the edits back only when Save is pressed.
 * onCreate takes the theme data from WheelData or, failing that, from the theme file, and builds a
 * parallel list of colour items for the adapter. Taps on a swatch or icon open ColorPickerDialog
 * through showPicker, which hands the result to the adapter. save copies the items back into the
 * same theme object by index, writes it, puts it in WheelData and stores the theme package again
 * with notify, while Cancel and the up button finish without saving.
 */
package com.veltazo.wheellauncher.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.theme.ColorListAdapter;
import com.veltazo.wheellauncher.theme.ColorPickerDialog;
import com.veltazo.wheellauncher.theme.ThemeColorData;
import com.veltazo.wheellauncher.theme.ThemeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the colours of the current theme (WheelData.themeColorData, else files/structure.json).
 * A colour is edited by typing its hex value or, after a tap on its swatch or icon, with the colour
 * picker. Save writes the colours to files/structure.json and tells the wheel to reload the theme.
 */
public class ColorPreviewActivity extends SettingsScreenActivity {

    /**
     * The theme being edited; it may be the very object held by WheelData, so it is changed only
     * inside save.
     */
    private ThemeColorData colorData;
    private List<ColorListAdapter.ColorItem> items;
    private ColorListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_preview);
        Toolbar toolbar = findViewById(R.id.color_preview_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.color_preview_title));

        colorData = WheelData.getInstance(this).themeColorData;
        if (colorData == null) {
            colorData = ThemeWriter.load(this);
        }
        // With no theme data from either source there is nothing to list, so the screen closes
        // before any view is bound.
        if (colorData == null) {
            finish();
            return;
        }

        // The adapter edits these copies; the theme's colours change only on save.
        items = new ArrayList<>();
        for (ThemeColorData.ThemeColor color : colorData.colors) {
            items.add(new ColorListAdapter.ColorItem(color.color));
        }
        RecyclerView list = findViewById(R.id.color_preview_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ColorListAdapter(this, items);
        adapter.setRecyclerView(list);
        adapter.setListener(new ColorListAdapter.ColorListener() {
            @Override
            public void onColorSelected(int position, int color) {
                showPicker(position, color);
            }

            @Override
            public void onColorChanged(int position, int color) {
            }

            @Override
            public void onIconClick(int position) {
                // Opens the picker at the row's current colour, read from the shared items list
                // rather than from the theme data.
                showPicker(position, items.get(position).color);
            }
        });
        list.setAdapter(adapter);

        findViewById(R.id.color_preview_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                finish();
            }
        });
        findViewById(R.id.color_preview_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * position is final because the picker's callback runs later and uses it to recolour that same
     * row; a cancel leaves the row as it was.
     */
    private void showPicker(final int position, int color) {
        ColorPickerDialog picker = new ColorPickerDialog();
        picker.setListener(new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorPicked(int color) {
                adapter.setItemColor(position, color);
            }

            @Override
            public void onCancel() {
            }
        });
        picker.show(this, color);
    }

    /**
     * Copies the edited colours into the theme's data, writes files/structure.json and stores
     * "themePackage" again with notify, so the wheel reloads the theme with the new colours.
     */
    void save() {
        // Index i of items matches index i of colorData.colors because onCreate built items one
        // per colour in that order.
        for (int i = 0; i < items.size(); i++) {
            colorData.colors.get(i).color = items.get(i).color;
        }
        // A failed write is only printed; the in-memory theme and the notify below still happen
        // afterwards.
        try {
            ThemeWriter.write(new FileOutputStream(new File(getFilesDir(), ThemeWriter.FILE_NAME)), colorData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WheelData.getInstance(this).themeColorData = colorData;
        SettingsStore store = SettingsStore.getInstance(this);
        store.putStringNotify("themePackage", store.getString("themePackage", ""), true);
    }
}
