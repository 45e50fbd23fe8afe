package com.veltazo.wheellauncher.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.data.WheelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WrapperStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private long add(IconEditor editor, int type, int pos, long parent, String label) {
        return editor.save(type, pos, new Intent().toUri(0), "ic_apps", parent, null, label);
    }

    @Test
    public void newStoreHoldsTheFirstItemsInOrder() {
        WrapperInfoFactory.initialize(context);
        List<WrapperInfo> top = WrapperInfoFactory.loadWrappers(context, -2, false);
        assertEquals(3, top.size());
        assertEquals(4, top.get(0).getType());
        assertEquals(15, top.get(1).getType());
        assertEquals(16, top.get(2).getType());
    }

    @Test
    public void saveInsertsAtItsSlotAndFoldersHoldTheirItems() {
        IconEditor editor = new IconEditor(context);
        editor.open();
        long folder = add(editor, 7, 1, -2, "Folder");
        long a = add(editor, 6, 0, folder, "A");
        long b = add(editor, 6, 0, folder, "B");
        editor.close();

        List<WrapperInfo> top = WrapperInfoFactory.loadWrappers(context, -2, false);
        assertEquals(4, top.size());
        assertEquals(folder, top.get(1).getId());
        assertEquals(15, top.get(2).getType());
        List<WrapperInfo> children = LauncherUtils.getFolderItems(context, top, folder);
        assertEquals(2, children.size());
        assertEquals(b, children.get(0).getId());
        assertEquals(a, children.get(1).getId());
        assertEquals(folder, WrapperInfoFactory.getParentId(context, a));
        assertEquals(-2, WrapperInfoFactory.getParentId(context, folder));
        assertEquals(-2, WrapperInfoFactory.getParentId(context, 0));

        editor.open();
        editor.setPosition(a, 0);
        editor.delete(top.get(0).getId());
        editor.close();
        children = WrapperInfoFactory.loadWrappers(context, folder, false);
        assertEquals(a, children.get(0).getId());
        top = WrapperInfoFactory.loadWrappers(context, -2, false);
        assertEquals(3, top.size());
        assertEquals(folder, top.get(0).getId());
        assertEquals(0, top.get(0).getPosition());
    }

    @Test
    public void gesturesIconsAndUpdatesAreStored() {
        IconEditor editor = new IconEditor(context);
        editor.open();
        long folder = add(editor, 7, 0, -2, "Folder");
        long child = add(editor, 6, 0, folder, "Child");
        editor.setGesture(child, 3);
        editor.saveIconBitmap(child, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        editor.close();

        List<WrapperInfo> gestures = WrapperInfoFactory.loadGestureItems(context);
        assertEquals(1, gestures.size());
        assertEquals(child, gestures.get(0).getId());
        WrapperInfo info = WrapperInfoFactory.findById(context, child);
        assertEquals("final_icon", info.getIconSource());
        assertTrue(info.getIconFile(context).exists());

        editor.open();
        editor.setDefaultIcon(info, "ic_folder_bg");
        editor.close();
        assertFalse(new File(context.getFilesDir(), ".database/" + child + ".png").exists());

        info.setLabel("Renamed");
        info.setDirectDial(true);
        LauncherUtils.updateWrapper(context, info);
        WrapperInfo stored = WrapperInfoFactory.findById(context, child);
        assertEquals("Renamed", stored.getLabel(context));
        assertTrue(stored.isDirectDial());
        assertEquals("ic_folder_bg", stored.getIconName());
        assertNull(WrapperInfoFactory.findById(context, 9999));
        assertNotNull(WrapperInfoFactory.getWrapperInfo(context, 9999).getIntent());
    }

    @Test
    public void preferenceChangesReachWheelData() {
        WheelData data = WheelData.getInstance(context);
        LauncherUtils.setPreference(context, "stickSide", "String", "0");
        assertEquals(data.STICK_LEFT, data.stickSide);
        LauncherUtils.setPreference(context, "stickSide", "String", "1");
        assertEquals(data.STICK_RIGHT, data.stickSide);
        LauncherUtils.setPreference(context, "launchGesture", "int", 4);
        assertEquals(4, data.launchGesture);
        LauncherUtils.setPreference(context, "closedByUser", "boolean", true);
        assertTrue(data.closedByUser);
        LauncherUtils.setPreference(context, "shakeSensitivity", "float", 0.25f);
        assertEquals(0.25f, data.shakeSensitivity, 0f);
    }
}
