/*
 * Decodes a contact photo from a content URI into a Bitmap, optionally resized to a square icon
 * sized in density-independent pixels.
 */
package com.veltazo.wheellauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Loads contact photos.
 */
public class BitmapUtils {

    /**
     * The photo at photoUri, or null when there is none or it cannot be read. With scaleToIcon the
     * photo is scaled to the 48dp icon size.
     */
    public static Bitmap loadPhoto(Context context, Uri photoUri, boolean scaleToIcon) {
        if (photoUri == null) {
            return null;
        }
        Bitmap bitmap = null;
        // try-with-resources closes the stream. A failed open or decode leaves bitmap null, and
        // decodeStream also returns null for data it cannot decode.
        try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null && scaleToIcon) {
            // On a screen with density 2.0 this gives 48 × 2 = 96 px. The photo is forced into a
            // square whatever its aspect ratio, with filtering on.
            int size = (int) (48 * context.getResources().getDisplayMetrics().density);
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
        return bitmap;
    }
}
