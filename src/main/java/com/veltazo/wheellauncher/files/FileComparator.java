/*
 * Orders FileItem entries by one of five keys, ascending or descending. An item of type 1 comes
 * before one of type 30 in both directions; any other pair of types is ordered by the key alone.
 */
package com.veltazo.wheellauncher.files;

import com.veltazo.wheellauncher.utils.FileUtils;

import java.util.Comparator;

public class FileComparator implements Comparator<FileItem> {

    /**
     * Any value other than 0 to 3 falls through to comparing the extensions of path.
     */
    private int sortKey = 0;
    /**
     * 0 is ascending; any other value reverses every key by swapping the operands.
     */
    private int sortOrder = 0;

    public FileComparator(int sortKey, int sortOrder) {
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(FileItem f1, FileItem f2) {

        // Checked before sortOrder, so this grouping holds in both directions.
        if (f1.type == 1 && f2.type == 30) {
            return -1;
        }

        if (f1.type == 30 && f2.type == 1) {
            return 1;
        }

        if (sortOrder == 0) {
            if (sortKey == 0) // name
            {
                // Both names are lower-cased, so case does not decide the order: "b.txt" and
                // "A.pdf" compare as "a.pdf" before "b.txt", putting A.pdf first.
                return f1.displayName.toLowerCase().compareTo(f2.displayName.toLowerCase());
            } else if (sortKey == 1) // date
            {
                return Long.compare(f1.dateModified, f2.dateModified);
            } else if (sortKey == 2) // size
            {
                return Long.compare(f1.size, f2.size);
            } else if (sortKey == 3) // folder
            {
                return f1.folder.toLowerCase().
                        compareTo(f2.folder.toLowerCase());
            } else {
                return FileUtils.getExtension(f1.path).toLowerCase()
                        .compareTo(FileUtils.getExtension(f2.path).toLowerCase());
            }
        } else {
            if (sortKey == 0) {
                return f2.displayName.toLowerCase().compareTo(f1.displayName.toLowerCase());
            } else if (sortKey == 1) // date
            {
                return Long.compare(f2.dateModified, f1.dateModified);
            } else if (sortKey == 2) // size
            {
                return Long.compare(f2.size, f1.size);
            } else if (sortKey == 3) // folder
            {
                return f2.folder.toLowerCase().
                        compareTo(f1.folder.toLowerCase());
            } else {
                return FileUtils.getExtension(f2.path).toLowerCase()
                        .compareTo(FileUtils.getExtension(f1.path).toLowerCase());
            }
        }

    }
}
