/*
 * Adds spacing between RecyclerView items in grid and staggered-grid layouts and none in linear
 * ones. getItemOffsets finds the item's position and column and passes them to setGridOffsets.
 * setGridOffsets splits spacing across the columns and puts edgeSpacing above and below rows.
 */
package app.order.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public int spacing = 0;
    public int edgeSpacing = 0;
    public boolean includeEdge = false;

    public SpacingItemDecoration(int spacing, int edgeSpacing, boolean includeEdge) {
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        params.getViewAdapterPosition();

            // Every side starts at zero; only the grid branches set non-zero values.
            outRect.set(0, 0, 0, 0);

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

        // item position
        int position = holder != null ? holder.getAdapterPosition() : -1;

        // column = position % spanCount assumes each item takes one span.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {

            // total number of columns
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();

            // column position
            int column = position % spanCount;

            setGridOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {

            // total number of columns
            int spanCount = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // column position
            int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            // Staggered items don't fill columns in order, so the column comes from the item's own
            // span index.
            setGridOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {

                // Linear layouts get zero on every side, whatever includeEdge is.
                outRect.left = 0;
                outRect.right = 0;

                if (includeEdge) {
                    if (position == 0) {
                        outRect.top = 0;
                    }
                    outRect.bottom = 0; // item bottom
                } else {
                    if (position > 0) {
                        outRect.top = 0; // item top
                    }
                }

        }
    }

    /**
     * Integer division. With includeEdge, spanCount 3 and spacing 30, the columns get left/right
     * 30/10, 20/20 and 10/30, so every inner gap and both outer edges are 30. Without it they get
     * 0/20, 10/10 and 20/0: inner gaps of 30 and no outer margin.
     */
    public final void setGridOffsets(Rect outRect, int position, int column, int spanCount) {
        if (includeEdge) {
            // spacing - column * ((1f / spanCount) * spacing)
            outRect.left = (spanCount - column) * spacing / spanCount;
            // (column + 1) * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets top edgeSpacing; every item gets bottom edgeSpacing.
            if (position < spanCount) {
                outRect.top = edgeSpacing;
            }
            outRect.bottom = edgeSpacing;
        } else {
            // column * ((1f / spanCount) * spacing)
            outRect.left = column * spacing / spanCount;
            // spacing - (column + 1) * ((1f / spanCount) * spacing)
            outRect.right = (spanCount - 1 - column) * spacing / spanCount;
            // Rows after the first get top spacing, so nothing appears above the grid.
            if (position >= spanCount) {
                outRect.top = edgeSpacing; // item top
            }
        }
    }
}
