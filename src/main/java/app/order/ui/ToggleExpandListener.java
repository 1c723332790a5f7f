/*
 * On a tap on the cover view, expands the row at the holder's current position, or collapses it
 * when that position is already the expanded one. Expanding a new row first clears
 * expandedPosition and asks the adapter to rebind the previous row, so it no longer shows as
 * expanded, and then records the new position and shows the options. Collapsing also clears
 * progressPosition and zeroes this row's bar.
 */
package app.order.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Expands the tapped row, or collapses it when it is already expanded. */
public class ToggleExpandListener implements View.OnClickListener {
    public final QuotesAdapter.QuoteViewHolder holder;
    public final QuotesAdapter adapter;

    public ToggleExpandListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int currentExpandedPosition = holder.getAdapterPosition();
        // Card and heat layouts hide the drag handle and the list layout shows it, matching
        // QuoteViewHolder's setup.
        if (adapter.viewType==2 | adapter.viewType==1) {
            holder.scrollView.setVisibility(View.GONE);
        }else {
            holder.scrollView.setVisibility(View.VISIBLE);
        }
        int previousExpanded = adapter.expandedPosition;
        if (previousExpanded !=currentExpandedPosition) {
            adapter.expandedPosition = RecyclerView.NO_POSITION;
            // With nothing previously expanded, there is no row to rebind.
            if (previousExpanded !=RecyclerView.NO_POSITION)
                adapter.notifyItemChanged(previousExpanded);
            String.valueOf(adapter.expandedPosition);
            adapter.expandedPosition = currentExpandedPosition;
            String.valueOf(currentExpandedPosition);
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.optionView.setVisibility(View.VISIBLE);
            holder.loadingSpinnerView.setVisibility(View.GONE);
        }else {
            String.valueOf(previousExpanded);
            adapter.progressPosition = RecyclerView.NO_POSITION;
            adapter.expandedPosition = RecyclerView.NO_POSITION;
            holder.loadingBar.setProgress(0);
            holder.loadingView.setVisibility(View.GONE);
            holder.optionView.setVisibility(View.GONE);
        }
    }
}
