/*
 * Holds the metadata of one listed entry and derives from it a tinted icon by file category, plus
 * an ACTION_VIEW intent. FileAdapter reads its fields and thumbSpec to choose a thumbnail, and
 * FileComparator sorts on them. FileListHelper turns display names into query arguments. The
 * extension and mime type tables feed createIcon, where the order of the checks decides which
 * category wins.
 */
package com.veltazo.wheellauncher.files;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.debug.log.DebugLog;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.utils.FileUtils;
import com.veltazo.wheellauncher.utils.LetterUtils;

public class FileItem {

    /**
     * String fields start as empty strings, so a field a constructor leaves unset, such as folder
     * or mimeType, is still non-null when compared or lower-cased.
     */
    public String mimeType = "";
    public String path = "";
    public String displayName = "";
    public long dateModified = 0;
    public long size = 0;
    public String folder = "";
    /**
     * loadThumbnail gives type 30 an icon by extension, and FileComparator places type 1 before
     * type 30.
     */
    public int type = 0;
    public String source = "";
    public Uri uri = null;
    public ThumbSpec thumbSpec = new ThumbSpec();
    public FileItem parent = null;

    static {
        System.getenv("EMULATED_STORAGE_SOURCE");
        System.getenv("EMULATED_STORAGE_TARGET");
        System.getenv("EXTERNAL_STORAGE");
    }

    /**
     * Entries keep their own case: code names are upper-case, document names lower-case, font
     * names mixed. createIcon matches them in any letter case.
     */
    public static final String[] archiveExtensions = {"rar", "zip", "7z", "zipx", "gz",};

    public static final String[] codeExtensions = {
            "ASP", "ASPX", "CER", "CFM", "CSR", "CSS", "DCR", "HTM", "HTML", "JS", "JSP", "PHP",
            "XML", "RSS", "XHTML", "C", "CPP", "CS", "H", "JAVA", "LUA", "PL", "PY", "SH", "SWIFT",
            "JSON"
    };

    public static final String[] documentExtensions = {
            "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "xml"
    };

    public static final String[] apkExtensions = {"apk"};

    public static final String[] archiveMimeTypes = {
            "application/mac-binhex40", "application/rar", "application/zip", "application/java-archive",
            "application/x-apple-diskimage", "application/x-debian-package", "application/x-gtar",
            "application/x-iso9660-image", "application/x-lha", "application/x-lzh", "application/x-lzx",
            "application/x-stuffit", "application/x-tar", "application/x-webarchive",
            "application/x-webarchive-xml", "application/x-gzip", "application/x-7z-compressed",
            "application/x-deb", "application/x-rar-compressed"
    };

    public static final String[] contactMimeTypes = {"text/x-vcard", "text/vcard"};

    public static final String[] calendarMimeTypes = {"text/calendar", "text/x-vcalendar"};

    public static final String[] fontMimeTypes = {"application/x-font", "application/font-woff", "application/x-font-woff", "application/x-font-ttf"};

    public static final String[] fontExtensions = {"ttf", "woff", "WOFF2", "otf", "TTC"};


    /**
     * Sets path; source and uri keep their defaults.
     */
    public FileItem(int type, String path, String displayName, FileItem parent) {
        this.path = path;
        this.displayName = displayName;
        this.type = type;
        this.parent = parent;
    }

    /**
     * Stores the absolute path in source and uri separately, leaving path as the empty string.
     */
    public FileItem(int type, String displayName, FileItem parent, String absPath, Uri uri) {
        this.displayName = displayName;
        this.type = type;
        this.parent = parent;
        this.source = absPath;
        this.uri = uri;
    }

    public static class IconInfo {
        public Drawable drawable = null;
        /**
         * Kept when no category in createIcon matches.
         */
        public int tintColor = 0xFF919191;
    }

    /**
     * loadThumbnail reads these settings to pick a source. A non-null uri takes precedence over
     * both flags, and loadFromPath over loadFromFolder.
     */
    public static class ThumbSpec {
        /**
         * Resolved by LauncherUtils.getDrawableByName for the placeholder and the fallback icon.
         */
        public String iconName = "ic_file";
        public boolean loadFromPath = false;
        public boolean loadFromFolder = false;
        public Uri uri = null;
    }

    public Intent openIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With a null uri the intent carries neither data nor type; mimeType is used only
        // alongside a uri.
        if (uri != null) {
            intent.setDataAndType(uri, mimeType);
        }

        // setFlags replaces any earlier flags, so it must come before the addFlags calls; NEW_TASK
        // allows starting the intent from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both grants pass access to the uri on to the app that handles the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    // Extension lists are matched in any letter case, mime type lists against the lower-cased mime type
    public static IconInfo createIcon(Resources res, String extension) {

        String mimeStr = FileUtils.getMimeType(extension);
        String lowerMime = mimeStr.toLowerCase();

        int resId = 0;
        IconInfo info = new IconInfo();
        try {

            // Mime prefixes are tested first, so an image, video, audio or apk mime type wins over
            // every extension list. After them the order still settles overlaps: "xml" is in
            // codeExtensions as "XML" and also in documentExtensions, and the code check runs
            // first, so an xml file gets the code icon.
            if (lowerMime.startsWith("image")) {
                resId = R.drawable.ic_file_image;
                info.tintColor = 0xFF81C784;
            } else if (lowerMime.startsWith("video")) {
                resId = R.drawable.ic_file_video;
                info.tintColor = 0xFFF06292;
            } else if (lowerMime.startsWith("audio")) {
                resId = R.drawable.ic_file_audio;
                info.tintColor = 0xFF64B5F6;
            } else if (lowerMime.startsWith("application/vnd.android.package-archive")) {
                resId = R.drawable.ic_file_apk;
                info.tintColor = 0xFF81C784;
            } else if (extension.equalsIgnoreCase("pdf")) {
                resId = R.drawable.ic_file_pdf;
                info.tintColor = 0xFFE57373;
            } else if (LetterUtils.contains(archiveExtensions, extension) || LetterUtils.contains(archiveMimeTypes, lowerMime)) {
                resId = R.drawable.ic_file_zip;
                info.tintColor = 0xFFFFB74D;
            } else if (LetterUtils.contains(calendarMimeTypes, lowerMime)) {
                resId = R.drawable.ic_file_calendar;
                info.tintColor = 0xFF9575CD;
            } else if (LetterUtils.contains(codeExtensions, extension)) {
                resId = R.drawable.ic_file_code;
                info.tintColor = 0xFF7986CB;
            } else if (LetterUtils.contains(contactMimeTypes, lowerMime)) {
                resId = R.drawable.ic_file_contact;
                info.tintColor = 0xFF9575CD;
            } else if (LetterUtils.contains(fontExtensions, extension) || LetterUtils.contains(fontMimeTypes, lowerMime)) {
                resId = R.drawable.ic_file_font;
                info.tintColor = 0xFFBA68C8;
            } else if (LetterUtils.contains(documentExtensions, extension)) {
                resId = R.drawable.ic_file_document;
                info.tintColor = 0xFF4DB6AC;
            }

            DebugLog.log("FileInfo", "is font", lowerMime, extension);

            // If creating or tinting throws, the catch leaves drawable null and keeps the tint;
            // loadThumbnail answers a null drawable with the static icon.
            Drawable drawable = VectorDrawableCompat.create(res, resId, null);
            info.drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(info.drawable,
                    info.tintColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }
}
