/*
 * Saves a folder with two children through IconEditor, then checks how WrapperInfoFactory loads
 * them back. The checks cover the top-level list under parent -2, the children's order, parent
 * lookups, gesture items and the saved icon file. The test opens the editor before saving and
 * closes it before any loading. It also gives one child a gesture and an own bitmap, so that the
 * later checks have something to find.
 */
package com.veltazo.wheellauncher.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.WheelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The store of wheel items: slots, folders, gestures and item icons. */
@RunWith(RobolectricTestRunner.class)
public class WrapperStoreTest extends WheelTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves an item at slot pos under parent, with an empty Intent's URI and the icon name
     * ic_apps; it returns the id that save gives.
     */
    private long add(IconEditor editor, int type, int pos, long parent, String label) {
        return editor.save(type, pos, new Intent().toUri(0), "ic_apps", parent, null, label);
    }

    @Test
    public void savedItemsLoadAsATreeInSlotOrderWithTheirGesturesAndIcons() {
        IconEditor editor = new IconEditor(context);
        editor.open();
        // -2 is the parent id of the top level, as the loadWrappers call and the getParentId check
        // below show.
        long folder = add(editor, 7, 1, -2, "Folder");
        long a = add(editor, 6, 0, folder, "A");
        // B is saved after A at the same slot 0.
        long b = add(editor, 6, 0, folder, "B");
        editor.setGesture(a, 3);
        editor.saveIconBitmap(a, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        editor.close();

        // The new store's items (apps, contacts, files) make room at the folder's slot.
        List<WrapperInfo> top = WrapperInfoFactory.loadWrappers(context, -2, false);
        // The folder saved at slot 1 is expected at index 1, between the type 4 row and the rows
        // of types 15 and 16.
        assertEquals(4, top.size());
        assertEquals(4, top.get(0).getType());
        assertEquals(folder, top.get(1).getId());
        assertEquals(15, top.get(2).getType());
        assertEquals(16, top.get(3).getType());
        // Each save at slot 0 puts the item before the earlier ones.
        List<WrapperInfo> children = top.get(1).getChildren();
        assertEquals(b, children.get(0).getId());
        assertEquals(a, children.get(1).getId());
        // getFolderItems must find the same children from the loaded top list by the folder's id.
        assertEquals(children, LauncherUtils.getFolderItems(context, top, folder));
        assertEquals(folder, WrapperInfoFactory.getParentId(context, a));
        assertEquals(-2, WrapperInfoFactory.getParentId(context, folder));

        // Gestures are found in folders too; an own icon is files/.database/<id>.png.
        assertEquals(a, WrapperInfoFactory.loadGestureItems(context).get(0).getId());
        WrapperInfo info = children.get(1);
        // The bitmap saved for A makes its icon source SOURCE_FINAL.
        assertEquals(WrapperInfo.SOURCE_FINAL, info.getIconSource());
        assertTrue(info.getIconFile(context).getPath().endsWith("files/.database/" + a + ".png"));
        // Loading that file must give a BitmapDrawable.
        assertTrue(info.loadIcon(context) instanceof BitmapDrawable);
    }
}
