/*
 * Converts ThemeColorData to and from an indented UTF-8 JSON document, and loads the copy kept in
 * the app's files directory. write builds the JSON tree from the public fields and always closes
 * the stream it is given. read drains the whole stream into memory, closes it and only then
 * parses, so neither stream may be reused afterwards. load wraps read for files/structure.json and
 * turns a missing file or any failure into null.
 */
package com.veltazo.wheellauncher.theme;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes theme colour data as JSON, the format of files/structure.json and of a theme
 * package's assets/structure.json:
 * {"package": "...", "customizable": true, "colors": [{"name": "...", "color": "#AARRGGBB"}]}
 */
public class ThemeWriter {

    public static final String FILE_NAME = "structure.json";

    /**
     * Writes the data and closes the stream. A null data writes nothing but still closes it.
     */
    public static void write(OutputStream out, ThemeColorData data) throws IOException, JSONException {
        try {
            if (data == null) return;
            JSONObject root = new JSONObject();
            root.put("package", data.themePackage == null ? "" : data.themePackage);
            root.put("customizable", data.customizable);
            JSONArray colors = new JSONArray();
            for (ThemeColorData.ThemeColor c : data.colors) {
                JSONObject item = new JSONObject();
                item.put("name", c.name);
                // Writes eight upper-case hex digits including alpha, so opaque red 0xFFFF0000
                // becomes "#FFFF0000". A negative int is formatted as unsigned, which keeps all
                // its bits for Color.parseColor in read.
                item.put("color", String.format("#%08X", c.color));
                colors.put(item);
            }
            root.put("colors", colors);
            // toString(2) indents by two spaces, and the text is encoded as UTF-8 to match the
            // decoding in read.
            out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Reads colour data and closes the stream. Colours are "#RRGGBB" or "#AARRGGBB".
     */
    public static ThemeColorData read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] bytes = new byte[4096];
            int n;
            // Copies the stream in 4096-byte chunks until end of stream; the finally block closes
            // the input even if a read throws.
            while ((n = in.read(bytes)) != -1) {
                buffer.write(bytes, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject root = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        ThemeColorData data = new ThemeColorData();
        // A missing "package" gives "" and a missing "customizable" gives false, so those two keys
        // are optional.
        data.themePackage = root.optString("package", "");
        data.customizable = root.optBoolean("customizable", false);
        // Without a "colors" array the result keeps an empty list instead of failing.
        JSONArray colors = root.optJSONArray("colors");
        if (colors != null) {
            for (int i = 0; i < colors.length(); i++) {
                // Each entry must be an object with "name" and "color". getString throws
                // JSONException when either is missing, and Color.parseColor throws an undeclared
                // IllegalArgumentException on a malformed colour string.
                JSONObject item = colors.getJSONObject(i);
                data.colors.add(new ThemeColorData.ThemeColor(item.getString("name"),
                        Color.parseColor(item.getString("color"))));
            }
        }
        return data;
    }

    /**
     * The colour data saved in files/structure.json, or null when there is none or it is unreadable.
     */
    public static ThemeColorData load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) return null;
        try {
            // read closes the FileInputStream itself. Any exception, whether I/O, JSON or a bad
            // colour, is printed and mapped to null, the same result as a missing file.
            return read(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
