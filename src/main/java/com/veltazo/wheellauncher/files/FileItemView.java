/*
 * A wheel row with an icon and a label, inflated from the item_wheel_file layout and styled from
 * the shared WheelData settings when it is constructed.
 */
package com.veltazo.wheellauncher.files;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.BaseItemView;

public class FileItemView extends BaseItemView {

    public FileItemView(Context context) {
        super(context);
        setupView();
    }

    @Override
    protected void setupView() {
        // The layout must be inflated into this view before the inherited iconView and labelView fields
        // are looked up.
        FrameLayout.inflate(getContext(), R.layout.item_wheel_file, this);
        // Both axes use wheelScale times itemScale, so 1.2 and 0.5 give 0.6 of normal size.
        setScaleX(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        setScaleY(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        iconView = findViewById(R.id.app_icon);
        labelView = (TextView) findViewById(R.id.app_name);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
        labelView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
        // The shadow radius follows screen density, so density 3 gives 6 px, centered under the
        // text with no offset.
        labelView.setShadowLayer(2 * WheelData.getInstance(getContext()).density, 0, 0,
                WheelData.getInstance(getContext()).wheelTextShadowColor);

    }
}
