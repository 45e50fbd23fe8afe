/*
 * An ImageView that shows a dot badge, coloured by tinting its image.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Dot badge: the image (a white dot) is tinted with the badge colour.
 */
public class BadgeDotView extends ImageView {

    public BadgeDotView(Context context) {
        super(context);
    }

    public BadgeDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A single-colour tint list uses the same colour in every view state, replacing any tint set
     * in the layout.
     */
    public void setBGColor(int color) {
        setImageTintList(ColorStateList.valueOf(color));
    }
}
