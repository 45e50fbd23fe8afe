/*
 * Gets a file's extension from a path and finds its MIME type through Android's MimeTypeMap,
 * returning empty strings instead of null.
 */
package com.veltazo.wheellauncher.utils;

import android.webkit.MimeTypeMap;

public class FileUtils {

    /**
     * The part of the file name after its last dot, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last path segment is searched, so a dot in a folder name is ignored: "a.b/c"
        // gives "" and "x/.hidden" gives "hidden".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The MIME type for an extension (any case); "" when it is unknown.
     */
    public static String getMimeType(String extension) {
        // A null extension would throw here, so callers pass getExtension()'s result, which is
        // never null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType != null ? mimeType : "";
    }
}
