/*
 * Builds the list of storage sources offered for browsing. It adds one folder entry for each
 * persisted tree-URI grant whose document still exists, then three fixed collections for images,
 * video and audio. One shared instance keeps the list in entries. loadEntries replaces that list
 * with a new one on each call and then fills it. addPersistedFolders only appends, so it depends
 * on the list already existing.
 */
package com.veltazo.wheellauncher.files;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.utils.UriUtils;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class StorageSourceManager {

    private static StorageSourceManager instance = null;

    public int imageCount = 0;
    public int videoCount = 0;
    public List<FileItem> entries;
    public int audioCount = 0;
    public int folderCount = 0;

    /**
     * Creates the shared instance on first use and returns that same object afterwards, so every
     * caller reads and replaces the same entries list.
     */
    public static StorageSourceManager getInstance() {
        if (instance == null) {
            instance = new StorageSourceManager();
        }
        return instance;
    }

    /**
     * Appends to entries, so entries must be non-null first; loadEntries sets it before calling
     * this. Grants whose document is null or does not exist are skipped.
     */
    public void addPersistedFolders(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        List<UriPermission> list = contentResolver.getPersistedUriPermissions();
        for (UriPermission uriPermission : list) {
            Uri uri = uriPermission.getUri();
            final String volumeId = UriUtils.getVolumeId(uri);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            if (documentFile != null && documentFile.exists()) {
                String name = documentFile.getName();
                // Only a volume id of exactly primary: gets the fixed label Primary; every other
                // grant keeps the name DocumentFile reports.
                if ("primary:".equals(volumeId)) {
                    name = "Primary";
                }
                app.debug.log.DebugLog.log("DirectorySelectionFragment", "checkPermission", uri, volumeId);
                FileItem fileItem = new FileItem(1, name, null, volumeId, uri);
                fileItem.thumbSpec.iconName = "ic_file_folder";
                entries.add(fileItem);
            }
        }
    }

    /**
     * Grant order decides folder order, and the collections always follow the folders, so with two
     * grants the image collection sits at index 2.
     */
    public void loadEntries(Context context) {
        entries = new ArrayList<>();
        addPersistedFolders(context);

        FileItem collection = new FileItem(2, null, context.getString(R.string.collection_images), null);
        collection.thumbSpec.iconName = "ic_file_collection_image";
        entries.add(collection);

        collection = new FileItem(4, null, context.getString(R.string.collection_video), null);
        collection.thumbSpec.iconName = "ic_file_collection_video";
        entries.add(collection);

        collection = new FileItem(6, null, context.getString(R.string.collection_audio), null);
        collection.thumbSpec.iconName = "ic_file_collection_audio";
        entries.add(collection);
    }
}
