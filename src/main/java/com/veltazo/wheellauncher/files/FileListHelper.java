/*
 * Builds selection strings with ? placeholders, and matching argument arrays, for a content query
 * that filters by display name or mime type.
 */
package com.veltazo.wheellauncher.files;

import android.webkit.MimeTypeMap;

import app.debug.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class FileListHelper {

    /**
     * Writes one "_display_name=?" per item, joined by " or ". Two items give "_display_name=? or
     * _display_name=?", and an empty list gives "".
     */
    public static String buildDisplayNameSelection(List<FileItem> items) {
        String selection = "";
        for (int i = 0; i < items.size(); i++) {
            if (i == items.size() - 1) {
                selection = selection + "_display_name" + "=?";
            } else {
                selection = selection + "_display_name" + "=? or ";
            }
        }
        return selection;
    }

    public static String[] buildDisplayNameArgs(List<FileItem> items) {
        List<String> displayNames = new ArrayList<>();

        // Adds exactly one argument per item, in list order, so the count matches the placeholders
        // from buildDisplayNameSelection.
        for (FileItem item : items) {
            DebugLog.log("FileListHelper", "getDisplayNameSelectionArgs", item.displayName, item.source);
            if (item.displayName != null) {
                displayNames.add(item.displayName);
            } else {
                // A null name still fills its slot, using a name no file is expected to carry.
                displayNames.add("thereisnosuchnameforsure");
            }
        }

        return displayNames.toArray(new String[displayNames.size()]);
    }

    /**
     * Entries equal to xml or apk, in any case, become LIKE tests on the _data column with no
     * placeholder; every other entry adds "mime_type=?". For {"pdf", "apk"} the result is
     * "mime_type=? or _data LIKE '%.apk' ".
     */
    public static String buildMimeSelection(String[] mimeTypes) {
        String selection = "";
        for (int i = 0; i < mimeTypes.length; i++) {
            if (i == mimeTypes.length - 1) {
                if (mimeTypes[i].equalsIgnoreCase("xml")) {
                    selection = selection + "_data" + " LIKE '%.xml' ";
                } else if (mimeTypes[i].equalsIgnoreCase("apk")) {
                    selection = selection + "_data" + " LIKE '%.apk' ";
                } else {
                    selection = selection + "mime_type" + "=?";
                }
            } else {
                if (mimeTypes[i].equalsIgnoreCase("xml")) {
                    selection = selection + "_data" + " LIKE '%.xml'  or ";
                } else if (mimeTypes[i].equalsIgnoreCase("apk")) {
                    selection = selection + "_data" + " LIKE '%.apk'  or ";
                } else {
                    selection = selection + "mime_type" + "=? or ";
                }
            }
        }

        return selection;
    }

    /**
     * Keeps input order and drops only apk and xml, so the result's length equals the "=?" count
     * buildMimeSelection writes for the same array.
     */
    public static String[] mimeTypesFromExtensions(String[] extensions) {
        List<String> mimeTypes = new ArrayList<>();
        for (String ext : extensions) {
            // apk and xml are matched by file name in buildMimeSelection instead
            if (!ext.equalsIgnoreCase("apk") && !ext.equalsIgnoreCase("xml")) {
                mimeTypes.add(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            }
        }
        return mimeTypes.toArray(new String[mimeTypes.size()]);
    }
}
