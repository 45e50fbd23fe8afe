/*
 * Converts density-independent pixels to pixels using the display's density, so 10 dp becomes 20
 * px at density 2.
 */
package com.veltazo.wheellauncher.utils;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {

    /** Converts dp to pixels with the context's display metrics. */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
