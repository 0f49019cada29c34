/*
 * Grid layout manager that works out its column count from the current width at each layout pass,
 * so no column is wider than the given dimension resource.
 */
package com.galtevio.photogallery;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class AutoSizingGridLayoutManager extends GridLayoutManager {
    private final int maxColumnWidth;
    private int lastColumnCount;

    public AutoSizingGridLayoutManager(Context context, int maxColumnWidthId) {
        super(context, 1);

        lastColumnCount = 1;

        Resources res = context.getResources();
        maxColumnWidth = res.getDimensionPixelSize(maxColumnWidthId);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        // Rounding up keeps columns at or below the maximum: a width of 1000 with a maximum of 300
        // gives ceil(3.33) = 4 columns of 250 each. A width of 0 still gives 1 column.
        int newColumnCount = Math.max(1, (int) Math.ceil((float) width / maxColumnWidth));
        // The span count changes only when the count differs from the last one.
        if (lastColumnCount != newColumnCount) {
            setSpanCount(newColumnCount);
            lastColumnCount = newColumnCount;
        }

        super.onLayoutChildren(recycler, state);
    }
}
