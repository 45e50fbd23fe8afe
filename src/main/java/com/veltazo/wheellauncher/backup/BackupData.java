/*
 * Turns the app's settings, item database and chosen files into a zip and back. write serialises
 * them through settingsToJson, itemsToJson and the file lists, and read loads every zip entry into
 * memory and rejects a zip without the two JSON entries. Each restore method replaces rather than
 * merges: restoreSettings rewrites every preferences file named in the backup, restoreItems swaps
 * the whole table in one transaction, and restoreFiles empties the listed directories before
 * writing. Only KEPT_KEYS survive a restore unchanged.
 */
package com.veltazo.wheellauncher.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltazo.wheellauncher.iconpack.IconStorage;
import com.veltazo.wheellauncher.wrapper.WrapperDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The content of a backup file, a zip holding settings.json (the values of the settings store and
 * of the default preferences, with their types), items.json (the rows of the wheel item database)
 * and files/... (the item icons in .database, the custom toggle and audio icons, the restricted
 * apps list and the theme colours).
 */
class BackupData {

    static final String SETTINGS_ENTRY = "settings.json";
    static final String ITEMS_ENTRY = "items.json";
    static final String FILES_PREFIX = "files/";

    /** The SharedPreferences file of the settings store (h.a.a.a). */
    static final String SETTINGS_STORE_FILE = "settings_store";

    /** Directories under files/ whose content is backed up and replaced on restore. */
    static final List<String> DIRS = Arrays.asList(".database", ".togglesCustom", ".audioCustom");
    /** Single files under files/ that are backed up. */
    static final List<String> FILES = Arrays.asList("restricted_apps2.json", "structure.json");

    /** Settings that belong to this device's backup folder and are kept as they are on restore. */
    static final Set<String> KEPT_KEYS = new HashSet<>(Arrays.asList("backupUri", "autoBackup",
            "errorAutoBackupAccessFolder"));

    /**
     * The second name is the file PreferenceManager uses for default preferences, the package name
     * plus "_preferences".
     */
    static String[] prefsNames(Context context) {
        return new String[]{SETTINGS_STORE_FILE, context.getPackageName() + "_preferences"};
    }

