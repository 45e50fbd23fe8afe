/*
 * Gets the storage volume prefix from the document id of a Storage Access Framework tree URI.
 */
package com.veltazo.wheellauncher.utils;

import android.net.Uri;
import android.provider.DocumentsContract;

public class UriUtils {

    /**
     * The volume part of a tree URI's document id with its colon, e.g. "primary:" for
     * "primary:Download".
     */
    public static String getVolumeId(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = docId.indexOf(':');
        // An id without a colon is treated as a bare volume, so "primary" also gives "primary:".
        return colon >= 0 ? docId.substring(0, colon + 1) : docId + ":";
    }
}
