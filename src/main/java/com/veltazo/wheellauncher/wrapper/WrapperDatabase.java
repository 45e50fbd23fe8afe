/*
 * Keeps wheel items in one SQLite table and converts rows to and from WrapperInfo for
 * WrapperInfoFactory and the rest of the package. getInstance hands out one helper per application
 * context. The table is created on first open and seeded with three top-level items at positions 0
 * to 2. toValues and fromCursor are the two halves of one row mapping and must name the same
 * columns, so a column added to CREATE_TABLE needs both.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltazo.wheellauncher.R;

/**
 * The SQLite store of wheel items. Each row is one WrapperInfo; parent -2 is the top level, any
 * other parent is the id of a folder item (type 7). Rows of one parent are ordered by position.
 */
public class WrapperDatabase extends SQLiteOpenHelper {

    public static final String DB_NAME = "wheel_items.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade only
     * when this one is higher.
     */
    private static final int DB_VERSION = 1;

    public static final String TABLE = "items";
    public static final String COL_ID = "_id";
    public static final String COL_PARENT = "parent";
    public static final String COL_POSITION = "position";
    public static final String COL_TYPE = "type";
    public static final String COL_INTENT = "intent";
    public static final String COL_LABEL = "label";
    public static final String COL_ICON_NAME = "icon_name";
    public static final String COL_ICON_SOURCE = "icon_source";
    public static final String COL_GESTURE = "gesture";
    public static final String COL_DIRECT_DIAL = "direct_dial";

    /**
     * Rows inserted without these columns take the defaults: parent -2 (top level), position 0,
     * icon source "default", gesture 0 (no gesture, which is what loadGestureItems filters out)
     * and direct_dial 0, stored as an integer flag.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_PARENT + " INTEGER NOT NULL DEFAULT -2, "
            + COL_POSITION + " INTEGER NOT NULL DEFAULT 0, "
            + COL_TYPE + " INTEGER NOT NULL, "
            + COL_INTENT + " TEXT, "
            + COL_LABEL + " TEXT, "
            + COL_ICON_NAME + " TEXT, "
            + COL_ICON_SOURCE + " TEXT NOT NULL DEFAULT '" + WrapperInfo.SOURCE_DEFAULT + "', "
            + COL_GESTURE + " INTEGER NOT NULL DEFAULT 0, "
            + COL_DIRECT_DIAL + " INTEGER NOT NULL DEFAULT 0)";

    /**
     * Shared by every caller; replaced when a different application context asks for it.
     */
    private static WrapperDatabase instance;
    private final Context context;

    private WrapperDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so two first calls at once cannot build two helpers.
     */
    public static synchronized WrapperDatabase getInstance(Context context) {
        // The application context outlives any activity, so the helper does not hold one; when it
        // is null the given context is used as it is.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: a call with another application context gets a new helper bound to
        // it.
        if (instance == null || instance.context != app) {
            instance = new WrapperDatabase(app);
        }
        return instance;
    }

    /**
     * A new store starts with the app drawer, the contacts wheel and the file manager.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the file does not exist yet, inside the helper's open transaction, so
        // the table and its three items are created together.
        db.execSQL(CREATE_TABLE);
        // Types 4, 15 and 16 are the app drawer, all contacts and the file manager; the labels are
        // stored as text in the language active when the store was created.
        insertDefault(db, 0, 4, context.getString(R.string.launcher_item_apps), "ic_apps");
        insertDefault(db, 1, 15, context.getString(R.string.launcher_item_contacts), "ic_all_contacts");
        insertDefault(db, 2, 16, context.getString(R.string.launcher_item_files), "ic_file_manager");
    }

    private static void insertDefault(SQLiteDatabase db, int position, int type, String label, String iconName) {
        ContentValues values = new ContentValues();
        values.put(COL_PARENT, -2);
        values.put(COL_POSITION, position);
        values.put(COL_TYPE, type);
        // Stores the URI of an empty intent, so the seeded rows have a non-null intent that
        // getIntent parses back to an empty Intent.
        values.put(COL_INTENT, new Intent().toUri(0));
        values.put(COL_LABEL, label);
        values.put(COL_ICON_NAME, iconName);
        // The icon source, gesture and direct_dial columns take their defaults; the new row id is
        // not needed here.
        db.insert(TABLE, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All columns of one item except its id (parent and position included). */
    static ContentValues toValues(WrapperInfo info) {
        // Leaving the id out lets the same values serve an insert, where AUTOINCREMENT picks the
        // id, and an update by id.
        ContentValues values = new ContentValues();
        values.put(COL_PARENT, info.getParentId());
        values.put(COL_POSITION, info.getPosition());
        values.put(COL_TYPE, info.getType());
        values.put(COL_INTENT, info.getIntentUri());
        // The raw stored label, never the app name getLabel(Context) may resolve, so a resolved
        // name is never written back.
        values.put(COL_LABEL, info.getLabel());
        values.put(COL_ICON_NAME, info.getIconName());
        // getIconSource turns null into an empty string, which keeps the NOT NULL column
        // satisfied.
        values.put(COL_ICON_SOURCE, info.getIconSource());
        values.put(COL_GESTURE, info.getGesture());
        values.put(COL_DIRECT_DIAL, info.isDirectDial() ? 1 : 0);
        return values;
    }

    /**
     * Reads columns by name, so the cursor must carry every column (WrapperInfoFactory.query asks
     * for all); a missing one makes getColumnIndexOrThrow throw. Children are not filled here.
     */
    static WrapperInfo fromCursor(Cursor cursor) {
        WrapperInfo info = new WrapperInfo();
        info.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
        info.setParentId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_PARENT)));
        info.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow(COL_POSITION)));
        info.setType(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TYPE)));
        info.setIntentUri(cursor.getString(cursor.getColumnIndexOrThrow(COL_INTENT)));
        info.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(COL_LABEL)));
        info.setIconName(cursor.getString(cursor.getColumnIndexOrThrow(COL_ICON_NAME)));
        info.setIconSource(cursor.getString(cursor.getColumnIndexOrThrow(COL_ICON_SOURCE)));
        info.setGesture(cursor.getInt(cursor.getColumnIndexOrThrow(COL_GESTURE)));
        // Any non-zero value reads as true.
        info.setDirectDial(cursor.getInt(cursor.getColumnIndexOrThrow(COL_DIRECT_DIAL)) != 0);
        return info;
    }
}