    /**
     * MODE_MULTI_PROCESS makes the framework check the file on disk for changes even when an
     * instance is already loaded, so values written by another process are seen; the flag is
     * deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    // ---- writing ----

    static void write(Context context, OutputStream out) throws IOException, JSONException {
        // Closing the zip in try-with-resources finishes the archive and also closes out, so the
        // caller's stream is closed when write returns.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            putEntry(zip, SETTINGS_ENTRY, settingsToJson(context).toString().getBytes(StandardCharsets.UTF_8));
            putEntry(zip, ITEMS_ENTRY, itemsToJson(context).toString().getBytes(StandardCharsets.UTF_8));
            File filesDir = context.getFilesDir();
            for (String dir : DIRS) {
                // listFiles gives null for a missing directory, which is then skipped; only plain
                // files one level deep are saved, the same depth restoreFiles accepts.
                File[] files = new File(filesDir, dir).listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (file.isFile()) {
                        try (InputStream in = new FileInputStream(file)) {
                            putEntry(zip, FILES_PREFIX + dir + "/" + file.getName(), readAll(in));
                        }
                    }
                }
            }
            // A single file that does not exist is left out of the zip, and restoreFiles then
            // leaves the target's copy of it untouched, since it empties only the directories.
            for (String name : FILES) {
                File file = new File(filesDir, name);
                if (file.isFile()) {
                    try (InputStream in = new FileInputStream(file)) {
                        putEntry(zip, FILES_PREFIX + name, readAll(in));
                    }
                }
            }
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Output shape: {"settings_store": {"key": {"type": "int", "value": 5}}, ...}. The type is
     * kept because JSON numbers lose the int, long and float distinction that SharedPreferences
     * needs on restore.
     */
    static JSONObject settingsToJson(Context context) throws JSONException {
        JSONObject root = new JSONObject();
        for (String name : prefsNames(context)) {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, ?> entry : prefs(context, name).getAll().entrySet()) {
                Object value = entry.getValue();
                JSONObject typed = new JSONObject();
                if (value instanceof Boolean) {
                    typed.put("type", "boolean");
                } else if (value instanceof Integer) {
                    typed.put("type", "int");
                } else if (value instanceof Long) {
                    typed.put("type", "long");
                } else if (value instanceof Float) {
                    typed.put("type", "float");
                } else if (value instanceof String) {
                    typed.put("type", "String");
                } else if (value instanceof Set) {
                    typed.put("type", "Set");
                    // A string set becomes a JSONArray so it is written as a JSON list.
                    value = new JSONArray((Set<?>) value);
                } else {
                    // Values of any other type are left out of the backup.
                    continue;
                }
                typed.put("value", value);
                values.put(entry.getKey(), typed);
            }
            root.put(name, values);
        }
        return root;
    }

    static JSONArray itemsToJson(Context context) throws JSONException {
        JSONArray rows = new JSONArray();
        SQLiteDatabase db = WrapperDatabase.getInstance(context).getReadableDatabase();
        // Columns are read generically, so the backup follows whatever columns the table has. NULL
        // and BLOB values hit the default branch and are left out of the row, so restoreItems
        // inserts that row without them.
        try (Cursor cursor = db.query(WrapperDatabase.TABLE, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                rows.put(row);
            }
        }
        return rows;
    }

    // ---- reading ----

    /**
     * Reads every entry of the zip. A stream that is not a backup (no settings or items entry)
     * throws; RestoreTask parses the two entries before it changes anything.
     */
    static Map<String, byte[]> read(InputStream in) throws IOException {
        // LinkedHashMap keeps zip order, and a repeated entry name keeps only its last content.
        // Every entry is held in memory at once.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // readAll on a ZipInputStream stops at the end of the current entry, because
                    // read returns -1 there.
                    entries.put(entry.getName(), readAll(zip));
                }
            }
        }
        if (!entries.containsKey(SETTINGS_ENTRY) || !entries.containsKey(ITEMS_ENTRY)) {
            throw new IOException("Not a backup file");
        }
        return entries;
    }

    /**
     * Each preferences file named in the backup is rewritten: its current keys are removed except
     * KEPT_KEYS, then the backup's keys are put, with backed-up KEPT_KEYS ignored. Example: the
     * device has position=30 and backupUri=X, the backup has position=70 and backupUri=Y, and the
     * result is position=70 and backupUri=X. The file names come from the backup itself, not from
     * prefsNames.
     */
    static void restoreSettings(Context context, JSONObject root) throws JSONException {
        Iterator<String> names = root.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject values = root.getJSONObject(name);
            SharedPreferences prefs = prefs(context, name);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (!KEPT_KEYS.contains(key)) editor.remove(key);
            }
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (KEPT_KEYS.contains(key)) continue;
                JSONObject typed = values.getJSONObject(key);
                // A type string matching no case adds nothing, so that key stays removed.
                switch (typed.getString("type")) {
                    case "boolean":
                        editor.putBoolean(key, typed.getBoolean("value"));
                        break;
                    case "int":
                        editor.putInt(key, typed.getInt("value"));
                        break;
                    case "long":
                        editor.putLong(key, typed.getLong("value"));
                        break;
                    case "float":
                        // Floats travel as JSON doubles and are narrowed back here.
                        editor.putFloat(key, (float) typed.getDouble("value"));
                        break;
                    case "String":
                        editor.putString(key, typed.getString("value"));
                        break;
                    case "Set":
                        JSONArray array = typed.getJSONArray("value");
                        Set<String> set = new HashSet<>();
                        for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                        editor.putStringSet(key, set);
                        break;
                }
            }
            // commit writes synchronously, so the file is on disk before the next preferences file
            // or the item restore starts.
            editor.commit();
        }
    }

    static void restoreItems(Context context, JSONArray rows) throws JSONException {
        SQLiteDatabase db = WrapperDatabase.getInstance(context).getWritableDatabase();
        // Deleting and inserting in one transaction means any JSONException or insertOrThrow
        // failure skips setTransactionSuccessful, and endTransaction then rolls back, leaving the
        // old rows in place.
        db.beginTransaction();
        try {
            db.delete(WrapperDatabase.TABLE, null, null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                Iterator<String> columns = row.keys();
                while (columns.hasNext()) {
                    String column = columns.next();
                    Object value = row.get(column);
                    // JSON parsing yields Integer or Long for whole numbers depending on size.
                    // Both are stored as long, other numbers as double, and everything else as its
                    // string form.
                    if (value instanceof Integer || value instanceof Long) {
                        values.put(column, ((Number) value).longValue());
                    } else if (value instanceof Number) {
                        values.put(column, ((Number) value).doubleValue());
                    } else {
                        values.put(column, value.toString());
                    }
                }
                db.insertOrThrow(WrapperDatabase.TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the backed-up directories and writes the files of the backup. Only names under the
     * backed-up directories and files are written.
     */
    static void restoreFiles(Context context, Map<String, byte[]> entries) throws IOException {
        File filesDir = context.getFilesDir();
        for (String dir : DIRS) {
            // Emptying the directories first means icons absent from the backup do not survive the
            // restore.
            IconStorage.clearDirectory(new File(filesDir, dir));
        }
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (!entry.getKey().startsWith(FILES_PREFIX)) continue;
            String path = entry.getKey().substring(FILES_PREFIX.length());
            int slash = path.indexOf('/');
            // Accepted paths are a name in FILES, or exactly one level below a DIRS entry with a
            // file name not starting with a dot. Example: "files/.database/a.png" gives path
            // ".database/a.png", slash 9, a listed directory, no second slash and name "a.png", so
            // it is written. "files/.database/x/a.png" and "files/other.json" are skipped.
            boolean known = slash < 0 ? FILES.contains(path)
                    : DIRS.contains(path.substring(0, slash)) && path.indexOf('/', slash + 1) < 0
                    && !path.substring(slash + 1).startsWith(".");
            if (!known) continue;
            File file = new File(filesDir, path);
            // Recreates the directory if it is missing; for a single file the parent is the files
            // directory itself.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(entry.getValue());
            }
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1, with no size limit, and does not
     * close the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int n;
        while ((n = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, n);
        }
        return buffer.toByteArray();
    }
}
