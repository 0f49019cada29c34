package com.galtevio.photogallery;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the given size between the cells of a grid (none at its outer edges) and
 * paints the gaps in the given colour.
 */
public class GridDividers extends RecyclerView.ItemDecoration {

    private final int gap;
    private final Paint paint = new Paint();

    public GridDividers(int gap, int colour) {
        this.gap = gap;
        paint.setColor(colour);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % spanCount;
        // Each cell gives up an equal share of the gaps in its row. For example, with 3 columns and
        // a gap of 3 the offsets are 0/2, 1/1 and 2/0.
        outRect.left = column * gap / spanCount;
        outRect.right = gap - (column + 1) * gap / spanCount;
        outRect.top = position >= spanCount ? gap : 0;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Painting the grid's whole area behind the cells colours the gaps between them.
        canvas.drawRect(0, 0, parent.getWidth(), parent.getHeight(), paint);
    }
}
