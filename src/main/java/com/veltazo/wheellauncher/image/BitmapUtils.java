/*
 * Loads large images with less memory: it reads the image size first, then decodes once with a
 * power-of-two sample size.
 */
package com.veltazo.wheellauncher.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes the image file, sampled down by a power of two while it stays at least
     * reqWidth x reqHeight. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds fills outWidth and outHeight without allocating any pixels.
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // Example: a 1000x800 image with 200x200 wanted: 2 gives 500x400, 4 gives 250x200, and 8
        // would give 125 wide, so 4 is used.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
