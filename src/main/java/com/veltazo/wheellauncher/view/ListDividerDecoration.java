/*
 * A thin subclass of DividerItemDecoration. Orientation is VERTICAL or HORIZONTAL, and the divider
 * drawable comes from the theme's listDivider attribute.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Draws the theme's list divider between the rows of a list.
 */
public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
