/*
 * Gives each RecyclerView item fixed gaps by setting its item offsets to the two values from the
 * constructor, used as given in pixels with no density scaling.
 */
package com.lorderel.app.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves verticalSpace below and horizontalSpace to the right of every item.
 */
public class ItemSpaceDecorator extends RecyclerView.ItemDecoration {

    private final int verticalSpace;
    private final int horizontalSpace;

    public ItemSpaceDecorator(int verticalSpace, int horizontalSpace) {
        this.verticalSpace = verticalSpace;
        this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only bottom and right are set, so nothing is added above the first row or left of the
        // first column, while the last row and column still get their gaps.
        outRect.bottom = verticalSpace;
        outRect.right = horizontalSpace;
    }
}
