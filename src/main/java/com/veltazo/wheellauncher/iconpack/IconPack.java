/*
 * Turns a parsed icon pack into launcher icons. The constructor takes appfilter's data, and the
 * setters add the drawable list and shader afterwards. buildIcon is the main entry: it asks
 * getMappedName for the pack drawable of a component and loads it through getDrawable from the
 * pack's own resources. When there is no such drawable, it composes an icon from the app icon, the
 * shader matrix and the back, mask and upon images. The pack's Resources are fetched on first use
 * and kept, and toBitmap is shared with IconStorage for icons built without a pack.
 */
package com.veltazo.wheellauncher.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * One parsed icon pack: appfilter's component mappings and calendar prefixes, the back, upon and
 * mask images with the scale for unmapped apps, the pack's drawable list and its shader.
 */
public class IconPack {

    private final Map<String, String> componentToDrawable;
    private final Map<String, String> componentToCalendarPrefix;
    private final Context context;
    private final String packageName;
    private final List<String> backs;
    private final String iconUpon;
    private final String iconMask;
    private final float scale;
    private List<String> drawables;
    private Map<String, String> shader;
    private Resources resources;

    public IconPack(Map<String, String> componentToDrawable, Map<String, String> componentToCalendarPrefix,
                    Context context, String packageName, List<String> backs, String iconUpon,
                    String iconMask, float scale) {
        this.componentToDrawable = componentToDrawable;
        this.componentToCalendarPrefix = componentToCalendarPrefix;
        // Keeps the application context where there is one, so a pack held for long does not keep
        // an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.packageName = packageName;
        this.backs = backs;
        this.iconUpon = iconUpon;
        this.iconMask = iconMask;
        this.scale = scale;
    }

    public void setDrawables(List<String> drawables) {
        this.drawables = drawables;
    }

