/*
 * A TextView that shows a numeric badge; the colour is applied as a background tint, and the text
 * colour is left as it is.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Count badge: the number over a background tinted with the badge colour.
 */
public class BadgeTextView extends TextView {

    public BadgeTextView(Context context) {
        super(context);
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBGColor(int color) {
        // Only the background drawable is tinted; the count's text keeps its own colour.
        setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setCount(int count) {
        // The number is shown as it is, with no upper cap, and zero and negative values are
        // displayed as well.
        setText(String.valueOf(count));
    }
}
