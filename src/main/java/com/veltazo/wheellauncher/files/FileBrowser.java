/*
 * Lists and opens entries for the file wheel from two sources. Folders under granted document
 * trees are walked through DocumentFile, and the MediaStore image, video and audio collections are
 * read by query. list sends a null folder to StorageSourceManager for the roots; any other item
 * goes to listFolder or listCollection by its type, and the result is sorted. openIntent builds a
 * viewing intent and turns path-based items into FileProvider uris.
 */
package com.veltazo.wheellauncher.files;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the file manager wheel lists and opens. Item types: 1 folder (a granted folder or one of
 * its subfolders, uri-based), 2/4/6 the image, video and audio collections, 30 a file (uri-based
 * in a granted folder, path-based in a collection).
 */
public class FileBrowser {

    /**
     * getUriForFile only accepts an authority that a FileProvider of the app is registered under.
     */
    public static final String AUTHORITY = "com.veltazo.wheellauncher.fileprovider";

    /**
     * The roots for a null folder, else the folder's or collection's items, folders first and
     * then by name (FileComparator key 0, ascending).
     */
    public static List<FileItem> list(Context context, FileItem folder) {
        // Roots are reloaded on every call, and the manager's own list is returned, so changes a
        // caller makes to it change the shared entries.
        if (folder == null) {
            StorageSourceManager.getInstance().loadEntries(context);
            return StorageSourceManager.getInstance().entries;
        }
        // Only type 1 walks a document tree; every other type goes to listCollection.
        List<FileItem> items = folder.type == 1 ? listFolder(context, folder) : listCollection(context, folder);
        Collections.sort(items, new FileComparator(0, 0));
        return items;
    }

    private static List<FileItem> listFolder(Context context, FileItem folder) {
        List<FileItem> items = new ArrayList<>();
        DocumentFile dir = documentOf(context, folder);
        if (dir == null) return items;
        for (DocumentFile file : dir.listFiles()) {
            // A child's source is the parent's source, "/", and its name; for example, source
            // "Docs" and child "a.txt" give "Docs/a.txt".
            FileItem item = new FileItem(file.isDirectory() ? 1 : 30, file.getName(), folder,
                    folder.source + "/" + file.getName(), file.getUri());
            if (file.isDirectory()) {
                item.thumbSpec.iconName = "ic_file_folder";
            } else {
                // An unknown MIME type becomes "" so the startsWith checks never see null.
                item.mimeType = file.getType() != null ? file.getType() : "";
                item.size = file.length();
                item.dateModified = file.lastModified();
                if (item.mimeType.startsWith("image") || item.mimeType.startsWith("video")) {
                    // Only images and videos get a thumbnail uri; other files keep the thumbSpec
                    // defaults.
                    item.thumbSpec.uri = file.getUri();
                }
            }
            items.add(item);
        }
        return items;
    }

    /**
     * The folder as a DocumentFile that can list its children: a granted folder from its tree
     * uri, a subfolder found by name from the granted folder down.
     */
    private static DocumentFile documentOf(Context context, FileItem folder) {
        // For a root R with subfolder A containing B, B resolves as
        // fromTreeUri(R).findFile("A").findFile("B"). Each listing walks again from the root, and
        // a name missing anywhere on the way gives null and an empty listing.
        if (folder.parent == null) return DocumentFile.fromTreeUri(context, folder.uri);
        DocumentFile parent = documentOf(context, folder.parent);
        return parent != null ? parent.findFile(folder.displayName) : null;
    }

    private static List<FileItem> listCollection(Context context, FileItem collection) {
        // Type 2 selects images and type 4 videos; any other type queries audio.
        Uri uri = collection.type == 2 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : collection.type == 4 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        List<FileItem> items = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{
                        MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DATE_MODIFIED},
                null, null, null);
        if (cursor == null) return items;
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped, because collection items are path-based.
                if (path == null) continue;
                File file = new File(path);
                FileItem item = new FileItem(30, path, cursor.getString(1) != null ? cursor.getString(1) : file.getName(), collection);
                item.mimeType = cursor.getString(2) != null ? cursor.getString(2) : "";
                item.size = cursor.getLong(3);
                // DATE_MODIFIED is in seconds, so multiplying by 1000 gives milliseconds, the same
                // unit listFolder gets from DocumentFile.lastModified.
                item.dateModified = cursor.getLong(4) * 1000;
                item.folder = file.getParent() != null ? file.getParent() : "";
                // Images and videos show their own picture, loaded from the path.
                item.thumbSpec.loadFromPath = collection.type != 6;
                items.add(item);
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return items;
    }

    /**
     * ACTION_VIEW with the file's MIME type and a read grant: a path-based file through
     * WheelLauncherFileProvider, a document through its own uri.
     */
    public static Intent openIntent(Context context, FileItem item) {
        // Items from listFolder carry a document uri and use it; collection items have none, so
        // their path goes through FileProvider.
        Uri uri = item.uri != null ? item.uri
                : FileProvider.getUriForFile(context, AUTHORITY, new File(item.path));
        return item.openIntent(context, uri);
    }
}
