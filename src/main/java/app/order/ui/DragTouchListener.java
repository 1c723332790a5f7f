/*
 * On a touch-down on the row's handle, takes the ItemTouchHelper held by the adapter's touch owner
 * and starts dragging this holder.
 */
package app.order.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

/** Starts dragging the row when its handle is pressed. */
public class DragTouchListener implements View.OnTouchListener {
    public final QuotesAdapter.QuoteViewHolder holder;
    public final QuotesAdapter adapter;

    public DragTouchListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction()== MotionEvent.ACTION_DOWN) {
            AdapterItemListener touchOwnerImpl = adapter.touchOwner;
            ItemTouchHelper h = ((QuoteListFragment.TouchOwnerImpl) touchOwnerImpl).helper;
            h.startDrag(holder);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still runs
        // after the drag starts.
        return false;
    }
}
