/*
 * Reads and writes a list of package names as a UTF-8 JSON array of objects, each holding one
 * packageName field. Reading walks the array and keeps only the packageName of each object.
 * Writing emits the same shape with two-space indentation, so a list of non-null names written out
 * reads back as the same list.
 */
package com.veltazo.wheellauncher.apps;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class PackageListJson {

    /**
     * Closing the reader also closes the stream, whether parsing succeeds or throws.
     */
    public static List<String> readPackageNames(InputStream is) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        try {
            return readPackageList(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * An object whose packageName is missing or null yields an empty string. Values of other keys,
     * and null values, are skipped.
     */
    private static String readPackageName(JsonReader reader) throws IOException {
        String packageName = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The null check comes before the key test because nextString throws on a JSON null.
            if (reader.peek() != JsonToken.NULL) {
                if (name.equals("packageName")) {
                    packageName = reader.nextString();
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return packageName;
    }

    private static List<String> readPackageList(JsonReader reader) throws IOException {
        List<String> packages = new ArrayList<>();

        // The top level must be an array; any other value makes beginArray throw.
        reader.beginArray();
        while (reader.hasNext()) {
            packages.add(readPackageName(reader));
        }
        reader.endArray();
        return packages;
    }

    public static void writePackageNames(OutputStream os, List<String> packages) throws IOException {
        final JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.setIndent("  ");
        writePackageList(writer, packages);
        // close flushes the buffered output and closes the stream passed in.
        writer.close();
    }

    public static void writePackageName(JsonWriter writer, String packageName) throws IOException {
        writer.beginObject();
        writer.name("packageName").value(packageName);
        writer.endObject();
    }

    /**
     * Each name becomes one object, so ["a","b"] is written as
     * [{"packageName":"a"},{"packageName":"b"}].
     */
    public static void writePackageList(JsonWriter writer, List<String> packages) throws IOException {
        writer.beginArray();
        for (String packageName : packages) {
            writePackageName(writer, packageName);
        }
        writer.endArray();
    }
}
