package com.veltazo.wheellauncher.files;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WheelItemView;

public class FileItemView extends WheelItemView {

    public FileItemView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void init() {
        // The layout must be inflated into this view before the inherited icon and nameView fields
        // are looked up.
        FrameLayout.inflate(getContext(), R.layout.item_wheel_file, this);
        // The scale is the product of the two settings; for example, 1.2 × 0.5 gives 0.6.
        setScaleX(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        setScaleY(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        icon = findViewById(R.id.app_icon);
        nameView = (TextView) findViewById(R.id.app_name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
        nameView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
        // The shadow radius is 2 dp in pixels; at density 3 that is 6 px.
        nameView.setShadowLayer(2 * WheelData.getInstance(getContext()).density, 0, 0,
                WheelData.getInstance(getContext()).wheelTextShadowColor);

    }
}
