/*
 * A RecyclerView that rewrites its height measure spec to cap its height at 60% of the screen.
 * Width is measured as usual.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose height is limited to 60% of the screen, so a long list scrolls inside its dialog.
 */
public class RestrictedRecyclerView extends RecyclerView {

    public RestrictedRecyclerView(Context context) {
        super(context);
    }

    public RestrictedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
        // An UNSPECIFIED spec, as inside a scrolling or wrap-content parent, would let every row
        // be measured. A larger limit is also replaced with an AT_MOST cap. On a 2000 px tall
        // screen the cap is 1200 px; smaller specs are kept.
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightSpec) > maxHeight) {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