    public void setShader(Map<String, String> shader) {
        this.shader = shader;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * A copy of the pack's drawable list, which the caller may change.
     */
    public ArrayList<String> getIconNames() {
        // Null until setDrawables has been called.
        return drawables == null ? null : new ArrayList<>(drawables);
    }

    /**
     * The drawable the pack maps to the component: for a calendar entry its prefix followed by
     * today's day of month (e.g. "calendar_" gives "calendar_15"), otherwise the item's drawable.
     * Null when the component is not mapped.
     */
    public String getMappedName(ComponentName component) {
        String key = component.toString();
        // Calendar prefixes are checked first, so a component found in both maps gets the calendar
        // drawable.
        String prefix = componentToCalendarPrefix.get(key);
        if (prefix != null) {
            // The day of month runs from 1 to 31 without padding, so on the 5th "calendar_" gives
            // "calendar_5".
            return prefix + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }
        return componentToDrawable.get(key);
    }

    /**
     * A drawable of the pack by name, or null when the pack has none of that name.
     */
    public Drawable getDrawable(String name) {
        // getMappedName gives null for an unmapped component, so buildIcon can pass its result
        // straight in.
        if (name == null) return null;
        try {
            Resources res = getResources();
            // getIdentifier gives 0 when the pack has no drawable of that name.
            int id = res.getIdentifier(name, "drawable", packageName);
            if (id == 0) return null;
            return res.getDrawable(id, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Resources getResources() throws Exception {
        // Loaded on first use; after a failed lookup it stays null, so the next call tries again.
        if (resources == null) {
            resources = context.getPackageManager().getResourcesForApplication(packageName);
        }
        return resources;
    }

    /**
     * Builds the icon of one app at size x size pixels. A mapped component (or calendar entry)
     * gets the pack's drawable. Any other app gets its own icon scaled by the pack's scale and
     * passed through the shader, cut by the mask, laid over a back image (chosen by the
     * component, so it stays the same between runs) and covered by the upon image.
     */
    public Bitmap buildIcon(ComponentName component, Drawable appIcon, int size) {
        // Only a mapped drawable that really exists wins; a mapping whose drawable is missing
        // falls through to the composed icon.
        Drawable mapped = getDrawable(getMappedName(component));
        if (mapped != null) {
            return toBitmap(mapped, size);
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        if (appIcon != null) {
            Bitmap icon = toBitmap(appIcon, size);
            // Example: size 96 and scale 0.8 give scaled 77 (76.8 rounded) and offset 9, so the
            // icon fills 9..86, centred with a transparent border.
            int scaled = Math.round(size * scale);
            int offset = (size - scaled) / 2;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Null when the pack has no shader; a shader value that fails to parse throws out of
            // buildIcon.
            ColorMatrix matrix = getShaderMatrix();
            if (matrix != null) {
                paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            canvas.drawBitmap(icon, null, new Rect(offset, offset, offset + scaled, offset + scaled), paint);
        }

        Drawable mask = getDrawable(iconMask);
        if (mask != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // DST_OUT clears the icon wherever the mask is opaque and keeps it where the mask is
            // transparent; the mask is applied before the back, so the back is never cut.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(toBitmap(mask, size), 0, 0, paint);
        }

        if (backs != null && !backs.isEmpty()) {
            // hashCode and its remainder can be negative, e.g. -7 % 3 is -1; abs turns that into
            // index 1, so the index is always within 0..size-1 and the same component always gets
            // the same back.
            String backName = backs.get(Math.abs(component.toString().hashCode() % backs.size()));
            Drawable back = getDrawable(backName);
            if (back != null) {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                // DST_OVER draws the back only behind what is already there, filling the
                // transparent border and the masked-out areas.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                canvas.drawBitmap(toBitmap(back, size), 0, 0, paint);
            }
        }

        Drawable upon = getDrawable(iconUpon);
        if (upon != null) {
            // Drawn last with plain source-over, so it covers the icon and the back.
            canvas.drawBitmap(toBitmap(upon, size), 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        }
        return result;
    }

    /**
     * The shader as a colour matrix (saturation, brightness, contrast, alpha, tint), or null when
     * the pack has no shader.
     */
    ColorMatrix getShaderMatrix() {
        // An empty shader map counts as no shader.
        if (shader == null || shader.isEmpty()) return null;
        ColorMatrix matrix = new ColorMatrix();
        String saturation = shader.get("saturation");
        if (saturation != null) {
            // setSaturation resets the matrix, so it has to come first; each later step is
            // post-concatenated and applies after the ones before it.
            matrix.setSaturation(Float.parseFloat(saturation));
        }
        String brightness = shader.get("brightness");
        if (brightness != null) {
            float b = Float.parseFloat(brightness);
            ColorMatrix m = new ColorMatrix();
            // Multiplies R, G and B by b: 1.2 turns 100 into 120, and results are clamped at 255
            // when drawn.
            m.setScale(b, b, b, 1);
            matrix.postConcat(m);
        }
        String contrast = shader.get("contrast");
        if (contrast != null) {
            float c = Float.parseFloat(contrast);
            // t keeps mid grey fixed: c 1.5 gives t -64, so 128 stays 128 and 200 becomes 236.
            float t = (1 - c) * 128;
            matrix.postConcat(new ColorMatrix(new float[]{
                    c, 0, 0, 0, t,
                    0, c, 0, 0, t,
                    0, 0, c, 0, t,
                    0, 0, 0, 1, 0}));
        }
        String alpha = shader.get("alpha");
        if (alpha != null) {
            float a = Float.parseFloat(alpha);
            ColorMatrix m = new ColorMatrix();
            // Scales only alpha, so 0.5 halves the opacity.
            m.setScale(1, 1, 1, a);
            matrix.postConcat(m);
        }
        String tint = shader.get("tint");
        if (tint != null) {
            // Color.parseColor throws IllegalArgumentException on an unknown colour string. The
            // tint multiplies each channel by its share of the colour, so "#FF8000" keeps red,
            // scales green by 128/255 and removes blue.
            int color = Color.parseColor(tint);
            ColorMatrix m = new ColorMatrix();
            m.setScale(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1);
            matrix.postConcat(m);
        }
        return matrix;
    }

    /**
     * Draws a drawable into a new size x size bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable, int size) {
        // A BitmapDrawable that holds a bitmap is resized directly instead of being drawn.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap.getWidth() == size && bitmap.getHeight() == size) {
                // Gives back the drawable's own bitmap, not a copy, so changing or recycling the
                // result changes the drawable's bitmap too.
                return bitmap;
            }
            // filter true gives smooth rather than nearest-pixel scaling.
            return Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Other drawables, such as vectors, are drawn into bounds of the full size.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }
}
