/*
 * Reads wheel items from WrapperDatabase as WrapperInfo trees and answers lookups by id, parent,
 * gesture and type. Every list read goes through query, which orders rows by position and then by
 * id, so equal positions keep their insertion order. Folder contents (type 7) are loaded by
 * recursion, one query per folder. findById searches the tree in WheelData.wrapperList first and
 * only then reads the store, so it may hand back the live object the wheel shows rather than a
 * copy.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltazo.wheellauncher.data.WheelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the stored wheel items (see WrapperDatabase).
 */
public class WrapperInfoFactory {

    /**
     * Opens the store, creating it with its first items when it does not exist yet.
     */
    public static void initialize(Context context) {
        // The returned database is not used; opening it is what runs WrapperDatabase.onCreate and
        // seeds a new store.
        WrapperDatabase.getInstance(context).getWritableDatabase();
    }

    /**
     * The items of folder parentId (-2 = top level) in slot order; each folder holds its own items
     * in getChildren(), unless skipChildren is true.
     */
    public static List<WrapperInfo> loadWrappers(Context context, long parentId, boolean skipChildren) {
        SQLiteDatabase db = WrapperDatabase.getInstance(context).getReadableDatabase();
        // The id is passed as a string argument; the INTEGER affinity of the parent column lets
        // "-2" match the stored -2.
        List<WrapperInfo> list = query(db, WrapperDatabase.COL_PARENT + " = ?", new String[]{String.valueOf(parentId)});
        if (!skipChildren) {
            for (WrapperInfo info : list) {
                if (info.getType() == 7) {
                    // Each folder costs one more query, at every depth, so the whole subtree is
                    // loaded.
                    info.setChildren(loadWrappers(context, info.getId(), false));
                }
            }
        }
        return list;
    }

    /**
     * The items that have a gesture, at any depth.
     */
    public static List<WrapperInfo> loadGestureItems(Context context) {
        SQLiteDatabase db = WrapperDatabase.getInstance(context).getReadableDatabase();
        // Matches rows at every depth, ordered by position across levels, with no children filled
        // in.
        return query(db, WrapperDatabase.COL_GESTURE + " != ?", new String[]{"0"});
    }

    /**
     * The item with this id: the one in the loaded tree (WheelData.wrapperList) when it is there,
     * else a fresh copy from the store; null when there is none.
     */
    public static WrapperInfo findById(Context context, long id) {
        List<WrapperInfo> tree = WheelData.getInstance(context).wrapperList;
        if (tree != null) {
            WrapperInfo info = findInTree(tree, id);
            if (info != null) {
                return info;
            }
        }
        SQLiteDatabase db = WrapperDatabase.getInstance(context).getReadableDatabase();
        List<WrapperInfo> list = query(db, WrapperDatabase.COL_ID + " = ?", new String[]{String.valueOf(id)});
        if (list.isEmpty()) {
            return null;
        }
        WrapperInfo info = list.get(0);
        if (info.getType() == 7) {
            // A copy read from the store gets its subtree too, so it has the same shape as one
            // found in the tree.
            info.setChildren(loadWrappers(context, info.getId(), false));
        }
        return info;
    }

    /**
     * Depth-first search that checks each item before descending into it when it is a folder, so
     * the first match in slot order wins. Each list is locked while it is walked, nesting locks as
     * it descends, so a writer that locks the same list cannot change it mid-walk.
     */
    public static WrapperInfo findInTree(List<WrapperInfo> list, long id) {
        synchronized (list) {
            for (WrapperInfo info : list) {
                if (info.getId() == id) {
                    return info;
                }
                if (info.getType() == 7) {
                    WrapperInfo child = findInTree(info.getChildren(), id);
                    if (child != null) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The folder that holds the item, -2 for a top-level item or an unknown id.
     */
    public static long getParentId(Context context, long id) {
        SQLiteDatabase db = WrapperDatabase.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(WrapperDatabase.TABLE, new String[]{WrapperDatabase.COL_PARENT},
                WrapperDatabase.COL_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Column 0 is the parent, since only that column is projected.
                return cursor.getLong(0);
            }
        } finally {
            // Runs on every path, including the early return.
            cursor.close();
        }
        return -2;
    }

    /**
     * The item with this id (the contact wheel passes the id of its contact item); never null: an
     * empty item stands for an unknown id.
     */
    public static WrapperInfo getWrapperInfo(Context context, long id) {
        WrapperInfo info = findById(context, id);
        // An empty WrapperInfo has id 0, type 0 and parent -2.
        return info != null ? info : new WrapperInfo();
    }

    /**
     * Package names of the apps on the wheel, folders included.
     */
    public static List<String> getWrappedPackages(Context context) {
        SQLiteDatabase db = WrapperDatabase.getInstance(context).getReadableDatabase();
        List<String> packages = new ArrayList<>();
        // All type 6 rows at any depth, shortcuts included; each package is kept once, in the
        // order of its first row.
        for (WrapperInfo info : query(db, WrapperDatabase.COL_TYPE + " = ?", new String[]{"6"})) {
            String packageName = info.getPackageName();
            if (packageName != null && !packages.contains(packageName)) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    private static List<WrapperInfo> query(SQLiteDatabase db, String selection, String[] args) {
        List<WrapperInfo> list = new ArrayList<>();
        // A null projection returns every column, which fromCursor needs; the id breaks ties
        // between equal positions.
        Cursor cursor = db.query(WrapperDatabase.TABLE, null, selection, args, null, null,
                WrapperDatabase.COL_POSITION + ", " + WrapperDatabase.COL_ID);
        try {
            while (cursor.moveToNext()) {
                list.add(WrapperDatabase.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
