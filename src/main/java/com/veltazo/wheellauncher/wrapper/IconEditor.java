/*
 * Stores wheel items as a tree in one SQLite table, where each row has a parent folder and a
 * position slot inside it. Inserts, moves and deletes shift the positions of sibling items so that
 * each folder keeps one item per slot. All calls must come between open(), which takes the
 * writable database from the shared WrapperDatabase helper, and close(). Changes that touch
 * several rows run inside a transaction. A custom icon is a PNG file named by the row id, and
 * COL_ICON_SOURCE records whether the row uses its icon name (default) or that file (final).
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Edits the stored wheel items. open() and close() bracket each use. Custom item icons are written
 * to files/.database/&lt;id&gt;.png.
 */
public class IconEditor {

    private final Context context;
    /**
     * Null before open() and after close(); every method that uses the database needs open()
     * first.
     */
    private SQLiteDatabase db;

    public IconEditor(Context context) {
        this.context = context;
    }

    public void open() {
        db = WrapperDatabase.getInstance(context).getWritableDatabase();
    }

    /**
     * Releases this editor. The database stays open for the other users of the shared helper.
     */
    public void close() {
        db = null;
    }

    /**
     * Adds an item at slot pos of the folder parentId (-2 = top level); the items from that slot
     * on move one down. A given icon becomes the item's own icon ("final_icon").
     * @return the new item's row id, or -1 when it could not be stored
     */
    public long save(int type, int pos, String intentUri, String iconName, long parentId, Bitmap icon, String label) {
        long id;
        db.beginTransaction();
        try {
            // Makes room first: with items at 0, 1 and 2 and pos 1, the old 1 and 2 become 2 and
            // 3, and then the new row takes slot 1. If either step throws, the transaction rolls
            // both back.
            db.execSQL("UPDATE " + WrapperDatabase.TABLE + " SET " + WrapperDatabase.COL_POSITION + " = "
                            + WrapperDatabase.COL_POSITION + " + 1 WHERE " + WrapperDatabase.COL_PARENT
                            + " = ? AND " + WrapperDatabase.COL_POSITION + " >= ?",
                    new Object[]{parentId, pos});
            ContentValues values = new ContentValues();
            values.put(WrapperDatabase.COL_PARENT, parentId);
            values.put(WrapperDatabase.COL_POSITION, pos);
            values.put(WrapperDatabase.COL_TYPE, type);
            values.put(WrapperDatabase.COL_INTENT, intentUri);
            values.put(WrapperDatabase.COL_LABEL, label);
            values.put(WrapperDatabase.COL_ICON_NAME, iconName);
            // A new row always starts with the default source; it becomes final only once
            // saveIconBitmap() has written the file.
            values.put(WrapperDatabase.COL_ICON_SOURCE, WrapperInfo.SOURCE_DEFAULT);
            id = db.insert(WrapperDatabase.TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The icon is written after the commit because the file is named by the new row id and
        // saveIconBitmap() updates that row itself.
        if (id != -1 && icon != null) {
            saveIconBitmap(id, icon);
        }
        return id;
    }

    public void setGesture(long id, int gesture) {
        ContentValues values = new ContentValues();
        values.put(WrapperDatabase.COL_GESTURE, gesture);
        update(id, values);
    }

    /**
     * Gives the item its default icon: a drawable name of this app, or a ComponentName string for
     * an app (type 6). The item's own icon file is removed.
     */
    public void setDefaultIcon(WrapperInfo info, String iconName) {
        // The in-memory info and the stored row change together, so callers holding info see the
        // same state as the database.
        info.setIconName(iconName);
        info.setIconSource(WrapperInfo.SOURCE_DEFAULT);
        ContentValues values = new ContentValues();
        values.put(WrapperDatabase.COL_ICON_NAME, iconName);
        values.put(WrapperDatabase.COL_ICON_SOURCE, WrapperInfo.SOURCE_DEFAULT);
        update(info.getId(), values);
        // The custom file is removed so an old picture is not left on disk once the row points to
        // its default icon.
        File file = info.getIconFile(context);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Stores the bitmap as the item's own icon, files/.database/&lt;id&gt;.png.
     */
    public void saveIconBitmap(long id, Bitmap bitmap) {
        File dir = new File(context.getFilesDir(), ".database");
        // The result of mkdirs() is not checked; if the folder is missing, opening the stream
        // below fails and lands in the catch block.
        dir.mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, id + ".png"));
            // An existing file with the same id is overwritten. PNG is lossless, so the quality
            // value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure, the row's icon source is left unchanged.
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The row is marked final only after the file has been written, so a final row does not
        // point to a file that was never written.
        ContentValues values = new ContentValues();
        values.put(WrapperDatabase.COL_ICON_SOURCE, WrapperInfo.SOURCE_FINAL);
        update(id, values);
    }

    /**
     * Moves the item to slot position of its folder; the items in between shift by one.
     */
    public void setPosition(long id, int position) {
        Cursor cursor = db.query(WrapperDatabase.TABLE,
                new String[]{WrapperDatabase.COL_PARENT, WrapperDatabase.COL_POSITION},
                WrapperDatabase.COL_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        long parent;
        int old;
        try {
            // An unknown id makes the move a no-op.
            if (!cursor.moveToFirst()) {
                return;
            }
            parent = cursor.getLong(0);
            old = cursor.getInt(1);
        } finally {
            cursor.close();
        }
        if (old == position) {
            return;
        }
        // Moving to a smaller slot shifts the range up by one, and moving to a larger slot shifts
        // it down. The range includes the moved item, whose shifted value is then overwritten. For
        // example, with old 2 and position 5, items at 3, 4 and 5 become 2, 3 and 4, and the item
        // takes 5. With old 4 and position 1, items at 1, 2 and 3 become 2, 3 and 4.
        String shift = "UPDATE " + WrapperDatabase.TABLE + " SET " + WrapperDatabase.COL_POSITION + " = "
                + WrapperDatabase.COL_POSITION + (position < old ? " + 1" : " - 1") + " WHERE "
                + WrapperDatabase.COL_PARENT + " = ? AND " + WrapperDatabase.COL_POSITION + " >= ? AND "
                + WrapperDatabase.COL_POSITION + " <= ?";
        // The shift and the final position are committed together, so a folder never keeps two
        // items in one slot.
        db.beginTransaction();
        try {
            db.execSQL(shift, new Object[]{parent, Math.min(old, position), Math.max(old, position)});
            ContentValues values = new ContentValues();
            values.put(WrapperDatabase.COL_POSITION, position);
            update(id, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the item, a folder's items with it, and their icon files; the later items of its
     * folder move up.
     */
    public void delete(long id) {
        Cursor cursor = db.query(WrapperDatabase.TABLE,
                new String[]{WrapperDatabase.COL_PARENT, WrapperDatabase.COL_POSITION},
                WrapperDatabase.COL_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        long parent;
        int position;
        try {
            // An unknown id makes the delete a no-op.
            if (!cursor.moveToFirst()) {
                return;
            }
            parent = cursor.getLong(0);
            position = cursor.getInt(1);
        } finally {
            cursor.close();
        }
        db.beginTransaction();
        try {
            // The removed subtree needs no renumbering of its own; only the siblings that remain
            // are shifted.
            deleteTree(id);
            // Closes the gap: with items at 0 to 4 and slot 2 deleted, the old 3 and 4 become 2
            // and 3.
            db.execSQL("UPDATE " + WrapperDatabase.TABLE + " SET " + WrapperDatabase.COL_POSITION + " = "
                            + WrapperDatabase.COL_POSITION + " - 1 WHERE " + WrapperDatabase.COL_PARENT
                            + " = ? AND " + WrapperDatabase.COL_POSITION + " > ?",
                    new Object[]{parent, position});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works depth-first: each child, along with its own subtree, is removed before the row itself,
     * so no descendant is left pointing to a parent that no longer exists.
     */
    private void deleteTree(long id) {
        Cursor cursor = db.query(WrapperDatabase.TABLE, new String[]{WrapperDatabase.COL_ID},
                WrapperDatabase.COL_PARENT + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                deleteTree(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        db.delete(WrapperDatabase.TABLE, WrapperDatabase.COL_ID + " = ?", new String[]{String.valueOf(id)});
        // The result of delete() is ignored, so an item that never had a custom icon file is not
        // an error.
        new File(new File(context.getFilesDir(), ".database"), id + ".png").delete();
    }

    /**
     * Writes all columns of the item (not its children).
     */
    public void update(WrapperInfo info) {
        // WrapperDatabase.toValues() builds every column from info, which replaces the whole row
        // apart from its children.
        update(info.getId(), WrapperDatabase.toValues(info));
    }

    /**
     * Changes at most one row, matched by id; an unknown id changes nothing.
     */
    private void update(long id, ContentValues values) {
        db.update(WrapperDatabase.TABLE, values, WrapperDatabase.COL_ID + " = ?",
                new String[]{String.valueOf(id)});
    }
}
