/*
 * Tests three parts of the theme colour code under Robolectric. First, ThemeColorData makes a
 * round trip through ThemeWriter.write and ThemeWriter.load, including how a hand-written colour
 * string with or without alpha is read. Second, the hex text field of the first ColorListAdapter
 * row is checked on bind and on bad input. Third, each ColorPickerDialog button is checked for the
 * listener call it makes. Each test builds its own objects from the shared Application; only the
 * first touches the theme file in the app's files dir.
 */
package com.veltazo.wheellauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * files/structure.json as ThemeWriter writes and reads it, the hex entry of ColorListAdapter and the
 * buttons of ColorPickerDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeWriterTest extends WheelTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void writtenFileReadsBackAndABadOneReadsAsNone() throws Exception {
        // Two colours, one with alpha 0x80 and one opaque, so the round trip shows that the alpha
        // byte is kept as written.
        ThemeColorData data = new ThemeColorData();
        data.themePackage = "com.example.theme";
        data.customizable = true;
        data.setColor("wheelTextColor", 0x80102030);
        data.setColor("popupTextColor", 0xFFABCDEF);
        // The file goes where load(app) is expected to find it, since load takes only the context:
        // the app's files dir under ThemeWriter.FILE_NAME.
        File file = new File(app.getFilesDir(), ThemeWriter.FILE_NAME);
        ThemeWriter.write(new FileOutputStream(file), data);

        ThemeColorData read = ThemeWriter.load(app);
        assertEquals("com.example.theme", read.themePackage);
        assertTrue(read.customizable);
        // setColor was called with two distinct names, so exactly two entries must come back.
        assertEquals(2, read.colors.size());
        // 0x80102030 is a negative int; equality shows the high alpha byte was read back whole.
        assertEquals(0x80102030, read.getColor("wheelTextColor", 0));
        assertEquals(0xFFABCDEF, read.getColor("popupTextColor", 0));

        // "#RRGGBB" is opaque; any other length makes the file unreadable.
        try (FileWriter out = new FileWriter(file)) {
            // Hand-written JSON with six digits only; the expected value 0xFF102030 is 0x102030
            // with the alpha byte 0xFF added.
            out.write("{\"colors\": [{\"name\": \"a\", \"color\": \"#102030\"}]}");
        }
        assertEquals(0xFF102030, ThemeWriter.load(app).getColor("a", 0));
        try (FileWriter out = new FileWriter(file)) {
            // Four digits: load must give null for the whole file rather than dropping just this
            // entry.
            out.write("{\"colors\": [{\"name\": \"a\", \"color\": \"#1020\"}]}");
        }
        assertNull(ThemeWriter.load(app));
    }

    @Test
    public void hexEntryKeepsItsHashAndIgnoresBadDigits() {
        // One item whose colour carries alpha 0x80. The test later reads items.get(0).color to see
        // what the adapter's edits did to this same item object.
        List<ColorListAdapter.ColorItem> items = new ArrayList<>(Arrays.asList(new ColorListAdapter.ColorItem(0x800000FF)));
        // Collects onColorChanged values; only the check right after binding uses it.
        final List<Integer> changes = new ArrayList<>();
        ColorListAdapter adapter = new ColorListAdapter(app, items);
        adapter.setListener(new ColorListAdapter.ColorListener() {
            @Override
            public void onColorSelected(int position, int color) {
            }

            @Override
            public void onColorChanged(int position, int color) {
                changes.add(color);
            }

            @Override
            public void onIconClick(int position) {
            }
        });
        // A real RecyclerView with a layout manager and a fixed 480 by 800 layout makes the
        // adapter create and bind row 0, so findViewHolderForAdapterPosition returns a holder
        // instead of null.
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ColorListAdapter.ColorViewHolder holder = (ColorListAdapter.ColorViewHolder) list.findViewHolderForAdapterPosition(0);

        // Shown without alpha; binding reports no change.
        assertEquals("#0000FF", holder.hexEdit.getText().toString());
        assertTrue(changes.isEmpty());

        // "#zz" is not valid hex, so the item must keep 0x800000FF, alpha included.
        holder.hexEdit.setText("#zz");
        assertEquals(0x800000FF, items.get(0).color);

        // Text without the leading hash is replaced by "#" alone. The colour then turns opaque
        // black, so the earlier 0x80 alpha is lost.
        holder.hexEdit.setText("2f");
        assertEquals("#", holder.hexEdit.getText().toString());
        // The reset field reads as "#000000".
        assertEquals(0xFF000000, items.get(0).color);
    }

    @Test
    public void pickerReportsCancelOnlyOnCancel() {
        // Records the order of listener calls across both dialogs.
        final List<String> heard = new ArrayList<>();
        ColorPickerDialog.ColorPickerListener listener = new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorPicked(int color) {
                heard.add("picked");
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        };
        // A fresh dialog for each button, accept first and then cancel, so the expected order is
        // "picked" then "cancel".
        for (int button : new int[]{R.id.accept, R.id.cancel}) {
            ColorPickerDialog picker = new ColorPickerDialog();
            picker.setListener(listener);
            picker.show(app, 0xFF102030);
            // Finds the button in the dialog just shown, so each pass presses its own dialog.
            press(ShadowDialog.getLatestDialog().findViewById(button), 50);
        }
        // Exactly two entries: accept gives only onColorPicked and cancel only onCancel. Any extra
        // call, such as onCancel after accept, breaks this equality.
        assertEquals(Arrays.asList("picked", "cancel"), heard);
    }
}
