/*
 * The view for one wheel item. setupView() inflates the item layout into this frame and then
 * styles it from the shared WheelData settings.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.view.BadgeDotView;
import com.veltazo.wheellauncher.view.BadgeTextView;

/**
 * The view of one wheel item. Subclasses call setupView() from their constructor; this one does
 * not, so the layout is inflated once.
 */
public class BaseItemView extends FrameLayout {

    /**
     * These view references stay null until setupView() has run.
     */
    public ImageView iconView;
    public TextView labelView;
    /** The count badge. */
    public BadgeTextView infoText;
    /** The dot badge. */
    public BadgeDotView infoBackground;

    public BaseItemView(Context context) {
        super(context);
    }

    /**
     * Inflates the default item layout and applies WheelData's scale and label settings.
     */
    protected void setupView() {
        // Inflating with this as the root attaches the layout's views directly to this frame.
        FrameLayout.inflate(getContext(), R.layout.wheel_item, this);
        WheelData data = WheelData.getInstance(getContext());
        // The two factors multiply; for example, wheelScale 1.2 and itemScale 0.8 give 0.96. The
        // view is scaled around its pivot, which defaults to its centre.
        setScaleX(data.wheelScale * data.itemScale);
        setScaleY(data.wheelScale * data.itemScale);
        iconView = findViewById(R.id.wheel_item_icon);
        labelView = findViewById(R.id.wheel_item_label);
        infoText = findViewById(R.id.wheel_item_info);
        infoBackground = findViewById(R.id.wheel_item_info_bg);

        // Setting lines and max lines to the same value gives every label the same height, so
        // items of different label lengths line up.
        labelView.setLines(data.textLines);
        labelView.setMaxLines(data.textLines);
        // Hidden labels take no space, and their text styling is skipped.
        if (data.hideLabels) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data.iconTextSize);
            labelView.setTextColor(data.wheelTextColor);
            // The shadow radius is 2 dp with no offset, which gives an even glow that keeps the
            // label readable on any wallpaper.
            labelView.setShadowLayer(data.density * 2, 0, 0, data.wheelTextShadowColor);
        }
    }
}
