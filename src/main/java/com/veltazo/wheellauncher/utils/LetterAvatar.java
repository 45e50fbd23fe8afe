/*
 * Draws images from the ic_contact_bg drawable. drawBackground() fills the drawable's shape with a
 * single colour, and create() draws a centred white letter on top of it. There are twelve tints,
 * with hues 30 degrees apart at a fixed saturation and brightness. The letter avatars and the
 * background files written for the contacts wheel both use these tints. Sizes come from the
 * drawable's own width, or 48 dp when it has no width.
 */
package com.veltazo.wheellauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.iconpack.IconStorage;

import java.io.File;

/**
 * Letter avatars: a letter over a background tinted with a hue, and the default and scaled icons.
 */
public class LetterAvatar {

    /**
     * The background tinted with the hue (0 to 360), the upper-cased letter centred on it.
     */
    public static Bitmap create(Context context, String letter, Drawable background, int hue) {
        // The bitmap is square, with the drawable's intrinsic width on both sides, and the text
        // size below is half of that side.
        int size = getSize(context, background);
        Bitmap bitmap = drawBackground(background, hueColor(hue), size);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.5f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent is positive, so this sets the baseline that puts the
        // glyphs' middle at the centre. For example, with size 96, ascent -36 and descent 10, y =
        // 48 - (-26 / 2) = 61.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(letter.toUpperCase(), size / 2f, y, paint);
        return bitmap;
    }

    /**
     * The contact background, untinted, at the given size.
     */
    public static Bitmap getDefaultIcon(Context context, int sizePx) {
        Drawable background = ContextCompat.getDrawable(context, R.drawable.ic_contact_bg);
        // No colour filter is set, so the drawable keeps its own colours here.
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, sizePx, sizePx);
        background.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int sizePx) {
        // With filtering on, the result is smoothed; input that is not square is stretched to a
        // square.
        return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
    }

    /**
     * Writes the images the contacts wheel reads, each only when missing: otherDir/ic_quick_app.png
     * (the background in the accent colour) and contactBgDir/contact_bg_N.png for N 0 to 11 (the
     * background tinted with hue N * 30, as the letter avatars are).
     */
    public static void writeContactImages(Context context, File otherDir, File contactBgDir) {
        File quickApp = new File(otherDir, "ic_quick_app.png");
        // Existing files are kept as they are. If the accent colour or tint changes, the new
        // colour only appears after the old file is deleted.
        if (!quickApp.exists()) {
            Drawable background = ContextCompat.getDrawable(context, R.drawable.ic_contact_bg);
            IconStorage.saveBitmap(otherDir, drawBackground(background, ContextCompat.getColor(context, R.color.colorAccent),
                    getSize(context, background)), "ic_quick_app");
        }
        // Twelve steps of 30 degrees cover hues 0 to 330, the same hues create() gets for the
        // letter avatars.
        for (int i = 0; i < 12; i++) {
            File bgFile = new File(contactBgDir, "contact_bg_" + i + ".png");
            if (!bgFile.exists()) {
                // A fresh drawable is fetched for each file. drawBackground() mutates it before
                // setting the filter, so the tint stays on this copy.
                Drawable background = ContextCompat.getDrawable(context, R.drawable.ic_contact_bg);
                IconStorage.saveBitmap(contactBgDir, drawBackground(background, hueColor(i * 30), getSize(context, background)), "contact_bg_" + i);
            }
        }
    }

    private static int hueColor(int hue) {
        // Only the hue varies; saturation 0.5 and value 0.85 are fixed. A hue of 360 gives the
        // same colour as 0.
        return Color.HSVToColor(new float[]{hue, 0.5f, 0.85f});
    }

    private static int getSize(Context context, Drawable background) {
        int size = background.getIntrinsicWidth();
        // Drawables without an intrinsic size report -1, so these fall back to 48 dp. At density 3
        // that is 144 px.
        return size > 0 ? size : (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The drawable's shape filled with one colour.
     */
    private static Bitmap drawBackground(Drawable background, int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // mutate() gives this drawable its own state, so the colour filter does not carry over to
        // other drawables loaded from the same resource.
        Drawable drawable = background.mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces every visible pixel with the
        // colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
