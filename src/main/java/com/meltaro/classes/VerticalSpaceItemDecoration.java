/*
 * Gives every row of a RecyclerView the same bottom gap and no other offset.
 */
package com.meltaro.classes;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the given height below each row.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int height;

    public VerticalSpaceItemDecoration(int height) {
        this.height = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset is in pixels and is set for every row, the last one too, so GalleryFragment's
        // 8 leaves 8 px under each row.
        outRect.bottom = height;
    }
}
