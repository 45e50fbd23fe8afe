/*
 * Drives the wheel's file browser end to end under Robolectric. One provider class answers both
 * the MediaStore queries and a documents tree, and setUp grants that tree and opens the file item.
 * Each test then taps or presses wheel children and reads the labels back. Taps on files are
 * checked through the next started activity's intent, so the provider's rows decide every expected
 * name, type and URI. The last three tests skip the wheel and call FileComparator, FileListHelper
 * and FileItem directly with hand-built items.
 */
package com.veltazo.wheellauncher.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.veltazo.wheellauncher.QueryProvider;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.wrapper.BaseItemView;
import com.veltazo.wheellauncher.wrapper.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The file manager wheel (default item at position 2) over image rows in MediaStore and a granted
 * folder of a documents provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FileWheelTest extends WheelTestSupport {

    /**
     * Authority under which the documents half of Provider is registered and the tree URI is
     * granted.
     */
    private static final String DOCS = "com.example.docs";
    /** id, parent id, name, MIME type, size */
    private static final String[][] DOCUMENTS = {
            {"root", "", "Shared", DocumentsContract.Document.MIME_TYPE_DIR, "0"},
            {"b", "root", "b.txt", "text/plain", "3"},
            {"sub", "root", "zeta", DocumentsContract.Document.MIME_TYPE_DIR, "0"},
            {"a", "root", "A.pdf", "application/pdf", "5"},
            {"c", "sub", "c.mp3", "audio/mpeg", "7"},
    };

    /** A documents provider and MediaStore in one: documents by id, media rows for any table. */
    public static class Provider extends QueryProvider {
        /**
         * Rows are chosen from the URI alone. Selection, args and sort are ignored, so any order
         * in the asserted labels comes from the wheel's own code.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection. The media rows below are positional, five
            // values each, and MatrixCursor rejects a row whose length differs from its column
            // count, so they fit only a five-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // One video sits on a removable-card path and one under /mnt/media_rw. The
            // removable-card test expects the first to open and the second to fail.
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{"/storage/1234-5678/DCIM/c.mp4", "c.mp4", "video/mp4", 30, 300});
                cursor.addRow(new Object[]{"/mnt/media_rw/1234-5678/d.mp4", "d.mp4", "video/mp4", 40, 400});
                return cursor;
            }
            // Every other MediaStore table gets the same two image rows under primary external
            // storage, which is why Images lists A.png and b.jpg.
            if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
                String dir = Environment.getExternalStorageDirectory() + "/DCIM/";
                cursor.addRow(new Object[]{dir + "b.jpg", "b.jpg", "image/jpeg", 20, 100});
                cursor.addRow(new Object[]{dir + "A.png", "A.png", "image/png", 10, 200});
                return cursor;
            }
            // Document URIs have the form tree/root/document/<id>[/children], so segment 3 is the
            // document id. A trailing "children" matches rows whose parent id (column 1) equals
            // it; otherwise the row whose own id (column 0) does. For example,
            // document/root/children returns b, sub and a.
            List<String> segments = uri.getPathSegments();
            boolean children = segments.get(segments.size() - 1).equals("children");
            for (String[] doc : DOCUMENTS) {
                if (doc[children ? 1 : 0].equals(segments.get(3))) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Maps each requested column to its DOCUMENTS index. The empty string
                        // holds index 1 so the parent id is never exposed, and any other column
                        // gets 0.
                        int column = Arrays.asList(DocumentsContract.Document.COLUMN_DOCUMENT_ID, "",
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                                DocumentsContract.Document.COLUMN_SIZE).indexOf(projection[i]);
                        row[i] = column >= 0 ? doc[column] : 0;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    private Application app;
    private WheelView wheel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same Provider class serves both authorities; it keeps no state, so both instances
        // answer alike.
        ShadowContentResolver.registerProviderInternal(DOCS, new Provider());
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Provider());
        // Persisting a read grant on the tree of "root" gives the file list its first entry,
        // Shared, the name of that root document.
        app.getContentResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(DOCS, "root"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        AppService service = startWheel(null);
        service.showWheel();
        wheel = service.wheelController.getWheelView();
        // Child 2 of the main wheel is the file item, so every test starts in its root list.
        wheel.getChildAt(2).performClick();
    }

    /**
     * Collects the children's label texts in child order, so the compared string checks both
     * contents and order.
     */
    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < wheel.getChildCount(); i++) {
            labels.add(String.valueOf(((BaseItemView) wheel.getChildAt(i)).labelView.getText()));
        }
        return labels;
    }

    @Test
    public void fileItemShowsRootsCollectionsAndFoldersAndBackGoesUp() {
        assertEquals("[Shared, Images, Videos, Audio]", labels().toString());
        // Child 1 of the root list is Images.
        wheel.getChildAt(1).performClick();
        assertEquals("[A.png, b.jpg]", labels().toString());
        // Only an ACTION_UP back key is sent; it goes up one level, here to the root list.
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        // Shared lists the folder zeta ahead of the files, even though z sorts last by name.
        wheel.getChildAt(0).performClick();
        assertEquals("[zeta, A.pdf, b.txt]", labels().toString());
        wheel.getChildAt(0).performClick();
        assertEquals("[c.mp3]", labels().toString());
        // Two backs: from zeta to Shared, then to the root list.
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals("[Shared, Images, Videos, Audio]", labels().toString());
        // A back at the root leaves the file list altogether; three children remain on the wheel.
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(3, wheel.getChildCount());
    }

    @Test
    public void tapOnFileOpensItWithItsTypeAndAReadGrant() {
        wheel.getChildAt(1).performClick();
        wheel.getChildAt(0).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // A path under external storage is served through the app's FileProvider under the
        // "external" root name, not as a file URI.
        assertEquals("content://com.veltazo.wheellauncher.fileprovider/external/DCIM/A.png", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The wheel's context is the service; the wheel is shown again and navigated to Shared,
        // where child 1 is A.pdf.
        AppService service = (AppService) wheel.getContext();
        service.showWheel();
        wheel.getChildAt(2).performClick();
        wheel.getChildAt(0).performClick();
        wheel.getChildAt(1).performClick();
        view = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // A document opens by the document URI built under the granted tree with its id "a", not
        // through the FileProvider.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(DOCS, "root"), "a"), view.getData());
    }

    @Test
    public void fileOnARemovableCardOpensAndOneOutsideAnyRootShowsAToast() {
        // Videos (child 2), then c.mp4 (child 0).
        press(wheel.getChildAt(2), 50);
        press(wheel.getChildAt(0), 50);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("video/mp4", view.getType());
        // The removable-card path keeps its full /storage/1234-5678 path inside the FileProvider
        // URI.
        assertEquals("content://com.veltazo.wheellauncher.fileprovider/storage/1234-5678/DCIM/c.mp4", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        AppService service = (AppService) wheel.getContext();
        service.showWheel();
        press(wheel.getChildAt(2), 50);
        // File item, Videos, then d.mp4, whose /mnt/media_rw path lies under no configured
        // FileProvider root.
        press(wheel.getChildAt(2), 50);
        press(wheel.getChildAt(1), 50);
        // The FileProvider's failure message is shown as a toast instead of an activity start, and
        // the wheel stays open on the Videos list.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to find configured root"));
        assertTrue(service.isWheelShown());
        assertEquals("[c.mp4, d.mp4]", labels().toString());
    }

    /**
     * Builds a FileItem at /x/<folder>/<name> with its sort fields set directly. The type-1 item z
     * leads every ordering checked below, whatever its date, size or name.
     */
    private static FileItem file(int type, String name, long date, long size, String folder) {
        FileItem item = new FileItem(type, "/x/" + folder + "/" + name, name, null);
        item.dateModified = date;
        item.size = size;
        item.folder = folder;
        return item;
    }

    /**
     * Sorts a copy, leaving the caller's list untouched, and returns the display names joined by
     * single spaces.
     */
    private static String sorted(List<FileItem> items, int key, int order) {
        List<FileItem> list = new ArrayList<>(items);
        Collections.sort(list, new FileComparator(key, order));
        StringBuilder names = new StringBuilder();
        for (FileItem item : list) names.append(item.displayName).append(' ');
        return names.toString().trim();
    }

    @Test
    public void comparatorPutsFoldersFirstAndSortsByEachKeyBothWays() {
        List<FileItem> items = Arrays.asList(file(30, "b.txt", 3, 10, "Docs"), file(30, "C.pdf", 1, 30, "apps"),
                file(1, "z", 9, 0, "Z"), file(30, "a.zip", 2, 20, "music"));
        // Key 0 compares names ignoring case (a.zip, b.txt, C.pdf; plain char order would put
        // C.pdf first), and order 1 reverses it.
        assertEquals("z a.zip b.txt C.pdf", sorted(items, 0, 0));
        assertEquals("z C.pdf b.txt a.zip", sorted(items, 0, 1));
        // Key 1 is date: C.pdf 1, a.zip 2, b.txt 3.
        assertEquals("z C.pdf a.zip b.txt", sorted(items, 1, 0));
        // Key 2 is size: b.txt 10, a.zip 20, C.pdf 30.
        assertEquals("z b.txt a.zip C.pdf", sorted(items, 2, 0));
        // Key 3 is folder ignoring case: apps, Docs, music.
        assertEquals("z C.pdf b.txt a.zip", sorted(items, 3, 0));
        // Key 4 with order 1 sorts by extension descending: zip, txt, pdf.
        assertEquals("z a.zip b.txt C.pdf", sorted(items, 4, 1));
    }

    @Test
    public void selectionBuildersMatchPlaceholdersAndArgs() {
        // The second item has a null display name.
        List<FileItem> items = Arrays.asList(file(30, "a.jpg", 0, 0, ""), new FileItem(30, "/p", null, null));
        assertEquals("_display_name=? or _display_name=?", FileListHelper.buildDisplayNameSelection(items));
        // The nameless item still yields an argument, a name that matches nothing, so the number
        // of placeholders and args stays equal.
        assertArrayEquals(new String[]{"a.jpg", "thereisnosuchnameforsure"}, FileListHelper.buildDisplayNameArgs(items));
        // An empty list yields an empty selection, not a dangling "or".
        assertEquals("", FileListHelper.buildDisplayNameSelection(new ArrayList<FileItem>()));

        String[] extensions = {"pdf", "APK", "txt", "xml"};
        // Extensions with a known MIME type (pdf, txt) get a mime_type placeholder. The others are
        // lowercased (APK becomes .apk) and matched by path suffix with LIKE, all in input order.
        assertEquals("mime_type=? or _data LIKE '%.apk'  or mime_type=? or _data LIKE '%.xml' ",
                FileListHelper.buildMimeSelection(extensions));
        // The args hold only the known types, in order, matching the two placeholders above.
        assertArrayEquals(new String[]{"application/pdf", "text/plain"}, FileListHelper.mimeTypesFromExtensions(extensions));
    }

    @Test
    public void createIconMatchesExtensionsInAnyLetterCase() {
        android.content.res.Resources res = app.getResources();
        // Tints are compared as ARGB ints. ZIP in capitals gets the same tint as its entry, an
        // unknown extension gets a fallback tint, and mixed-case Pdf still yields a drawable.
        assertEquals(0xFFE57373, FileItem.createIcon(res, "pdf").tintColor);
        assertEquals(0xFFFFB74D, FileItem.createIcon(res, "ZIP").tintColor);
        assertEquals(0xFF919191, FileItem.createIcon(res, "qqq").tintColor);
        assertTrue(FileItem.createIcon(res, "Pdf").drawable != null);
    }
}
