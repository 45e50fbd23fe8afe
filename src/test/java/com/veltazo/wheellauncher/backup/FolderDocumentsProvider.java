/*
 * A DocumentsProvider-like content provider backed by a plain directory, for DocumentFile-based
 * backup and restore code. register() sets the static base directory and installs the provider
 * under AUTHORITY. treeUri and documentUri build uris whose document ids are paths relative to
 * base. query answers metadata for one id, and call handles createDocument by creating a zip file.
 * Stream access never goes through the provider: documentUri and call register per-uri stream
 * suppliers with Robolectric's content resolver.
 */
package com.veltazo.wheellauncher.backup;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.veltazo.wheellauncher.QueryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A document provider over a temp dir for tests, answering what DocumentFile asks (query,
 * create); Robolectric's content resolver calls the plain ContentProvider methods, which
 * DocumentsProvider refuses. The files' streams are registered with Robolectric's resolver, since
 * closing a ParcelFileDescriptor needs java.io opened to Robolectric on Java 17. Document ids are paths under the dir: a folder picked as a tree is
 * "folder", a file in it "folder/name".
 */
public class FolderDocumentsProvider extends QueryProvider {
    public static final String AUTHORITY = "com.veltazo.wheellauncher.test.documents";

    /**
     * Static so the static uri helpers and the provider instance share it. It must be set by
     * register before any query or call.
     */
    private static File base;

    public static void register(File dir) {
        base = dir;
        // base is set before the provider is installed, because a query may reach it as soon as it
        // is registered.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
    }

    public static Uri treeUri(String folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder);
    }

    /** The uri of a file as the open-document picker gives it, readable through the resolver. */
    public static Uri documentUri(String id) {
        final File file = new File(base, id);
        Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, id);
        // Each openInputStream on the uri gets a new stream of the file as it is at that moment. A
        // missing file surfaces as UncheckedIOException, since the supplier cannot throw a checked
        // one.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** One row of a document; none when it does not exist. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The document id is used directly as a path under base, for tree ids ("Backups") and file
        // ids ("Backups/x.zip") alike.
        File file = new File(base, DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        // An empty cursor, rather than null, is how a missing document is reported.
        if (!file.exists()) return cursor;
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Every non-directory is reported as application/zip, because the only files made here are
        // backups.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip");
        // Folders allow creating children and files allow writing. DocumentFile checks these flags
        // before createFile or write.
        row.add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        return cursor;
    }

    /** DocumentsContract.createDocument; like a device's storage provider, a taken name gets a number. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only createDocument is handled; other calls return null.
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable("uri");
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        File dir = new File(base, DocumentsContract.getDocumentId(parent));
        File file = new File(dir, name + ".zip");
        try {
            // createNewFile returns false when the name is taken, so the loop tries numbered
            // names: with "b.zip" and "b (1).zip" present, it creates "b (2).zip".
            for (int i = 1; !file.createNewFile(); i++) {
                file = new File(dir, name + " (" + i + ").zip");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final File created = file;
        // The new id uses only the folder's own name plus the file name, which matches the
        // "folder/name" ids when the picked folder sits directly under base.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(parent, dir.getName() + "/" + file.getName());
        // Writes to the returned uri go to the created file through this supplier, and each call
        // opens it anew for writing.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(created);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        Bundle out = new Bundle();
        out.putParcelable("uri", uri);
        return out;
    }
}
